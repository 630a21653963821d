/*
 * Lets a student write a homework reply and send it to the server, either as a new reply or as an
 * update of an existing one passed in as JSON through the fragment arguments. The reply holds a
 * title that must not be empty, free text, photos and at most one voice clip. onCreateView
 * inflates and sizes the views and, when an existing reply is given, fills the fields from it,
 * including remote image and voice URLs. The right title-bar button shows a progress dialog and
 * starts UploadTask, which turns the photos and the voice clip into base64 JSON on a background
 * thread and then passes both arrays to ApiClient on the main thread. The server's answer arrives
 * in onMessageReceived, which closes the dialog and leaves the screen on success.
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.HomeworkAttachment;
import com.belvivo.dataschool.data.StudentJob;
import com.belvivo.dataschool.data.UserSession;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives voice-recorder callbacks and click events, because it registers itself as the
 * listener of the recorder view and of the voice icon and remove buttons.
 */
public class HomeworkReplyFragment extends CommonFragment{
    private static final String TAG = HomeworkAddFragment.class.getSimpleName();

    private GridView photoGrid = null;
    private VoiceInputView voiceInputView = null;
    private EditText titleEdit = null;
    private TextView voiceLengthView = null;
    private EditText contentEdit = null;
    private Dialog pickerDialog = null;
    private View bottomContainer = null;
    private View toolbarDivider = null;

    /**
     * Created once and kept across view re-creation, so the selected photos survive when
     * onCreateView runs again. Its last grid position is treated as the add-picture tile, not as a
     * photo.
     */
    private ImageAdapter imageAdapter;
    /**
     * The single voice clip of the reply, or null when there is none. It is set by a new recording
     * or by populateFields and cleared by the remove dialog, and the voice container is shown only
     * while it is set.
     */
    private ChatMessage voiceRecord = null;
    private View voiceContainer = null;
    /**
     * The existing reply being edited, parsed from the arguments. When it is non-null, submit
     * sends an update instead of a new reply.
     */
    private StudentJob homework = null;

    /**
     * Runs the upload in two steps: doInBackground builds the payload off the main thread, and
     * onPostExecute calls submit with it on the main thread. Its fields are copies of the form
     * values taken when the task was created, so later edits to the form do not change this
     * upload.
     */
    public class UploadTask extends AsyncTask {
        private ChatMessage voiceRecord = null;
        private String title;
        private ArrayList<Image> images;
        private String content;

        /**
         * A null voiceRecord means no voice entry is sent. A null or empty image list gives an
         * empty image array.
         */
        public UploadTask(String title, ArrayList<Image> images, String content,
                          ChatMessage voiceRecord) {
            this.title = title;
            this.images = images;
            this.content = content;
            this.voiceRecord = voiceRecord;
        }

        /**
         * Reads the whole file into a buffer sized from the file length and returns it as a data
         * URI with an AMR audio prefix. On a read error, or when the file does not exist, the
         * base64 part stays null and the prefix is still returned.
         */
        private String encodeAudioBase64(String path) {
            File f = new File(path);

            String base64 = null;
            if (f.exists()) {
                try (InputStream inputStream = new FileInputStream(f)) {
                    byte[] buffer = new byte[(int) f.length() + 100];
                    int len = inputStream.read(buffer);
                    base64 = Base64.encodeToString(buffer, 0, len, Base64.DEFAULT );
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    base64 = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    base64 = null;
                }
            }

            return "data:audio/amr;base64," + base64;
        }

