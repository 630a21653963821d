/*
 * Shows one folder level of a teacher's cloud documents in a pull-to-refresh list, and lets the
 * user create folders, upload files or photos, delete entries by swiping, and download and open
 * files. Every server call goes through ApiClient with the fragment's handler and a message code:
 * 50 loads the list, 51 creates a folder, 52 uploads and 53 deletes. All replies arrive in
 * onMessageReceived, which updates the adapter, the empty-state view and the dialogs. The field
 * `document` is the folder being shown and is null at the root, where folder ids are sent as empty
 * strings; tapping a folder pushes a new instance with that folder as its argument. Uploads and
 * downloads run as AsyncTasks whose encoding or transfer happens off the UI thread, and they share
 * the single progressDialog field that the next step dismisses.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.data.UploadDocument;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import droidninja.filepicker.FilePickerBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 描述：文档管理界面
 */

public class CloudDocFragment extends CommonFragment {

    /**
     * Tag for every log line written by this fragment and its inner tasks.
     */
    private static final String LOG_TAG = CloudDocFragment.class.getSimpleName();

    private RecyclerView recyclerView = null;
    /**
     * Built only when null in onCreateView, so the loaded items survive view recreation, such as
     * returning from a subfolder on the back stack.
     */
    private DocumentRecyclerAdapter adapter = null;
    private SwipeActionCallback swipeCallback = null;
    /**
     * Set by loadDocuments and cleared only by the reply to code 50, so overlapping list requests
     * are dropped.
     */
    private boolean isLoading;
    private LinearLayout noDataContainer = null;
    /**
     * Folder whose contents are listed, read from the arguments; null means the root listing.
     */
    private DocumentDocsEntity document = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Holds whichever confirmation or list dialog is open; the click handlers dismiss it and set
     * it to null, which makes a second tap a no-op.
     */
    private Dialog dialog = null;
    /**
     * Shared by the download and both upload paths; each path replaces it and its completion step
     * dismisses it.
     */
    private ProgressDialog progressDialog = null;

    public CloudDocFragment() {
    }

