/*
 * Lets a user report an event by choosing a type, typing an address and content, and attaching up
 * to six photos from the album or camera, then uploads the report. Taps arrive in onClick and
 * onItemClick. Type and check-page lookups go through ApiClient with the shared handler, and
 * replies come back to onMessageReceived keyed by the codes 17, 18, 19 or 9. Submitting first
 * checks the three text fields. EventUploadTask then decodes, rotates and Base64-encodes each
 * photo off the UI thread and posts the event from onPostExecute. The photo adapter, the chosen
 * type and the fetched types are held in fields, so they outlast a rebuilt view.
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
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.DictionaryItem;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * Registers itself as the photo grid's item listener in onCreateView, so photo cell taps reach
 * onItemClick below, while row and button taps reach onClick.
 */
public class EventSubmitFragment extends CommonFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = EventSubmitFragment.class.getSimpleName();

    private UserSession session;
    private TextView typeTextView = null;
    private EditText addressEditText;
    private EditText contentEditText;
    private GridView photoGrid;
    /**
     * Treated as photos plus a trailing add cell (see onItemClick); it is created only once, so
     * the chosen photos are kept when onCreateView runs again.
     */
    private ImageAdapter photoAdapter;

    /**
     * Set by a successful case 17 reply; once it is set, the title's right button opens the page
     * directly instead of sending another request.
     */
    private String checkUrl = null;
    /**
     * Used only for the upload; the other requests use showProgress, and case 9 closes both.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the last chosen type name; onCreateView writes it back into the type view when the
     * view is rebuilt.
     */
    private String selectedType = null;
    /**
     * Shared by the type list and the photo source list; each click handler returns early while it
     * is null and nulls it after dismissing, so a second tap on the same list does nothing.
     */
    private Dialog typeDialog;
    /**
     * Filled by the case 18 reply; while it is empty, tapping the type row sends a request instead
     * of opening the list.
     */
    private ArrayList<DictionaryItem> eventTypes = new ArrayList<>();

    public EventSubmitFragment() {

    }

    /**
     * Runs after a successful upload and clears photos, type and content; the address is not
     * cleared.
     */
    private void resetForm() {
        if (photoAdapter != null)
            photoAdapter.clearItems();

        typeTextView.setText(null);
        selectedType = null;
        contentEditText.setText(null);
    }

    /**
     * Checks type, address and content in that order and shows the hint for the first empty field
     * only; the thrown Exception just carries that hint to the catch, which turns it into a false
     * result.
     */
    private boolean validateInputs() {
        try {
            if (typeTextView.getText().length() == 0)
                throw new Exception(getString(R.string.event_type_hint));
            if (addressEditText.getText().length() == 0)
                throw new Exception(getString(R.string.event_address_hint));
            if (contentEditText.getText().length() == 0)
                throw new Exception(getString(R.string.content_label_hint));

            return true;
        } catch (Exception e) {
            showMessageDialog(e.getMessage());
            return false;
        }
    }

    /**
     * Reads the three texts as strings on the UI thread before the task starts; the image list is
     * passed as the adapter returns it.
     */
    private void submit() {
        hideSoftKeyboard();
        // Closes a dialog left from an earlier submit before a new one replaces the reference; a
        // failing dismiss is ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
        }

        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        // Keeps the screen on while the dialog is showing, so the device does not sleep during a
        // long upload.
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queueing behind other
        // AsyncTasks; the empty String array becomes params in doInBackground.
        new EventUploadTask(this.addressEditText.getText().toString(),
                this.contentEditText.getText().toString(),
                this.typeTextView.getText().toString(),
                this.photoAdapter.getImages())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Raw AsyncTask: doInBackground returns a JSONArray of encoded photos, and onPostExecute, on
     * the UI thread, sends it together with the text fields.
     */
    public class EventUploadTask extends AsyncTask {
        private ArrayList<Image> photos;
        private String content;
        private String address;
        private String eventType;

        public EventUploadTask(String address, String content, String eventType, ArrayList<Image> photos) {
            this.photos = photos;
            this.content = content;
            this.address = address;
            this.eventType = eventType;
        }

        /**
         * Decodes in two passes: the first reads only the bounds, and the second decodes with the
         * sample size that SampleSizeCalculator derives from those bounds and the arguments -1 and
         * 1024 * 1024. Returns null if the failure happens before the second decode assigns the
         * bitmap.
         */
        private Bitmap loadScaledBitmap(String filePath) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(filePath, bmOptions);
                int size = SampleSizeCalculator.calculateInSampleSize(bmOptions, -1, 1024 * 1024);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = size;
                bitmap = BitmapFactory.decodeFile(filePath, options);

                // rotate according to the EXIF orientation; on failure the decoded bitmap is returned as is
                int rotate = 0;
                Uri uri = Uri.fromFile(new File(filePath));
                ExifInterface exif = new ExifInterface(uri.getPath());
                String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // Only the 90, 180 and 270 orientation values cause a rotation. When the tag is
                // missing, rotation is null and equals throws into the catch below.
                if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                    rotate = 90;
                } else if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                    rotate = 180;
                } else if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                    rotate = 270;
                }

                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // Returns a new, filtered bitmap, and for 90 and 270 its width and height are
                    // swapped.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } catch (Exception e) {
                Logger.logErrorMessage(TAG, e.toString());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Ignores its argument and reads the photos list given to the constructor. Each photo that
         * decodes adds one Base64 string, and a failed one is skipped, so three photos with one
         * unreadable file give two entries. A null or empty list yields an empty array.
         */
        protected JSONArray encodeImages(String... filePath) {
            JSONArray photoList = new JSONArray();

            if (photos == null || photos.size() <= 0)
                return photoList;

            for (int i = 0; i < photos.size(); i++) {
                Bitmap bitmap = null;
                try {
                    Logger.logWarn(TAG, photos.get(i).path);
                    bitmap = loadScaledBitmap(photos.get(i).path);
                    if (bitmap != null)
                        photoList.put(ImageHelper.encodeBitmapToBase64(bitmap));

                } catch (Exception e) {
                    Logger.logErrorMessage(TAG, e.toString());
                    e.printStackTrace();
                } finally {
                    // Recycles each bitmap right after it is encoded, so only one decoded photo is
                    // held at a time.
                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception e) {

                        }
                    }
                }
            }

            return photoList;
        }

        /**
         * Runs on the UI thread from onPostExecute. The reply comes back through handler as what
         * 19, and requestCount is incremented to tag this request.
         */
        protected void submitEvent(JSONArray photoList) {
            super.onPostExecute(photoList);
            ApiClient client = new ApiClient(getActivity());
            client.submitEvent(handler, 19, ++requestCount, content, eventType, address, photoList);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because submit passes a String array; the returned array is the
            // argument onPostExecute receives.
            return encodeImages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            submitEvent((JSONArray) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Makes the grid tall enough for every row, with four cells per row, 168 per cell as given to
     * the adapter and 6 between rows as in the vertical spacing. For 5 cells: row = 1 + 1 = 2,
     * height = 2 * 168 + 1 * 6 = 342.
     */
    private void updateGridHeight() {
        int count = photoAdapter.getCount();
        int row = count / 4 + (count % 4 == 0 ? 0 : 1);
        int height = row * 168 + (row - 1) * 6;

        Logger.logWarn(TAG, "row = " + row + ", height = " + height);

        adaptView(720, rootView, R.id.photos, 0, height, 14, 0, 14, 0, 0, 0, 0, 0);
    }

    /**
     * Sizes the rows, texts and button through the adapt helpers, all against 720, then fits the
     * grid to its current cell count.
     */
    private void initViews() {
        adaptView(720, rootView, R.id.type_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
        adaptTextView(720, rootView, R.id.type_label_textView, 30, null);
        adaptTextView(720, rootView, R.id.type_value_textView, 30, null);
        adaptView(720, rootView, R.id.type_right_arrow_imageView, 12, 22, 30, 0, 0, 0, 0, 0, 0, 0);


        adaptView(720, rootView, R.id.address_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
        adaptTextView(720, rootView, R.id.address_label_textView, 30, null);
        adaptTextView(720, rootView, R.id.address_value_editText, 30, null);

        adaptView(720, rootView, R.id.contentinput, 0, 0, 28, 46, 28, 46, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.contentinput, 30, null);

        adaptTextView(720, rootView, R.id.next_button, 34, null);
        adaptView(720, rootView, R.id.next_button, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);

        updateGridHeight();
    }

    /**
     * Dispatches replies by their what code, and any error code other than 10000 shows the
     * server's message. Any exception, such as a JSON parse failure, is logged and the reply is
     * dropped.
     */
    @Override
    public void onMessageReceived(Message msg, ServerResponse result) {
        try {
            switch (msg.what) {
                // event submitted
                case 19:
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // Both branches show the server's message, and success also clears the form.
                    if (result.getErrorCode() != 10000) {
                        showMessageDialog(result.getErrorMessage());
                    } else {
                        resetForm();
                        showMessageDialog(result.getErrorMessage());
                    }
                    break;
                // event categories loaded
                case 18:
                    hideProgress();
                    if (result.getErrorCode() != 10000) {
                        showMessageDialog(result.getErrorMessage());
                    } else {
                        JSONArray body = result.getBodyArray();
                        // A null body keeps the types already held; a non-null body replaces them.
                        if (body != null) {
                            eventTypes.clear();
                            for (int i = 0; i < body.length(); i++)
                                eventTypes.add(new DictionaryItem(body.getJSONObject(i)));
                        }

                        if (eventTypes.size() > 0) {
                            ArrayList<String> items = new ArrayList<>();
                            for (DictionaryItem item : eventTypes) {
                                items.add(item.getItemName());
                            }
                            // Opens the list as soon as the types arrive, so the tap that
                            // requested them still ends in a choice.
                            typeDialog = showListDialog(getString(R.string.select_type), items, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                                    if (typeDialog == null)
                                        return;

                                    typeTextView.setText(eventTypes.get(which).getItemName());
                                    selectedType = eventTypes.get(which).getItemName();
                                    typeDialog.dismiss();
                                    typeDialog = null;
                                }
                            });
                        }
                    }
                    break;
                // page for checking submitted events
                case 17:
                    hideProgress();
                    if (result.getErrorCode() != 10000) {
                        showMessageDialog(result.getErrorMessage());
                    } else {
                        String url = JsonUtils.getString(result.getBody(), "url", null);
                        if (url != null) {
                            // Prefixes the relative url from the reply with the fixed host path
                            // and caches the result for later taps on the check button.
                            checkUrl = "http://www.campus-portal.example/Apps" + url;
                            openWebPage(checkUrl, getString(R.string.check));
                        }
                    }
                    break;
                // network error
                case 9:
                    // Network failure: closes both progress indicators, shows the error as a toast
                    // and leaves the screen.
                    hideProgress();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(getActivity(), result.getErrorMessage(), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                    break;
            }
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Handles the photo source list opened from the add cell: position 0 opens the album, limited
     * to the free slots, and any other position opens the camera. With 4 photos, 6 - 4 = 2 more
     * can be picked.
     */
    private GridView.OnItemClickListener photoTypeOnItemClickListener = new GridView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
            if (typeDialog == null)
                return;

            typeDialog.dismiss();
            typeDialog = null;

            if (which == 0) {
                int imagesCount = photoAdapter.getImages() == null ? 0 : photoAdapter.getImages().size();
                openAlbumSelect(6 - imagesCount);
            } else {
                openRearCamera();
            }
        }
    };

    /**
     * Only a RESULT_OK from request 2 (camera) or 1 (album) adds photos; a cancel or an empty pick
     * changes nothing, and the super call runs in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Image> images = null;
            // 2: camera capture, 1: album pick
            if (requestCode == 2) {
                // The camera writes to a fixed temp file, which is renamed to a timestamped name
                // in the data dir so the next capture does not overwrite it.
                File tempFile = AppStorage.getTempImageFile();
                if (tempFile == null)
                    return;
                if (!tempFile.exists())
                    return;
                File targetFile = new File(AppStorage.getDataDir() + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg");
                tempFile.renameTo(targetFile);

                images = new ArrayList<>();

                images.add(new Image(0,
                        null,
                        targetFile.getAbsolutePath(),
                        true));

            } else if (requestCode == 1 && data != null) {
                images = data.getParcelableArrayListExtra("images");
            }

            // Appends to the adapter's existing list so earlier picks are kept, then refreshes the
            // grid and recomputes its height.
            if (images != null && images.size() > 0) {
                ArrayList<Image> adapterImages = photoAdapter.getImages();
                if (adapterImages == null) {
                    photoAdapter.setImages(images);
                } else {
                    for (Image image : images) {
                        adapterImages.add(image);
                    }
                }
                photoAdapter.notifyDataSetChanged();
                updateGridHeight();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_event_submit, container, false);

        // The title comes from the "Title" argument, and the right button, labelled with
        // R.string.check, leads to the check page in onClick.
        setTitleBar(true, getArguments().getString("Title"), this.getString(R.string.check));

        this.session = AppStorage.getSchoolProfile(getActivity());


        addressEditText = (EditText) findView(R.id.address_value_editText);

        contentEditText = (EditText) findView(R.id.contentinput);

        photoGrid = (GridView) findView(R.id.photos);
        // Four columns and a spacing of 6 match the arithmetic in updateGridHeight.
        photoGrid.setNumColumns(4);
        photoGrid.setVerticalSpacing(designToPx(getResources(), 6, 720));

        if (photoAdapter == null) {
            photoAdapter = new ImageAdapter(getActivity(), null, 168, true);
        }
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(this);

        findView(R.id.type_container).setOnClickListener(this);
        typeTextView = (TextView) findView(R.id.type_value_textView);
        if (!TextUtils.isEmpty(selectedType))
            typeTextView.setText(selectedType);

        findView(R.id.next_button).setOnClickListener(this);

        // Taking focus lets the root view receive key events, so the back key is routed to goBack.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        initViews();
        return rootView;
    }

    /**
     * The type row shows the cached types or fetches them, and the case 18 reply then opens the
     * list. The title's right button opens the cached check page or requests it through case 17.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button:
                if (validateInputs())
                    submit();
                break;
            case R.id.type_container:
                if (eventTypes.size() > 0) {
                    ArrayList<String> items = new ArrayList<>();
                    for (DictionaryItem item : eventTypes) {
                        items.add(item.getItemName());
                    }
                    typeDialog = showListDialog(getString(R.string.select_type), items, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                            if (typeDialog == null)
                                return;

                            typeTextView.setText(eventTypes.get(which).getItemName());
                            selectedType = eventTypes.get(which).getItemName();
                            typeDialog.dismiss();
                            typeDialog = null;
                        }
                    });
                } else {
                    showProgress();
                    ApiClient client = new ApiClient(getActivity());
                    client.getEventCategories(handler, 18, ++requestCount);
                }
                break;
            case R.id.title_right_btn:
                if (this.checkUrl != null) {
                    hideSoftKeyboard();
                    openWebPage(this.checkUrl, this.getString(R.string.check));
                } else {
                    showProgress();
                    ApiClient client = new ApiClient(getActivity());
                    client.getEventViewPage(handler, 17, ++requestCount);
                }
                break;
            case R.id.title_back_btn:
                goBack();
                break;
        }
    }

    /**
     * The last cell is the add cell. Six photos make seven cells, so cellCount >= 7 refuses more
     * and reports the limit of 6; otherwise the source list opens. A tap on any other cell shows
     * that photo.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        if (i == photoAdapter.getCount() - 1) {
            int cellCount = photoAdapter.getCount();
            if (cellCount >= 7) {
                showMessageDialog(String.format(getString(R.string.pic_limit), 6));
                return;
            }

            ArrayList<String> items = new ArrayList<>();
            String[] array = getResources().getStringArray(R.array.photo_from_array);
            for (int j = 0; j < array.length; j++)
                items.add(array[j]);

            // Stores the list in typeDialog, so photoTypeOnItemClickListener can tell that it is
            // open.
            typeDialog = showListDialog(getString(R.string.photo_select), items, photoTypeOnItemClickListener);
        } else {
            Image image = (Image) photoAdapter.getItem(i);
            Logger.logWarn(TAG, "path = " + ((Image) photoAdapter.getItem(i)).path);
            showImageDialog(image.path);
        }
    }

    /**
     * Only logs and writes nothing to outState, so the state held in fields lasts only as long as
     * this instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logWarn(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
}