        /**
         * Decodes a local image file at a reduced size, then rotates it upright according to its
         * EXIF orientation tag. Returns null if decoding fails.
         */
        private Bitmap loadSampledBitmap(String path) {
            Bitmap bm = null;
            try {
                BitmapFactory.Options options = null;
                int scaling = 1;
                options = new BitmapFactory.Options();
                // The first pass only fills in the image dimensions, without allocating pixels.
                // calculateInSampleSize uses those dimensions to choose the downscaling factor for
                // the real decode below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // Calculate inSampleSize
                scaling = SampleSizeCalculator.calculateInSampleSize(options, -1,
                        1024 * 1024 );

                // A fresh Options object is used so that inJustDecodeBounds is false and the
                // second decode returns a bitmap scaled by the chosen sample size.
                options = new BitmapFactory.Options();
                options.inSampleSize = scaling;
                bm = BitmapFactory.decodeFile(path, options);

                // Only the 90, 180 and 270 degree tags cause a rotation, and other values leave
                // the bitmap as decoded. A missing tag makes orient null, and the resulting
                // exception lands in the inner catch, which keeps the unrotated bitmap.
                try {
                    int orientation = 0;
                    int degree = 0;
                    Uri selectedImageUri = Uri.fromFile(new File(path));
                    ExifInterface exif = new ExifInterface(selectedImageUri.getPath());
                    String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (orient.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                        degree = 90;
                    } else if (orient.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                        degree = 180;
                    } else if (orient.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                        degree = 270;
                    }
                    orientation = degree;

                    // createBitmap with the rotation matrix returns a new bitmap whose width and
                    // height are swapped for 90 and 270 degrees.
                    if (orientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                                matrix, true);
                    }
                } catch (Exception ex) {
                    Logger.logErrorMessage(TAG, ex.toString());
                    ex.printStackTrace();
                }

            } catch (Exception e) {
                Logger.logErrorMessage(TAG, e.toString());
                e.printStackTrace();
            }

            return bm;
        }

