/*
 * Teacher sign-in and sign-out screen: it shows a running clock seeded from the server and sends
 * the device's location with each sign action. onResume asks the server with request 38, and the
 * reply supplies the time. Message 90001 then re-posts itself each second to tick the calendar
 * until onPause removes it. Tapping either button records the sign type and calls requestLocation,
 * which asks GPS and network for one fix each; the first fix to arrive cancels the rest and calls
 * signIn with request 39, whose reply closes the progress dialog.
 */
package com.belvivo.dataschool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SignInFragment extends CommonFragment implements LocationListener {
	private static final String TAG = SignInFragment.class.getSimpleName();
	/**
	 * Shown while waiting for a fix and the sign-in reply. Any earlier dialog is dismissed before
	 * a new one is shown, so only one stays open.
	 */
	ProgressDialog progressDialog;

	private void requestLocation() {
		Logger.logWarn(TAG, "requestLocation");
		// Created lazily and reused. onDestroyView nulls it, so a later call obtains a new one.
		if (locationManager == null)
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked. When it is off, the user is sent to location settings
		// and no fix is requested, so they must tap the button again afterwards.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("\u5b9a\u4f4d\u9519\u8bef");
			builder.setMessage("\u8bf7\u5148\u5f00\u542fGPS\u5b9a\u4f4d\u670d\u52a1\u540e\u518d\u8bd5\u4e00\u6b21");
			builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(intent, 0); //此为设置完成后返回到获取界面
				}
			});
			builder.show();
			return;
		}

		try {
			// Drops any request still pending from an earlier tap, so its fix is not delivered
			// alongside the new one.
			locationManager.removeUpdates(this);
		} catch (Exception e) {
			Logger.logErrorMessage(TAG, e.toString());
		}

		try {

			// A null looper delivers callbacks on the calling thread's looper. Asking both
			// providers means whichever answers first wins, because onLocationChanged removes all
			// updates for this listener.
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
			if (progressDialog != null)
				try {
					progressDialog.dismiss();
				} catch (Exception e) {

				}
			progressDialog = ProgressDialog.show(getActivity(), "\u83b7\u53d6\u5b9a\u4f4d\u8d44\u8baf", "\u8bf7\u7a0d\u5019");

		} catch (SecurityException e) {
			Logger.logErrorMessage(TAG, e.toString());
		}
	}

	private Calendar calendar = Calendar.getInstance();
	private ProgressBar progressBar = null;
	private View contentContainer = null;
	private TextView timeTextView = null;
	private TextView dateTextView = null;
	private TextView weekTextView = null;
	private LocationManager locationManager = null;
	private View signInView = null;
	private View signOutView = null;
	/**
	 * "0" means sign in and "1" means sign out. onClick sets it before the location request, and
	 * it is read when the fix arrives.
	 */
	private String signType = "0";

	private void setupLayout() {
		// Must run after rootView is inflated, since every call looks its view up under rootView.
		adaptTextView(720, rootView, R.id.time_textView, 140, null);
		adaptView(720, rootView, R.id.date_textView, 0, 0, 0, 0, 0, 0, 0, 40, 0, 40);
		adaptTextView(720, rootView, R.id.date_textView, 50, null);
		adaptTextView(720, rootView, R.id.week_textView, 50, null);
		adaptView(720, rootView, R.id.sign_in_textView, 0, 100, 20, 0, 10, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.sign_in_textView, 32, null);
		adaptView(720, rootView, R.id.sign_out_textView, 0, 100, 10, 0, 20, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.sign_out_textView, 32, null);
	}

	private String androidId = null;

	private String getAndroidId() {
		// Read once from secure settings and cached for later sign-ins.
		if (androidId == null) {
			androidId = Settings.Secure.getString(getActivity().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}

	@Override
	public void onMessageReceived(Message msg, ServerResponse sr) {
		switch (msg.what) {
			case 38:
				// Only error code 10000 counts as success. Anything else shows the server message
				// and leaves the content hidden.
				if (sr.getErrorCode() != 10000) {
					showMessageDialog(sr.getErrorMessage());
					progressBar.setVisibility(View.GONE);
					return;
				}
				try {
					Bundle bundle = msg.getData();
					// The server time arrives as epoch milliseconds under the "Date" key.
					// Formatting with Locale.CHINA makes EEEE produce a Chinese weekday name.
					calendar.setTimeInMillis(bundle.getLong("Date"));
					timeTextView.setText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(calendar.getTime()));
					dateTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime()));
					weekTextView.setText(new SimpleDateFormat("EEEE", Locale.CHINA).format(calendar.getTime()));
					contentContainer.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					// Starts the one-second tick. Each 90001 message schedules the next, so the
					// clock keeps running until onPause removes pending ticks.
					handler.sendEmptyMessageDelayed(90001, 1000);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 39:
				// The reply text is shown whatever its error code, so both success and failure
				// wording come from the server message.
				progressDialog.dismiss();
				showMessageDialog(sr.getErrorMessage());
				break;
			case 90001:
				// Advances the displayed clock by one second
				try {
					// Calendar.add rolls larger fields over: 23:59:59 becomes 00:00:00 of the next
					// day, and the date and weekday lines change with it.
					calendar.add(Calendar.SECOND, 1);
					timeTextView.setText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(calendar.getTime()));
					dateTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime()));
					weekTextView.setText(new SimpleDateFormat("EEEE", Locale.CHINA).format(calendar.getTime()));
					handler.sendEmptyMessageDelayed(90001, 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Any other view id returns before requestLocation, so only these two buttons start a
		// location request.
		switch (v.getId()) {
			case R.id.sign_in_textView: {
				signType = "0";
				break;
			}
			case R.id.sign_out_textView: {
				signType = "1";
				break;
			}
			default:
				return;
		}
		requestLocation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_teacher_sign_in, container, false);
		progressBar = (ProgressBar) findView(R.id.teacher_sign_in_progressBar);
		contentContainer = findView(R.id.content_container);
		timeTextView = (TextView) findView(R.id.time_textView);
		dateTextView = (TextView) findView(R.id.date_textView);
		weekTextView = (TextView) findView(R.id.week_textView);
		signInView = findView(R.id.sign_in_textView);
		signInView.setOnClickListener(this);
		signOutView = findView(R.id.sign_out_textView);
		signOutView.setOnClickListener(this);
		// Expects the arguments to carry the screen title under "Title".
		setTitleBar(true, getArguments().getString("Title"), null);
		setupLayout();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops location callbacks and closes the dialog so neither outlives the view. Exceptions
		// here are swallowed.
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
				locationManager = null;
			}
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Removing updates cancels the other provider's pending single request, so only the
			// first fix leads to a sign-in.
			locationManager.removeUpdates(this);
		} catch (Exception e) {

		}

		try {
			Logger.logWarn(TAG, "Got New Location of provider:" + location.getProvider());
			double mLongitude = location.getLongitude();
			double mLatitude = location.getLatitude();
			Logger.logWarn(TAG, "onLocationChanged (" + mLongitude + ", " + mLatitude + ")");
			final TextView gpsTextView = (TextView) findView(R.id.gps_textView);
			gpsTextView.setVisibility(View.VISIBLE);
			gpsTextView.setText("(" + mLongitude + ", " + mLatitude + ")");
			// The reply comes back as message 39. The time sent is the server-seeded calendar: two
			// minutes after an 08:00:00 server reading it sends 08:02:00, whatever the device
			// clock shows.
			new ApiClient(getActivity()).signIn(handler, 39,
					++requestCount,
					String.valueOf(mLongitude),
					String.valueOf(mLatitude),
					signType,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(calendar.getTime()),
					getAndroidId()
					);
		} catch (Exception e) {
			// Any exception while reading the fix or starting the request ends the wait and shows
			// a fixed error message instead of signing in.
			if (progressDialog != null)
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {

				}
			showMessageDialog("\u5b9a\u4f4d\u9519\u8bef");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the clock ticking while the screen is paused; onResume fetches the time again.
		handler.removeMessages(90001);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs only when the fragment is marked visible to the user. The content stays hidden
		// behind the progress bar until the 38 reply arrives.
		if (getUserVisibleHint()) {
			new ApiClient(getActivity()).checkNetwork(handler, 38, ++requestCount);
			contentContainer.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
