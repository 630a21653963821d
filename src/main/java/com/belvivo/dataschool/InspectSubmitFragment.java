/*
 * Screen for answering an inspection notice with one camera photo and a status text. Tapping the
 * empty photo slot opens FrontCameraActivity; its result moves the temp image into the data
 * directory and stores it as an Image tag on the photo view, which preview, validation and upload
 * all read. Submit checks the input, shows a progress dialog, Base64-encodes a downsampled copy of
 * the photo on a background task, then posts it with the notice id and the text. The server reply
 * arrives as message 49, and on success the whole back stack is popped.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.Calendar;

/**
 * 巡检通知的手机拍照提交
 */
public class InspectSubmitFragment extends CommonFragment
{
	private static final String TAG = InspectSubmitFragment.class.getSimpleName();

	private ImageView photoImageView;

	private ImageView removeImageView;

	private EditText inspectEditText;

	private String noticeId;

	private ProgressDialog progressDialog;

	/**
	 * Holds the success dialog so its own button listener can dismiss it.
	 */
	private Dialog dialog;

	/**
	 * Thrown exceptions carry the failure: the first missing item, photo before text, becomes the
	 * dialog message and the method returns false.
	 */
	private boolean validateInput()
	{
		try {
			Image image = (Image) photoImageView.getTag();
			if (image == null) {
				throw new Exception(getString(R.string.take_pic_hint));
			}
			if (inspectEditText.getText().length() == 0) {
				throw new Exception(getString(R.string.input_status_hint));
			}
		} catch (Exception e) {
			showMessageDialog(e.getMessage());
			return false;
		}
		return true;
	}