        /**
         * Fetches a remote image with two separate stream openings: the first reads only the
         * bounds, and the second decodes with the computed sample size. Any IOException or
         * NullPointerException is logged and leads to a null return.
         */
        private Bitmap downloadBitmap(String url) {
            Bitmap bm = null;

            InputStream myInput = null;

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                myInput = new java.net.URL(url).openStream();
                // The same Options object is reused, so inJustDecodeBounds must be reset to false
                // before the second decode, or that decode would return no bitmap.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(myInput, null, options);
                myInput.close();

                int scaling = SampleSizeCalculator.calculateInSampleSize(options, -1,
                        1024 * 1024 );

                // A stream cannot be rewound after the bounds pass, so the URL is opened again for
                // the real decode.
                myInput = new java.net.URL(url).openStream();
                options.inSampleSize = scaling;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeStream(myInput,null,options);
            } catch (IOException e) {
                Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
            } catch (NullPointerException e) {
                Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
            } finally {
                if (myInput != null) {
                    try {
                        myInput.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            return bm;
        }

        /**
         * Copies a remote voice file into the app data directory and returns its local path.
         * Returns null on any exception, which buildPayload turns into a null payload.
         */
        private String downloadVoiceFile(String voiceUrl) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyMMdd_HHmmss");

            File f = new File(AppStorage.getDataDir());

            if (!f.exists()) {
                f.mkdirs();
            }

            // The file name is built from the current date and time down to the second, so two
            // downloads in the same second would share one path.
            String localPath = AppStorage.getDataDir() + File.separator + "remote_voice_" + formatter.format(Calendar.getInstance().getTime() ) + ".amr";

            try {
                AppStorage.deleteApk();
                URL url = new URL(voiceUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();


                // download the file
                try (InputStream input = new BufferedInputStream(url.openStream(), 10 * 1024);
                     OutputStream output = new FileOutputStream(localPath)) {
                    byte data[] = new byte[1024];
                    int count;
                    // Copies the file in 1 KB chunks until read returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                localPath = null;
            }
            return localPath;
        }

        /**
         * Returns a list of two arrays, images at index 0 and voice at index 1, which is the order
         * submit relies on. Returns null only when a remote voice file could not be downloaded.
         */
        protected ArrayList<JSONArray> buildPayload(String... params) {
            // Store voice file as array;
            JSONArray voiceJsonArray = new JSONArray();
            // A remote voice URL, which comes from populateFields when editing, is first
            // downloaded, so both local and remote clips are sent the same way, as base64 data.
            if (voiceRecord != null) {
                try {
                    String localFilePath = voiceRecord.getVoiceAmrUrl();
                    if (localFilePath.contains("http://") || localFilePath.contains("https://")) {
                        // download voice file to a local folder and then base64 encode this
                        localFilePath = downloadVoiceFile(localFilePath);
                        // Not downloaded: nothing is sent, and submit tells the user.
                        if (localFilePath == null) {
                            return null;
                        }
                    }
                    // A JSONException here is only logged, so the voice array may end up empty
                    // while the upload still goes ahead.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("voiceAmr", encodeAudioBase64(localFilePath));
                    jsonObject.put("duration", voiceRecord.getDuration());
                    voiceJsonArray.put(jsonObject);
                } catch (JSONException e) {
                    Logger.logErrorMessage(TAG, e.toString());
                    e.printStackTrace();
                }
            }


            // Each image that fails to decode or download is skipped, so the image array can be
            // shorter than the selection. For example, three selected images with one unreachable
            // URL send two entries.
            JSONArray imageJsonArray = new JSONArray();
            if (images != null && images.size() > 0 ) {

                for (int i = 0; i < images.size(); i++ ) {
                    // Decode image
                    Bitmap bm = null;
                    try {
                        Logger.logWarn(TAG, images.get(i).path);

                        String path = images.get(i).path;
                        // Paths containing an http or https scheme are treated as remote images
                        // that were already on the server, and all other paths as local files.
                        if (!path.contains("http://") && !path.contains("https://")) {
                            bm = loadSampledBitmap(path);
                        } else {
                            bm = downloadBitmap(path);
                        }

                        if (bm != null) {
                            imageJsonArray.put(ImageHelper.encodeBitmapToBase64(bm));
                        }
                    } catch (Exception e) {
                        Logger.logErrorMessage(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        // The bitmap is recycled right after encoding, whether or not encoding
                        // succeeded, to free its pixel memory before the next image is decoded.
                        if (bm != null) {
                            try {
                                bm.recycle();
                            } catch (Exception e) {

                            }
                        }
                    }

                }
            }


            ArrayList<JSONArray> payload = new ArrayList<JSONArray>();
            payload.add(imageJsonArray);
            payload.add(voiceJsonArray);

            return payload;
        }

        /**
         * Runs on the main thread with the result of buildPayload. The progress dialog stays open
         * after a successful send and is closed in onMessageReceived when the server answers.
         */
        protected void submit(ArrayList<JSONArray> payload) {
            super.onPostExecute(payload);
            // A null payload means the remote voice file could not be downloaded. The dialog is
            // closed and the user is told, and nothing is sent.
            if (payload == null) {
                progressDialog.dismiss();
                showMessageDialog(String.format(getString(R.string.download_fail_unknown_reason), getString(R.string.voice)));
                return;
            }

            UserSession userSession = AppStorage.getSchoolProfile(getActivity());

            // Request ids 71 (update, which also carries the existing job's ref id) and 68 (new
            // reply) come back as msg.what in onMessageReceived, which handles both the same way.
            // The RefID argument and the current class name are sent in both cases.
            if (homework != null) {
                (new ApiClient(getActivity())).updateStudentJobReply(handler,
                        71, ++requestCount, homework.getJobRefId(),
                        title, userSession.getCurrentClass(getActivity()).getClassName(),
                        content, getArguments().getString("RefID"), payload.get(0), payload.get(1));
            } else {
                (new ApiClient(getActivity())).submitStudentJobReply(handler,
                        68, ++requestCount,
                        title, userSession.getCurrentClass(getActivity()).getClassName(),
                        content, getArguments().getString("RefID"), payload.get(0), payload.get(1));
            }
        }

        /**
         * The passed arguments are cast to String[], but buildPayload does not read them. onClick
         * starts the task with a null array.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return buildPayload((String[]) args);
        }

        /**
         * Receives the object returned by doInBackground, so the cast matches what buildPayload
         * returned, including null.
         */
        @Override
        protected void onPostExecute(Object result) {
            submit((ArrayList<JSONArray>) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Created on each submit, after any previous dialog is dismissed. Closed either by submit when
     * the payload is null or by onMessageReceived when a response arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * The order matters: homework must be parsed before layoutViews and populateFields run, and
     * populateFields needs the views that are looked up first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_homework_reply,
                container, false);

        // Pan mode keeps the form from being resized when the keyboard opens. onDestroyView
        // switches the window to resize mode again.
        try {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        } catch (Exception e) {

        }

        Bundle args = getArguments();

        // The existing reply is passed as a JSON string keyed by the StudentJob class name. A
        // missing or empty string means a new reply, and a parse error is only logged, leaving
        // homework null.
        String homeworkJson = args.getString(StudentJob.class.getSimpleName());
        if (!TextUtils.isEmpty(homeworkJson)) {
            try {
                homework = new StudentJob(new JSONObject(homeworkJson));
            } catch (JSONException e) {
                Logger.logErrorMessage(TAG, e.toString());
            }
        }

        // The four-column grid uses 168-pixel cells with 6-pixel spacing, given on a
        // 720-pixel-wide design. refreshPhotoGrid computes the grid height from these same
        // numbers.
        photoGrid = (GridView) findView(R.id.photos);
        photoGrid.setNumColumns(4);
        photoGrid.setVerticalSpacing(designToPx(getResources(),  6, 720));

        // ImageAdapter is created only once for the fragment, with cell size 168 and no initial
        // images.
        if (imageAdapter == null) {
            imageAdapter = new ImageAdapter(getActivity(), null, 168, true);
        }
        photoGrid.setAdapter(imageAdapter);

        // A tap on the last cell opens the source picker, and a tap on any other cell shows that
        // photo full size.
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A count of 7 means six photos plus the add tile, so the limit message is shown
                // with 6 and no picker opens.
                if (position == imageAdapter.getCount() - 1) {
                    // view add picture
                    if (imageAdapter.getCount() >= 7) {
                        showMessageDialog(String.format(getString(R.string.pic_limit), 6));
                        return;
                    }

                    ArrayList<String> list = new ArrayList<String>();

                    String[] sources = getResources().getStringArray(R.array.photo_from_array);

                    for (int i = 0; i < sources.length; i++) {
                        list.add(sources[i]);
                    }
                    pickerDialog = showListDialog(getString(R.string.photo_select), list,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                        long id) {

                                    // Guards against a second tap after the dialog has already
                                    // been dismissed and cleared.
                                    if ( pickerDialog == null ) {
                                        return;
                                    }

                                    pickerDialog.dismiss();
                                    pickerDialog = null;

                                    // Position 0 of the photo_from_array list opens the album and
                                    // any other position opens the rear camera. The album request
                                    // asks for only the remaining slots: with two photos already
                                    // chosen, 6 - 2 = 4.
                                    if (position == 0) {

                                        int selectedCount = 0;
                                        if (imageAdapter.getImages() != null ) {
                                            selectedCount = imageAdapter.getImages().size();
                                        }

                                        openAlbumSelect(6 - selectedCount);
                                    } else {

                                        openRearCamera();
                                    }

                                }

                            });


                } else {
                    // view picture

                    Image photo = (Image) imageAdapter.getItem(position);
                    Logger.logWarn(TAG, "path = " + photo.path);

                    showImageDialog(photo.path);
                }
            }
        });