    /**
     * The item is captured before the dialog opens, so its name, id and type stay fixed even if
     * the list changes while the dialog is up.
     */
    private void showDeleteDialog(final int actionPosition) {
        final DocumentDocsEntity item = adapter.getItems().get(actionPosition);
        dialog = showTwoButtonDialog(String.format(getString(R.string.delete_confirm), item.getDocumentName()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the first click the field is null, so a repeated tap cannot send a second
                // delete.
                if (dialog == null) {
                    return;
                }
                dialog.dismiss();
                dialog = null;
                // The progress indicator stays until case 53 in onMessageReceived calls
                // hideProgress.
                showProgress();
                ApiClient apiClient = new ApiClient(getActivity());
                // The row position travels with the request; case 53 reads it back from msg.arg2
                // to remove exactly that row.
                apiClient.deleteTeacherDocument(handler, 53, ++requestCount, actionPosition, item.getRefId(), item.getType());
            }
        }, null);
    }

    /**
     * Downloads one document into its own folder under the app's doc directory on a worker thread,
     * publishes percent progress, then opens the file on the UI thread. localPath is written in
     * the background step and read in onDownloaded.
     */
    class DownloadFileTask extends AsyncTask<DocumentDocsEntity, String, DocumentDocsEntity> {

        private String tag = DownloadFileTask.class.getSimpleName();

        /**
         * Stays null when the target path is rejected, which tells onDownloaded there is nothing
         * to open.
         */
        private String localPath = null;

        /**
         * Runs on the UI thread and closes the dialog created by startDownload. A failed download
         * deletes the local file, so the exists check keeps a partial or missing file from being
         * opened.
         */
        protected void onDownloaded(DocumentDocsEntity entity) {
            progressDialog.dismiss();
            progressDialog = null;

            if (localPath == null) {
                return;
            }
            File file = new File(localPath);
            if (file.exists()) {
                openFile(entity, localPath);
            }
        }

        /**
         * Picks a MIME type and a type-specific error hint from the lowercased document name's
         * ending, e.g. "Plan.PDF" becomes "plan.pdf" and maps to application/pdf. The endings are
         * matched without a dot, and the first matching branch wins.
         */
        private void openFile(DocumentDocsEntity entity, String file) {
            String mimeType = null;
            String hint = null;
            String fileType = entity.getDocumentName().toLowerCase();
            // All Word-family endings share one MIME type.
            if (fileType.endsWith("doc") || fileType.endsWith("docx") || fileType.endsWith("dot") || fileType.endsWith("dotx")) {
                mimeType = "application/msword";
                hint = String.format(getString(R.string.error_no_support_app_example_wps), "DOC");
            } else if (fileType.endsWith("ppt") || fileType.endsWith("pptx")) {
                mimeType = "application/vnd.ms-powerpoint";
                hint = String.format(getString(R.string.error_no_support_app_example_wps), "PPT");
            } else if (fileType.endsWith("xls") || fileType.endsWith("xlsx")) {
                mimeType = "application/vnd.ms-excel";
                hint = String.format(getString(R.string.error_no_support_app_example_wps), "XLS");
            } else if (fileType.endsWith("pdf")) {
                mimeType = "application/pdf";
                hint = String.format(getString(R.string.error_no_support_app_example_wps), "PDF");
            } else if (fileType.endsWith("jpg")) {
                mimeType = "image/jpg";
                hint = String.format(getString(R.string.error_no_support_app), "JPG");
            } else if (fileType.endsWith("png")) {
                mimeType = "image/png";
                hint = String.format(getString(R.string.error_no_support_app), "PNG");
            } else if (fileType.endsWith("bmp")) {
                mimeType = "image/bmp";
                hint = String.format(getString(R.string.error_no_support_app), "BMP");
            } else if (fileType.endsWith("gif")) {
                mimeType = "image/gif";
                hint = String.format(getString(R.string.error_no_support_app), "GIF");
            } else if (fileType.endsWith("txt")) {
                mimeType = "text/plain";
                hint = String.format(getString(R.string.error_no_support_app_example_wps), "TXT");
            } else if (fileType.endsWith("htm") || fileType.endsWith("html")) {
                mimeType = "text/html";
                hint = String.format(getString(R.string.error_no_support_app), "TXT");
            }
            Logger.logWarn(tag, "openFile, mimeType = " + mimeType);

            // An ending outside the list gets a format message and no intent is built.
            if (mimeType == null) {
                showMessageDialog(getString(R.string.unknown_file_format));
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            boolean startFlag = false;
            try {
                File fileData = new File(file);
                Uri docUri = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String providerFile = getActivity().getPackageName() + ".fileprovider";
                    docUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), providerFile, fileData);
                } else {
                    docUri = Uri.fromFile(fileData);
                }


                intent.setDataAndType(docUri, mimeType);

                PackageManager packageManager = getActivity().getPackageManager();
                // The handler list is queried first so the chooser can be built by hand and this
                // app's own activities left out of it.
                List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
                if (!resInfos.isEmpty()) {
                    List<Intent> allIntents = new ArrayList<>(); // 目标应用集合
                    // Each remaining handler gets an explicit intent with the same data and type,
                    // wrapped in a LabeledIntent carrying that app's label and icon for the
                    // chooser.
                    for (ResolveInfo info : resInfos) {
                        // 过滤掉本程序执行程序集
                        if (getActivity().getPackageName().equals(info.activityInfo.packageName))
                            continue;

                        Logger.logWarn(tag, info.activityInfo.packageName);

                        Intent targeted_intent = new Intent(Intent.ACTION_VIEW);
                        targeted_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        targeted_intent.setDataAndType(docUri, mimeType);
                        targeted_intent.setPackage(info.activityInfo.packageName);

                        targeted_intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

                        // The read grant is set on every targeted intent as well, because
                        // whichever one the user picks is launched on its own.
                        if (Build.VERSION.SDK_INT >= 24) {
                            targeted_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        allIntents.add(new LabeledIntent(targeted_intent, info.activityInfo.packageName
                                , info.loadLabel(packageManager), info.icon));
                    }

                    // createChooser needs one base intent, so the first target becomes the base
                    // and the rest go into EXTRA_INITIAL_INTENTS. If this app was the only
                    // handler, the list is empty, no chooser is made and the hint is shown.
                    Intent initial_intent = allIntents.isEmpty() ? null : allIntents.remove(0); // 指定集合一个为初始的执行程序集,其余作为extra补充

                    // 创建chooser
                    Intent chooserIntent = initial_intent == null ? null : Intent.createChooser(initial_intent, getString(R.string.select_open_app));
                    if (chooserIntent != null) {
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[]{}));

                        try {
                            startActivity(chooserIntent);
                            startFlag = true;
                        } catch (ActivityNotFoundException ex) {
                            startFlag = false;
                        }
                    } else {
                        startFlag = false;
                    }
                } else {
                    startFlag = false;
                }


                // Every path that did not start an activity ends here and shows the hint prepared
                // for this file type.
                if (!startFlag) {
                    showMessageDialog(hint);
                    return;
                }

            } catch (Exception e) {
                Logger.logErrorMessage(tag, "openWordFile fail, " + file + ", " + e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Receives the percent string built in downloadFile, e.g. "42", and sets it on the 0 to
         * 100 bar.
         */
        protected void updateProgress(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * The target is <docDir>/<refId>/<documentName>, e.g. refId 17 and name "a.pdf" give
         * <docDir>/17/a.pdf, so equal names in different entries do not collide.
         */
        protected DocumentDocsEntity downloadFile(DocumentDocsEntity... itemParam) {
            DocumentDocsEntity item = itemParam[0];

            int count;
            String urlPath = item.getDocumentPath();
            String docDir = AppStorage.getDocDir();
            String saveDir = docDir + "/" + item.getRefId();
            String targetPath = saveDir + "/" + item.getDocumentName();
            // A name with parent steps such as "../../x" resolves outside the doc directory and is
            // refused; localPath stays null so nothing is opened afterwards.
            if (!isInsideDir(new File(docDir), new File(targetPath))) {
                Logger.logWarn(tag, "file path outside doc dir = " + targetPath);
                // This method runs on a worker thread, so any dialog is posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(getString(R.string.download_fail_file_not_found));
                    }
                });
                return item;
            }
            File dir = new File(saveDir);
            if (!dir.exists()) {
                // Creates the per-entry folder, including the doc directory if it is missing.
                dir.mkdirs();
            }

            // localPath is set only after the path check has passed.
            localPath = targetPath;
            Logger.logWarn(tag, "file path = " + localPath);

            File oldFile = new File(localPath);
            if (oldFile.exists()) {
                Logger.logWarn(tag, "Local File Size = " + oldFile.length());
            }
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(urlPath);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                Logger.logWarn(tag, "connection.getContentLength() = " + fileLength);

                // the local copy already has the remote size, so it is reused
                if (oldFile.length() == fileLength) {
                    return item;
                }

                // download the file
                input = new BufferedInputStream(connection.getInputStream(), 10 * 1024);
                output = new FileOutputStream(localPath);

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
            } catch (FileNotFoundException e) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(getString(R.string.download_fail_file_not_found));
                    }
                });
                oldFile.delete();
            } catch (Exception e) {
                // The message is copied into a final local so the UI-thread runnable can use it.
                final String msg = e.toString();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(String.format(getString(R.string.download_fail_unknown_reason), msg));
                    }
                });
                e.printStackTrace();
                oldFile.delete();
            } finally {
                // Both streams are closed whether or not the copy succeeded; close errors are
                // ignored.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
            return item;
        }

        /**
         * Canonical paths resolve ".." and symlinks before the prefix test. The trailing separator
         * stops a sibling such as /data/docs2 from matching /data/docs. An IOException counts as
         * outside.
         */
        private boolean isInsideDir(File baseDir, File file) {
            try {
                String basePath = baseDir.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                return file.getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The three overrides only route AsyncTask's background, progress and result callbacks to
         * the named helpers above.
         */
        @Override
        protected DocumentDocsEntity doInBackground(DocumentDocsEntity... params) {
            return downloadFile(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(DocumentDocsEntity params) {
            onDownloaded(params);
        }
    }

    /**
     * The bar is horizontal from 0 to 100 and not cancelable, so the user waits for onDownloaded
     * to dismiss it; the screen stays on during the transfer.
     */
    private void startDownload(DocumentDocsEntity item) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.file_downloading));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.show();

        DownloadFileTask downloadTask = new DownloadFileTask();
        // The thread-pool executor lets the download run beside other AsyncTasks rather than queue
        // behind them on the default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
    }

    /**
     * Reads each selected file fully into memory, Base64-encodes it and wraps it as an
     * UploadDocument of type "文件" with the file's own name. A file that fails is logged and
     * skipped, so the array can hold fewer entries than paths.
     */
    public class DocumentFilesUploadTask extends AsyncTask<String, String, JSONArray> {

        private ArrayList<String> filePaths = null;

        public DocumentFilesUploadTask(ArrayList<String> filePaths) {
            this.filePaths = filePaths;
        }

        /**
         * Iterates the paths given to the constructor; the varargs from execute are not consulted.
         */
        protected JSONArray encodeFiles(String... params) {
            JSONArray result = new JSONArray();

            for (int i = 0; i < filePaths.size(); ++i) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filePaths.get(i));
                    byte[] buf = new byte[8 * 1024];
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    try {
                        while (true) {
                            int len = fis.read(buf);
                            if (len == -1) {
                                break;
                            }
                            outputStream.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rethrown so the outer catch skips this file instead of uploading a
                        // truncated copy.
                        throw e;
                    }
                    byte[] buffer = outputStream.toByteArray();

                    File f = new File(filePaths.get(i));

                    // Base64.DEFAULT wraps the output with line breaks every 76 characters.
                    String base64Str = Base64.encodeToString(buffer, Base64.DEFAULT);
                    UploadDocument uploadDocument = new UploadDocument("文件", f.getName(), base64Str);
                    result.put(uploadDocument.toJson());
                } catch (Exception e) {
                    Logger.logErrorMessage(LOG_TAG, e.toString());
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread and sends whatever was encoded, including an empty array.
         */
        protected void onUploaded(JSONArray result) {
            super.onPostExecute(result);
            ApiClient apiClient = new ApiClient(getActivity());
            // Reply 52 is handled in onMessageReceived, which dismisses the upload progress
            // dialog. With no current folder, the id and name are sent as empty strings.
            apiClient.uploadDocFiles(handler, 52, ++requestCount, document == null ? "" : document.getRefId(), document == null ? "" : document.getDocumentName(), result);
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            return encodeFiles(params);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            onUploaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Any earlier progress dialog is dismissed first, with errors ignored, so the field holds only
     * this upload's dialog, which case 52 dismisses.
     */
    private void uploadDocFiles(ArrayList<String> filePaths) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        progressDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DocumentFilesUploadTask uploadTask = new DocumentFilesUploadTask(filePaths);
        // No arguments are passed; the task works from the list given to its constructor.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns early while a load is in flight; the flag is cleared only by the reply to code 50.
     */
    private void loadDocuments() {
        if(isLoading) {
            return;
        }
        isLoading = true;
        // Posted to the layout so the spinner is shown even when this is called from onCreateView
        // before the view is laid out.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ApiClient apiClient = new ApiClient(getActivity());
        // Requests the children of the current folder, or of the root when the id is sent empty.
        apiClient.getTeacherDocumentDocs(handler, 50, ++requestCount, document == null ? "" : document.getRefId());
    }

    /**
     * Called last in onCreateView, once rootView holds the inflated empty-state views it sizes.
     */
    private void layoutViews() {
        adaptView(720, rootView, R.id.no_data_textView, 0, 0, 20, 00, 20, 00, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.no_data_textView, 45, null);
        adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    /**
     * Prepares each picked photo for upload: decodes it downsampled, turns it upright from its
     * EXIF orientation, re-encodes it as JPEG and Base64 and wraps it as an UploadDocument of type
     * "图片".
     */
    public class ImageUploadTask extends AsyncTask<String, String, JSONArray> {

        ArrayList<Image> images = new ArrayList<>();

        public ImageUploadTask(ArrayList<Image> images) {
            this.images = images;
        }

        /**
         * Returns the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg", and null
         * when the path has no slash.
         */
        private String getFileName(String path) {
            String fileName = null;
            int idx = path.lastIndexOf('/');
            if (idx != -1) {
                fileName = path.substring(idx+1);
            }

            Logger.logWarn(LOG_TAG, "getFileName = " + fileName);
            return fileName;
        }

        /**
         * Compresses at JPEG quality 100 into memory and returns the Base64 text of those bytes.
         */
        public String encodeBitmap(Bitmap bitmapPhoto) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();

            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            if (encodedImage != null) {
                Logger.logInfo(LOG_TAG, "encodeTobase64Jpg = " + encodedImage);
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
            return encodedImage;
        }

        protected JSONArray encodeImages(String... params) {
            JSONArray result = new JSONArray();
            // A null or empty selection yields an empty array, which onUploaded still sends.
            if (images == null || images.size() <=0)
                return result;

            for (int i = 0; i < images.size(); ++i) {
                // the bitmap that is recycled at the end: the decoded one, later the rotated one
                Bitmap bitmap = null;
                Bitmap boundsBitmap = null;
                Bitmap rotatedBitmap = null;
                try {
                    Logger.logWarn(LOG_TAG, images.get(i).path);
                    Bitmap sourceBitmap = null;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, decodeFile normally allocates no pixels and
                    // returns null, filling only outWidth and outHeight.
                    boundsBitmap = BitmapFactory.decodeFile(images.get(i).path, options);
                    // The bounds just read feed the calculator, and its result becomes the sample
                    // size for the real decode.
                    int inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, 1024 * 1024);

                    // A fresh Options object turns bounds-only mode off; inSampleSize 4, for
                    // example, decodes a quarter of the width and height.
                    options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;
                    sourceBitmap= BitmapFactory.decodeFile(images.get(i).path, options);
                    bitmap = sourceBitmap;

                    Uri uri = Uri.fromFile(new File(images.get(i).path));
                    ExifInterface exif = new ExifInterface(uri.getPath());
                    // The orientation tag comes back as a string, so it is compared with the
                    // string form of each constant; a missing tag or any other value, flips
                    // included, leaves the angle at 0.
                    String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    int rotationAngle = 0;
                    if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(rotation))
                        rotationAngle = 90;

                    if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(rotation))
                        rotationAngle = 180;

                    if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(rotation))
                        rotationAngle = 270;

                    if (rotationAngle > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationAngle);
                        // Rotation creates a new filtered bitmap, and `bitmap` is pointed at it so
                        // the finally block recycles the copy that was encoded; with no rotation
                        // both names refer to the same source bitmap.
                        rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                    } else {
                        rotatedBitmap = sourceBitmap;
                    }
                    bitmap = rotatedBitmap;

                    String encodedImage = encodeBitmap(rotatedBitmap);

                    UploadDocument uploadDocument = new UploadDocument("图片", getFileName(images.get(i).path), encodedImage);
                    result.put(uploadDocument.toJson());
                } catch (Exception e) {
                    Logger.logErrorMessage(LOG_TAG, e.toString());
                    e.printStackTrace();
                }
                finally {
                    // Bitmaps are recycled inside the loop so each image's memory is released
                    // before the next one is decoded.
                    if (boundsBitmap != null) {
                        try {
                            boundsBitmap.recycle();
                        } catch (Exception e) {
                        }
                    }

                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Same reply code 52 as file uploads, so onMessageReceived handles both upload kinds
         * alike.
         */
        protected void onUploaded(JSONArray result) {
            super.onPostExecute(result);
            ApiClient apiClient = new ApiClient(getActivity());
            apiClient.uploadDocFiles(handler, 52, ++requestCount, document == null ? "" : document.getRefId(), document == null ? "" : document.getDocumentName(), result);
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            return encodeImages(params);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            onUploaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Mirrors uploadDocFiles: replaces any earlier progress dialog so the reply to code 52
     * dismisses this one.
     */
    private void uploadImages(ArrayList<Image> images) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        progressDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageUploadTask uploadTask = new ImageUploadTask(images);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dispatches server replies on the message code that was used when the request was sent; any
     * exception inside a case is logged and dropped.
     */
    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                // Reply to the list request: clears the loading flag and stops the spinner whether
                // or not the call succeeded.
                case 50: {
                    hideProgress();
                    isLoading = false;
                    JSONArray itemArray = null;
                    // 10000 is the only error code treated as success; on any other code the
                    // previous list stays in place.
                    if (response.getErrorCode() != 10000) {
                        showMessageDialog(response.getErrorMessage());
                    } else {
                        ArrayList<DocumentDocsEntity> items = new ArrayList<>();
                        // Entries that fail to parse are logged and skipped, so the list shows
                        // only the readable ones.
                        itemArray = JsonUtils.getJsonArray(response.getBody(), "DocumentDocsEntity");
                        if (itemArray != null && itemArray.length() > 0) {
                            for (int i = 0; i < itemArray.length(); ++i) {
                                try {
                                    DocumentDocsEntity item = new DocumentDocsEntity(itemArray.getJSONObject(i));
                                    items.add(item);
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(LOG_TAG, e.toString());
                                }
                            }
                        }
                        adapter.setEntities(items);
                    }

                    refreshLayout.setRefreshing(false);
                    // The empty-state view shows whenever the adapter has no rows after the
                    // update.
                    noDataContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
                break;

                // Reply to either upload task: the upload dialog is always dismissed, and a
                // success reloads the list so the new entries appear.
                case 52: {
                    progressDialog.dismiss();
                    if (response.getErrorCode() == 10000) {
                        Toast toast = Toast.makeText(getActivity(),
                                getString(R.string.upload_success), Toast.LENGTH_LONG);
                        toast.show();
                        loadDocuments();
                    } else {
                        showMessageDialog(response.getErrorMessage());
                    }
                }
                break;

                // Reply to a delete: on success the toast shows the server's message text and the
                // row at msg.arg2 is removed with its animation.
                case 53: {
                    hideProgress();
                    if (response.getErrorCode() == 10000) {
                        Toast toast = Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG);
                        toast.show();
                        int actionPosition = msg.arg2;
                        adapter.getItems().remove(actionPosition);
                        adapter.notifyItemRemoved(actionPosition);
                        noDataContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    } else {
                        showMessageDialog(response.getErrorMessage());
                    }
                }
                break;

                // Reply to folder creation: on success the progress indicator stays up until the
                // reply to the list request hides it.
                case 51: {
                    if (response.getErrorCode() == 10000) {
                        loadDocuments();
                    } else {
                        hideProgress();
                        showMessageDialog(response.getErrorMessage());
                    }
                }
                break;

                default:
                    break;
            }

        } catch (Exception e) {
            Logger.logErrorMessage(LOG_TAG, e.toString());
        }

    }

    /**
     * Routes picker results by request code: 1 carries picked images under "images", while 233 and
     * 234 carry path lists under "SELECTED_PHOTOS" and "SELECTED_DOCS".
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> filesSelected = new ArrayList<>();
        ArrayList<Image> images = new ArrayList<>();

        switch (requestCode) {
            case 1:
                if(resultCode == Activity.RESULT_OK && data != null) {
                    images = data.getParcelableArrayListExtra("images");
                    uploadImages(images);
                }
                break;

            case 233:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    filesSelected = new ArrayList<>();
                    filesSelected.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    // An empty selection returns without starting an upload or showing a dialog.
                    if (filesSelected.size() <= 0)
                        return;
                    uploadDocFiles(filesSelected);
                }
                break;

            case 234:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    filesSelected = new ArrayList<>();
                    filesSelected.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                    if (filesSelected.size() <= 0)
                        return;
                    uploadDocFiles(filesSelected);
                }
                break;

            default:

        }
    }

    /**
     * Only the title bar's right button is handled here; it opens the "new" menu whose entries
     * come from cloud_new_array.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.title_right_btn:{

                ArrayList<String> menuArr = new ArrayList();
                String[] arr1 = getResources().getStringArray(R.array.cloud_new_array);
                for (int i = 0; i < arr1.length; ++i) {
                    menuArr.add(arr1[i]);
                }
                dialog = showListDialog(getString(R.string.new_draft), menuArr, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        if (dialog == null) {
                            return;
                        }
                        dialog.dismiss();
                        dialog = null;

                        // Position 0 asks for a folder name, position 1 opens the file picker, and
                        // any other position opens the album, both pickers capped at 6 items.
                        if (position == 0) {
                            String[] arr1 = getResources().getStringArray(R.array.cloud_new_array);
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Dialog dlg = (Dialog) dialog;
                                    EditText editText = dlg.findViewById(id);
                                    String folderName = editText.getText().toString();
                                    // With an empty name no request is sent.
                                    if (!TextUtils.isEmpty(folderName)) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                        dialog.dismiss();

                                        showProgress();
                                        ApiClient apiClient = new ApiClient(getActivity());
                                        // Creates the folder under the current folder, or at the
                                        // root when the parent id is sent empty; the reply arrives
                                        // as code 51.
                                        apiClient.createTeacherDocumentDocs(handler, 51, ++requestCount, folderName, document == null ? "" : document.getRefId());
                                    }
                                }
                            };

                            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Dialog dlg = (Dialog) dialog;
                                    EditText editText = dlg.findViewById(id);

                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                    dialog.dismiss();
                                }
                            };
                            // The first menu entry's text doubles as the title of the name dialog.
                            showCustomDialog(arr1[0], null, getString(R.string.input_folder_name_hint), okListener, cancelListener);
                        } else if (position == 1) {
                            // Started from this fragment so the picker's result returns to
                            // onActivityResult.
                            FilePickerBuilder.getInstance().setMaxCount(6).pickFile(CloudDocFragment.this);
                        } else {
                            openAlbumSelect(6);
                        }
                    }
                });
            }
            break;

            default:
        }
    }

    /**
     * Wires up the list for the folder given in the arguments; the arguments must be set, since
     * both the folder and the root title are read from them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_cloud_doc, container, false);
        // Null when no folder was stored under this key, which makes this the root listing.
        document = getArguments().getParcelable(DocumentDocsEntity.class.getSimpleName());

        recyclerView = (RecyclerView) findView(R.id.doc_list_recyclerView);

        if (adapter == null) {
            adapter = new DocumentRecyclerAdapter();
            adapter.setListener(new DocumentRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int pos) {
                    DocumentDocsEntity item = adapter.getItems().get(pos);
                    // A folder opens a new instance of this fragment on the back stack that
                    // inherits the root title; any other entry is downloaded and opened.
                    if (item.getType().equals("文件夹")) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(DocumentDocsEntity.class.getSimpleName(), item);
                        bundle.putString("Title", getArguments().getString("Title"));
                        CloudDocFragment fragment = new CloudDocFragment();
                        fragment.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.content_main, fragment).addToBackStack(null).commit();
                    } else {
                        startDownload(item);
                    }
                }
            });
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Swiping a row reveals a delete action, and clicking it asks for confirmation through
        // showDeleteDialog.
        swipeCallback = new SwipeActionCallback(getContext(), new SwipeActionListener() {
            @Override public void onRightActionClicked(int position) {
                Logger.logWarn(LOG_TAG, "onRightClicked = " + position);
                showDeleteDialog(position);
            }
        }, getString(R.string.delete), 4);

        //attaching ItemTouchHelper
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        // Attaching the helper to the list is what makes rows respond to swipes.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                //Important Part - drawing the actions
                swipeCallback.drawCurrentActions(c);
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        noDataContainer = (LinearLayout) findView(R.id.no_data_container);

        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(LOG_TAG, "onRefresh");
                loadDocuments();
            }
        });

        // A reused adapter that already has rows is shown without a new request; only an empty
        // adapter triggers the first load.
        if (adapter.getItemCount() == 0) {
            noDataContainer.setVisibility(View.VISIBLE);
            loadDocuments();
        } else {
            noDataContainer.setVisibility(View.GONE);
        }

        // A subfolder is titled with its own name, and the root uses the "Title" argument.
        String title = (document == null ? getArguments().getString("Title") : document.getDocumentName());
        setTitleBar(true, title, getString(R.string.new_draft));

        layoutViews();

        return rootView;
    }

}
