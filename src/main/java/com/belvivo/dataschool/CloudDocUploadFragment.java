/*
 * Lets the user choose a server folder and upload into it the file whose content Uri arrives in
 * the fragment arguments. The fragment loads the current folder's listing (request 50) into a
 * DocumentAdapter. Tapping a folder pushes a new instance of this fragment for that folder,
 * carrying the same Uri and title. The title bar's first right button creates a subfolder (request
 * 51) and reloads the list on success; the second reads the whole file on a pool thread,
 * Base64-encodes it and uploads it (request 52). Every request id arrives back in
 * onMessageReceived as msg.what, and requestCount grows by one per request.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudDocUploadFragment extends CommonFragment {
	private static final String TAG = CloudDocFragment.class.getSimpleName();
	private ListView listView = null;
	private DocumentAdapter adapter = null;
	private SwipeRefreshLayout refreshLayout = null;
	private LinearLayout noDataContainer = null;
	/**
	 * Null means the root: requests then send an empty string as folder id and name.
	 */
	private DocumentDocsEntity parentFolder = null;
	private Dialog resultDialog;
	private ProgressDialog progressDialog;
	/**
	 * Read from the arguments and handed on to each child folder fragment, so the same file is
	 * uploaded wherever the user stops.
	 */
	private Uri uploadUri;

	private String getFileName (final Uri fileUri) {
		String fileName = null;

		Logger.logWarn(TAG, "uri.toString() = " + fileUri.toString());
		Logger.logWarn(TAG, "uri.getPath() = " + fileUri.getPath());

		try {
			fileName = URLDecoder.decode(fileUri.toString(), "UTF-8");
			Logger.logWarn(TAG, fileName);

			int slashIndex = fileName.lastIndexOf('/');

			if (slashIndex != -1) {
				fileName = fileName.substring(slashIndex + 1);
			}

			Logger.logWarn(TAG, fileName);
		} catch (UnsupportedEncodingException e) {
			Logger.logErrorMessage(TAG, e.toString());
		}

		return fileName;
	}

	/**
	 * The loading flag allows one listing request at a time and is cleared only when response 50
	 * arrives, so calls made before then, including swipe refreshes, are dropped.
	 */
	private void loadDocumentList () {
		if (loading) {
			return;
		}

		loading = true;
		// Posting defers the indicator change to the view's message queue, since this also runs
		// from onCreateView.
		refreshLayout.post(new Runnable() {
			@Override
			public void run () {
				refreshLayout.setRefreshing(true);
			}
		});

		new ApiClient(getActivity()).
				getTeacherDocumentDocs(handler, 50, ++requestCount,
						parentFolder != null ? parentFolder.getRefId() : "");
	}

	/**
	 * Reads the file off the UI thread and returns the Base64 text, or null on any failure, to
	 * onPostExecute on the UI thread.
	 */
	public class FileUploadTask extends AsyncTask {
		private Uri uri = null;

		public FileUploadTask (final Uri uri) {
			super();
			this.uri = uri;
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground (final Object[] objects) {
			// The whole file is held in memory twice, as raw bytes and as Base64 text.
			// Base64.DEFAULT adds line breaks, so the text is longer than 4/3 of the file size.
			ParcelFileDescriptor pfd = null;
			FileInputStream fistream = null;

			try {
				// uri 是您的文件的 URI
				pfd = getActivity().getContentResolver().
						openFileDescriptor(uri, "r");
				fistream = new FileInputStream(pfd.getFileDescriptor());

				byte[] buffer = new byte[8192];
				int bytesRead;
				ByteArrayOutputStream output = new ByteArrayOutputStream();

				try {
					// Copies in 8 KB chunks until read returns -1 at end of file.
					while ((bytesRead = fistream.read(buffer)) != -1) {
						output.write(buffer, 0, bytesRead);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					// Rethrown so the outer catch logs it and the method falls through to return
					// null.
					throw ex;
				}

				return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
			} catch (Exception ex) {
				Logger.logErrorMessage(TAG, ex.toString());
				ex.printStackTrace();
			} finally {
				// Both handles are closed whatever happens; failures while closing are ignored.
				if (fistream != null) {
					try {
						fistream.close();
					} catch (Exception e) {
					}
				}

				if (pfd != null) {
					try {
						pfd.close();
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute (final Object obj) {
			super.onPostExecute(obj);

			// Null means opening or reading failed. In that case no upload is sent, and the
			// progress dialog is dismissed here with the failure shown.
			if (obj != null) {
				// Request 52 carries the current folder's id and name (empty at the root) and the
				// name derived from the Uri, which can be null.
				new ApiClient(getActivity()).
						uploadTeacherDocument(handler, 52, ++requestCount, "文件",
								parentFolder != null ? parentFolder.getRefId() : "",
								parentFolder != null ? parentFolder.getDocumentName() : "",
								getFileName(uri), (String) obj);
			} else {
				progressDialog.dismiss();
				showMessageDialog(getString(R.string.file_read_fail));
			}
		}
	}

	/**
	 * Any earlier progress dialog is dismissed first so only one is showing. The new one is
	 * dismissed either by response 52 or by onPostExecute when reading failed.
	 */
	private void uploadFile () {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}

		progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
		// Runs on the shared thread pool rather than the default serial executor, so it does not
		// queue behind other AsyncTasks.
		new FileUploadTask(uploadUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	private void applyNoDataLayout () {
		adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
		adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
	}

	/**
	 * True while a listing request is outstanding.
	 */
	private boolean loading = false;

	@Override
	public void onMessageReceived (final Message msg, final ServerResponse response) {
		try {
			switch (msg.what) {
				case 50:
					hideProgress();
					loading = false;

					// 10000 is the only error code treated as success, in all three branches.
					if (response.getErrorCode() == 10000) {
						ArrayList<DocumentDocsEntity> list = new ArrayList<DocumentDocsEntity>();
						JSONArray jarray = JsonUtils.getJsonArray(response.getBody(), "DocumentDocsEntity");

						// Entries that fail to parse are skipped; the rest are still shown.
						if (jarray != null && jarray.length() > 0) {
							for (int i = 0; i < jarray.length(); i++) {
								try {
									list.add(new DocumentDocsEntity(jarray.getJSONObject(i)));
								} catch (JSONException e) {
									Logger.logErrorMessage(TAG, e.toString());
								}
							}
						}

						// The list is replaced even when empty, so an empty folder shows the
						// no-data view.
						adapter.setDocuments(list);
					} else {
						showMessageDialog(response.getErrorMessage());
					}

					refreshLayout.setRefreshing(false);
					// On an error response the previous list stays and the no-data view follows
					// its count.
					noDataContainer.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					break;

				case 51:
					// On success the listing is reloaded; its response hides the progress shown
					// when the folder was requested.
					if (response.getErrorCode() == 10000) {
						loadDocumentList();
					} else {
						hideProgress();
						showMessageDialog(response.getErrorMessage());
					}

					break;

				case 52:
					progressDialog.dismiss();

					if (response.getErrorCode() == 10000) {
						// Confirming closes the activity with RESULT_OK so the caller can tell the
						// upload finished.
						resultDialog = showConfirmDialog(getString(R.string.upload_success),
								new View.OnClickListener() {
									@Override
									public void onClick (View v) {
										resultDialog.dismiss();
										getActivity().setResult(Activity.RESULT_OK);
										getActivity().finish();
									}
								});
					} else {
						showMessageDialog(response.getErrorMessage());
					}

					break;
			}
		} catch (Exception ex) {
			Logger.logErrorMessage(TAG, ex.toString());
		}
	}

	@Override
	public void onClick (View view) {
		super.onClick(view);

		switch (view.getId()) {
			case R.id.title_right_btn:
				showCustomDialog(
						getResources().getStringArray(R.array.cloud_new_array)[0],
						null,
						getString(R.string.input_folder_name_hint),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								Dialog theDialog = (Dialog) dialog;
								// The listener's which argument is used as the id of the input
								// field inside the dialog.
								EditText editText = (EditText) theDialog.findViewById(which);
								String name = editText.getText().toString();

								// An empty name leaves the dialog open and sends nothing.
								if (!TextUtils.isEmpty(name)) {
									InputMethodManager imm = (InputMethodManager) getActivity().
											getSystemService(Context.INPUT_METHOD_SERVICE);

									imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
									dialog.dismiss();
									showProgress();
									new ApiClient(getActivity()).
											createTeacherDocumentDocs(handler, 51, ++requestCount, name,
													parentFolder != null ? parentFolder.getRefId() : "");
								}
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								EditText inputText = (EditText) ((Dialog) dialog).findViewById(which);
								InputMethodManager imm = (InputMethodManager) getActivity().
										getSystemService(Context.INPUT_METHOD_SERVICE);

								imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
								dialog.dismiss();
							}
						});

				break;

			case R.id.title_right_second_btn:
				uploadFile();

				break;
		}
	}

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container,
	                          final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_cloud_doc_upload, container, false);

		// Arguments must be present; the folder and the Uri may each be absent and then read as
		// null.
		Bundle args = getArguments();

		parentFolder = args.getParcelable(DocumentDocsEntity.class.getSimpleName());
		// The Uri is stored under the URL class's simple name; the same key is used when passing
		// it to a child at the folder tap.
		uploadUri = args.getParcelable(URL.class.getSimpleName());
		listView = (ListView) findView(R.id.doc_list_listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				DocumentDocsEntity de = (DocumentDocsEntity) adapter.getItem(position);

				// Only entries whose type string marks a folder navigate; taps on files do
				// nothing.
				if (de.getType().equals("文件夹")) {
					Bundle b = new Bundle();

					b.putParcelable(DocumentDocsEntity.class.getSimpleName(), de);

					if (uploadUri != null) {
						b.putParcelable(URL.class.getSimpleName(), uploadUri);
					}

					b.putString("Title", getArguments().getString("Title"));

					CloudDocUploadFragment df = new CloudDocUploadFragment();

					df.setArguments(b);
					// Replacing with addToBackStack lets Back return to the parent folder's list.
					getActivity().getSupportFragmentManager().
							beginTransaction().
							replace(R.id.content_main, df).
							addToBackStack(null).
							commit();
				}
			}
		});

		noDataContainer = (LinearLayout) findView(R.id.no_data_container);
		refreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);

		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh () {
						Logger.logWarn(TAG, "onRefresh");
						loadDocumentList();
					}
				});

		// The adapter survives view recreation on this instance, so returning from a child folder
		// reuses the loaded list and skips the reload below.
		if (adapter == null) {
			adapter = new DocumentAdapter(getActivity());
		}

		listView.setAdapter(adapter);

		if (adapter.getCount() == 0) {
			noDataContainer.setVisibility(View.VISIBLE);
			loadDocumentList();
		} else {
			noDataContainer.setVisibility(View.GONE);
		}

		String pathTitle;

		if (parentFolder != null) {
			pathTitle = parentFolder.getDocumentName();
		} else {
			pathTitle = getString(R.string.select_upload_path);
		}

		setTitleBarWithRight(true, pathTitle, getString(R.string.new_draft), getString(R.string.upload));
		applyNoDataLayout();

		return rootView;
	}
}
