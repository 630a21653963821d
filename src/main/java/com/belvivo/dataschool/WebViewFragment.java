/*
 * Hosts a web page in a WebView and links it to native features. Each time a navigation is
 * intercepted, the title-bar actions are rebuilt from the fragment arguments and the new URL.
 * Those actions open a QR scanner, album, camera, voice recorder, video recorder or homework
 * screens. Activity results go back either to a pending WebView file-chooser callback or, when
 * none is pending, into the page itself: as a URL built from a scan, or as compressed media
 * uploaded by the two AsyncTask subclasses. Upload replies arrive in onMessageReceived, which
 * closes the shared progress dialog and reloads the page. One dialog field and one progress-dialog
 * field are shared by every flow.
 */
package com.belvivo.dataschool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.UrlParser;
import com.belvivo.dataschool.qrcodescanner.InspectFragment;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecordResult;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WebViewFragment extends CommonFragment
{
	private static final String TAG = WebViewFragment.class.getSimpleName();

	/**
	 * Parent layout of the WebView; onDestroyView detaches the WebView from it before destroying
	 * it.
	 */
	private FrameLayout container = null;
	private WebView webView = null;
	/**
	 * The single dialog currently shown by any flow here. Click handlers check it for null before
	 * acting, so a second tap after dismissal does nothing.
	 */
	private Dialog dialog = null;
	private VoiceInputView voiceInputView = null;

	/**
	 * Labels of the actions available for the current page, rebuilt by refreshActions.
	 * handleAction matches these same labels against string resources.
	 */
	private ArrayList<String> menuItems = new ArrayList<>();
	/**
	 * Parsed form of the current page URL; it supplies the upload paths, extra parameters and
	 * action flags.
	 */
	private UrlParser pageUrl;
	/**
	 * Sent as the Referer header on every load made through extraHeaders.
	 */
	private String refererUrl = "http://classcard.example";
	/**
	 * Stays null until onCreateView fills it; loads check for null and then send no extra headers.
	 */
	private Map<String, String> extraHeaders;
	private ProgressBar progressBar;
	/**
	 * Set while an upload is in progress and dismissed when the server reply arrives in
	 * onMessageReceived.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Pending callback from onShowFileChooser; onActivityResult or the cancel button must answer
	 * it once and then clear it.
	 */
	private ValueCallback<Uri[]> filePathCallback = null;
	/**
	 * Pending single-file callback from showFileChooser; it is answered and cleared the same way
	 * as filePathCallback.
	 */
	private ValueCallback<Uri> uploadCallback = null;

	/**
	 * Reads a recorded AMR file on a worker thread, turns it into a Base64 data URI, and then
	 * uploads it on the main thread with message code 61.
	 */
	public class AudioEncodeTask extends AsyncTask<String, Void, String>
	{
		ChatMessage audioRecord = null;

		public AudioEncodeTask(ChatMessage record)
		{
			audioRecord = record;
		}

		/**
		 * Reads the whole file in one read call into a buffer sized from file.length(). If the
		 * file is missing, data stays null.
		 */
		private String encodeAudioToBase64(String strPath)
		{
			File file = new File(strPath);
			String data = null;

			if (file.exists())
			{
				InputStream inputStream = null;

				try
				{
					inputStream = new FileInputStream(file);
					byte[] audioBytes;

					// 最大文件
					audioBytes = new byte[(int) file.length() + 100];

					// 读取到最大的数组中
					int length = inputStream.read(audioBytes);

					// 把数组转换成字符串进行传输
					data = Base64.encodeToString(audioBytes, 0, length, Base64.DEFAULT);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}

			// The prefix turns the Base64 text into a data URI with an AMR media type.
			return "data:audio/amr;base64,"+data;
		}

		protected String encodeInBackground(String... params)
		{
			// 把 AMR 转码成 Base64
			return encodeAudioToBase64(audioRecord.getVoiceAmrUrl());
		}

		/**
		 * Runs on the main thread from onPostExecute. The reply comes to the shared handler as
		 * message 61, and a fresh request number is taken for each upload.
		 */
		protected void uploadAudio(String base64)
		{
			super.onPostExecute(base64);

			new ApiClient(getActivity()).uploadVoice(handler, 61,
					++requestCount, pageUrl.getVoicePath(), base64, audioRecord.getDuration(), pageUrl.getParams());
		}

		@Override
		protected String doInBackground(String... params)
		{
			return encodeInBackground(params);
		}

		@Override
		protected void onPostExecute(String result)
		{
			uploadAudio(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}

	/**
	 * Downsamples each selected image, Base64-encodes it into a JSON array on a worker thread, and
	 * then uploads the array with message code 27.
	 */
	public class ImageCompressTask extends AsyncTask<String, Void, JSONArray>
	{
		private ArrayList<Image> images;

		public ImageCompressTask(ArrayList<Image> selectedImages)
		{
			images = selectedImages;
		}

		/**
		 * Decodes each image twice: first for its size only, then at the computed sample size.
		 * This way a full-size bitmap is never held in memory.
		 */
		protected JSONArray compressImages(String... params)
		{
			Bitmap bitmapTmp = null, bitmap = null;
			JSONArray jsonArray = new JSONArray();

			for (int i = 0; i < images.size(); i++)
			{
				try
				{
					Logger.logWarn(TAG, images.get(i).path);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills in
					// the image width and height in options.
					options.inJustDecodeBounds = true;
					bitmapTmp = BitmapFactory.decodeFile(images.get(i).path, options);
					bitmapTmp = null;

					// Picks a power-of-two-style reduction from the bounds and the 1048576 pixel
					// budget; the -1 argument is passed through as given.
					int sampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, 1048576);
					BitmapFactory.Options optionsRe = new BitmapFactory.Options();
					optionsRe.inSampleSize = sampleSize;
					bitmap = BitmapFactory.decodeFile(images.get(i).path, optionsRe);

					jsonArray.put(ImageHelper.encodeBitmapToBase64(bitmap));
				}
				catch (Exception e)
				{
					// A failed image is logged and skipped, so the array can hold fewer entries
					// than images.size().
					Logger.logErrorMessage(TAG, e.toString());
					e.printStackTrace();
				}
				finally
				{
					if (bitmapTmp != null)
					{
						try
						{
							bitmapTmp.recycle();
						}
						catch (Exception ex)
						{
						}
					}

					// The bitmap is recycled only after its Base64 text has been put into the
					// array.
					if (bitmap != null)
					{
						try
						{
							bitmap.recycle();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}

			return jsonArray;
		}

		/**
		 * The reply arrives in onMessageReceived as message 27, which closes the progress dialog
		 * and reloads the page.
		 */
		protected void uploadImages(JSONArray bytes)
		{
			super.onPostExecute(bytes);

			new ApiClient(getActivity()).uploadImagesWithParams(handler, 27,
					++requestCount, pageUrl.getPicPath(), bytes, pageUrl.getParams());
		}

		@Override
		protected JSONArray doInBackground(String... params)
		{
			return compressImages(params);
		}

		@Override
		protected void onPostExecute(JSONArray result)
		{
			uploadImages(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}

	/**
	 * Handles file-chooser requests that arrive through openFileChooser. It keeps uploadMsg until
	 * a result or a cancel answers it.
	 */
	private void showFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, final String capture)
	{
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// An empty or null accept type falls back to any type.
		intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
		this.uploadCallback = uploadMsg;

		ArrayList<String> data = new ArrayList<>();
		String[] origin = getResources().getStringArray(R.array.webview_upload_array);

		for (int i = 0; i < origin.length; i++)
		{
			data.add(origin[i]);
		}

		dialog = showListDialogWithCancel(getString(R.string.select_upload_method), data, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (dialog == null)
				{
					return;
				}

				dialog.dismiss();
				dialog = null;

				// Positions follow the webview_upload_array order: 0 opens the album, 1 the rear
				// camera, and any other position the system chooser with request code 902.
				if (position == 0)
				{
					openAlbumSelect(1);
				}
				else if (position == 1)
				{
					openRearCamera();
				}
				else
				{
					try
					{
						startActivityForResult(Intent.createChooser(intent, capture), 902);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog == null)
				{
					return;
				}

				dialog.dismiss();
				dialog = null;
				// Cancelling answers the page with null so the WebView can start a new upload
				// request later.
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
		});
	}

	/**
	 * Rebuilds menuItems and the title bar from the arguments and the given URL. It also replaces
	 * pageUrl, so later uploads and scans use this page's paths.
	 */
	private void refreshActions(String url)
	{
		menuItems.clear();

		Bundle bundle = getArguments();
		pageUrl = new UrlParser(url);

		String msgType = bundle.getString("notice_type", "");

		// Homework notices get one action: teachers check and everyone else submits. Inspect
		// notices get a confirm action instead.
		if (msgType.contains(getString(R.string.homework)))
		{
			if (AppStorage.getSchoolProfile(getActivity()).isTeacher())
			{
				menuItems.add(getString(R.string.homework_check));
			}
			else
			{
				menuItems.add(getString(R.string.homework_submit));
			}
		}
		else if (msgType.contains(InspectFragment.class.getSimpleName()))
		{
			menuItems.add(getString(R.string.confirm));
		}

		// Only for type 3 does the URL's own flags add scan, photo, voice and video actions, in
		// that order.
		if (3 == bundle.getInt("type", 0))
		{
			if (pageUrl.hasScanFlag())
			{
				menuItems.add(getString(R.string.scan));
			}

			if (pageUrl.hasTakePic())
			{
				menuItems.add(getString(R.string.photo));
			}

			if (pageUrl.hasTakeVoice())
			{
				menuItems.add(getString(R.string.voice));
			}

			if (pageUrl.hasTakeVideo())
			{
				menuItems.add(getString(R.string.take_video));
			}
		}

		// With no actions there is no right button; with one, its label becomes the right button
		// text; with more, the full title bar is used, and its image button opens the popup built
		// in onClick.
		if (menuItems.size() == 0)
		{
			setTitleBar(true, bundle.getString("title"), null);
		}
		else if (menuItems.size() == 1)
		{
			setTitleBar(true, bundle.getString("title"), menuItems.get(0));
		}
		else
		{
			setTitleBarFull(true, bundle.getString("title"),
					null, null, true);
		}
	}

	/**
	 * Dispatches on the visible label, comparing it with the localized strings. An unknown label
	 * does nothing.
	 */
	private void handleAction(String text)
	{
		if (getString(R.string.scan).equals(text))
		{
			Intent intent = new Intent(getActivity(), ZbarQrCodeScannerActivity.class);
			startActivityForResult(intent, 900);
		}
		else if (getString(R.string.photo).equals(text))
		{
			ArrayList<String> data = new ArrayList<>();
			String[] origin = getResources().getStringArray(R.array.photo_from_array);

			for (int i = 0; i < origin.length; i++)
			{
				data.add(origin[i]);
			}

			// Position 0 opens album selection; any other position opens the rear camera.
			dialog = showListDialog(getString(R.string.photo_select), data, new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (dialog != null)
					{
						dialog.dismiss();
						dialog = null;

						if (position == 0)
						{
							openAlbumSelect(6);
						}
						else
						{
							openRearCamera();
						}
					}
				}
			});
		}
		else if (getString(R.string.homework_check).equals(text))
		{
			openHomeworkChecking();
		}
		else if (getString(R.string.submit).equals(text))
		{
			openHomeworkSubmitMode();
		}
		else if (getString(R.string.check).equals(text))
		{
			openHomeworkSubmitHistory();
		}
		else if (getString(R.string.confirm).equals(text))
		{
			openNextFragment();
		}
		else if (getString(R.string.voice).equals(text))
		{
			// Toggles the recorder. The soft keyboard is hidden before showing it.
			if (voiceInputView.getVisibility() == View.VISIBLE)
			{
				voiceInputView.setVisibility(View.GONE);
			}
			else
			{
				hideSoftKeyboard();
				voiceInputView.setVisibility(View.VISIBLE);
			}
		}
		else if (getString(R.string.take_video).equals(text))
		{
			openTakeVideo();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.title_back_btn:
				// The recorder is hidden before navigating back so it does not stay open over the
				// previous page.
				if (voiceInputView != null)
				{
					if (voiceInputView.getVisibility() == View.VISIBLE)
					{
						voiceInputView.setVisibility(View.GONE);
					}
				}

				goBackOrExit();
				break;

			case R.id.title_right_image_btn:
				// The popup lists the same labels as menuItems, and each choice goes through
				// handleAction.
				PopupMenu popup = new PopupMenu(getActivity(), v);

				for (int i = 0; i < menuItems.size(); i++)
				{
					popup.getMenu().add(menuItems.get(i));
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						handleAction(item.getTitle().toString());
						return true;
					}
				});

				popup.show();
				break;

			case R.id.title_right_btn:
			case R.id.title_right_second_btn:
				// Single-action buttons carry their action as their text.
				String text = ((TextView) v).getText().toString();
				Logger.logWarn(TAG, "onClick, text = " + text);
				handleAction(text);
				break;
		}
	}

	/**
	 * Moves the WebView back one page and rebuilds the actions for that page. If there is no
	 * history, it passes the back press to the activity.
	 */
	private void goBackOrExit()
	{
		Logger.logWarn(TAG, "mWebView.canGoBack()  = " + webView.canGoBack());
		Logger.logWarn(TAG, "mWebView.canGoBack(), mWebView.getOriginalUrl() = " + webView.getOriginalUrl());

		if (webView != null && webView.canGoBack())
		{
			// goBack only starts the navigation, so the actions come from the history entry it goes to
			WebBackForwardList history = webView.copyBackForwardList();
			webView.goBack();
			Logger.logWarn(TAG, "After mWebView.canGoBack(), mWebView.getOriginalUrl() = " + webView.getOriginalUrl());
			// The list is copied before goBack, so the target is the entry just before the current
			// one. For example, with history A, B, C at index 2, the actions are rebuilt for B.
			refreshActions(history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl());
			voiceInputView.setVisibility(View.GONE);
		}
		else
		{
			getActivity().onBackPressed();
		}
	}

	/**
	 * The recorder gets the current page URL; the result comes back as request code 901, which
	 * reloads the page.
	 */
	private void openTakeVideo()
	{
		Intent intent = new Intent(getActivity(), TakeVideoActivity.class);
		intent.putExtra("url", pageUrl.getUrl());
		startActivityForResult(intent, 901);
	}

	private void openHomeworkChecking()
	{
		Bundle bundle = getArguments();
		Intent intent = new Intent(getActivity(), HomeworkCheckingListActivity.class);
		intent.putExtra("notice_id", bundle.getString("notice_id"));
		startActivity(intent);
	}

	private void openHomeworkSubmitHistory()
	{
		Bundle bundle = getArguments();
		Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
		intent.setAction(HomeworkSubmitHistoryFragment.class.getSimpleName());
		intent.putExtra("notice_id", bundle.getString("notice_id"));
		startActivity(intent);
	}

	private void openHomeworkSubmitMode()
	{
		Bundle bundle = getArguments();
		Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
		intent.setAction(HomeworkSubmitDetailFragment.class.getSimpleName());
		intent.putExtra("notice_id", bundle.getString("notice_id"));
		intent.putExtra("MODE", 0);
		startActivity(intent);
	}

	/**
	 * Replaces the main content with the inspect-submit screen, using the same arguments, and adds
	 * it to the back stack so Back returns here.
	 */
	public void openNextFragment()
	{
		Fragment fragment = new InspectSubmitFragment();
		fragment.setArguments(getArguments());
		getFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(
				InspectSubmitFragment.class.getSimpleName()).commit();
	}

	/**
	 * Handles upload replies for images (27), voice (61) and code 64. It shows the server message,
	 * hides the recorder and reloads the page.
	 */
	@Override
	public void onMessageReceived(Message msg, final ServerResponse response)
	{
		try
		{
			switch (msg.what)
			{
				// 上传图片、上传语音等的结果
				case 27:
				case 61:
				case 64:
					if(progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}

					Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
					voiceInputView.setVisibility(View.GONE);
					// Loading a javascript: URL runs the reload inside the current page instead of
					// starting a new navigation.
					webView.loadUrl("javascript:window.location.reload( true )");
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called when a voice recording ends. It wraps the file path and duration in a ChatMessage and
	 * starts AudioEncodeTask behind a progress dialog.
	 */
	@Override
	public void onVoiceInput(VoiceRecordResult result, String localFilePath)
	{
		Logger.logWarn(TAG, "onRecordDown, localFilePath = " + localFilePath);
		ChatMessage msg = new ChatMessage(5, true);
		msg.setVoiceAmrUrl(localFilePath);
		msg.setDuration(result.duration);
		hideSoftKeyboard();

		// Any earlier progress dialog is closed first, because the field holds only one.
		if(progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			} catch (Exception ex){}
		}

		progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
		progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The thread pool executor lets this task run in parallel with other AsyncTasks instead of
		// waiting in the serial queue.
		new AudioEncodeTask(msg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logWarn(TAG, "onActivityResult, requestCode= " + requestCode + ", resultCode = " + resultCode);

		if (uploadCallback == null && filePathCallback == null)
		{
			if(resultCode != Activity.RESULT_OK)
			{
				return;
			}

			try
			{
				// 扫码结果
				if (requestCode == 900)
				{
					if (data != null)
					{
						String number = data.getStringExtra("result");
						Logger.logWarn(TAG, "QR Code Scan Result = " + number);

						if (pageUrl != null)
						{
							// The scanned text is placed into the page URL by UrlParser; the new
							// URL is then loaded with the Referer header and its actions are
							// rebuilt.
							String url = pageUrl.buildUrl(number);
							Logger.logWarn(TAG, "URL = " + url);

							if (extraHeaders != null)
							{
								webView.loadUrl(url, extraHeaders);
							}
							else
							{
								webView.loadUrl(url);
							}

							refreshActions(url);
						}
					}
				}
				// 相册选择
				else if (requestCode == 1)
				{
					if (data != null)
					{
						progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
						progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// The selected images come back as a parcelable list under the key images
						// and are compressed and uploaded with code 27.
						ArrayList<Image> images = data.getParcelableArrayListExtra("images");
						new ImageCompressTask(images).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				// 拍照
				else if (requestCode == 2)
				{
					// The camera writes to the shared temp image file; if that file does not
					// exist, nothing is uploaded.
					File tempImage = AppStorage.getTempImageFile();

					if(tempImage != null)
					{
						if (!tempImage.exists())
						{
							return;
						}

						Uri[] results = new Uri[] {Uri.fromFile(tempImage)};

						if (filePathCallback != null)
						{
							filePathCallback.onReceiveValue(results);
							filePathCallback = null;
						}

						if (uploadCallback != null)
						{
							uploadCallback.onReceiveValue(resultCode == Activity.RESULT_OK
									&& data != null ? data.getData() : null);
							uploadCallback = null;
						}
						else
						{
							progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
							progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							ArrayList<Image> images = new ArrayList<>();
							images.add(new Image(0, "", tempImage.getAbsolutePath(), true));
							new ImageCompressTask(images).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
				// 拍视频
				else if (requestCode == 901)
				{
					// A finished video recording only reloads the page.
					webView.loadUrl("javascript:window.location.reload( true )");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.logErrorMessage(TAG, "onActivityResult, Exception = " + e.toString());
			}
		}
		else
		{
			// Holds at most one URI for callbacks; it stays null on cancel or failure.
			Uri[] results = new Uri[1];

			switch (requestCode)
			{
				// 相册选择
				case 1:
					if (resultCode == Activity.RESULT_OK)
					{
						ArrayList<Image> images = data.getParcelableArrayListExtra("images");
						// Only the first selected image is passed back to the page.
						results[0] = Uri.fromFile(new File(images.get(0).path));
					}
					break;

				// 拍照
				case 2:
					if (resultCode == Activity.RESULT_OK)
					{
						File tempImage = AppStorage.getTempImageFile();

						if(tempImage != null && tempImage.exists())
						{
							results[0] = Uri.fromFile(tempImage);
						}
					}
					break;

				// 文件选择
				case 902:
					if (resultCode == Activity.RESULT_OK && data != null)
					{
						results[0] = data.getData();
					}
					break;

				case 903:
					// The platform parses the system file picker result; it may return null or
					// several URIs.
					results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
					break;

			}

			if (uploadCallback != null)
			{
				uploadCallback.onReceiveValue(results[0]);
				uploadCallback = null;
			}
			else if (filePathCallback != null)
			{
				if (results != null)
				{
					// A null first entry is reported as null rather than as an array that holds
					// null.
					filePathCallback.onReceiveValue(results[0] == null ? null : results);
				}
				else
				{
					filePathCallback.onReceiveValue(null);
				}

				filePathCallback = null;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Without arguments, the bare layout is returned and no WebView setup happens.
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		Bundle bundle = getArguments();
		if (bundle == null)
		{
			return rootView;
		}

		progressBar = (ProgressBar) findView(R.id.webView_loading);
		this.container = (FrameLayout) findView(R.id.webView_container);
		webView = (WebView) findView(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		// File URLs may load other file URLs. JavaScript and DOM storage are turned on for the
		// hosted pages.
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On Lollipop and later, HTTP resources may load inside HTTPS pages.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// Both overloads apply the same rule: the newer one is used on API 24 and later, the older
		// one before that.
		webView.setWebViewClient(new WebViewClient()
		{
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				String url = request.getUrl().toString();
				Logger.logWarn(TAG, "shouldOverrideUrlLoading, " + url);

				// Phone, message and WeChat links go to another app through ACTION_VIEW instead of
				// loading in the WebView.
				if (url.startsWith("tel:") ||
						url.startsWith("sms:") ||
						url.startsWith("smsto:") ||
						url.startsWith("mms:") ||
						url.startsWith("mmsto:") ||
						url.startsWith("weixin:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						// No app on the device takes this link: the page stays as it is
						Logger.logErrorMessage(TAG, "shouldOverrideUrlLoading, " + e.toString());
					}
				}
				else
				{
					// Other links are loaded by hand so the Referer header goes with each
					// navigation, and the title-bar actions follow the new URL.
					if (extraHeaders != null)
					{
						webView.loadUrl(url, extraHeaders);
					}
					else
					{
						webView.loadUrl(url);
					}

					refreshActions(url);
				}

				// Returning true tells the WebView that the navigation has been handled here.
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Logger.logWarn(TAG, "shouldOverrideUrlLoading, " + url);

				if (url.startsWith("tel:") ||
						url.startsWith("sms:") ||
						url.startsWith("smsto:") ||
						url.startsWith("mms:") ||
						url.startsWith("mmsto:") ||
						url.startsWith("weixin:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						// No app on the device takes this link: the page stays as it is
						Logger.logErrorMessage(TAG, "shouldOverrideUrlLoading, " + e.toString());
					}
				}
				else
				{
					if (extraHeaders != null)
					{
						webView.loadUrl(url, extraHeaders);
					}
					else
					{
						webView.loadUrl(url);
					}

					refreshActions(url);
				}

				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// The page alert becomes a native confirm dialog; confirming it goes back one page
				// or leaves the screen.
				dialog = showConfirmDialog(message, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
							goBackOrExit();
						}
					}
				});

				// The JS result is cancelled at once, so the page script continues without waiting
				// for the dialog.
				result.cancel();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				Logger.logWarn(TAG, "onProgressChanged, newProgress = " + newProgress);
				progressBar.setProgress(newProgress);

				// The bar is hidden at 100 percent and shown again as soon as a new load reports
				// less.
				if (newProgress == 100)
				{
					progressBar.setVisibility(View.GONE);
				}
				else
				{
					if (progressBar.getVisibility() == View.GONE)
					{
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
											 FileChooserParams fileChooserParams)
			{

				Logger.logWarn(TAG, "onShowFileChooser");
				// The callback is stored on the fragment so onActivityResult or the cancel button
				// can answer it.
				WebViewFragment.this.filePathCallback = filePathCallback;

				// The system intent is built from the page's accept types and is only used if the
				// third option is chosen.
				final Intent intent = fileChooserParams.createIntent();
				ArrayList<String> data = new ArrayList<>();
				String[] origin = getResources().getStringArray(R.array.webview_upload_array);

				for (int i = 0; i < origin.length; i++)
				{
					data.add(origin[i]);
				}

				dialog = showListDialogWithCancel(getString(R.string.select_upload_method), data, new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						if (dialog == null)
						{
							return;
						}

						dialog.dismiss();
						dialog = null;

						if (position == 0)
						{
							openAlbumSelect(1);
						}
						else if (position == 1)
						{
							openRearCamera();
						}
						else
						{
							// Request code 903 makes onActivityResult parse the result with
							// FileChooserParams.parseResult.
							startActivityForResult(intent, 903);
						}
					}
				}, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (dialog == null)
						{
							return;
						}

						dialog.dismiss();
						dialog = null;
						// Cancelling answers null; otherwise the WebView would keep waiting for
						// this chooser.
						WebViewFragment.this.filePathCallback.onReceiveValue(null);
						WebViewFragment.this.filePathCallback = null;
					}
				});

				// Returning true tells the WebView that the callback will be answered here.
				return true;
			}

			// Has no @Override because older WebView versions look this method up by name for
			// single-file uploads.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				Logger.logWarn(TAG, "openFileChooser");
				showFileChooser(uploadMsg, acceptType, capture);
			}
		});

		String url = bundle.getString("url");
		Logger.logWarn(TAG, "bundle.getString(KEY_URL) = " + url);
		// The header map is built before the first load so that every later load can send the same
		// Referer.
		extraHeaders = new HashMap<>();
		extraHeaders.put("Referer", refererUrl);
		webView.loadUrl(url, extraHeaders);
		refreshActions(url);
		// Focus is required so the key listener below receives the Back key.
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();

		webView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only key-down is consumed, so one Back press triggers exactly one goBackOrExit.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						goBackOrExit();
						return true;
					}
				}

				return false;
			}
		});

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength)
			{
				// The name is whatever follows the last slash of the URL; for example,
				// a/b/report.pdf gives report.pdf.
				final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

				dialog = showSimpleDialog(String.format(getString(R.string.confirm_download_file), fileName),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (dialog != null)
								{
									dialog.dismiss();
									dialog = null;
									// After the user confirms, the system DownloadManager saves
									// the file to the public Downloads folder and shows a
									// notification when it is done.
									DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
									request.allowScanningByMediaScanner();
									request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
									request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
									DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
									manager.enqueue(request);
									Toast.makeText(getActivity(), String.format(getString(R.string.start_download_file), fileName),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});

		voiceInputView = (VoiceInputView) findView(R.id.conversation_voiceInputView);
		voiceInputView.setBtnSpeakBackground(R.drawable.btn_voice_bg_blue_selector);
		voiceInputView.setBtnSpeakFontColor(Color.WHITE);
		// The fragment itself receives finished recordings through onVoiceInput.
		voiceInputView.setRecordListener(this);

		adaptView(720, rootView, R.id.conversation_voiceInputView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
		adaptView(720, rootView, R.id.webView_loading, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0);
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		try
		{
			// The WebView is detached, cleared, destroyed and then set to null, so a second call
			// skips this block.
			if (webView != null)
			{
				container.removeView(webView);
				webView.removeAllViews();
				webView.destroy();
				webView = null;
			}
		}
		catch (Exception e)
		{
			Logger.logErrorMessage(TAG, "mWebView.destroy(), " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onPause()
	{
		// Pauses the WebView's processing along with the fragment.
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the WebView only after the fragment itself has resumed.
		webView.onResume();
	}
}