	private void uploadImage()
	{
		// Any earlier progress dialog is closed first, and errors while closing it are ignored.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}

		progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");

		Image image = (Image) photoImageView.getTag();
		ImageEncodeTask imageEncodeTask = new ImageEncodeTask();
		// Encoding runs on the shared thread pool rather than the default serial executor, and the
		// progress dialog stays up until onPostExecute or message 49 closes it.
		imageEncodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Image[] { image });
	}

	private void setupViews()
	{
		// Every layout call passes 720 as its base width; click listeners are set only on the
		// photo, remove and submit views, which onClick tells apart by id.
		adaptView(720, rootView, R.id.take_pic_textView, 0, 0, 20, 20, 20, 20, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.take_pic_textView, 34, null);

		adaptView(720, rootView, R.id.take_pic_container, 660, 660, 20, 0, 20, 0, 0, 0, 0, 0);
		findView(R.id.pic_imageView).setOnClickListener(this);

		ImageHelper.setViewLayout(720, rootView, R.id.remove_imageView, 90, 90, 0, 0, 0, 0, 10, 0, 0, 10);
		findView(R.id.remove_imageView).setOnClickListener(this);

		adaptView(720, rootView, R.id.submit_button, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.submit_button, 32, null);
		findView(R.id.submit_button).setOnClickListener(this);

		adaptView(720, rootView, R.id.inspect_editText, 0, 0, 20, 20, 20, 20, 10, 10, 10, 10);
		adaptTextView(720, rootView, R.id.inspect_editText, 30, null);
	}

	@SuppressWarnings("deprecation")
	public void popBackStack()
	{
		// With a null name and POP_BACK_STACK_INCLUSIVE, every entry on the activity's back stack
		// is popped at once, not only this fragment.
		getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onMessageReceived(Message msg, ServerResponse response)
	{
		try {
			switch (msg.what) {
				// 提交巡检信息
				case 49:
					progressDialog.dismiss();
					// Error code 10000 is success here; any other code shows the server's message
					// and keeps the form filled so the user can retry.
					if (response.getErrorCode() == 10000) {
						dialog = showConfirmDialog(getString(R.string.submit_success), new View.OnClickListener() {
							@Override
							public void onClick(View paramView)
							{
								dialog.dismiss();
								popBackStack();
							}
						});
					} else {
						showMessageDialog(response.getErrorMessage());
					}
					break;
			}
		} catch (Exception e) {
			// Any exception while handling the reply is only logged.
			Logger.logErrorMessage(TAG, e.toString());
		}
	}

	public class ImageEncodeTask extends AsyncTask<Image, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Image... params)
		{
			Bitmap tmpBitmap = null;
			Bitmap srcBitmap = null;

			try {
				Logger.logWarn(TAG, params[0].path);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile fills only the size fields of options
				// and returns no pixels; those sizes feed the sample-size calculation.
				options.inJustDecodeBounds = true;
				srcBitmap = BitmapFactory.decodeFile(params[0].path, options);
				// 计算委托缩放比例
				int sampledSize = SampleSizeCalculator.calculateInSampleSize(options, -1, 1024 * 1024);
				// A fresh Options object turns inJustDecodeBounds off, so the second decode loads
				// real pixels at the computed sample size.
				options = new BitmapFactory.Options();
				options.inSampleSize = sampledSize;
				tmpBitmap = BitmapFactory.decodeFile(params[0].path, options);
				// The return value is built before the finally block recycles the bitmaps, so the
				// Base64 string already exists when they are freed.
				return ImageHelper.encodeBitmapToBase64(tmpBitmap);
			} catch (Exception e) {
				Logger.logErrorMessage(TAG, e.toString());
				e.printStackTrace();
			} finally {
				if (srcBitmap != null) {
					try {
						srcBitmap.recycle();
					} catch (Exception e) {
					}
				}

				if (tmpBitmap != null) {
					try {
						tmpBitmap.recycle();
					} catch (Exception e) {
					}
				}
			}
			// Reached only after an exception; onPostExecute treats null as failure.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A null or empty result just closes the progress dialog, with no message shown.
			if (TextUtils.isEmpty(result)) {
				progressDialog.dismiss();
				return;
			}

			ApiClient apiClient = new ApiClient(getActivity());
			// What code 49 routes the reply to the matching case in onMessageReceived, and
			// requestCount goes up by one for each request.
			apiClient.uploadInspectPicture(handler, 49, ++requestCount, noticeId, inspectEditText.getText().toString(), result);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.logWarn(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
		// Request code 2 matches the camera launch in onClick.
		if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			File file = AppStorage.getTempImageFile();
			if (file == null) {
				return;
			}
			if (!file.exists()) {
				return;
			}

			Calendar calendar = Calendar.getInstance();
			// The temp file is renamed to the current time in milliseconds plus .jpg, so each
			// photo gets its own name and the temp path is free for the next shot.
			File finalFile = new File(AppStorage.getDataDir(), calendar.getTimeInMillis() + ".jpg");
			file.renameTo(finalFile);

			// This tag is the only record of the chosen photo: onClick, validateInput and
			// uploadImage all read it.
			photoImageView.setTag(new Image(0, null, finalFile.getAbsolutePath(), true));
			photoImageView.setImageURI(Uri.fromFile(new File(finalFile.getAbsolutePath())));
			removeImageView.setVisibility(View.VISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		Image image;
		switch (v.getId()) {
			case R.id.pic_imageView:
				image = (Image) photoImageView.getTag();
				// An empty slot opens the camera; a filled slot shows the photo in a dialog
				// instead.
				if (image == null) {
					Intent intent = new Intent(getActivity(), FrontCameraActivity.class);
					startActivityForResult(intent, 2);
				} else {
					showImageDialog(image.path);
				}
				break;
			case R.id.remove_imageView:
				// Clearing the tag is what marks the slot empty again for validation and the next
				// tap.
				photoImageView.setTag(null);
				photoImageView.setImageResource(R.drawable.add_icon);
				removeImageView.setVisibility(View.GONE);
				break;
			case R.id.submit_button:
				if (validateInput()) {
					uploadImage();
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_inspect_submit, container, false);
		photoImageView = (ImageView) findView(R.id.pic_imageView);
		removeImageView = (ImageView) findView(R.id.remove_imageView);
		inspectEditText = (EditText) findView(R.id.inspect_editText);

		// Expects fragment arguments holding notice_id and title.
		noticeId = getArguments().getString("notice_id");
		String title = getArguments().getString("title");
		setTitleBar(true, title, null);

		setupViews();
		return rootView;
	}
}
