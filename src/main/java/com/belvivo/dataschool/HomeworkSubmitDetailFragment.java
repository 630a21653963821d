/*
 * Shows one homework submission thread and lets the user add text, voice and photos to it. In mode
 * 1 it fetches the thread's messages and photos (reply 43) and fills HomeworkMessageAdapter. In
 * mode 0 it starts empty and collects up to six photos from the album or camera. Text and voice
 * entries are added locally as self messages. The title button hands them and any photos to
 * SubmitTask, which encodes them off the UI thread and sends request 44. The reply to request 44
 * either leaves the screen (mode 0) or reloads the thread (mode 1).
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ImageAdapter2;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecordResult;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Taps on the adapter's photo grids arrive in onItemClick; mode decides whether the remote photo
 * list or the local album selection is used.
 */
public class HomeworkSubmitDetailFragment extends CommonFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = HomeworkSubmitDetailFragment.class.getSimpleName();
	// 1: view the submitted messages, 0: compose a new submission with photos
	private int mode = 1;
	/**
	 * Read from the "notice_id" argument and used only when a submission is sent.
	 */
	private String noticeId;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private HomeworkMessageAdapter adapter;
	private ImageView addButton;
	private ImageView voiceToggleIcon;
	private EditText commentEditText;
	/**
	 * Its feedback ref id keys both the fetch and the submission; onPostExecute sends an empty id
	 * when this is null.
	 */
	private HomeworkFeedback feedback;
	/**
	 * Shown when a submission starts and dismissed when reply 44 arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The photo-source list dialog; it is set to null on the first pick so that a repeated tap is
	 * ignored.
	 */
	private Dialog dialog;

	private VoiceInputView voiceInputView = null;
	
	/**
	 * Set by loadMessages and cleared by reply 43, so a pull-to-refresh while a fetch is pending
	 * sends no second request.
	 */
	private boolean loading = false;
	
	private void loadMessages() {
		if (loading) return;
		loading = true;
		
		// Posted to the view's queue so the spinner is switched on after the layout is attached,
		// not during onCreateView.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		
        
		// requestCount is advanced before each request.
		new ApiClient(getActivity()).getHomeWorkFeedback(handler, 43, ++requestCount, feedback.getFeedbackRefId());
	}

	private void layoutViews() {
		// The numbers are sizes and margins against a 720-wide design, the same base the
		// designToPx call for the minimum height uses.
		adaptView(720, rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 0, 20, 0, 20);
		adaptView(720, rootView, R.id.voice_imageView, 86, 70, 0, 0, 0, 0, 18, 10, 18, 10);
		adaptView(720, rootView, R.id.add_imageView, 86, 70, 0, 0, 0, 0, 18, 10, 18, 10);
		adaptView(720, rootView, R.id.comment_editText, 0, 0, 0, 0, 0, 0, 10, 1, 10, 1);
		commentEditText.setMinHeight(designToPx(getResources(), 74, 720));
		adaptView(720, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);
	}
	
	@Override
	public void onMessageReceived(Message msg, ServerResponse response) {
		try {
			ArrayList<ChatMessage> items;
			switch (msg.what) {
			
			case 43:
				// Cleared before the error check, so a failed reply still allows the next pull to
				// fetch again.
				loading = false;
				
				// Any error code other than 10000 shows the server's message and leaves the
				// adapter's data untouched.
				if (response.getErrorCode() != 10000)
					showMessageDialog(response.getErrorMessage());
				else {
					items = new ArrayList<ChatMessage>();
					JSONArray contentArray = JsonUtils.getJsonArray(response.getBody(), "MessageContent");
					if (contentArray != null && contentArray.length() > 0) {
						for (int i = 0; i < contentArray.length(); i++) {
							try {
								ChatMessage item = new ChatMessage(contentArray.getJSONObject(i));
								
								// Own messages and others' messages use different view types
								if (item.getMessageType() == 0) {
									if (AppStorage.getUserInfo(getActivity()).getUserId().equals(item.getRefId())) {
										item.setMessageType(3);
									}
									else
										item.setMessageType(4);
								}
								else
								if (item.getMessageType() == 2) {
									if (AppStorage.getUserInfo(getActivity()).getUserId().equals(item.getRefId())) {
										item.setMessageType(5);
									}
									else
										item.setMessageType(6);
								}
								
								items.add(item);
							} catch (JSONException ex) {
								Logger.logErrorMessage(TAG, ex.toString());
							}
						}
					}
					
					
					ArrayList<String> imgList = new ArrayList<String>();
					JSONArray array = JsonUtils.getJsonArray(response.getBody(), "Imgs");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							try {
								// Server image paths are relative and get the site base prepended
								// here.
								imgList.add("http://www.campus-portal.example/SchoolApps" + array.getString(i));
							} catch (JSONException ex) {
								Logger.logErrorMessage(TAG, ex.toString());
							}
						}
					}
					
					// The photo list is set before the messages, and each gets a freshly built
					// list from this reply.
					adapter.getPhotoAdapter().setItems(imgList);
					adapter.setItems(items);
				}
				// Reached on both the success and the error path, so the spinner stops either way.
				refreshLayout.setRefreshing(false);
				break;
			
			case 44:
				progressDialog.dismiss();
				if (response.getErrorCode() != 10000) {
					showMessageDialog(response.getErrorMessage());
				}
				else {
					Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
					// In mode 0 a successful submission closes the screen. In mode 1 the thread is
					// fetched again, so the sent entries come back from the server with their
					// mapped types.
					if (mode == 0)
						getActivity().onBackPressed();
					else 
						loadMessages();
				}
				break;

			default:
				break;
			}
		} catch (Exception ex) {
			Logger.logErrorMessage(TAG, "handleMessage, "+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Encoding audio and decoding and rotating photos run in doInBackground. It returns a
	 * two-element list: message JSON at index 0 and base64 images at index 1.
	 */
	public class SubmitTask extends AsyncTask<String, String, ArrayList<JSONArray>> {
		ArrayList<ChatMessage> items;
		ArrayList<Image> images;
		public SubmitTask(ArrayList<ChatMessage> items, ArrayList<Image> images) {
			super();
			this.items = items;
			this.images = images;
		}

		@Override
		protected ArrayList<JSONArray> doInBackground(String... params) {
			JSONArray messageArray = new JSONArray();
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					ChatMessage item = items.get(i);

					// Only messages flagged self are sent. Types 3 and 5 are rebuilt as outgoing
					// types 0 and 2, and any other self type is skipped.
					if (item.isSelf()) {
						ChatMessage c = null;
						if (item.getMessageType() == 3) {
							c = new ChatMessage(0, false);
							c.setContent(item.getContent());							
						} else
						if (item.getMessageType() == 5) {
							// The recording is read from its local path only now, so the file must
							// still exist at submit time.
							String encodedString = encodeAudioToBase64(item.getVoiceAmrUrl());
							c = new ChatMessage(2, false);
							c.setVoiceAmr(encodedString);
							c.setDuration(item.getDuration());
							c.setVoiceDataType(2);
						}
						else {
							continue;
						}
						messageArray.put(c.toJson());
					}
				}
			}

			JSONArray imgArray = new JSONArray();

			// Photos are only sent in mode 0; onClick also passes null images in mode 1.
			if (mode == 0 && images != null && images.size() > 0) {
				for (int i = 0; i < images.size(); i++) {
					Bitmap scaledBitmap = null;
					Bitmap bitmap = null;
					try {
						Logger.logWarn(TAG, images.get(i).path);

						BitmapFactory.Options o = new BitmapFactory.Options();
						// With inJustDecodeBounds Android fills only the dimensions in o and
						// returns no pixels, so this read is cheap.
						o.inJustDecodeBounds = true;
						bitmap = BitmapFactory.decodeFile(images.get(i).path, o);

						// The sample size comes from those bounds and the 1024 * 1024 limit; the
						// second decode then loads the reduced bitmap.
						int size = SampleSizeCalculator.calculateInSampleSize(o, -1, 1024 * 1024);
						BitmapFactory.Options o2 = new BitmapFactory.Options();
						o2.inSampleSize = size;

						scaledBitmap = BitmapFactory.decodeFile(images.get(i).path, o2);

						Uri contentUri = Uri.fromFile(new File(images.get(i).path));
						ExifInterface ei = new ExifInterface(contentUri.getPath());
						// Only the 90, 180 and 270 orientation values are handled; a missing tag
						// or any other value leaves rotate at 0 and the photo unrotated.
						String orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

						int rotate = 0;

						if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation)) {
							rotate = 90;
						} else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientation)) {
							rotate = 180;
						} else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientation)) {
							rotate = 270;
						}

						if (rotate > 0) {
							Matrix mat = new Matrix();
							mat.postRotate(rotate);
							// Produces a rotated copy; for example, an 800x600 decode with rotate
							// 90 becomes 600x800.
							scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mat, true);
						}

						imgArray.put(ImageHelper.encodeBitmapToBase64(scaledBitmap));
					} catch (Exception ex) {
						Logger.logErrorMessage(TAG, ex.toString());
						ex.printStackTrace();
					} finally {
						// Both bitmaps are recycled after encoding, so one photo's pixels are
						// released before the next photo is decoded.
						try {
							if (bitmap != null)
								bitmap.recycle();
						} catch (Exception ex2) {
						}
						try {
							if (scaledBitmap != null)
								scaledBitmap.recycle();
						} catch (Exception ex2) {
						}
					}
				}
			}

			ArrayList<JSONArray> arrays = new ArrayList<JSONArray>();
			arrays.add(messageArray);
			arrays.add(imgArray);
			return arrays;
		}

		private String encodeAudioToBase64(String filePath) {
			File file = new File(filePath);
			String encodedString = null;

			if (file.exists()) {
				try (FileInputStream fileInputStream = new FileInputStream(file)) {

					// The buffer is 100 bytes larger than the file, and only the len bytes
					// actually read are encoded; a 3000-byte file gives a 3100-byte buffer and len
					// 3000.
					byte[] bFile = new byte[(int) file.length() + 100];

					// read file into byte array
					int len = fileInputStream.read(bFile);
					encodedString = Base64.encodeToString(bFile, 0, len, Base64.DEFAULT);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The encoded bytes are returned as a data URI with an AMR audio prefix.
			return "data:audio/amr;base64," + encodedString;
		}

		@Override
		protected void onPostExecute(ArrayList<JSONArray> result) {
			super.onPostExecute(result);
			// The task result holds messages at index 0 and images at index 1, and the call takes
			// them in the other order. requestCount is also advanced here.
			new ApiClient(getActivity()).sendPatriarchFeedback(handler, 44, ++requestCount, noticeId, feedback != null ? feedback.getFeedbackRefId() : "", result.get(1), result.get(0));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
	@Override
	public void onVoiceInput(VoiceRecordResult result, String filePath) {
		Logger.logWarn(TAG, "onRecordDown, localFilePath = " + filePath);
		// Send voice
		final ChatMessage cm = new ChatMessage(5, true);
		cm.setVoiceAmrUrl(filePath);
		cm.setUserName(AppStorage.getUserInfo(getActivity()).getName());
		cm.setDuration(result.duration);
		
		ArrayList<ChatMessage> chatItems = adapter.getItems();
		// A first message gets a new list handed to the adapter. Later ones are appended to the
		// list getItems returned, which relies on that being the list the adapter displays.
		if (chatItems == null) {
			chatItems = new ArrayList<ChatMessage>();
			chatItems.add(cm);
			adapter.setItems(chatItems);
		}
		else {
			chatItems.add(cm);
			adapter.notifyDataSetChanged();
		}
		
		recyclerView.post(new Runnable() {

			@Override
			public void run() {
				// Posted so the scroll runs after the adapter change has been laid out.
				recyclerView.smoothScrollToPosition(adapter.getItemCount());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<Image> images = null;
			// For request 2 (camera), the temp capture is renamed into the data directory under a
			// millisecond timestamp, which gives each shot its own path and leaves the temp name
			// free for the next capture.
			if (requestCode == 2) {
				// Photo taken with the camera
				File file = AppStorage.getTempImageFile();
				if (file == null)
					return;
				if (!file.exists())
					return;

				File photoFile = new File(AppStorage.getDataDir() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg");
				file.renameTo(photoFile);
				images = new ArrayList<Image>();
				images.add(new Image(0L, null, photoFile.getAbsolutePath(), true));
			} else if (requestCode == 1 && data != null) {
				// Photos picked from the album
				images = data.getParcelableArrayListExtra("images");
			}

			if (images != null && images.size() > 0) {
				ImageAdapter albumAdapter = adapter.getAlbumAdapter();
				ArrayList<Image> selectedImages = albumAdapter.getImages();
				// The first pick becomes the album adapter's list; later picks are appended to it.
				if (selectedImages == null) {
					albumAdapter.setImages(images);
				} else {
					for (Image image : images) {
						selectedImages.add(image);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_right_btn:
			ArrayList<ChatMessage> chatItems = adapter.getItems();

			// A submission only starts when there is something new: any self message, or in mode 0
			// at least one photo.
			boolean hasNewInput = false;
			if (chatItems != null) {
				for (ChatMessage cm : chatItems) {
					if (cm.isSelf()) {
						hasNewInput = true;
						break;
					}
				}
			}

			// The last album item is the "add photo" cell
			if (!hasNewInput && mode == 0 && adapter.getAlbumAdapter().getCount() > 1)
				hasNewInput = true;

			if (hasNewInput) {
				hideSoftKeyboard();
				// Any earlier progress dialog is dismissed first, so only one is shown; errors
				// from dismissing are ignored.
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
					}
				}
				progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
				
				// Runs on the thread pool, so the task does not wait behind other AsyncTasks on
				// the default serial executor.
				new SubmitTask(chatItems, mode == 0 ? adapter.getAlbumAdapter().getImages() : null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
			}
			
			break;

		case R.id.add_imageView:
			// add_imageView is the send button for typed text; empty text does nothing.
			final String comment = commentEditText.getText().toString();
			if (comment.length() == 0)
				return;

			commentEditText.setText("");
			// Created as type 3 and self, so it renders as the user's own message and SubmitTask
			// picks it up.
			ChatMessage chatMessage = new ChatMessage(3, true);
			chatMessage.setContent(comment);
			chatMessage.setUserName(AppStorage.getUserInfo(getActivity()).getName());

			ArrayList<ChatMessage> messages = adapter.getItems();
			if (messages == null) {
				messages = new ArrayList<ChatMessage>();
				messages.add(chatMessage);
				adapter.setItems(messages);
			} else {
				messages.add(chatMessage);
				adapter.notifyDataSetChanged();
			}

			recyclerView.post(new Runnable() {

				@Override
				public void run() {
					recyclerView.smoothScrollToPosition(adapter.getItemCount());
				}
			});

			break;
		case R.id.voice_imageView:
			// Toggles between voice and text input. The send button is hidden during voice input
			// because recordings are added through onVoiceInput.
			if (voiceInputView.getVisibility() != View.VISIBLE) {
				// Show voice input
				hideSoftKeyboard();
				voiceInputView.setVisibility(View.VISIBLE);
				commentEditText.setText("");
				commentEditText.setVisibility(View.INVISIBLE);
				
				voiceToggleIcon.setImageResource(R.drawable.relationship_input_icon);
				addButton.setVisibility(View.INVISIBLE);
			} else {
				// Show text input
				voiceInputView.setVisibility(View.INVISIBLE);
				commentEditText.setVisibility(View.VISIBLE);
				voiceToggleIcon.setImageResource(R.drawable.relationship_voice_icon);
				addButton.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_homework_submit_detail, container, false);

		// Arguments supply the feedback parcelable, the mode (default 1) and the notice id.
		feedback = getArguments().getParcelable(HomeworkFeedback.class.getSimpleName());
		mode = getArguments().getInt("MODE", 1);
		noticeId = getArguments().getString("notice_id");
		refreshLayout = (SwipeRefreshLayout) findView(R.id.content_swipelayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				Logger.logWarn(TAG, "onRefresh");
				loadMessages();
			}

		});

		recyclerView = (RecyclerView) findView(R.id.content_recyclerView);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new HomeworkMessageAdapter(this, null, mode);
		recyclerView.setAdapter(adapter);

		addButton = (ImageView) findView(R.id.add_imageView);
		addButton.setOnClickListener(this);
		voiceToggleIcon = (ImageView) findView(R.id.voice_imageView);
		voiceToggleIcon.setOnClickListener(this);
		commentEditText = (EditText) findView(R.id.comment_editText);
		voiceInputView = (VoiceInputView) findView(R.id.conversation_voiceInputView);
		voiceInputView.setRecordListener(this);

		// Only mode 1 fetches from the server; mode 0 has nothing to fetch, so pull-to-refresh is
		// disabled.
		if (mode == 1)
			loadMessages();
		else {
			refreshLayout.setEnabled(false);
		}
		
        setTitleBar(true, getString(R.string.homework_submit), getString(R.string.submit));

		layoutViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any voice playback when the view goes away; errors from the player are ignored.
		try {
			SoundPlayer.getInstance().stop();
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In mode 1 a tap opens the remote photo at that position.
		if (mode == 1) {
			ImageAdapter2 photoAdapter = adapter.getPhotoAdapter();
			if (photoAdapter != null)
				showRemoteImageDialog((String) photoAdapter.getItem(position));
		}
		else
		if (mode == 0) {
			final ImageAdapter albumAdapter = adapter.getAlbumAdapter();
			// The last cell is the add cell, so 7 cells means 6 photos, the limit. With 4 photos
			// the count is 5, and the album picker is opened for 6 - 4 = 2 more.
			if (position == albumAdapter.getCount() - 1) {
				if (albumAdapter.getCount() >= 7) {
					showMessageDialog(String.format(getString(R.string.pic_limit), 6));
					return;
				}
				
				ArrayList<String> items = new ArrayList<String>();
				String[] optionItems = getResources().getStringArray(R.array.photo_from_array);
				for (int i = 0; i < optionItems.length; i++) {
					items.add(optionItems[i]);
				}
				dialog = showListDialog(getString(R.string.photo_select), items, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Guards against a second tap after the dialog has already been dismissed.
						if (dialog == null)
							return;
						
						dialog.dismiss();
						dialog = null;
						// Position 0 opens the album and any other position opens the camera, in
						// the order of photo_from_array.
						if (position == 0) {
							int selectCount = 0;
							if (albumAdapter.getImages() != null)
								selectCount = albumAdapter.getImages().size();

							openAlbumSelect(6 - selectCount);
						} else {
							openRearCamera();
						}
					}
				});
			} else {
				// Any other cell is a selected local photo and is shown full size from its path.
				final Image item = (Image) albumAdapter.getItem(position);
				Logger.logWarn(TAG, "path = " + item.path);
				
				showImageDialog(item.path);
			}
		}
	}

	
}
