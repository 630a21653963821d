/*
 * Builds and sends a leave request form: start and end times picked through a date dialog and then
 * a time dialog, a leave category, day, hour and minute totals, a defer flag, a description, an
 * agent choice for each attendance work entry, course agents and up to six pictures. Every server
 * call goes through ApiClient with a request code and comes back in onMessageReceived, where
 * msg.what selects the branch. The teacher, course and picture pickers come back in
 * onActivityResult instead. Work entries and categories are cached in AppCache and reused, while
 * the form edits copies of the work entries. Submitting runs validateInput, then LeaveSubmitTask
 * encodes the pictures off the UI thread before the final request is sent.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.AttendanceItem;
import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppCache;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fields outlive a rebuilt view, so onCreateView puts saved times, the chosen type and existing
 * adapters back into the new views.
 */
public class LeaveRequestFragment extends CommonFragment {

    private static final String TAG = LeaveRequestFragment.class.getSimpleName();

    /**
     * Codes 1 and 2, 1000 and 1001 are matched in onActivityResult; the codes from 17 to 60 are
     * passed to ApiClient and come back as msg.what in onMessageReceived.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_CAPTURE_IMAGE = 2;
    private static final int REQUEST_GET_OA_URL = 17;
    private static final int REQUEST_GET_LEAVE_CATEGORY = 21;
    private static final int REQUEST_GET_ATTENDANCE_WORKS = 22;
    private static final int REQUEST_GET_TEACHERS = 23;
    private static final int REQUEST_GET_TEACHERS_FOR_COURSE = 24;
    private static final int REQUEST_SUBMIT_ATTENDANCE = 25;
    private static final int REQUEST_GET_LEAVE_MODEL = 60;
    private static final int REQUEST_SELECT_TEACHER = 1000;
    private static final int REQUEST_SELECT_COURSE_TEACHER = 1001;
    /**
     * Error code that means success; every reply branch compares getErrorCode against it.
     */
    private static final int REQUEST_SUCCESS = 10000;

    private TextView startTimeView = null;
    private TextView endTimeView = null;
    /**
     * Text last picked for each time view, kept so a rebuilt view can show it again; resetForm
     * clears both.
     */
    private String startTime = null;
    private String endTime = null;
    private TextView typeView = null;

    private EditText descriptionEdit = null;
    private EditText dayEdit = null;
    private EditText hourEdit = null;
    private EditText minuteEdit = null;
    private CheckBox deferCheckBox = null;

    private ListView agentListView = null;
    private AttendanceAdapter agentAdapter = null;

    private ListView classAgentListView = null;

    private GridView picGridView;
    private ImageAdapter picAdapter;
    private CourseAgentAdapter classAgentAdapter = null;
    private ProgressDialog progressDialog;
    private Dialog photoChooserDialog;

    /**
     * Hold the date from the first dialog until the time dialog completes; the month is stored
     * 1-based.
     */
    private int pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute;

    /**
     * Set after the first successful REQUEST_GET_OA_URL reply; once set, the title button opens it
     * without asking the server again.
     */
    private String checkUrl = null;