        bottomContainer = findView(R.id.bottom_container);
        toolbarDivider = findView(R.id.toolbar_divider);

        voiceInputView = (VoiceInputView) findView(R.id.conversation_voiceInputView);
        voiceInputView.setRecordListener(this);

        titleEdit = (EditText) findView(R.id.title_value_editText);
        contentEdit = (EditText) findView(R.id.content_editText);
        voiceContainer = findView(R.id.voice_container);
        voiceLengthView  = (TextView) findView(R.id.voice_length_textView);

        // The right title-bar button is the one handled as title_right_btn in onClick, which
        // starts the upload.
        setTitleBar(true, getString(R.string.homework_edit), getString(R.string.submit));

        // layoutViews must run before populateFields, because populateFields calls
        // refreshPhotoGrid again once the existing images are loaded.
        layoutViews();
        if (homework != null) {
            populateFields();
        }

        return rootView;
    }

    /**
     * Switches the window back to resize mode for whatever screen comes next, and stops any voice
     * playback started from this screen so it does not continue after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        } catch (Exception e) {

        }


        try {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {

        }
    }

    /**
     * Sizes the grid to fit all its cells without scrolling: four columns, 168-pixel cells and
     * 6-pixel gaps on the 720-pixel design. For example, 5 cells take two rows and (168 + 6) * 2 -
     * 6 = 342 pixels, and 4 cells take one row and 168 pixels.
     */
    private void refreshPhotoGrid() {
        int count = imageAdapter.getCount();
        // This rounds the row count up, so a partly filled row still gets its full height.
        int row = count / 4 + (count % 4 != 0 ? 1 : 0);

        int h = (168 + 6) * row - 6;
        Logger.logWarn(TAG, "row = " + row + ", height = " + h);

        adaptView(720, this.rootView, R.id.photos, 0, h, 14, 10, 14, 10, 0, 0, 0, 0);
    }

    /**
     * Scales each view from the 720-pixel-wide design to the screen by calling adaptView and
     * adaptTextView with design-pixel sizes, margins, paddings and text sizes.
     */
    private void layoutViews() {
        adaptView(720, this.rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 20, 0, 20, 20);
        adaptView(720, this.rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);

        adaptView(720, this.rootView, R.id.voice_label_textView, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        adaptTextView(720, this.rootView, R.id.voice_label_textView, 28, null);

        adaptView(720, this.rootView, R.id.title_container, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, this.rootView, R.id.title_label_textView, 0, 0, 34, 0, 34, 0, 0, 0, 0, 0);
        adaptTextView(720, this.rootView, R.id.title_label_textView, 36, null);
        adaptTextView(720, this.rootView, R.id.title_value_editText, 32, null);

        adaptView(720, this.rootView, R.id.content_editText, 0, 0, 28, 46, 28, 46, 0, 0, 0, 0);
        adaptTextView(720, this.rootView, R.id.content_editText, 32, null);

        // The grid height depends on the current image count, so this call is repeated whenever
        // images are added.
        refreshPhotoGrid();

        adaptView(720, this.rootView, R.id.voice_icon_container, 180, 80, 24, 0, 0, 0, 20, 0, 20, 0);
        findView(R.id.voice_icon_container).setOnClickListener(this);

        adaptView(720, this.rootView, R.id.voice_imageView, 60, 60, 0, 0, 10, 0, 0, 0, 0, 0);
        adaptView(720, this.rootView, R.id.remove_imageView, 80, 80, 5, 0, 0, 0, 10, 10, 10, 10);
        findView(R.id.remove_imageView).setOnClickListener(this);

        adaptTextView(720, this.rootView, R.id.voice_length_textView, 30, null);
    }

    /**
     * Handles the server's answer to both the new-reply (68) and update (71) requests. Any
     * exception here is swallowed.
     */
    @Override
    public void onMessageReceived(Message msg, ServerResponse serverResponse) {
        try {
            switch (msg.what) {
                case 68:
                case 71: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Any error code other than 10000 shows the server's message and keeps the
                    // form open, so the user can submit again.
                    if (serverResponse.getErrorCode() != 10000) {
                        showMessageDialog(serverResponse.getErrorMessage());
                    } else {
                        // Before leaving, the reply detail screen, found by its class-name tag, is
                        // marked visible again, and the server's message is shown as a toast.
                        Fragment fragment = getFragmentManager().findFragmentByTag(
                                HomeworkDetailReplyFragment.class.getSimpleName());
                        if (fragment instanceof HomeworkDetailReplyFragment) {
                            ((HomeworkDetailReplyFragment) fragment).setUserVisible(true);
                        }
                        Toast.makeText(getActivity(), serverResponse.getErrorMessage(),
                                Toast.LENGTH_LONG).show();
                        // Acting as a back press pops this screen after a successful send.
                        getActivity().onBackPressed();
                    }
                }
                break;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Called by the voice recorder view when a recording finishes. The new clip replaces any
     * earlier one, and the recorder's bottom area is hidden, so only one clip can exist until it
     * is removed.
     */
    @Override
    public void onVoiceInput(VoiceRecordResult voice, String localFilePath) {
        Logger.logWarn(TAG, "onRecordDown, localFilePath = " + localFilePath);

        // The true flag marks a locally recorded clip, while populateFields uses false for a clip
        // already on the server.
        voiceRecord = new ChatMessage(5, true );
        voiceRecord.setVoiceAmrUrl(localFilePath);
        voiceRecord.setDuration(voice.duration);

        voiceContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.GONE);
        toolbarDivider.setVisibility(View.GONE);
        voiceLengthView.setText(String.valueOf(voice.duration));
    }

    /**
     * Fills the form from the reply being edited. Voice and image entries keep their remote URLs,
     * and UploadTask downloads them again when the user submits.
     */
    private void populateFields() {
        titleEdit.setText(homework.getTitle());

        // Only the first voice attachment is used, because the form holds a single clip.
        if (homework.getVoices().size() > 0) {
            HomeworkAttachment attachment = homework.getVoices().get(0);
            voiceRecord = new ChatMessage(5, false );
            voiceRecord.setVoiceAmrUrl(attachment.getUrl());
            voiceRecord.setDuration(Double.valueOf(attachment.getDuration()));

            voiceContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.GONE);
            toolbarDivider.setVisibility(View.GONE);
            voiceLengthView.setText(attachment.getDuration());
        }

        contentEdit.setText(homework.getContent());

        // Remote images are wrapped as Image objects with id 0, no name and the URL as path.
        // buildPayload recognizes these paths by their http or https scheme.
        if (homework.getImgs().size() > 0 ) {
            ArrayList<Image> images = new ArrayList<>();
            for (int i = 0; i < homework.getImgs().size(); i++) {
                images.add(new Image(0, null, homework.getImgs().get(i), false));
            }
            imageAdapter.setImages(images);
            imageAdapter.notifyDataSetChanged();
            refreshPhotoGrid();
        }
    }

    /**
     * Shows the title hint as a message when the title is empty, and returns false so that no
     * upload starts.
     */
    private boolean isTitleFilled() {
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            showMessageDialog(getString(R.string.title_label_hint));
            return false;
        }
        return true;
    }

    /**
     * The voice_icon_container and remove_imageView clicks arrive here because layoutViews
     * registers this fragment as their listener.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            // Any earlier progress dialog is dismissed before a new one is shown, so only one
            // stays on screen. Keeping the screen on prevents the device from sleeping during a
            // long upload.
            case R.id.title_right_btn: {
                if (isTitleFilled()) {
                    hideSoftKeyboard();
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {

                        }
                    }
                    progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
                    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The thread-pool executor lets this upload run in parallel with other
                    // AsyncTasks instead of waiting in the serial queue.
                    new UploadTask(titleEdit.getText().toString(),
                            imageAdapter.getImages(),
                            contentEdit.getText().toString(), voiceRecord)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                }
            }
            break;

            // The player receives the clip's path through the tapped view's tag.
            case R.id.voice_icon_container: {
                SoundPlayer soundPlayer = SoundPlayer.getInstance();
                view.setTag(voiceRecord.getVoiceAmrUrl());
                soundPlayer.play(view);
            }
            break;

            // After the user confirms, the local file at the clip's path is deleted if it exists.
            // The clip is then dropped and the recorder area is shown again, so a new recording
            // can be made.
            case R.id.remove_imageView: {
                pickerDialog = showSimpleDialog(getString(R.string.confirm_delete_voice),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerDialog.dismiss();
                        File f = new File(voiceRecord.getVoiceAmrUrl());
                        if (f.exists()) {
                            f.delete();
                        }
                        voiceRecord = null;

                        voiceContainer.setVisibility(View.GONE);
                        bottomContainer.setVisibility(View.VISIBLE);
                        toolbarDivider.setVisibility(View.VISIBLE);
                    }
                });
            }
            default:
                break;
        }
    }

    /**
     * Only RESULT_OK results are handled. New images are appended to the adapter's existing list,
     * or become the list when it has none, and the grid is then resized.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK ) {

            ArrayList<Image> result = null;

            // Request code 2 is handled as a camera capture. The shared temporary image file is
            // moved to a new file named by the current time in milliseconds, so the next capture
            // does not overwrite it.
            if (requestCode == 2) {
                File f = AppStorage.getTempImageFile();
                if (f != null && f.exists()) {
                    File photoFile = new File(AppStorage.getDataDir() + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    f.renameTo(photoFile);
                    result = new ArrayList<>();
                    result.add(new Image(0, null, photoFile.getAbsolutePath(), true));
                } else {
                    return;
                }
            } else {
                // Request code 1 carries the album selection as a parcelable list under the
                // "images" extra.
                if (requestCode == 1 && data != null) {
                    result = data.getParcelableArrayListExtra("images");
                }
            }

            if (result != null && result.size() > 0 ) {
                ArrayList<Image> originImages = imageAdapter.getImages();
                if (originImages == null) {
                    imageAdapter.setImages(result);
                } else {
                    for (Image image : result) {
                        originImages.add(image);
                    }
                }

                imageAdapter.notifyDataSetChanged();
                refreshPhotoGrid();
            }
        }
    }
}
