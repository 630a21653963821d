/*
 * Drives the sign-in, leave, event and contact screens through MainActivity against the
 * StandInServer rule, logged in as teacher1. open sets the shared main and screen fields, and
 * view, click and text act on that screen, so open must come first in each test. Dialogs are
 * answered with pickDateTime and pickInDialog and read with dialogText; activities started for a
 * result are built here and their result intents handed back through Robolectric's shadow. After
 * each submission the server's stored records are checked field by field, and forms are checked to
 * be cleared.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.pickInDialog;
import static com.belvivo.dataschool.StandInServer.started;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, leave and its records, events and their page, teacher contacts. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {
    /**
     * A new StandInServer is built for each test, since JUnit makes a new instance of the class
     * per test method.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * The screen open returned; it is not updated when the app moves on, so view and click keep
     * acting on it.
     */
    private Fragment screen;

    private void open(String code) throws Exception {
        main = StandInServer.home("teacher1", "123456");
        screen = openMenu(main, code);
    }

    /**
     * Looks the id up in screen, not in fragment(main), so it still reaches the first screen after
     * another one has opened.
     */
    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click runs anything the handler posted to the main thread, such as a
        // dialog, before the caller reads it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText fires any TextWatcher on the field, so search and form logic react as if the user
     * had typed.
     */
    private static void text(View view, String text) {
        ((TextView) view).setText(text);
    }

    /** Takes a photo: the camera's result is handed to the screen that asked for it. */
    private void takePhoto(FragmentActivity activity) throws Exception {
        // An 8x8 JPEG is written to the temp file and then a result with null data is delivered,
        // so the screen must read the photo from that file.
        ShadowActivity.IntentForResult request = started(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        File file = AppStorage.getTempImageFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * month is 1-based here and DatePickerDialog's is 0-based, so month 3 becomes index 2, March;
     * the date dialog is confirmed and idled before the time dialog opens, so the latest dialog is
     * then the time picker.
     */
    private static void pickDateTime(int year, int month, int day, int hour, int minute) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Adds photos until six are attached, then one more: the limit is shown. */
    private void checkPicLimit(GridView grid) throws InterruptedException {
        // The last grid cell is the add cell; dialog item 0 leads to the album picker, while item
        // 1 leads to the camera elsewhere in this class.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        pickInDialog(0);
        ShadowActivity.IntentForResult request = started(main, AlbumSelectActivity.class.getName());
        ArrayList<Image> six = new ArrayList<>();
        // The six images point at paths that do not exist, so the limit is counted from the
        // returned list, not from loaded files.
        for (int i = 0; i < 6; i++) six.add(new Image(i, "p" + i, "/nonexistent/p" + i + ".jpg", true));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", six));
        idle();
        grid.performItemClick(null, grid.getCount() - 1, 0);
        // A seventh add is refused with pic_limit formatted with 6.
        assertEquals(context.getString(R.string.pic_limit, 6), dialogText());
    }

    @Test
    public void signInAndOutWithLocationAndServerTime() throws Exception {
        // Location permissions and an enabled GPS provider let sign-in request a location fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fixed ANDROID_ID lets the DeviceID in the stored record be matched exactly.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e2b7d4c60");
        open("TeacherSignIn");
        assertTrue(screen instanceof SignInFragment);
        // The content container is shown only after the screen's data loads, so the date is read
        // after that.
        waitUntil(() -> view(R.id.content_container).getVisibility() == View.VISIBLE);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) view(R.id.date_textView)).getText().toString());
        // Signing in waits for a fix, so the location is simulated after the click and only then
        // does the success dialog appear.
        click(R.id.sign_in_textView);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(120.15);
        here.setLatitude(30.28);
        shadowOf(locations).simulateLocation(here);
        waitUntil(() -> "签到成功".equals(dialogText()));
        // The location line shows longitude first, then latitude.
        assertEquals("(120.15, 30.28)", ((TextView) view(R.id.gps_textView)).getText().toString());
        JSONObject record = standIn.server.state().getJSONArray("SignIns").getJSONObject(0);
        assertEquals("120.15", record.getString("Longitude"));
        // Category "0" marks a sign-in; the sign-out record below has "1".
        assertEquals("0", record.getString("Category"));
        // The time is stored as "yyyy-MM-dd HH:mm:ss".
        assertTrue(record.getString("SignInTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("5f3c9a1e2b7d4c60", record.getString("DeviceID"));
        click(R.id.sign_out_textView);
        shadowOf(locations).simulateLocation(here);
        waitUntil(() -> "签退成功".equals(dialogText()));
        assertEquals("1", standIn.server.state().getJSONArray("SignIns").getJSONObject(1).getString("Category"));
        // GPS off: the dialog leads to the location settings
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.sign_in_textView);
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先开启GPS定位服务后再试一次", shadowOf(gpsOff).getMessage().toString());
        // The dialog's positive button opens the system location settings.
        gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        started(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Test
    public void leaveRequestWithAgentsAndPhoto() throws Exception {
        open("TeacherAttendance");
        assertTrue(screen instanceof LeaveRequestFragment);
        ListView duty = (ListView) view(R.id.leave_agent_listView);
        // The screen has loaded when the duty agent list has its one row and the hour field is
        // enabled.
        waitUntil(() -> duty.getCount() == 1 && view(R.id.leave_hour_unit_editText).isEnabled());
        click(R.id.leave_start_container);
        pickDateTime(2025, 3, 5, 8, 0);
        click(R.id.leave_end_container);
        pickDateTime(2025, 3, 6, 17, 30);
        click(R.id.type_dropdown_container);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.select_listView) != null);
        // Dialog item 1 is shown on screen and stored on the server as Type "2".
        pickInDialog(1);
        assertEquals("病假", ((TextView) view(R.id.type_value_textView)).getText().toString());
        // 1 day, 9 hours and 30 minutes; the server keeps the day count as the string "1" and the
        // hours and minutes as numbers.
        text(view(R.id.leave_day_unit_editText), "1");
        text(view(R.id.leave_hour_unit_editText), "9");
        text(view(R.id.leave_minute_unit_editText), "30");
        ((CheckBox) view(R.id.defer_checkBox)).setChecked(true);
        text(view(R.id.leave_description_editText), "看病");
        // the duty agent: a teacher picked in TeacherPickActivity
        duty.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = started(main, TeacherPickActivity.class.getName());
        TeacherPickActivity teacherPick = Robolectric.buildActivity(TeacherPickActivity.class, request.intent).setup().get();
        ((ListView) fragment(teacherPick).getView().findViewById(R.id.country_lvcountry)).performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(teacherPick).getResultIntent());
        idle();
        // the class agent: a course slot in CourseAgentPickerActivity, its teacher and class
        ((ListView) view(R.id.leave_class_agent_listView)).performItemClick(null, 0, 0);
        idle();
        request = started(main, CourseAgentPickerActivity.class.getName());
        CourseAgentPickerActivity coursePick = Robolectric.buildActivity(CourseAgentPickerActivity.class, request.intent).setup().get();
        RecyclerView slots = fragment(coursePick).getView().findViewById(R.id.which_course_recyclerView);
        idle();
        slots.getChildAt(1).performClick();
        ShadowActivity.IntentForResult slotRequest = started(coursePick, TeacherPickActivity.class.getName());
        teacherPick = Robolectric.buildActivity(TeacherPickActivity.class, slotRequest.intent).setup().get();
        ((ListView) fragment(teacherPick).getView().findViewById(R.id.country_lvcountry)).performItemClick(null, 0, 0);
        // After the teacher is picked a class list dialog appears; item 1 is the class, and the
        // stored course string ends with the teacher and this class.
        pickInDialog(1);
        shadowOf(coursePick).receiveResult(slotRequest.intent, Activity.RESULT_OK, shadowOf(teacherPick).getResultIntent());
        idle();
        // The picker's right title button confirms the slot, and its result intent then goes back
        // to main.
        fragment(coursePick).getView().findViewById(R.id.title_right_btn).performClick();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(coursePick).getResultIntent());
        idle();
        // a photo from the camera
        GridView photos = (GridView) view(R.id.leave_upload_pic_gridView);
        photos.performItemClick(null, photos.getCount() - 1, 0);
        // Item 1 of the source dialog leads to the camera.
        pickInDialog(1);
        takePhoto(main);
        // Two cells: the taken photo plus the add cell.
        assertEquals(2, photos.getCount());
        click(R.id.submit_button);
        waitUntil(() -> context.getString(R.string.submit_success).equals(dialogText()));
        JSONObject leave = standIn.server.state().getJSONArray("Attendances").getJSONObject(0);
        // The picked date and time are sent in "yyyy-MM-dd HH:mm:ss" form.
        assertEquals("2025-03-05 08:00:00", leave.getString("StartDateTime"));
        assertEquals("2025-03-06 17:30:00", leave.getString("EndDateTime"));
        assertEquals("2", leave.getString("Type"));
        assertEquals("1", leave.getString("AttendanceCount"));
        assertEquals(9, leave.getInt("AttendanceHours"));
        assertEquals(30, leave.getInt("AttendanceMinutes"));
        assertEquals("1", leave.getString("DeferFlag"));
        assertEquals("看病", leave.getString("Content"));
        assertEquals("李明", leave.getJSONArray("Works").getJSONObject(0).getString("SelectedValue"));
        assertTrue(leave.getJSONArray("Courses").getJSONObject(0).getString("Course").endsWith("李明 一年级(2)班"));
        assertEquals(1, leave.getJSONArray("Imgs").length());
        // After a successful submit the form is cleared, starting with the start time.
        assertEquals("", ((TextView) view(R.id.leave_start_textView)).getText().toString());
    }

    @Test
    public void courseWeekBarRunsFromSundayAcrossYears() throws Exception {
        // The default locale is saved and restored in finally, so later tests see the usual locale
        // even if an assertion fails.
        Locale before = Locale.getDefault();
        try {
            open("TeacherAttendance");
            ((ListView) view(R.id.leave_class_agent_listView)).performItemClick(null, 0, 0);
            Intent request = started(main, CourseAgentPickerActivity.class.getName()).intent;
            // weeks stepped from a Sunday keep seven days apart over two new years
            Locale.setDefault(Locale.US);
            View week = fragment(Robolectric.buildActivity(CourseAgentPickerActivity.class, request).setup().get()).getView();
            ViewGroup days = week.findViewById(R.id.day_bar_container);
            days.getChildAt(0).performClick();
            // 110 weeks cover a little over two years, so the steps cross two new years.
            for (int i = 0; i < 110; i++) {
                long sunday = (long) days.getChildAt(0).getTag(R.id.tag_key_date);
                week.findViewById(R.id.next_week_imageView).performClick();
                // The millisecond difference is divided by 86400000 and rounded, so a one-hour
                // daylight-saving shift still rounds to 7 days: 7 days minus an hour is about
                // 6.96, which rounds to 7.
                assertEquals(7, Math.round(((long) days.getChildAt(0).getTag(R.id.tag_key_date) - sunday) / 86400000.0));
            }
            // a locale whose weeks start on Monday still fills the first cell with a Sunday
            Locale.setDefault(Locale.FRANCE);
            days = fragment(Robolectric.buildActivity(CourseAgentPickerActivity.class, request).setup().get()).getView().findViewById(R.id.day_bar_container);
            Calendar first = Calendar.getInstance();
            first.setTimeInMillis((long) days.getChildAt(0).getTag(R.id.tag_key_date));
            // The first cell's date must fall on a Sunday even under a Monday-first locale.
            assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void leaveChecksInOrderAndServerError() throws Exception {
        open("TeacherAttendance");
        waitUntil(() -> view(R.id.leave_hour_unit_editText).isEnabled());
        // Each submit shows the hint for the first missing field, in order: start, end, type,
        // days, hours, minutes, description.
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_start_hint), dialogText());
        click(R.id.leave_start_container);
        pickDateTime(2025, 3, 6, 8, 0);
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_end_hint), dialogText());
        click(R.id.leave_end_container);
        // The end is picked a day before the start; local checks allow it, and the server's error
        // is shown at the end.
        pickDateTime(2025, 3, 5, 8, 0);
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_type_hint), dialogText());
        click(R.id.type_dropdown_container);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.select_listView) != null);
        pickInDialog(0);
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_total_day_hint), dialogText());
        text(view(R.id.leave_day_unit_editText), "1");
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_total_hour_hint), dialogText());
        // An hour value of "0" counts as filled, so the next hint is for minutes.
        text(view(R.id.leave_hour_unit_editText), "0");
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_total_minute_hint), dialogText());
        text(view(R.id.leave_minute_unit_editText), "0");
        click(R.id.submit_button);
        assertEquals(context.getString(R.string.leave_description_hint), dialogText());
        text(view(R.id.leave_description_editText), "事由");
        click(R.id.submit_button);
        // With every field filled, the request reaches the server and its error text is shown.
        waitUntil(() -> "结束时间须晚于开始时间".equals(dialogText()));
        checkPicLimit((GridView) view(R.id.leave_upload_pic_gridView));
    }

    @Test
    public void attendanceRecordsPage() throws Exception {
        open("TeacherAttendance");
        // The right title button opens the attendance records page in a WebViewFragment.
        click(R.id.title_right_btn);
        waitUntil(() -> fragment(main) instanceof WebViewFragment);
        // The page URL carries the logged-in user's RefId as the user parameter.
        assertEquals("http://www.portal.example/Apps/OA/MyAttendance.aspx?user=7A1C2E10-0001-4000-8000-000000000001",
                fragment(main).getArguments().getString("url"));
    }

    @Test
    public void reportEventWithPhoto() throws Exception {
        open("EventSubmit");
        assertTrue(screen instanceof EventSubmitFragment);
        click(R.id.type_container);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.select_listView) != null);
        // The category request sends the login name as UserId.
        assertEquals("teacher1", standIn.server.lastRequest("EventsManage/GetEventCategoriesHandler").getJSONObject("body").getString("UserId"));
        pickInDialog(1);
        text(view(R.id.address_value_editText), "教学楼三楼");
        text(view(R.id.contentinput), "走廊灯坏了");
        GridView photos = (GridView) view(R.id.photos);
        photos.performItemClick(null, photos.getCount() - 1, 0);
        pickInDialog(1);
        takePhoto(main);
        click(R.id.next_button);
        waitUntil(() -> "上报成功".equals(dialogText()));
        JSONObject event = standIn.server.state().getJSONArray("Events").getJSONObject(0);
        // Dialog item 1 is stored by its category name, not by a number.
        assertEquals("设施损坏", event.getString("Type"));
        assertEquals("教学楼三楼", event.getString("Address"));
        assertEquals("走廊灯坏了", event.getString("Content"));
        assertEquals(1, event.getJSONArray("Imgs").length());
        // After reporting, the form is cleared, starting with the type.
        assertEquals("", ((TextView) view(R.id.type_value_textView)).getText().toString());
    }

    @Test
    public void eventChecksAndServerError() throws Exception {
        open("EventSubmit");
        click(R.id.next_button);
        assertEquals(context.getString(R.string.event_type_hint), dialogText());
        // Changing the stored password makes the category request fail with the login error;
        // restoring it lets the next tap load the list.
        standIn.server.find("Accounts", "LoginName", "teacher1").put("Password", "changed");
        click(R.id.type_container);
        waitUntil(() -> "账号或密码错误".equals(dialogText()));
        standIn.server.find("Accounts", "LoginName", "teacher1").put("Password", "123456");
        click(R.id.type_container);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.select_listView) != null);
        pickInDialog(0);
        click(R.id.next_button);
        // The checks run in order: type, then address, then content.
        assertEquals(context.getString(R.string.event_address_hint), dialogText());
        text(view(R.id.address_value_editText), "操场");
        click(R.id.next_button);
        assertEquals(context.getString(R.string.content_label_hint), dialogText());
        checkPicLimit((GridView) view(R.id.photos));
    }

    @Test
    public void myEventsPage() throws Exception {
        open("EventSubmit");
        click(R.id.title_right_btn);
        waitUntil(() -> fragment(main) instanceof WebViewFragment);
        assertEquals("http://www.campus-portal.example/Apps/Events/MyEvents.aspx?user=7A1C2E10-0001-4000-8000-000000000001",
                fragment(main).getArguments().getString("url"));
    }

    @Test
    public void teacherContactsSideBarSearchAndDial() throws Exception {
        open("TeacherContacts");
        ListView list = (ListView) view(R.id.country_lvcountry);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("李明", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        View bar = view(R.id.sidrbar);
        // The side bar is split into 27 equal slots and W is slot 22 (A is 0), so the touch falls
        // at the middle of that slot: 22.5 / 27 of the bar's height.
        float yOfW = (22 + 0.5f) / 27 * bar.getHeight();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, yOfW, 0));
        assertEquals("W", ((TextView) view(R.id.dialog)).getText().toString());
        // Touching W selects row 1, the first contact filed under W.
        assertEquals(1, list.getSelectedItemPosition());
        // Both a name character and a full phone number filter the list down to one matching row.
        text(view(R.id.search_editText), "王");
        assertEquals(1, list.getCount());
        text(view(R.id.search_editText), "13800000002");
        assertEquals(1, list.getCount());
        // Clicking a contact asks to confirm the call, and confirming starts a dial intent with a
        // tel: URI of the contact's number.
        list.performItemClick(null, 0, 0);
        assertEquals(context.getString(R.string.make_call, "李明", "13800000002"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals("tel:13800000002", started(main, Intent.ACTION_DIAL).intent.getDataString());
    }
}
