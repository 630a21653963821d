/*
 * Shows the current class's students as a searchable list with a letter index, and lets the user
 * replace a student's photo. Tapping a student stores its id in selectedStudentId and offers a
 * choice of album or camera. onActivityResult prepares the picked image, sends it to a system crop
 * activity, and on return from cropping hands the cropped file to PhotoUploadTask. The task
 * Base64-encodes the file on a worker thread and posts the upload; the reply arrives as request
 * code 59 in onMessageReceived, which gives the matching student the new picture URL. The student
 * list is fetched with request code 58 and kept in the students field when the view is recreated.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.StudentAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentAvatarFragment extends CommonFragment {
    private static final String TAG = StudentAvatarFragment.class.getSimpleName();

    /**
     * Master list handed to the adapter when it is built. It is filled only by the case 58 reply
     * and emptied by loadStudents, while searches build separate lists from it.
     */
    private ArrayList<StudentData> students = new ArrayList<>();
    private StudentAdapter adapter;

    private EditText searchEditText;
    private ProgressBar progressBar;
    private ListView listView;
    private SideBar sideBar;
    private TextView overlayText;
    /**
     * Id of the student last tapped in the list. The upload request and the case 59 reply both
     * read it, so it must not change until the reply arrives.
     */
    private String selectedStudentId;
    /**
     * Kept in a field so the dialog's own item listener can dismiss it.
     */
    private Dialog actionDialog;

    /**
     * Returns the students whose name contains filter, ignoring case by upper-casing both sides in
     * Locale.US. For example, filter "an" becomes "AN" and matches "Anna" and "Jordan". Results
     * keep the master list's order, and the contains check stops a student that appears twice in
     * students from appearing twice in the result.
     */
    private ArrayList<StudentData> searchStudents(String filter) {
        String upperFilter = filter.toUpperCase(Locale.US);

        ArrayList<StudentData> result = new ArrayList<>();
        for (StudentData student : students) {
            String name = student.getStudentName();
            if (name.toUpperCase(Locale.US).contains(upperFilter)) {
                if (!result.contains(student)) {
                    result.add(student);
                }
            }
        }

        return result;
    }

    /**
     * Runs on the shared thread pool, so the encoding does not wait behind other serial
     * AsyncTasks.
     */
    private void uploadPhoto(File avatarFile) {
        PhotoUploadTask uploadTask = new PhotoUploadTask();
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{avatarFile});
    }

    /**
     * AsyncTask whose background step turns a File into a Base64 string and whose main-thread step
     * sends it. The progress shown in onPreExecute is hidden either here, when the encoding is
     * empty, or by the case 59 reply.
     */
    public class PhotoUploadTask extends AsyncTask {

        /**
         * Returns null when reading or encoding throws, and submitAvatar treats that the same as
         * an empty result.
         */
        protected String encodePhoto(File... params) {
            String encodeImg = null;
            try {
                Uri uri = Uri.fromFile(params[0]);
                encodeImg = ImageHelper.encodeUriToBase64(getActivity(), uri);
            } catch (Exception ex) {
                Logger.logErrorMessage(TAG, ex.toString());
                ex.printStackTrace();
            }
            return encodeImg;
        }

        protected void submitAvatar(String encodeImg) {
            super.onPostExecute(encodeImg);

            // A null or empty encoding ends the flow here, and no request is sent.
            if (!TextUtils.isEmpty(encodeImg)) {

                ApiClient apiClient = new ApiClient(getActivity());
                // Request code 59 must match case 59 in onMessageReceived, which applies the
                // result.
                apiClient.uploadStudentIcon(
                    handler, 59, ++requestCount, selectedStudentId,
                    encodeImg
                );

            } else {
                hideProgress();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // uploadPhoto passes a File array, so this cast holds.
            File[] params = (File[])objects;
            return encodePhoto(params);
        }

        @Override
        protected void onPostExecute(Object encodeImg) {
            submitAvatar((String)encodeImg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Clears the search box and the list, then asks the server for the students of the class
     * picked by the stored class index; case 58 fills students from the reply. Any exception, such
     * as an index outside the school profile's class list, is logged and the progress bar is
     * hidden, and no request is sent.
     */
    private void loadStudents() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            // Clearing the text fires afterTextChanged, which points the adapter back at the
            // master list before that list is emptied below.
            if (searchEditText.getText().length() > 0) {
                searchEditText.setText("");
            }
            if (students != null && students.size() > 0) {
                students.clear();
                adapter.updateList(students);
            }

            ClassInfo currentClass = AppStorage.getSchoolProfile(getActivity()).getClasses().get(
                AppStorage.getClassIndex(getActivity())
            );
            String className = currentClass.getClassName();

            ApiClient apiClient = new ApiClient(getActivity());
            // The request code 58 here must match the case 58 in onMessageReceived; requestCount goes
            // up by one on every request.
            apiClient.getStudents(
                handler, 58, ++requestCount, className
            );

        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, "refresh(), " + ex.toString());
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * In this method layout child views
     */
    private void layoutViews() {
        adaptView(720, rootView, R.id.search_imageView, 50, 50, 10, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.search_editText, 0, 80, 0, 0, 0, 0, 70, 0, 20, 0);

        adaptTextView(720, rootView, R.id.search_editText, 30, null);
    }

    /**
     * Handles the responses of the requests sent by this fragment.
     */
    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            // Replies are matched by msg.what: 58 is the student list and 59 is the photo upload.
            // Other codes are ignored.
            switch (msg.what) {
                case 58:
                    progressBar.setVisibility(View.GONE);
                    // Only error code 10000 takes the success branch. Any other code shows the
                    // server's message in a dialog.
                    if (response.getErrorCode() == 10000) {
                        JSONArray body = JsonUtils.getJsonArray(response.getBody(), "Students");
                        // A missing or empty Students array leaves the list unchanged.
                        if (body != null && body.length() > 0) {

                            for (int index = 0; index < body.length(); index++) {
                                try {
                                    JSONObject jsonObject = body.getJSONObject(index);
                                    StudentData student = new StudentData(jsonObject);

                                    String firstLetter = student.getFirstLetter();
                                    // A first letter outside A–Z, such as a digit or a lower-case
                                    // letter, is grouped under "#" in the side index.
                                    if (!firstLetter.matches("[A-Z]")) {
                                        firstLetter = "#";
                                    }
                                    student.setSortLetters(firstLetter);
                                    students.add(student);

                                } catch (JSONException ex) {
                                    Logger.logErrorMessage(TAG, ex.toString());
                                }
                            }

                            // 根据a-z进行排序源数据
                            if (students != null && students.size() > 0) {
                                // Sorting uses StudentData's natural ordering before the adapter
                                // is told to redraw.
                                Collections.sort(students);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
                case 59:
                    // Hides the progress shown by PhotoUploadTask before the result is checked, so
                    // it also goes away on failure.
                    hideProgress();
                    if (response.getErrorCode() == 10000) {
                        String newPicUrl = JsonUtils.getString(
                            response.getBody(), "StudentPic", ""
                        );
                        Logger.logWarn(TAG, "newPicUrl = " + newPicUrl);

                        // Only the first student whose id equals selectedStudentId gets the new
                        // URL. An empty URL still shows the success toast but changes no student.
                        if (!TextUtils.isEmpty(newPicUrl)) {
                            if (students != null) {
                                for (StudentData student : students) {
                                    if (student.getRefId().equals(selectedStudentId)) {
                                        student.setStudentPic(newPicUrl);
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                } // for
                            }
                        }

                        String message = getString(R.string.upload_success);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    } else {
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, "handleMessage, " + ex.toString());
        }
    }

    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent data) {

        Logger.logWarn(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Cancelled or failed results skip every case and go straight to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // Request codes 1 and 2 start a crop activity with code 3, and the result of code 3
            // uploads the crop file. Code 1 comes from openAlbumSelect(1) in the item dialog.
            File cropFile = AppStorage.getCropTempFile();
            switch (requestCode) {
                // 2: taken by the camera, 1: picked from the album
                case 2:
                case 1:
                    if (cropFile == null) {
                        return ;
                    }
                    // Deleting an old crop file first means the exists check in case 3 passes only
                    // when the crop activity has written a new file.
                    if (cropFile.exists()) {
                        cropFile.delete();
                    }

                    // The crop output is exposed through this app's FileProvider, whose authority
                    // is the package name plus ".fileprovider", so another app can write to it.
                    Uri cropFileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                        getActivity().getPackageName() + ".fileprovider" , cropFile);
                    Uri tempFileUri = null;

                    if (requestCode == 2) {
                        // For a camera shot, the image is read from the temp image file.
                        File rawFile= AppStorage.getTempImageFile();
                        tempFileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                            getActivity().getPackageName() + ".fileprovider" , rawFile);
                    } else if (requestCode == 1) {
                        // 包含的图片额文件对象
                        ArrayList<Image> images = data.getParcelableArrayListExtra("images");

                        // Only the first selected image is used. It is copied into the temp image
                        // file so the crop activity can read it through this app's FileProvider
                        // URI.
                        File originFile = new File(images.get(0).path);
                        File targetFile = AppStorage.getTempImageFile();
                        try {
                            AppStorage.copyFile(originFile, targetFile);
                            tempFileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                getActivity().getPackageName() + ".fileprovider" , targetFile);

                        } catch (IOException e) {
                            // If the copy fails, tempFileUri stays null and no crop is started.
                            Logger.logErrorMessage(TAG, "copyFile fail");
                        }
                    }

                    if (tempFileUri != null) {
                        // Asks for a square crop written as JPEG to cropFileUri, instead of image
                        // data returned in the result Intent.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(tempFileUri, "image/*")
                            .putExtra("crop", "true")
                            .putExtra(MediaStore.EXTRA_OUTPUT, cropFileUri)
                            .putExtra("return-data", false)
                            .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                            .putExtra("aspectX", 1)
                            .putExtra("aspectY", 1);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Grant access to the output file to every app that can crop
                        try {
                            // The Intent's flags cover its data URI. The output URI gets explicit
                            // read and write grants for every activity that can handle the crop
                            // Intent.
                            List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for(ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                getActivity().grantUriPermission(packageName, cropFileUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        } catch (Exception ex) {
                            Logger.logErrorMessage(TAG, ex.toString());
                        }

                        // The result comes back to case 3 of this method.
                        startActivityForResult(intent, 3);
                    } // tempFileUri
                    break;
                // cropped
                case 3:
                    if (cropFile == null) {
                        return ;
                    }
                    if (!cropFile.exists()) {
                        return ;
                    }

                    // Reached only when the crop activity actually wrote the file.
                    uploadPhoto(cropFile);

                    break;
            } // switch
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_student_avatar, container, false);

        searchEditText = (EditText) findView(R.id.search_editText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box restores the full list; any text gives the adapter a new filtered
                // list. The view scrolls back to the top either way.
                String filter = searchEditText.getText().toString();

                if (filter.length() > 0) {
                    ArrayList<StudentData> foundSet = searchStudents(filter);
                    adapter.updateList(foundSet);
                } else {
                    adapter.updateList(students);
                }

                listView.setSelection(0);
            }
        });

        progressBar = (ProgressBar) findView(R.id.list_progressBar);
        listView = (ListView) findView(R.id.country_lvcountry);
        sideBar = (SideBar) findView(R.id.sidrbar);
        overlayText = (TextView) findView(R.id.dialog);

        sideBar.setTextView(overlayText);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {

                // getPositionForSection returns -1 when no student has the touched letter, and the
                // list then stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1)
                {
                    listView.setSelection(position);
                }
            }
        });

        // The adapter and students outlive a recreated view, so the adapter is built only once and
        // the list is not fetched again.
        if (adapter == null) {
            adapter = new StudentAdapter(this, students);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the adapter's current list, which may be a search result,
                // so the student is read from the adapter and not from students.
                StudentData student = (StudentData)adapter.getItem(position);
                selectedStudentId = student.getRefId();

                ArrayList<String> actions = new ArrayList<>();
                String[] photoFrom = getResources().getStringArray(R.array.photo_from_array);
                for (int i = 0; i < photoFrom.length; i++) {
                    actions.add(photoFrom[i]);
                }
                actionDialog = showListDialog(student.getStudentName(), actions,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // Item 0 of photo_from_array opens the album with request code 1; any
                            // other item opens the rear camera.
                            if (position == 0) {
                                actionDialog.dismiss();
                                actionDialog = null;

                                openAlbumSelect(1);
                            } else {
                                actionDialog.dismiss();
                                actionDialog = null;

                                openRearCamera();
                            }
                        }
                    });
            }
        });

        if (students.size() == 0) {
            loadStudents();
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The fragment expects arguments that carry a "Title" string for the title bar.
        Bundle bundle = getArguments();

        String title = bundle.getString("Title");
        setTitleBar(true, title, null);

        layoutViews();

        return rootView;
    }
}
