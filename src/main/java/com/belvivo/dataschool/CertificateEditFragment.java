/*
 * Builds a certificate form from server-defined fields, and either submits a new one or shows a
 * stored one read-only. onCreateView picks the mode from listData. When it is null, loadForm
 * requests the field definitions (message 56) and the rows stay editable. Otherwise
 * requestCertificateList fetches stored content (message 37) and rows are disabled or
 * preview-only. Both replies fill options, and renderOptions builds a chooser, text input or photo
 * grid for each param and stores the view on it. Submitting validates, then repeats message
 * 140000: each pass compresses one image option on an ImageCompressTask that posts 140000 again,
 * until nothing is pending and the whole array is uploaded (message 57).
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.CertificateListData;
import com.belvivo.dataschool.data.CertificateParam;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertificateEditFragment extends CommonFragment {
    /**
     * Tag for every Logger call in this fragment and its compress task.
     */
    private static final String TAG = CertificateEditFragment.class.getSimpleName();
    /**
     * Set in onCreateView from the activity; the create*View methods inflate rows with it without
     * a parent.
     */
    private LayoutInflater inflater;

    /**
     * Holds one row per rendered option; renderOptions empties and refills it in options order.
     */
    private LinearLayout optionContainer = null;
    /**
     * Comes from the "Title" argument; sent with the params, submit and help requests and used as
     * the title bar and help page title.
     */
    private String title = null;
    /**
     * Filled from the 56 or 37 reply; after renderOptions each param also carries its row view,
     * which validation and submission read back.
     */
    private ArrayList<CertificateParam> options = new ArrayList<CertificateParam>();
    /**
     * Non-null means a stored certificate is shown read-only; null means a new, editable form.
     */
    private CertificateListData listData = null;

    /**
     * The upload dialog from submitForm. It is dismissed on the 57 reply or when compression
     * fails, separately from the showProgress spinner used for loads.
     */
    private ProgressDialog progressDialog;

    /**
     * The list or confirm dialog currently open. List handlers return early when it is null and
     * clear it after dismissing, so a second quick tap does nothing.
     */
    private Dialog dialog;
    /**
     * Null until the help reply arrives; from then the right title button opens this cached
     * address without a new request.
     */
    private String helpUrl = null;
    /**
     * Grid that launched the latest album or camera request; onActivityResult adds the returned
     * photos to its adapter.
     */
    private GridView photoGrid;

    //for date option
    private int selectedYear;
    /**
     * Month is kept as 1 to 12, the picker's 0-based month plus one.
     */
    private int selectedMonth;
    private int selectedDay;

    /**
     * Create a select option container for the form.
     *
     * @param paramObj CertificateParam that holds all the needed information
     * @return View containing the option
     */
    private View createChooserView(final CertificateParam paramObj) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.item_chooser_option, null, false);
            // Every adaptView, adaptTextView and designToPx call in this fragment uses the same
            // 720 base.
            adaptView(720, view, R.id.item_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);

            adaptView(720, view, R.id.label_textView, 140, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            adaptTextView(720, view, R.id.label_textView, 30, paramObj.getName());
            // Horizontally scroll the label if there is more than one line.
            view.findViewById(R.id.label_textView).setSelected(true);

            adaptTextView(720, view, R.id.value_textView, 30, paramObj.getValue());
            adaptView(720, view, R.id.right_arrow_imageView, 12, 22, 30, 0, 0, 0, 0, 0, 0, 0);
            // Only a new form gets the tap handler, so stored choosers cannot be changed.
            if (listData == null)
                view.findViewById(R.id.item_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView labelTextView = (TextView) v.findViewById(R.id.label_textView);
                        if (labelTextView != null) {
                            String tag = labelTextView.getText().toString();
                            final TextView valueTextView = (TextView) v.findViewById(R.id.value_textView);

                            // Type "P" is a date field; showDatePicker writes the picked date into
                            // the value text.
                            if (paramObj.getType().equals("P")) {
                                showDatePicker(valueTextView);
                                return;
                            }
                            // Type "D" offers the param's option strings; with an empty list a tap
                            // does nothing. The chosen string goes only into the value text view.
                            if (paramObj.getType().equals("D")) {
                                if (paramObj.getOptions().size() > 0) {
                                    dialog = showListDialog(getString(R.string.select_type), paramObj.getOptions(), new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            if (dialog == null)
                                                return;

                                            valueTextView.setText(paramObj.getOptions().get(position));
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, "createChooserView, " + ex.toString());
        }
        return view;
    }

    /**
     * Sizes the grid so every cell shows without scrolling: rows is count over 4 rounded up, and
     * height is rows times 168 plus 6 between rows, matching the 4 columns, 168 cell size and 6
     * spacing set in createGridView. Example: 4 photos plus the add cell give count 5, so 2 rows
     * and 2*168+6 = 342.
     */
    private void updatePhotoGridHeight(View view) {
        GridView gridView = (GridView) view.findViewById(R.id.photos);
        ImageAdapter imageGridAdapter = (ImageAdapter) gridView.getAdapter();
        int count = imageGridAdapter.getCount();
        int row = count / 4;
        if ((count % 4) != 0) row += 1;
        int height = row * 168 + (row - 1) * 6;
        Logger.logWarn(TAG, "row = " + row + ", height = " + height);
        adaptView(720, view, R.id.photos, 0, height, 14, 14, 14, 0, 0, 0, 0, 0);
    }

    /**
     * Create a input option container for the form.
     *
     * @param optionObj CertificateParam that holds all the needed information
     * @return View containing the option
     */
    private View createInputView(CertificateParam optionObj) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.item_input_option, null, false);
            adaptView(720, view, R.id.item_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);

            adaptView(720, view, R.id.label_textView, 140, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            adaptTextView(720, view, R.id.label_textView, 30, optionObj.getName());
            // Horizontally scroll the label if there is more than one line.
            view.findViewById(R.id.label_textView).setSelected(true);

            // Hint uses the same text that validateInputs shows when this field is empty.
            adaptView(720, view, R.id.value_editText, 0, 0, 150, 0, 0, 0, 0, 0, 0, 0);
            adaptTextView(720, view, R.id.value_editText, 30, optionObj.getValue());

            EditText inputEdit = (EditText) view.findViewById(R.id.value_editText);
            inputEdit.setHint(String.format(getString(R.string.certificate_content_hint), optionObj.getName()));
            // Stored certificates show the value but block editing.
            if (listData != null)
                inputEdit.setEnabled(false);
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, "createInputView, " + ex.toString());
        }
        return view;
    }

    /**
     * Shows the load spinner; the reply is handled in onMessageReceived case 56, which hides it.
     */
    private void loadForm() {
        showProgress();
        ApiClient apiClient = new ApiClient(getActivity());
        // Each request uses a new requestCount. The handler messages are told apart by their what
        // codes (56, 37, 57, 62), not by the index.
        requestCount++;
        apiClient.getCertificateParams(handler, 56, requestCount, title);
    }

    /**
     * Builds a photo field as a 4-column grid. On a stored certificate it previews the saved
     * images; on a new form it collects photos from the album or camera.
     */
    private View createGridView(final CertificateParam optionObj) {
        View view = null;

        try {
            view = inflater.inflate(R.layout.item_grid_view_option, null, false);

            final GridView gridView = (GridView) view.findViewById(R.id.photos);
            gridView.setNumColumns(4);
            int itemSpace = designToPx(getResources(), 6, 720);
            gridView.setVerticalSpacing(itemSpace);
            ImageAdapter imageAdapter;
            // The last argument is true only for a new form, where the tap handler below treats
            // the final cell as the add-photo button.
            if (listData != null)
                imageAdapter = new ImageAdapter(getActivity(), optionObj.getImages(), 168, false);
            else
                imageAdapter = new ImageAdapter(getActivity(), null, 168, true);
            gridView.setAdapter(imageAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
                    // On a stored certificate any cell opens the preview at its position over all
                    // the adapter's paths.
                    if (listData != null) {
                        openImagePreview(adapter.getPaths(), null, position);
                        return;
                    }
                    // The last cell is the "add photo" button.
                    if (position == adapter.getCount() - 1) {
                        // The count includes the add cell, so 7 cells means 6 photos are already
                        // picked. This matches the limit of 6 shown in the message and the 6 -
                        // count passed to openAlbumSelect.
                        if (adapter.getCount() >= 7) {
                            showMessageDialog(String.format(getString(R.string.pic_limit), 6));
                        } else {
                            // Choices come from a resource array; the handler below treats
                            // position 0 as album and any other position as camera.
                            ArrayList<String> photoFroms = new ArrayList<String>();
                            String[] fromItems = getResources().getStringArray(R.array.photo_from_array);
                            for (int i = 0; i < fromItems.length; i++)
                                photoFroms.add(fromItems[i]);
                            dialog = showListDialog(getString(R.string.photo_select), photoFroms, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (dialog == null)
                                        return;

                                    dialog.dismiss();
                                    dialog = null;

                                    if (position == 0) {
                                        ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
                                        // Counts only picked photos, not the add cell, so with 2
                                        // picked the album allows 6 - 2 = 4 more.
                                        int count = 0;
                                        ArrayList<Image> imageList = imageAdapter.getImages();
                                        if (imageList != null)
                                            count = imageList.size();
                                        // Set before launching so onActivityResult knows which
                                        // grid receives the result.
                                        photoGrid = gridView;
                                        openAlbumSelect(6 - count);
                                    } else {
                                        photoGrid = gridView;
                                        openRearCamera();
                                    }
                                }
                            });
                        }
                        return;
                    }
                    Logger.logWarn(TAG, "adapter.getItem(position) = " + adapter.getItem(position));
                    // Any other cell on a new form is a picked photo, shown by its file path.
                    Image imageObj = (Image) adapter.getItem(position);
                    String strImageName = imageObj.path;
                    showImageDialog(strImageName);
                }
            });
            // Sets the first height, from the stored images or just the add cell.
            updatePhotoGridHeight(view);
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, "createGridView, " + ex.toString());
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Needs listData; the 37 reply is parsed into options the same way as the form definitions.
     */
    private void requestCertificateList() {
        showProgress();
        ApiClient apiClient = new ApiClient(getActivity());
        requestCount++;
        apiClient.getCertificateContent(handler, 37, requestCount, listData.getCertificateResourceRefId());
    }

    /**
     * Assemble all options to a Container view.
     */
    private void renderOptions() {
        // Cleared first so rendering again does not stack duplicate rows.
        optionContainer.removeAllViews();
        if (options.size() > 0) {
            View optionView;
            for (int i = 0; i < options.size(); i++) {
                CertificateParam optionObj = options.get(i);
                // Unknown types are skipped and keep whatever view they held, null on a first
                // render, so they are never added.
                if (optionObj.getType().equals("D") || optionObj.getType().equals("P"))
                    optionView = createChooserView(optionObj);
                else if (optionObj.getType().equals("T"))
                    optionView = createInputView(optionObj);
                else if (optionObj.getType().equals("I"))
                    optionView = createGridView(optionObj);
                else
                    continue;

                // A create*View that failed returns null here, and the second loop leaves that row
                // out.
                optionObj.setView(optionView);
            }
            // Rows are added only after all are built, in options order.
            for (int i = 0; i < options.size(); i++) {
                CertificateParam optionObj = options.get(i);
                View view = optionObj.getView();
                if (view != null)
                    optionContainer.addView(view);
            }
        }

        // The submit bar appears only on a new form with at least one row; INVISIBLE keeps its
        // space in the layout.
        if (listData == null)
            findView(R.id.bottom_container).setVisibility(optionContainer.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Check if the user has input the right data.
     *
     * @return true if inputs are valid false otherwise
     */
    private boolean validateInputs() {
        // Options are checked in order, and the first failure's message is thrown and shown in a
        // dialog.
        try {
            if (options.size() > 0) {
                for (int i = 0; i < options.size(); i++) {
                    CertificateParam optionObj = options.get(i);
                    String type = optionObj.getType();
                    switch (type) {
                        case "T":  //Text input
                            String value = optionObj.getValue();
                            if (TextUtils.isEmpty(value))
                                throw new Exception(String.format(getString(R.string.certificate_content_hint), optionObj.getName()));
                            break;
                        case "D":   //Chooser
                            value = optionObj.getValue();
                            if (TextUtils.isEmpty(value))
                                throw new Exception(String.format(getString(R.string.unselected_hint), optionObj.getName()));
                            break;
                        case "I":  //Image
                            View view = optionObj.getView();
                            GridView gridView = (GridView) view.findViewById(R.id.photos);
                            ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
                            // A count of 1 is just the add cell, meaning no photo was picked.
                            if (imageAdapter.getCount() == 1)
                                throw new Exception(getString(R.string.image_view));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            showMessageDialog(ex.getMessage());
            return false;
        }
        return true;
    }

    private void submitForm() {
        // Any earlier upload dialog is closed, ignoring errors, so only one stays on screen.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }

        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        // Starts the compress-then-submit loop through the handler rather than calling it
        // directly.
        handler.sendEmptyMessage(140000);
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    private void setupNextButton() {
        adaptTextView(720, rootView, R.id.next_button, 34, null);
        adaptView(720, rootView, R.id.next_button, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onMessageReceived(Message message, ServerResponse serverResponse) {
        JSONArray jsonArray;
        try {
            String errorMessage;
            // Codes 56, 37, 57 and 62 are server replies; 140000 is posted locally by submitForm
            // and the compress task.
            switch (message.what) {
                case 56:
                case 37:
                    hideProgress();
                    // 10000 is the success code for every reply here. A failed load offers only a
                    // confirm that leaves the screen, since no form can be shown.
                    if (serverResponse.getErrorCode() != 10000) {
                        dialog = showConfirmDialog(serverResponse.getErrorMessage(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                goBack();
                            }
                        });
                        return;
                    }
                    // options are replaced only when a body array arrives; an entry that fails to
                    // parse is logged and the rest are kept.
                    jsonArray = serverResponse.getBodyArray();
                    if (jsonArray != null) {
                        options.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CertificateParam optionObj = new CertificateParam(jsonObject);
                                options.add(optionObj);
                            } catch (Exception ex) {
                                Logger.logErrorMessage(TAG, ex.toString());
                            }
                        }
                    }
                    // Runs even without a body array, so the rows reflect whatever options already
                    // holds.
                    renderOptions();
                    break;

                case 140000:
                    // Compress the pending images of one option first; the task posts this message again when done.
                    boolean hasImage = false;
                    for (int i = 0; i < options.size(); i++) {
                        CertificateParam optionObj = options.get(i);
                        if (optionObj.getType().equals("I")) {
                            View view = optionObj.getView();
                            GridView gridView = (GridView) view.findViewById(R.id.photos);
                            ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
                            int adapterCount = imageAdapter.getCount();
                            // An image option is pending while its photo cells (count minus the
                            // add cell) differ from its encoded images. Example: 3 picked and 0
                            // encoded gives 4-1 != 0, so compress; after the task 3 are encoded
                            // and it is skipped.
                            if ((adapterCount - 1) != optionObj.getImages().size()) {
                                hasImage = true;
                                ArrayList<Image> imageList = imageAdapter.getImages();
                                ImageCompressTask imageCompressTask = new ImageCompressTask(imageList);
                                imageCompressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, optionObj);
                                // Only one option is compressed per pass; the task posts 140000
                                // again to reach the next.
                                break;
                            }
                        }
                    }
                    if (!hasImage) {
                        // Nothing pending, so every option is serialized in order and submitted as
                        // one array.
                        JSONArray array = new JSONArray();
                        for (int k = 0; k < options.size(); k++) {
                            CertificateParam optionObj = options.get(k);
                            array.put(optionObj.toJson());
                        }

                        ApiClient apiClient = new ApiClient(getActivity());
                        requestCount++;
                        apiClient.submitCertificateResource(handler, 57, requestCount, title, array);
                    }
                    break;

                case 57:
                    // The upload dialog closes for both success and error replies.
                    progressDialog.dismiss();
                    if (serverResponse.getErrorCode() != 10000) {
                        errorMessage = serverResponse.getErrorMessage();
                        showMessageDialog(errorMessage);
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.submit_success), Toast.LENGTH_LONG).show();
                    // The calling activity gets RESULT_OK before this screen goes back.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().onBackPressed();
                    break;

                //Get help html page
                case 62:
                    hideProgress();
                    if (serverResponse.getErrorCode() == 10000) {
                        JSONObject bodyObject = serverResponse.getBody();
                        // A missing url gives an empty string, so nothing is opened.
                        this.helpUrl = JsonUtils.getString(bodyObject, "url", "");
                        if (!TextUtils.isEmpty(this.helpUrl)) {
                            // The server sends a relative path, which is joined to a fixed base
                            // before opening.
                            this.helpUrl = "http://www.portal.example/apps" + this.helpUrl;
                            openWebPage(this.helpUrl, this.title);
                        }
                    } else {
                        errorMessage = serverResponse.getErrorMessage();
                        showMessageDialog(errorMessage);
                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Show a date picker dialog
     *
     * @param sender TextView to display the date
     */
    public void showDatePicker(final TextView sender) {
        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                selectedYear = year;
                selectedMonth = month + 1;
                selectedDay = dayOfMonth;
                // Zero-padded year-month-day; month index 0 and day 5 give "01" and "05". A fixed
                // locale keeps the output independent of the device locale.
                String date = String.format(Locale.CHINA, "%d-%02d-%02d", selectedYear, selectedMonth, selectedDay);
                sender.setText(date);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is a camera capture read from the temp file; code 1 is album picks in the
        // "images" extra.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Image> selectedImages = null;
            if (requestCode == 2) {
                File imageFile = AppStorage.getTempImageFile();
                if (imageFile == null) return;
                if (!imageFile.exists()) return;
                // A millisecond-stamped name in the data dir keeps the next capture from
                // overwriting this one.
                File capturedImageFile = new File(AppStorage.getDataDir() + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg");
                // If the rename fails, the path added below points to a missing file. Compression
                // then logs an error and the upload stops with a message.
                imageFile.renameTo(capturedImageFile);

                selectedImages = new ArrayList<Image>();
                Image imageObj = new Image(0, null, capturedImageFile.getAbsolutePath(), true);
                selectedImages.add(imageObj);
            } else if (requestCode == 1 && data != null) {
                selectedImages = data.getParcelableArrayListExtra("images");
            }

            // New photos are appended to the grid's list, or become its list if it had none; the
            // height is then recomputed for the extra rows.
            if (selectedImages != null && selectedImages.size() > 0) {
                ImageAdapter imageAdapter = (ImageAdapter) photoGrid.getAdapter();
                ArrayList<Image> images = imageAdapter.getImages();
                if (images == null) {
                    imageAdapter.setImages(selectedImages);
                } else {
                    for (Image image : selectedImages)
                        images.add(image);
                }
                imageAdapter.notifyDataSetChanged();

                updatePhotoGridHeight(photoGrid);
            }
        }

        // The superclass sees every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
                goBack();
                break;

            // The first tap fetches the help document (reply 62 opens it); later taps reuse the
            // cached helpUrl.
            case R.id.title_right_btn:
                if (helpUrl == null) {
                    showProgress();
                    ApiClient apiClient = new ApiClient(getActivity());
                    requestCount++;
                    apiClient.getCertificateHelperDoc(handler, 62, requestCount, title);
                } else {
                    openWebPage(this.helpUrl, getString(R.string.help));
                }
                break;

            case R.id.next_button:
                // Upload starts only when every checked field passes.
                if (validateInputs())
                    submitForm();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // rootView must be set before findView and setTitleBar are used.
        rootView = inflater.inflate(R.layout.fragment_certificate_edit, container, false);
        this.inflater = LayoutInflater.from(getActivity());

        optionContainer = (LinearLayout) findView(R.id.option_container);

        // Keyed by the class's simple name; when it is absent the fragment builds a new form.
        listData = getArguments().getParcelable(CertificateListData.class.getSimpleName());

        title = getArguments().getString("Title");
        setTitleBar(true, title, getString(R.string.help));

        findView(R.id.next_button).setOnClickListener(this);

        // The root takes focus so its key listener receives the back key, which then goes through
        // goBack.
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

        setupNextButton();

        if (listData != null) {
            // When the view is rebuilt while options survives, a stored certificate renders
            // without fetching again.
            if (options.size() > 0) {
                renderOptions();
            } else {
                requestCertificateList();
            }
        } else {
            loadForm();
        }

        return rootView;
    }

    /**
     * Runs on the thread pool and encodes one option's photos to base64 strings in that param's
     * images list.
     */
    public class ImageCompressTask extends AsyncTask<CertificateParam, Integer, CertificateParam> {

        ArrayList<Image> images = new ArrayList<Image>();

        public ImageCompressTask(ArrayList<Image> images) {
            // Keeps the adapter's own list, so it covers every photo picked for that grid.
            this.images = images;
        }

        /**
         * For each path it reads the bounds, decodes with a sample size aimed at 1024*1024,
         * rotates by EXIF and adds the base64 result. An image that fails is logged and skipped.
         */
        protected CertificateParam compressImages(CertificateParam... params) {
            // Each pass encodes the picked images afresh, so an earlier pass (such as before a
            // failed upload) leaves no extra entries behind.
            params[0].getImages().clear();
            if (images == null || images.size() <= 0)
                return params[0];

            for (int i = 0; i < images.size(); i++) {
                int rotate = 0;

                Bitmap bm = null;
                Bitmap scaledBitmap = null;
                Bitmap rotatedBitmap = null;

                try {
                    Logger.logWarn(TAG, images.get(i).path);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Bounds-only decode fills the dimensions that SampleSizeCalculator reads.
                    options.inJustDecodeBounds = true;
                    bm = BitmapFactory.decodeFile(images.get(i).path, options);

                    int iIdealSize = 1024 * 1024;
                    int iSampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, iIdealSize);
                    // Fresh options so the full decode is not bounds-only.
                    options = new BitmapFactory.Options();
                    options.inSampleSize = iSampleSize;

                    scaledBitmap = BitmapFactory.decodeFile(images.get(i).path, options);

                    Uri uri = Uri.fromFile(new File(images.get(i).path));
                    ExifInterface exif = new ExifInterface(uri.getPath());
                    // String.valueOf turns a missing attribute into "null", which matches no
                    // rotation, so rotate stays 0.
                    String orientString = String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

                    // Only the 90, 180 and 270 EXIF rotations are applied. Mirrored or missing
                    // orientations are left as decoded.
                    if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)) ||
                            orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)) ||
                            orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                        if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)))
                            rotate = 90;
                        else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)))
                            rotate = 180;
                        else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)))
                            rotate = 270;
                    }

                    if (rotate > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        // The rotated copy is what gets encoded; the scaled bitmap it came from is
                        // not recycled in the finally block.
                        rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                                matrix, true);
                        params[0].getImages().add(ImageHelper.encodeBitmapToBase64(rotatedBitmap));
                    } else {
                        params[0].getImages().add(ImageHelper.encodeBitmapToBase64(scaledBitmap));
                    }
                } catch (Exception ex) {
                    Logger.logErrorMessage(TAG, ex.toString());
                    ex.printStackTrace();
                } finally {
                    if (bm != null) {
                        try {
                            bm.recycle();
                        } catch (Exception e) {
                        }
                    }
                    // Recycle the last bitmap produced: the rotated one if any, else the scaled one.
                    if (rotatedBitmap != null) {
                        try {
                            rotatedBitmap.recycle();
                        } catch (Exception e) {
                        }
                    } else if (scaledBitmap != null) {
                        try {
                            scaledBitmap.recycle();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return params[0];
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        protected void onImagesCompressed(CertificateParam optionObj) {
            super.onPostExecute(optionObj);
            // An image that could not be encoded leaves the list short; the upload stops here
            // rather than compressing the same option again for ever.
            if (images != null && optionObj.getImages().size() < images.size()) {
                progressDialog.dismiss();
                showMessageDialog(getString(R.string.file_read_fail));
                return;
            }
            // Example: 3 picked and 3 encoded passes the check above, so the loop continues with
            // the next pending option or submits.
            handler.sendEmptyMessage(140000);
        }

        @Override
        protected CertificateParam doInBackground(CertificateParam... params) {
            return compressImages(params);
        }

        @Override
        protected void onPostExecute(CertificateParam result) {
            onImagesCompressed(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}