    /**
     * Rows shown by agentAdapter. They are copies of AppCache.attendanceWorks, so choices made on
     * this form leave the cached entries unchanged.
     */
    private ArrayList<AttendanceData> selectedAgents = new ArrayList<>();
    private AttendanceData selectedType = null;
    /**
     * Loaded on the first tap of either agent list and shared by both pickers afterwards; sorted
     * before any picker opens.
     */
    private ArrayList<TeacherData> teachers = null;
    /**
     * Row whose teacher is being picked; handed to TeacherPickActivity.
     */
    private AttendanceData selectedAgent = null;
    /**
     * Course agent list; replaced by the list the course picker returns and serialized on submit.
     */
    private ArrayList<CourseAgentData> classAgents = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_leave, container, false);

        startTimeView = (TextView) findView(R.id.leave_start_textView);
        // Restores text picked before the view was rebuilt.
        if (!TextUtils.isEmpty(startTime)) startTimeView.setText(startTime);
        endTimeView = (TextView) findView(R.id.leave_end_textView);
        if (!TextUtils.isEmpty(endTime)) endTimeView.setText(endTime);

        // init leave type
        typeView = (TextView) findView(R.id.type_value_textView);
        if (selectedType != null) typeView.setText(selectedType.getItemName());

        dayEdit = (EditText) findView(R.id.leave_day_unit_editText);
        hourEdit = (EditText) findView(R.id.leave_hour_unit_editText);
        minuteEdit = (EditText) findView(R.id.leave_minute_unit_editText);
        deferCheckBox = (CheckBox) findView(R.id.defer_checkBox);

        descriptionEdit = (EditText) findView(R.id.leave_description_editText);

        agentListView = (ListView) findView(R.id.leave_agent_listView);
        // The adapter is built once per fragment instance; when it already exists the current
        // choices are kept instead of being reset from the cache.
        if (agentAdapter == null) {
            if (AppCache.attendanceWorks != null) {
                selectedAgents.clear();
                for (AttendanceData data : AppCache.attendanceWorks) {
                    selectedAgents.add(new AttendanceData(data));
                }
            }
            agentAdapter = new AttendanceAdapter(getActivity(), selectedAgents);
        }
        // An empty adapter means the works are not loaded yet, so they are fetched; the reply
        // fills the adapter and resizes the list.
        if (agentAdapter.getCount() == 0) {
            showProgress();
            ApiClient apiClient = new ApiClient(getActivity());
            apiClient.getAttendanceWorks(handler, REQUEST_GET_ATTENDANCE_WORKS, ++requestCount);
        }

        agentListView.setAdapter(agentAdapter);
        agentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picker gets the adapter's own row, so a choice made earlier for it shows.
                selectedAgent = selectedAgents.get(position);
                // Teachers are fetched only once. The REQUEST_GET_TEACHERS reply opens the picker
                // itself, so the tap still leads to the picker.
                if (teachers == null || teachers.size() == 0) {
                    showProgress();
                    ApiClient apiClient = new ApiClient(getActivity());
                    apiClient.getTeachers(handler, REQUEST_GET_TEACHERS, ++requestCount);
                } else {
                    openTeacherPicker();
                }
            }
        });

        classAgentListView = (ListView) findView(R.id.leave_class_agent_listView);
        classAgentAdapter = new CourseAgentAdapter(getActivity(), classAgents);
        classAgentListView.setAdapter(classAgentAdapter);
        classAgentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same lazy load as the agent list, but with REQUEST_GET_TEACHERS_FOR_COURSE so
                // the reply opens the course picker instead.
                if (teachers == null || teachers.size() == 0) {
                    showProgress();
                    ApiClient apiClient = new ApiClient(getActivity());
                    apiClient.getTeachers(handler, REQUEST_GET_TEACHERS_FOR_COURSE, ++requestCount);
                } else {
                    openCourseAgentPicker();
                }

            }
        });

        picGridView = (GridView) findView(R.id.leave_upload_pic_gridView);
        // Four columns, 168-unit cells and a spacing of 6 are the same numbers updatePicGridHeight
        // uses to size the grid, so they have to change together.
        picGridView.setNumColumns(4);
        picGridView.setVerticalSpacing(designToPx(getResources(), 6, 720));
        if (picAdapter == null) picAdapter = new ImageAdapter(getActivity(), null, 168, true);
        picGridView.setAdapter(picAdapter);
        picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code treats the last cell as the add cell. A count of 7 means six pictures
                // plus that cell, which is the limit named in the message.
                if (position == picAdapter.getCount() - 1) {
                    if (picAdapter.getCount() >= 7) {
                        showMessageDialog(String.format(getString(R.string.pic_limit), 6));
                        return;
                    }
                    ArrayList<String> options = new ArrayList<>();
                    String[] arr = getResources().getStringArray(R.array.photo_from_array);
                    for (int i = 0; i < arr.length; i++) options.add(arr[i]);
                    photoChooserDialog = showListDialog(getString(R.string.photo_select), options,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The null check and clearing keep a second tap from acting
                                    // twice; the same field also holds the leave type dialog.
                                    if (photoChooserDialog == null) return;
                                    photoChooserDialog.dismiss();
                                    photoChooserDialog = null;
                                    if (position == 0) {
                                        // Only the remaining room is offered to the album picker:
                                        // with 2 pictures chosen, at most 4 more can be picked.
                                        int selPicCount = (picAdapter.getImages() == null) ? 0 : picAdapter.getImages().size();
                                        openAlbumSelect(6 - selPicCount);
                                    } else {
                                        openRearCamera();
                                    }
                                }
                            });
                } else {
                    // Any other cell holds a chosen picture and opens a preview of its file.
                    Image image = (Image) picAdapter.getItem(position);
                    Logger.logWarn(TAG, "path = " + ((Image) picAdapter.getItem(position)).path);
                    showImageDialog(image.path);
                }
            }
        });

        // 查询请假模式
        ApiClient apiClient = new ApiClient(getActivity());
        // The reply decides whether the hour and minute fields can be typed in; it is sent each
        // time the view is created.
        apiClient.getAttendanceModel(handler, REQUEST_GET_LEAVE_MODEL, ++requestCount);

        // The title comes from the fragment arguments; the right button is the check button
        // handled in onClick.
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.check));

        layoutViews();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                // Once the page address is known it is opened directly; otherwise the
                // REQUEST_GET_OA_URL reply opens it.
                if (checkUrl != null) {
                    hideSoftKeyboard();
                    openWebPage(checkUrl, getString(R.string.check));
                    return;
                }
                showProgress();
                ApiClient apiClient = new ApiClient(getActivity());
                apiClient.getOaViewPage(handler, REQUEST_GET_OA_URL, ++requestCount);
                break;
            case R.id.leave_start_container:
                showDateTimePicker(startTimeView);
                break;
            case R.id.leave_end_container:
                showDateTimePicker(endTimeView);
                break;
            case R.id.type_dropdown_container:
                // Categories are loaded on first use, and the reply opens the chooser.
                if (AppCache.attendanceCategories == null || AppCache.attendanceCategories.size() <= 0) {
                    showProgress();
                    ApiClient apiClient2 = new ApiClient(getActivity());
                    apiClient2.getAttendanceCategories(handler, REQUEST_GET_LEAVE_CATEGORY, ++requestCount);
                    return;
                }
                showLeaveTypeChooser();
                break;
            case R.id.submit_button:
                // Nothing is sent unless every required field is filled.
                if (validateInput()) submitLeave();
                break;
        }
    }

    /**
     * Shows a date dialog and, once a date is set, a time dialog, both starting at the current
     * moment. The result is written as year-month-day hour:minute with two-digit padding, so
     * minute 7 shows as 07, and submitLeave later appends seconds. Comparing the target with the
     * two views decides whether startTime or endTime keeps the text.
     */
    public void showDateTimePicker(final TextView targetView){

        final Calendar c = Calendar.getInstance();

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                pickedYear = year;
                // DatePicker months start at 0, so month 0 is stored as 1.
                pickedMonth = month + 1;
                pickedDay = day;
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        pickedHour = hour;
                        pickedMinute = minute;
                        String time = String.format(Locale.CHINA, "%d-%02d-%02d %02d:%02d", pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute);
                        targetView.setText(time);
                        if (targetView.equals(startTimeView)) {
                            startTime = time;
                        } else if (targetView.equals(endTimeView)) {
                            endTime = time;
                        }
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Gives every field label the same size, margin and text size.
     */
    private void styleLabel(int labelId) {
        adaptView(720, rootView, labelId, 0, 50, 0, 0, 0, 0, 30, 0, 0, 0);
        adaptTextView(720, rootView, labelId, 26, null);
    }

    /**
     * Passes 720 as the base for every size, as the grid spacing does with designToPx, and
     * registers this fragment as click listener on the containers and submit button so taps reach
     * onClick by id. List and grid heights are set from their current counts.
     */
    private void layoutViews(){
        styleLabel(R.id.leave_start_label_textView);
        adaptView(720, rootView, R.id.leave_start_container, 0, 80, 0, 0, 0, 0, 30, 0, 0, 0);
        findView(R.id.leave_start_container).setOnClickListener(this);
        adaptView(720, rootView, R.id.leave_start_arrow_imageView, 12, 22, 30, 0, 30, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.leave_start_textView, 32, null);

        styleLabel(R.id.leave_end_label_textView);
        adaptView(720, rootView, R.id.leave_end_container, 0, 80, 0, 0, 0, 0, 30, 0, 0, 0);
        findView(R.id.leave_end_container).setOnClickListener(this);
        adaptView(720, rootView, R.id.leave_end_arrow_imageView, 12, 22, 30, 0, 30, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.leave_end_textView, 32, null);

        styleLabel(R.id.leave_type_label_textView);
        adaptView(720, rootView, R.id.leave_type_container, 0, 80, 0, 0, 0, 0, 30, 0, 30, 0);
        adaptView(720, rootView, R.id.type_dropdown_container, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        findView(R.id.type_dropdown_container).setOnClickListener(this);
        adaptView(720, rootView, R.id.type_dropdown_imageView, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.type_value_textView, 26, null);

        adaptView(720, rootView, R.id.defer_checkBox, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.defer_checkBox, 28, null);

        adaptView(720, rootView, R.id.leave_time_unit_container, 0, 80, 0, 0, 0, 0, 30, 0, 30, 0);
        adaptView(720, rootView, R.id.leave_day_unit_editText, 60, 0, 0, 0, 0, 0, 0, 0, 10, 0);
        adaptTextView(720, rootView, R.id.leave_day_unit_editText, 26, null);
        adaptTextView(720, rootView, R.id.leave_day_unit_detail_textView, 30, null);
        adaptView(720, rootView, R.id.leave_hour_unit_editText, 80, 0, 0, 0, 0, 0, 20, 0, 10, 0);
        adaptTextView(720, rootView, R.id.leave_hour_unit_editText, 26, null);
        adaptTextView(720, rootView, R.id.leave_hour_unit_detail_textView, 30, null);
        adaptView(720, rootView, R.id.leave_minute_unit_editText, 80, 0, 0, 0, 0, 0, 20, 0, 10, 0);
        adaptTextView(720, rootView, R.id.leave_minute_unit_editText, 26, null);
        adaptTextView(720, rootView, R.id.leave_minute_unit_detail_textView, 30, null);

        styleLabel(R.id.leave_content_label_textView);
        adaptView(720, rootView, R.id.leave_description_editText, 0, 200, 0, 0, 0, 0, 30, 30, 30, 30);
        adaptTextView(720, rootView, R.id.leave_description_editText, 26, null);

        styleLabel(R.id.leave_agent_label_textView);
        updateAgentListHeight();
        styleLabel(R.id.leave_class_agent_label_textView);
        updateClassAgentListHeight();
        styleLabel(R.id.leave_upload_pic_label_textView);
        updatePicGridHeight();

        adaptView(720, rootView, R.id.submit_button, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.submit_button, 34, null);
        findView(R.id.submit_button).setOnClickListener(this);

    }

    /**
     * Lists cached categories by name. The picked position indexes the same cached list, so that
     * list has to stay unchanged while the dialog is open.
     */
    private void showLeaveTypeChooser() {
        if (AppCache.attendanceCategories == null) return;
        if (AppCache.attendanceCategories.size() == 0)  return;
        ArrayList<String> categories = new ArrayList<>();
        for (AttendanceData data : AppCache.attendanceCategories) categories.add(data.getItemName());
        photoChooserDialog = showListDialog(getString(R.string.select_type), categories,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (photoChooserDialog == null) return;
                        photoChooserDialog.dismiss();
                        photoChooserDialog = null;
                        final AttendanceData item = AppCache.attendanceCategories.get(position);
                        selectedType = item;
                        typeView.setText(item.getItemName());
                    }
                });
    }

    /**
     * The list is sized to hold every row: 80 per row plus a 1dp divider between rows, so 3 rows
     * give 240 plus two dividers.
     */
    private void updateAgentListHeight() {
        int count = agentAdapter.getCount();
        int height = count * 80 + (count - 1) * ImageHelper.dpToPx(getResources(), 1);
        adaptView(720, rootView, R.id.leave_agent_listView, 0, height, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private void updateClassAgentListHeight() {
        int count = classAgentAdapter.getCount();
        int height = count * 80 + (count - 1) * ImageHelper.dpToPx(getResources(), 1);
        adaptView(720, rootView, R.id.leave_class_agent_listView, 0, height, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The row count is the ceiling of count over 4. For example, 5 cells give 1 + 1 = 2 rows and a
     * height of 2 * 168 + 6 = 342.
     */
    private void updatePicGridHeight() {

        int count = picAdapter.getCount();
        int row = (count / 4) + (((count % 4) == 0) ? 0 : 1);

        int height = row * 168 + (row - 1) * 6;

        Logger.logWarn(TAG, "row = " + row + ", height = " + height);

        adaptView(720, rootView, R.id.leave_upload_pic_gridView, 0, height, 14, 14, 14, 14, 0, 0, 0, 0);
    }

    /**
     * Runs after a successful submit. Agent rows are rebuilt as fresh copies of the cached works,
     * so earlier teacher choices are dropped; course agents and pictures are emptied and both
     * heights recomputed.
     */
    private void resetForm(){
        startTimeView.setText("");
        startTime = null;
        endTimeView.setText("");
        endTime = null;
        typeView.setText("");
        dayEdit.setText("");
        hourEdit.setText("");
        minuteEdit.setText("");
        descriptionEdit.setText("");
        selectedType = null;
        if (AppCache.attendanceWorks != null) {
            selectedAgents.clear();
            for (AttendanceData data : AppCache.attendanceWorks) {
                selectedAgents.add(new AttendanceData(data));
            }
        }
        agentAdapter.notifyDataSetChanged();

        classAgents.clear();
        classAgentAdapter.notifyDataSetChanged();
        updateClassAgentListHeight();

        selectedAgent = null;
        picAdapter.clearItems();
        updatePicGridHeight();
    }

    /**
     * Called only after validateInput, so selectedType is set and the hour and minute fields hold
     * text. Agent and course choices become JSON here on the UI thread, while the pictures go to
     * LeaveSubmitTask, which encodes them and then sends everything.
     */
    private void submitLeave() {
        hideSoftKeyboard();

        // An earlier dialog is dismissed first, so the field holds only the one that the
        // REQUEST_SUBMIT_ATTENDANCE branch later dismisses.
        if (progressDialog != null) {
            try { progressDialog.dismiss(); } catch (Exception e) {}
        }

        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        // Keeps the screen on while pictures are encoded and uploaded.
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        JSONArray teacherArray = new JSONArray();
        if (selectedAgents != null) {
            for (AttendanceData data : selectedAgents) {
                teacherArray.put(new AttendanceItem(data.getItemName(), data.getSelectedValue()).toJson());
            }
        }

        JSONArray courseAgentArray = new JSONArray();
        for (CourseAgentData data : classAgents) {
            courseAgentArray.put(data.toJson(getActivity()));
        }

        // Start and end text gets ":00" appended for seconds, hours and minutes are parsed to int
        // here, and the task runs on the thread pool executor rather than AsyncTask's serial
        // default.
        new LeaveSubmitTask(
                teacherArray,
                courseAgentArray,
                picAdapter.getImages(),
                startTimeView.getText().toString() + ":00",
                endTimeView.getText().toString() + ":00",
                selectedType.getItemValue(),
                dayEdit.getText().toString(),
                Integer.valueOf(hourEdit.getText().toString()),
                Integer.valueOf(minuteEdit.getText().toString()),
                deferCheckBox.isChecked(),
                descriptionEdit.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Checks fields in form order and stops at the first empty one; the exception only carries
     * that field's hint text to a single message dialog. Agents, course agents and pictures are
     * not required.
     */
    private boolean validateInput() {
        try {
            if (TextUtils.isEmpty(startTimeView.getText())) throw new Exception(getString(R.string.leave_start_hint));
            if (TextUtils.isEmpty(endTimeView.getText())) throw new Exception(getString(R.string.leave_end_hint));
            if (selectedType == null) throw new Exception(getString(R.string.leave_type_hint));
            if (TextUtils.isEmpty(dayEdit.getText())) throw new Exception(getString(R.string.leave_total_day_hint));
            if (TextUtils.isEmpty(hourEdit.getText())) throw new Exception(getString(R.string.leave_total_hour_hint));
            if (TextUtils.isEmpty(minuteEdit.getText())) throw new Exception(getString(R.string.leave_total_minute_hint));
            if (TextUtils.isEmpty(descriptionEdit.getText())) throw new Exception(getString(R.string.leave_description_hint));
        } catch (Exception e) {
            showMessageDialog(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Passes the sorted teacher list and the tapped row; the picker returns the updated row under
     * the AttendanceData class name key, which onActivityResult reads.
     */
    private void openTeacherPicker() {
        Intent i = new Intent(getActivity(), TeacherPickActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList(TeacherData.class.getSimpleName(), teachers);
        b.putParcelable(AttendanceData.class.getSimpleName(), selectedAgent);
        i.putExtras(b);
        startActivityForResult(i, REQUEST_SELECT_TEACHER);
    }

    /**
     * Passes the current course agent list so the picker starts from earlier choices; its reply
     * replaces classAgents entirely.
     */
    private void openCourseAgentPicker() {
        Intent i = new Intent(getActivity(), CourseAgentPickerActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList(TeacherData.class.getSimpleName(), teachers);
        b.putParcelableArrayList(CourseAgentData.class.getSimpleName(), classAgents);
        i.putExtras(b);
        startActivityForResult(i, REQUEST_SELECT_COURSE_TEACHER);
    }

    /**
     * Handles every ApiClient reply, switching on the request code carried in msg.what. Error
     * texts from failed replies are collected in message and shown once after the switch. Any
     * exception thrown in a branch is logged and dropped, so a bad reply never reaches the caller.
     */
    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            String message = null;
            switch (msg.what) {
                case REQUEST_GET_LEAVE_MODEL:
                    hideProgress();
                    if (response.getErrorCode() == REQUEST_SUCCESS) {
                        String name = JsonUtils.getString(response.getBody(), "modelName", "");
                        // Only "ShowHour" allows typing hours and minutes. Otherwise both become
                        // "0" and are locked, which still passes validateInput and parses to 0 in
                        // submitLeave.
                        if ("ShowHour".equals(name)) {
                            hourEdit.setText("");
                            hourEdit.setEnabled(true);
                            minuteEdit.setText("");
                            minuteEdit.setEnabled(true);
                        } else {
                            hourEdit.setText("0");
                            hourEdit.setEnabled(false);
                            minuteEdit.setText("0");
                            minuteEdit.setEnabled(false);
                        }
                    } else {
                        Logger.logErrorMessage(TAG, "REQUEST_GET_ATTENDANCE_MODEL, " + response.getErrorMessage());
                    }
                    break;
                case REQUEST_GET_ATTENDANCE_WORKS:
                    hideProgress();
                    if (response.getErrorCode() == REQUEST_SUCCESS) {
                        JSONArray array = response.getBodyArray();
                        // An empty reply leaves the cache and the rows as they were.
                        if (array != null && array.length() > 0) {
                            // Cache and form rows are built from the same JSON objects as separate
                            // instances, so editing a row never touches the cache. An entry that
                            // fails to parse is logged and skipped in both lists.
                            AppCache.attendanceWorks = new ArrayList<>();
                            selectedAgents = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    AppCache.attendanceWorks.add(new AttendanceData(array.getJSONObject(i)));
                                    selectedAgents.add(new AttendanceData(array.getJSONObject(i)));
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                            agentAdapter.setRecords(selectedAgents);
                            updateAgentListHeight();
                        }
                    } else {
                        message = response.getErrorMessage();
                    }
                    break;
                case REQUEST_GET_LEAVE_CATEGORY:
                    hideProgress();
                    if (response.getErrorCode() == REQUEST_SUCCESS) {
                        JSONArray array = response.getBodyArray();
                        if (array != null && array.length() > 0) {
                            AppCache.attendanceCategories = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    AppCache.attendanceCategories.add(new AttendanceData(array.getJSONObject(i)));
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                        }
                        // Runs even when the reply was empty; the chooser returns at once when
                        // there are no categories.
                        showLeaveTypeChooser();
                    } else {
                        message = response.getErrorMessage();
                    }
                    break;
                case REQUEST_GET_TEACHERS:
                case REQUEST_GET_TEACHERS_FOR_COURSE:
                    hideProgress();
                    if (response.getErrorCode() == REQUEST_SUCCESS) {
                        JSONArray array = JsonUtils.getJsonArray(response.getBody(), "Teachers");
                        if (array != null && array.length() > 0) {
                            teachers = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    TeacherData agentData = new TeacherData(array.getJSONObject(i));
                                    String sortString = agentData.getFirstLetter();
                                    // An entry whose first letter is a single uppercase A to Z
                                    // keeps it as its sort letter; anything else is grouped under
                                    // "#".
                                    if (sortString.matches("[A-Z]")) {
                                        agentData.setSortLetters(sortString);
                                    } else {
                                        agentData.setSortLetters("#");
                                    }
                                    teachers.add(agentData);
                                } catch (JSONException e) {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                            // If every entry failed to parse, no picker opens and no message is
                            // shown.
                            if (teachers.size() == 0) return;
                            // The order comes from TeacherData's own comparison.
                            Collections.sort(teachers);
                            // The request code tells which list was tapped, so the matching picker
                            // opens.
                            if (msg.what == REQUEST_GET_TEACHERS) openTeacherPicker();
                            else openCourseAgentPicker();
                        }
                    } else {
                        message = response.getErrorMessage();
                    }
                    break;
                case REQUEST_GET_OA_URL:
                    hideProgress();
                    if (response.getErrorCode() == REQUEST_SUCCESS) {
                        String url = JsonUtils.getString(response.getBody(), "url", null);
                        if (url != null) {
                            // The reply gives a path that is joined to a fixed prefix and cached
                            // in checkUrl for later taps.
                            checkUrl = "http://www.portal.example/Apps" + url;
                            openWebPage(checkUrl, getString(R.string.check));
                        }
                    } else {
                        message = response.getErrorMessage();
                    }
                    break;
                case REQUEST_SUBMIT_ATTENDANCE:
                    // Submit uses the progress dialog made in submitLeave instead of
                    // hideProgress.
                    if (progressDialog != null) progressDialog.dismiss();
                    // Only success clears the form, so a failed submit keeps the input for another
                    // try.
                    if (response.getErrorCode() == REQUEST_SUCCESS) {
                        resetForm();
                        message = getString(R.string.submit_success);
                    } else {
                        message = response.getErrorMessage();
                    }
                    break;
            }
            if (message != null) showMessageDialog(message);
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, "handleMessage, " + e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RESULT_OK replies are handled below; a cancelled picker changes nothing.
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CAPTURE_IMAGE || requestCode == REQUEST_PICK_IMAGE) {

                ArrayList<Image> images = null;

                if (requestCode == REQUEST_CAPTURE_IMAGE) {
                    // The camera writes to a temp file first; it is moved to the data directory
                    // under a millisecond timestamp name so the next shot does not overwrite it.
                    File tempFile = AppStorage.getTempImageFile();
                    if (tempFile == null) return;
                    if (!tempFile.exists()) return;
                    File imgFile = new File(AppStorage.getDataDir() + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    tempFile.renameTo(imgFile);
                    images = new ArrayList<>();
                    images.add(new Image(0, null, imgFile.getAbsolutePath(), true));
                } else if (requestCode == REQUEST_PICK_IMAGE && intent != null) {
                    // The album picker returns its selection in the "images" extra.
                    images = intent.getParcelableArrayListExtra("images");
                }

                if (images != null && images.size() > 0) {

                    ArrayList<Image> imageArrayList = picAdapter.getImages();
                    // With no list yet the adapter takes the new list; otherwise the pictures are
                    // appended to its current list, which notifyDataSetChanged then shows.
                    if (imageArrayList == null) {
                        picAdapter.setImages(images);
                    } else {
                        for (Image img : images) {
                            imageArrayList.add(img);
                        }
                    }
                    picAdapter.notifyDataSetChanged();
                    updatePicGridHeight();
                }
            } else if (requestCode == REQUEST_SELECT_TEACHER) {
                Logger.logWarn(TAG, "requestCode == REQUEST_SELECT_TEACHER");
                AttendanceData ad = intent.getExtras().getParcelable(AttendanceData.class.getSimpleName());
                // The returned row replaces the adapter's matching record.
                agentAdapter.updateRecord(ad);
            } else if (requestCode == REQUEST_SELECT_COURSE_TEACHER) {
                Logger.logWarn(TAG, "requestCode == REQUEST_SELECT_COURSE_TEACHER");
                // The returned list replaces classAgents, so later submits and picker calls use
                // it.
                classAgents = intent.getExtras().getParcelableArrayList(CourseAgentData.class.getSimpleName());
                classAgentAdapter.setCourses(classAgents);
                updateClassAgentListHeight();
            }
        }
    }

    /**
     * Values are captured at construction, so edits made while pictures are encoding do not change
     * what is sent. doInBackground turns the pictures into a JSON array of base64 strings on a
     * worker thread, and onPostExecute sends the request whose reply arrives as
     * REQUEST_SUBMIT_ATTENDANCE.
     */
    public class LeaveSubmitTask extends AsyncTask {

        private JSONArray teachersJson;
        private JSONArray courseAgentsJson;
        private ArrayList<Image> images;
        private String startTime;
        private String endTime;
        private String typeId;
        private String totalDays;
        private int totalHours;
        private int totalMinutes;
        private boolean deferred;
        private String description;

        public LeaveSubmitTask(JSONArray teachersJson,
                                JSONArray courseAgentsJson,
                                ArrayList<Image> images,
                                String startTime,
                                String endTime,
                                String typeId,
                                String totalDays,
                                int totalHours,
                                int totalMinutes,
                                boolean deferred,
                                String description) {
            this.teachersJson = teachersJson;
            this.courseAgentsJson = courseAgentsJson;
            this.images = images;
            this.startTime = startTime;
            this.endTime = endTime;
            this.typeId = typeId;
            this.totalDays = totalDays;
            this.totalHours = totalHours;
            this.totalMinutes = totalMinutes;
            this.deferred = deferred;
            this.description = description;
        }

        /**
         * Decodes in two passes: bounds first, then a subsampled decode with the size
         * SampleSizeCalculator derives from them. The EXIF orientation then picks a rotation of
         * 90, 180 or 270 degrees, applied through a Matrix into a new bitmap. If reading EXIF or
         * rotating fails after decoding, the caught exception leaves the unrotated bitmap to be
         * returned; if decoding fails, null is returned.
         */
        private Bitmap decodeScaledBitmap(String path) {
            Bitmap bitmap = null;
            try {
                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds only width and height are read, so no pixel memory is
                // allocated.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bmOptions);

                // 计算缩放比例
                int sampleSize = SampleSizeCalculator.calculateInSampleSize(bmOptions, -1, 1024 * 1024);

                // 压缩图片
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(path, decodeOptions);

                // 获取图片角度
                int angle = 0;
                Uri uri = Uri.fromFile(new File(path));
                ExifInterface ei = new ExifInterface(uri.getPath());
                String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                // The orientation is read as text, so it is compared with the string form of each
                // constant.
                if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) angle = 90;
                else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) angle = 180;
                else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) angle = 270;

                // 旋转图片
                if (angle > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return rotatedBitmap;
                }
            } catch (Exception e) {
                Logger.logErrorMessage(TAG, e.toString());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected JSONArray doInBackground(Object[] params) {

            // Pictures that fail to decode add nothing, so the array can be shorter than the
            // picture list.
            JSONArray imageArray = new JSONArray();

            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    Bitmap bitmap = null;
                    try {
                        Logger.logWarn(TAG, images.get(i).path);
                        bitmap = decodeScaledBitmap(images.get(i).path);
                        if (bitmap != null) {
                            String base64 = ImageHelper.encodeBitmapToBase64(bitmap);
                            imageArray.put(base64);
                        }
                    } catch (Exception e) {
                        Logger.logErrorMessage(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        try {
                            // Each bitmap is recycled in finally, after its base64 text has been
                            // taken or the attempt has failed.
                            if (bitmap != null) bitmap.recycle();
                        } catch (Exception e1) {
                        }
                    }
                }
            }
            return imageArray;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread, where the handler and requestCount are used.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The result of doInBackground is the image array; the deferred flag is sent as "1" or
            // "0".
            JSONArray imageArray = (JSONArray) o;
            ApiClient apiClient = new ApiClient(getActivity());
            apiClient.submitAttendance(handler, REQUEST_SUBMIT_ATTENDANCE, ++requestCount, startTime, endTime, typeId, totalDays, totalHours, totalMinutes, deferred ? "1" : "0", description, teachersJson, imageArray, courseAgentsJson);
        }
    }
}
