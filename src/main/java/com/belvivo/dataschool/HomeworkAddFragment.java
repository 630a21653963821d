/*
 * Builds the screen for composing and sending a homework notice: the user picks one or more
 * classes, a type fetched from the server, a title, optional text, up to six photos and one voice
 * recording. Tapping the title bar's right button runs checkInput, shows a progress dialog and
 * starts UploadTask. On a background thread, UploadTask gathers the checked class names and
 * Base64-encodes the scaled photos and the voice file into three JSON arrays. onPostExecute sends
 * them through ApiClient as request 9, and onMessageReceived then closes the progress dialog and
 * goes back. Type names arrive the same way as request 8 and are cached in typeNames.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ChatMessage;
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
import org.json.JSONObject;

public class HomeworkAddFragment extends CommonFragment {
    private static final String TAG = HomeworkAddFragment.class.getSimpleName();

    /**
     * Holds the list or confirm dialog most recently opened; each of their listeners dismisses
     * whatever dialog this field holds when it fires.
     */
    private Dialog dialog = null;
    private VoiceInputView voiceInputView = null;
    /**
     * Created lazily from the school profile's class names and kept in a field, so checked classes
     * survive the view being rebuilt and the class dialog being reopened.
     */
    private ClassAdapter classAdapter = null; // 班级Adapter
    /**
     * Shown while UploadTask runs; dismissed when the request 9 reply arrives in
     * onMessageReceived.
     */
    private ProgressDialog progressDialog; // 对话框
    private GridView photoGrid;
    private ImageAdapter photoAdapter;

    private View bottomContainer = null;
    private View toolbarDivider = null;
    private View voiceContainer = null;
    /**
     * The single pending recording, or null when there is none; set by onVoiceInput, cleared when
     * the user confirms deletion, and handed to UploadTask on submit.
     */
    private ChatMessage voiceRecord;

    /**
     * Type names from the server's request 8 reply; empty until first fetched, after which the
     * type button reuses them without another request.
     */
    private ArrayList<String> typeNames = new ArrayList<String>();
    private TextView classValueView = null;
    private TextView typeValueView = null;
    private EditText titleEditText = null;
    private TextView voiceLengthView = null;
    private EditText contentEditText = null;

    /**
     * Checks the required fields in the order type, class, title, and shows the hint for the first
     * missing one in a message dialog; content, photos and voice are optional. Each check throws,
     * so one catch shows the message and returns false.
     */
    private boolean checkInput() {
        try {
            if (TextUtils.isEmpty(typeValueView.getText().toString())) throw new Exception(getString(R.string.homework_type_hint));


            // An empty list means no class is ticked in the class dialog.
            final ArrayList<String> classNames = classAdapter.getCheckedNames();
            if (classNames == null || classNames.size() == 0)
                throw new Exception(getString(R.string.class_label_hint));


            if (TextUtils.isEmpty(titleEditText.getText().toString()))
                throw new Exception(getString(R.string.title_label_hint));

            return true;
        } catch (Exception e) {
            showMessageDialog(e.getMessage());
        }

        return false;
    }

    /**
     * Sizes the photo grid so every row shows without scrolling. The row count is the item count
     * divided by four, rounded up, and each row is 168 units tall with 6 units between rows. For 5
     * items, row = 2 and height = 2*168 + 6 = 342.
     */
    private void refreshPhotoGridHeight() {
        int count = photoAdapter.getCount();

        int row = count / 4;
        if (count % 4 != 0) ++row;

        int height = row * 168 + (row - 1) * 6;
        Logger.logWarn(TAG, "row = " + String.valueOf(row) + ", height = " + String.valueOf(height));
        // The height goes in as a value on a 720-wide design base, the same base every layout call
        // in this fragment uses.
        adaptView(720, rootView, R.id.photos, 0, height, 14, 10, 14, 10, 0, 0, 0, 0);
    }

    /**
     * Runs the slow decoding and encoding off the main thread. The fields capture the form values
     * at submit time, while class names are read from the shared classAdapter when the task runs.
     */
    public class UploadTask extends AsyncTask<String, Integer, ArrayList<JSONArray>> {

        private String title, type, content;
        private ArrayList<Image> images;
        private ChatMessage voiceRecord = null;

        public UploadTask(String title, String type, ArrayList<Image> images, String content, ChatMessage voiceRecord) {
            this.title = title;
            this.type = type;
            this.images = images;
            this.content = content;
            this.voiceRecord = voiceRecord;
        }

        @Override
        protected ArrayList<JSONArray> doInBackground(String... params) {
            // Builds the three payload arrays. A failure on one photo is logged and that photo is
            // skipped, so the rest still go out; a JSON failure on the voice leaves the voice
            // array empty.
            JSONArray classNames = new JSONArray();
            for (String className : classAdapter.getCheckedNames()) classNames.put(className);

            JSONArray voiceAmrs = new JSONArray(); // 语音
            if (voiceRecord != null) {
                try {
                    JSONObject voiceAmr = new JSONObject();
                    // The value is the data URI string built by encodeAudio, paired with the
                    // duration taken from the recording result.
                    voiceAmr.put("voiceAmr", encodeAudio(voiceRecord.getVoiceAmrUrl()));
                    voiceAmr.put("duration", voiceRecord.getDuration());
                    voiceAmrs.put(voiceAmr);
                } catch (JSONException e) {
                    Logger.logErrorMessage(TAG, e.toString());
                    e.printStackTrace();
                }
            }

            JSONArray images = new JSONArray(); // 图片
            if (this.images != null && this.images.size() > 0) {
                for (int i = 0; i < this.images.size(); ++i) {
                    Bitmap bitmap = null;
                    try {
                        Logger.logWarn(TAG, this.images.get(i).path);
                        bitmap = loadScaledBitmap(this.images.get(i).path);
                        // A null bitmap, such as one from an unreadable file, is left out of the
                        // array instead of being added.
                        if (bitmap != null) images.put(ImageHelper.encodeBitmapToBase64(bitmap));
                    } catch (Exception e) {
                        Logger.logErrorMessage(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        try {
                            // Recycling right after encoding frees the pixel memory before the
                            // next photo is decoded, so up to six large images do not pile up in
                            // memory at once.
                            if (bitmap != null) bitmap.recycle();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // 依次为班级、图片、语音
            ArrayList<JSONArray> array = new ArrayList<JSONArray>();
            // This order is the contract with onPostExecute, which reads indices 0, 1 and 2 as
            // classes, images and voice.
            array.add(classNames);
            array.add(images);
            array.add(voiceAmrs);
            return array;
        }

        /**
         * Decodes a photo at reduced size and turns it upright using its EXIF orientation. Returns
         * null if the decode itself fails; if only the orientation step throws, the catch returns
         * the decoded bitmap unrotated.
         */
        private Bitmap loadScaledBitmap(String path) {
            Bitmap bitmap = null;
            int angle = 0;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills options with the dimensions only and allocates no pixels,
                // so the sample size can be chosen before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // The cap is 1024*1024 pixels. SampleSizeCalculator picks inSampleSize from the
                // bounds and this cap, and BitmapFactory divides each side by it: a value of 2
                // turns a 4000x3000 photo into 2000x1500.
                final int maximumPixels = 1024 * 1024;
                int inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, maximumPixels);

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

                // 根据图片的filepath获取到一个ExifInterface的对象
                Uri uri = Uri.fromFile(new File(path));
                ExifInterface exif = new ExifInterface(uri.getPath());
                // getAttribute returns null when the tag is absent; the equals call then throws,
                // and the catch returns the bitmap as decoded.
                String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                // 根据方向标记确定旋转角度
                if (rotationAmount.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                    angle = 90;
                } else if (rotationAmount.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                    angle = 180;
                } else if (rotationAmount.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                    angle = 270;
                }

                // 如果角度大于0执行旋转
                if (angle > 0) {
                    // createBitmap with this matrix builds a new rotated bitmap, so width and
                    // height swap for 90 and 270 degrees; filter true smooths the resampling.
                    Matrix mat = new Matrix();
                    mat.postRotate(0 + angle);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                }
            } catch (Exception e) {
                Logger.logErrorMessage(TAG, e.toString());
                e.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Reads the whole recording into a buffer 100 bytes larger than the file, and encodes only
         * the byte count that read returns. The Base64 text is then wrapped in a data URI of type
         * audio/amr.
         */
        private String encodeAudio(String filePath) {
            File file = new File(filePath);
            String audioBase64 = null;

            if (file.exists()) {
                try (FileInputStream is = new FileInputStream(file)) {
                    byte[] data = new byte[(int) file.length() + 100];
                    audioBase64 = Base64.encodeToString(data, 0, is.read(data), Base64.DEFAULT);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return "data:audio/amr;base64," + audioBase64;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONArray> objects) {
            super.onPostExecute(objects);

            // Runs on the main thread after doInBackground. The reply reaches handler as request 9
            // and is handled in onMessageReceived, which also closes the progress dialog.
            new ApiClient(getActivity()).sendClassNotice(handler, 9, ++requestCount, title, type, objects.get(0), objects.get(1), objects.get(2), content);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Applies scaled sizes, margins and text sizes to each fixed part of the form on a 720-wide
     * design base. It also sets this fragment as click listener for the class, type, voice play
     * and voice remove buttons.
     */
    private void layoutViews() {
        int itemHeight = 0;

        // 底部容器
        adaptView(720, rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 20, 0, 20, 20);

        // 语音容器
        adaptView(720, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.voice_label_textView, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.voice_label_textView, 28, null);

        // 班级容器
        int left = 14;
        // itemHeight is assigned inside the call so the type row below reuses the same 102-unit
        // height.
        adaptView(720, rootView, R.id.class_container, 0, itemHeight = 102, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.class_add_imageView, 88, 88, 0, 0, 0, 0, 14, 14, 14, 14);
        findView(R.id.class_add_imageView).setOnClickListener(this);

        adaptView(720, rootView, R.id.class_imageView, 50, 50, left, 0, left, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.class_label_textView, 36, null);
        adaptView(720, rootView, R.id.class_value_textView, 0, 0, left, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.class_value_textView, 32, null);

        // 类型容器
        adaptView(720, rootView, R.id.type_container, 0, itemHeight, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.type_change_imageView, 88, 88, 0, 0, 0, 0, 14, 14, 14, 14);
        findView(R.id.type_change_imageView).setOnClickListener(this);

        adaptView(720, rootView, R.id.type_imageView, 50, 50, left, 0, left, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.type_label_textView, 36, null);
        adaptView(720, rootView, R.id.type_value_textView, 0, 0, left, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.type_value_textView, 32, null);

        // 标题容器
        int right = 34;
        adaptView(720, rootView, R.id.title_container, 0, itemHeight = 102, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.title_label_textView, 0, 0, right, 0, right, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.title_label_textView, 36, null);
        adaptTextView(720, rootView, R.id.title_value_editText, 32, null);

        // 内容容器
        right = 28;
        int bottom = 46;
        adaptView(720, rootView, R.id.content_editText, 0, 0, right, bottom, right, bottom, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.content_editText, 32, null);

        // 图片列表
        refreshPhotoGridHeight();

        // 语音
        adaptView(720, rootView, R.id.voice_icon_container, 180, 80, 24, 0, 0, 0, 20, 0, 20, 0);
        findView(R.id.voice_icon_container).setOnClickListener(HomeworkAddFragment.this);
        adaptView(720, rootView, R.id.voice_imageView, 60, 60, 0, 0, 10, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.remove_imageView, 80, 80, 5, 0, 0, 0, 10, 10, 10, 10);
        findView(R.id.remove_imageView).setOnClickListener(HomeworkAddFragment.this);
        adaptTextView(720, rootView, R.id.voice_length_textView, 30, null);
    }

    /**
     * Shows the class picker with one checkbox row per class name. With a null listener, the
     * confirm button dismisses the dialog and copies the checked names into classValueView; a
     * caller's listener replaces that behaviour. The dialog is not cancelable, so back and outside
     * taps do not close it.
     */
    protected Dialog showClassDialog(View.OnClickListener onClickListener) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_single_select);
        dialog.setCancelable(false);

        // 设置对话框显示在中间
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        // 设置对话框文字样式
        TextView textView = (TextView) dialog.findViewById(R.id.title_textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 36, 720));
        textView.setText(getString(R.string.class_label_hint));
        adaptDialog(720, dialog, R.id.title_textView, 550, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        // 设置对话框列表
        ListView listView = (ListView) dialog.findViewById(R.id.select_listView);
        listView.setDividerHeight(ImageHelper.scaleToWidth(getResources(), 2, 720));
        // Creates the adapter here if onCreateView has not, so the checked state is shared with
        // the form.
        if (classAdapter == null) classAdapter = new ClassAdapter(AppStorage.getSchoolProfile(getActivity()).getClassNames());

        listView.setAdapter(classAdapter);
        int count = classAdapter.getCount();
        // The list grows with the class count up to seven rows, then stays fixed so longer lists
        // scroll. Height is rows of 86 units plus 2-unit dividers between rows: seven or more
        // classes give 7*86 + 6*2 = 614 units, and three give 3*86 + 2*2 = 262.
        if (count > 7) {
            int height = ImageHelper.scaleToWidth(getResources(), 86, 720) * 7 + ImageHelper.scaleToWidth(getResources(), 2, 720) * 6;
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ImageHelper.scaleToWidth(getResources(), 550, 720);
            params.height = height;
            listView.setLayoutParams(params);
        } else {
            int height = ImageHelper.scaleToWidth(getResources(), 86, 720) * count + ImageHelper.scaleToWidth(getResources(), 2, 720) * (count - 1);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ImageHelper.scaleToWidth(getResources(), 550, 720);
            params.height = height;
            listView.setLayoutParams(params);
        }

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_textView);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 36, 720));
        cancel.setText(getString(R.string.confirm));
        cancel.setOnClickListener(onClickListener == null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                classValueView.setText(classAdapter.getCheckedNamesText());
            }
        } : onClickListener);
        adaptDialog(720, dialog, R.id.cancel_textView, 550, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        // 显示对话框
        dialog.show();
        return dialog;
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                case 8:
                    hideProgress();
                    // Any error code other than 10000 shows the server's message and leaves
                    // typeNames as it was.
                    if (response.getErrorCode() != 10000)
                        showMessageDialog(response.getErrorMessage());
                    else {
                        // Cleared first so a refetch replaces the names instead of appending to
                        // them.
                        typeNames.clear();

                        JSONArray array = response.getBodyArray();
                        for (int i = 0; i < array.length(); ++i) {
                            typeNames.add(array.getJSONObject(i).getString("Type"));
                        }

                        // An empty list opens no dialog, so the next tap on the type button
                        // fetches again.
                        if (typeNames.size() > 0)
                            dialog = showListDialog(getString(R.string.select_type), typeNames, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    typeValueView.setText(typeNames.get(position));
                                    dialog.dismiss();
                                }
                            });
                    }
                    break;
                case 9:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Only a HomeworkListFragment found under its simple class name as tag gets
                    // setUserVisible(true); otherwise that step is skipped.
                    Fragment fragment = getFragmentManager().findFragmentByTag(HomeworkListFragment.class.getSimpleName());
                    if (fragment instanceof HomeworkListFragment)
                        ((HomeworkListFragment) fragment).setUserVisible(true);

                    // The server's message is shown whether or not the send succeeded, and the
                    // screen closes in both cases.
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onVoiceInput(VoiceRecordResult result, String localFilePath) {
        Logger.logWarn(TAG, "onRecordDown, localFilePath = " + localFilePath);
        voiceRecord = new ChatMessage(5, true);
        voiceRecord.setVoiceAmrUrl(localFilePath);
        voiceRecord.setDuration(result.duration);
        voiceContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.GONE);
        toolbarDivider.setVisibility(View.GONE);
        voiceLengthView.setText(String.valueOf(result.duration));
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks change nothing.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 100000) return;

        ArrayList<Image> arrayList = null;

        // The camera writes to the shared temp file. It is renamed into the data directory under
        // the current time in milliseconds plus .jpg, so each shot keeps its own file and the temp
        // path is free for the next one.
        if (requestCode == 2) { // 拍照
            File tempImage = AppStorage.getTempImageFile();
            if (tempImage == null) return;

            if (!tempImage.exists()) return;

            File file = new File(AppStorage.getDataDir() + File.separator + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg");
            tempImage.renameTo(file);

            arrayList = new ArrayList<Image>();
            // Of this Image, the fragment itself reads only path, in grid clicks and in
            // UploadTask.
            arrayList.add(new Image(0, null, file.getAbsolutePath(), true));
        } else if (requestCode == 1 && data != null) { // 相册
            // The album picker returns its selection under the images extra.
            arrayList = data.getParcelableArrayListExtra("images");
        }

        // New images are appended to the adapter's own list when one exists, so earlier picks are
        // kept; on the first pick the returned list itself goes to the adapter. The grid height is
        // then recomputed for the new row count.
        if (arrayList != null && arrayList.size() > 0) {
            ArrayList<Image> holderList = photoAdapter.getImages();
            if (holderList == null) {
                photoAdapter.setImages(arrayList);
            } else {
                for (Image image : arrayList) holderList.add(image);
            }

            photoAdapter.notifyDataSetChanged();
            refreshPhotoGridHeight();
        }
    }

    /**
     * Routes the form's button taps; super.onClick runs first so the base fragment can handle its
     * own views.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.class_add_imageView: // 选择班级
                showClassDialog(null);
                break;
            case R.id.type_change_imageView: // 切换分类
                // The first tap fetches types as request 8 behind a progress indicator, and the
                // reply handler opens the picker. Later taps open it straight from the cached
                // names.
                if (typeNames.size() > 0)
                    dialog = showListDialog(getString(R.string.select_type), typeNames, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            typeValueView.setText(typeNames.get(position));
                            dialog.dismiss();
                        }
                    });
                else {
                    showProgress();
                    new ApiClient(getActivity()).getStudentNoticeType(handler, 8, ++requestCount);
                }
                break;
            case R.id.title_right_btn:
                // Submit stops here with a message if validation fails. An earlier progress dialog
                // is dismissed first so two never stack, and the screen is kept on during the
                // upload.
                if (checkInput()) {
                    hideSoftKeyboard();
                    if (progressDialog != null) try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                    progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
                    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // THREAD_POOL_EXECUTOR runs the upload alongside other AsyncTasks instead of
                    // queueing it behind them on the serial default. The image list passed is the
                    // adapter's live list, which the task reads later.
                    new UploadTask(titleEditText.getText().toString(), typeValueView.getText().toString(), photoAdapter.getImages(), contentEditText.getText().toString(), voiceRecord).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
                }
                break;
            case R.id.voice_icon_container:
                SoundPlayer player = SoundPlayer.getInstance();
                v.setTag(voiceRecord.getVoiceAmrUrl());
                player.play(v);
                break;
            case R.id.remove_imageView:
                // Deletion asks first. On confirm it removes the recording file and clears
                // voiceRecord, so a later upload sends an empty voice array, then swaps the layout
                // back.
                dialog = showSimpleDialog(getString(R.string.confirm_delete_voice), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        File file = new File(voiceRecord.getVoiceAmrUrl());
                        if (file.exists()) file.delete();
                        voiceRecord = null;
                        voiceContainer.setVisibility(View.GONE);
                        bottomContainer.setVisibility(View.VISIBLE);
                        toolbarDivider.setVisibility(View.VISIBLE);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the form, keeps references to its views and lays them out. ADJUST_PAN keeps the
     * window from resizing when the keyboard opens, and onDestroyView restores ADJUST_RESIZE. Both
     * adapters live in fields and are created only when null, so class checks and chosen photos
     * survive the view being recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_homework_add, container, false);

        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception ex) {
        }

        if (classAdapter == null) classAdapter = new ClassAdapter(AppStorage.getSchoolProfile(getActivity()).getClassNames());

        photoGrid = (GridView) findView(R.id.photos);
        photoGrid.setNumColumns(4);
        photoGrid.setVerticalSpacing(designToPx(getResources(), 6, 720));
        if (photoAdapter == null)
            photoAdapter = new ImageAdapter(getActivity(), null, 168, true);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position acts as the add-photo cell. A count of 7 is taken as six
                // photos already chosen, matching the limit of 6 shown in the message and used in
                // openAlbumSelect.
                if (position == photoAdapter.getCount() - 1) {
                    if (photoAdapter.getCount() >= 7) {
                        showMessageDialog(String.format(getString(R.string.pic_limit), 6));
                        return;
                    }

                    ArrayList<String> data = new ArrayList<String>();
                    String[] sources = getResources().getStringArray(R.array.photo_from_array);
                    for (int i = 0; i < sources.length; ++i) data.add(sources[i]);

                    dialog = showListDialog(getString(R.string.photo_select), data, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The null check and reset ignore a second tap after the dialog has
                            // already closed, so one choice opens only one picker.
                            if (dialog == null) return;
                            dialog.dismiss();
                            dialog = null;
                            if (i == 0) {
                                // 从相册中选择
                                int count = photoAdapter.getImages() == null ? 0 : photoAdapter.getImages().size();
                                // Asks the album picker for only the remaining slots: with 2
                                // photos already chosen, it is opened for 6 - 2 = 4.
                                openAlbumSelect(6 - count);
                            } else {
                                // 相机拍照
                                openRearCamera();
                            }
                        }
                    });
                } else {
                    // Any other cell opens the tapped photo in an image dialog from its path.
                    Image image = (Image) photoAdapter.getItem(position);
                    Logger.logWarn(TAG, "path = " + image.path);
                    showImageDialog(image.path);
                }
            }
        });
        bottomContainer = findView(R.id.bottom_container);
        toolbarDivider = findView(R.id.toolbar_divider);
        voiceInputView = (VoiceInputView) findView(R.id.conversation_voiceInputView);
        voiceInputView.setRecordListener(this);
        classValueView = (TextView) findView(R.id.class_value_textView);
        // Shows the preselected class straight away, before the class dialog is ever opened.
        classValueView.setText(classAdapter.getCheckedNamesText());

        typeValueView = (TextView) findView(R.id.type_value_textView);
        titleEditText = (EditText) findView(R.id.title_value_editText);
        contentEditText = (EditText) findView(R.id.content_editText);
        voiceContainer = findView(R.id.voice_container);
        voiceLengthView = (TextView) findView(R.id.voice_length_textView);

        // 标题栏
        setTitleBarWithRight(true, getString(R.string.homework_add_submit), getString(R.string.homework_send), null);

        layoutViews();

        return rootView;
    }

    /**
     * Undoes the soft-input mode set in onCreateView and stops any voice playback; errors in each
     * step are ignored so teardown continues.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception ex) {
        }

        try {
            SoundPlayer.getInstance().stop(); // 停止播放
        } catch (Exception ex) {
        }
    }

    /**
     * Backs the class picker. Names come from the school profile, and checked holds one flag per
     * name; getCheckedNames and getCheckedNamesText both read those flags, so the form label and
     * the upload see the same selection.
     */
    public class ClassAdapter extends BaseAdapter {
        ArrayList<String> names;
        boolean[] checked;

        public ClassAdapter(ArrayList<String> array) {
            names = array;

            // With no names, checked stays null; the getters test names.size() first, so they
            // never index it. The stored class index is preselected only when it falls inside the
            // array: index 3 with 5 classes ticks the fourth.
            if (names.size() > 0) {
                checked = new boolean[array.size()];
                if (checked.length > AppStorage.getClassIndex(getActivity()))
                    checked[AppStorage.getClassIndex(getActivity())] = true;
            }
        }

        public String getName(int index) {
            return names.get(index);
        }

        public ArrayList<String> getCheckedNames() {
            ArrayList<String> array = new ArrayList<String>();
            if (names != null && names.size() > 0) {
                for (int i = 0; i < names.size(); ++i) if (checked[i]) array.add(names.get(i));
            }
            return array;
        }

        public String getCheckedNamesText() {
            StringBuilder builder = new StringBuilder();
            if (names != null && names.size() > 0) {
                for (int i = 0; i < names.size(); ++i) {
                    if (checked[i]) {
                        // Joins checked names with a comma and a space, so two ticked classes A
                        // and B give "A, B"; with none ticked the result is empty.
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(names.get(i));
                    }
                }
            }
            return builder.toString();
        }

        @Override
        public int getCount() {
            return names == null ? 0 : names.size();
        }

        @Override
        public Object getItem(int position) {
            return getName(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so each checkbox gets a
         * listener bound to its own position. The listener is attached before setChecked, so
         * setChecked writes the same value back into checked rather than changing it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_select_class_dialog, parent, false);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.name_checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checked[position] = isChecked;
                }
            });

            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 30, 720));
            checkBox.setText(names.get(position));
            checkBox.setChecked(checked[position]);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, designToPx(getResources(), 86, 720)));
            int padding = designToPx(getResources(), 20, 720);
            convertView.setPadding(padding, 0, padding, 0);
            return convertView;
        }
    }
}
