/*
 * Lets the user step through weeks, pick a day, and assign or remove a course title for each of
 * that day's ten class slots, then hands the whole list back to the calling activity. The calendar
 * field tracks the day in view; updateWeek fills the seven day cells with dates and pushes the
 * selected cell's midnight time into the date label's tag and the adapter. Tapping a slot opens a
 * picker activity for result with that slot and date, and the returned title replaces or adds an
 * entry in selectedCourses, the list the adapter also reads. A swipe action removes the shown
 * day's entry for a slot, and the save button sorts the list and finishes with it as the result.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class WhichCourseFragment extends CommonFragment {
    private static final String TAG = WhichCourseFragment.class.getSimpleName();

    private LinearLayout dayBarContainer = null;
    /**
     * The day in view: week arrows move it by whole weeks, and a day tap sets it to that cell's
     * midnight time.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView dateTextView = null;
    private RecyclerView recyclerView = null;
    private WhichCourseAdapter adapter = null;
    private SwipeActionCallback swipeCallback = null;
    /**
     * The same list object the adapter reads; onActivityResult keeps it to one entry per day and
     * slot.
     */
    private ArrayList<CourseAgentData> selectedCourses = null;

    /**
     * The swiped holder position serves as the slot number because rows and slots 0 to 9 match one
     * to one. Only the first entry for the shown day is removed; when there is none the list is
     * unchanged and still refreshed.
     */
    private void removeCourse(int courseNumber) {
        long timeMillis = (long)dateTextView.getTag(R.id.tag_key_date);
        for (int i = 0; i < selectedCourses.size(); ++i) {
            CourseAgentData data = selectedCourses.get(i);
            if (data.getTimeMillis() == timeMillis && data.getCourseNumber() == courseNumber) {
                selectedCourses.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void updateWeek(int weekOfYear, int weekYear) {
        Calendar day = Calendar.getInstance();
        // Clearing leaves only week and year set, so hour and minutes resolve to zero and, with no
        // weekday set, the day resolves to the week's first day, Sunday; each cell therefore gets
        // midnight of its day, the value later stored with selections.
        day.clear();
        // The day cells run from Sunday to Saturday whatever the device locale starts its weeks on.
        day.setFirstDayOfWeek(Calendar.SUNDAY);
        day.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        day.set(Calendar.YEAR, weekYear);
        for (int i = 0; i < 7; ++i) {
            TextView textView = (TextView) dayBarContainer.getChildAt(i);
            textView.setText(String.valueOf(day.get(Calendar.DATE)));
            textView.setTag(R.id.tag_key_date, day.getTimeInMillis());
            // The selected cell keeps its index when the week changes, so moving a week keeps the
            // same weekday selected and only that cell updates the header and the adapter.
            if (textView.isSelected()) {
                // Formats the header as year, month and day in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                dateTextView.setText(sdf.format(day.getTime()));
                dateTextView.setTag(R.id.tag_key_date, day.getTimeInMillis());
                adapter.setDate(day.getTimeInMillis());
                recyclerView.smoothScrollToPosition(0);
            }
            day.add(Calendar.DATE, 1);
        }
    }

    /**
     * The year the main calendar's week is counted in: a late-December day in week 1 belongs to
     * the next year, an early-January day in the last week to the year before.
     */
    private int weekYear() {
        // For example, with the calendar on 31 December and WEEK_OF_YEAR 1, the year becomes YEAR
        // plus one, so updateWeek opens week 1 of the coming year instead of a week almost twelve
        // months back.
        int week = calendar.get(Calendar.WEEK_OF_YEAR), month = calendar.get(Calendar.MONTH);
        return calendar.get(Calendar.YEAR) + (week == 1 && month == Calendar.DECEMBER ? 1 : week > 50 && month == Calendar.JANUARY ? -1 : 0);
    }

    private void setupWeekBar() {
        // Sizes are given against a 720-unit design width, the same basis as the adapter rows and
        // the day cells.
        adaptView(720, rootView, R.id.what_day_bar_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.sunday_textView, 32, null);
        adaptTextView(720, rootView, R.id.monday_textView, 32, null);
        adaptTextView(720, rootView, R.id.tuesday_textView, 32, null);
        adaptTextView(720, rootView, R.id.wednesday_textView, 32, null);
        adaptTextView(720, rootView, R.id.thursday_textView, 32, null);
        adaptTextView(720, rootView, R.id.friday_textView, 32, null);
        adaptTextView(720, rootView, R.id.saturday_textView, 32, null);
        adaptView(720, rootView, R.id.day_bar_container, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.date_bar_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.last_week_imageView, 120, 60, 10, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.next_week_imageView, 120, 60, 0, 0, 10, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.date_textView, 32, null);
    }

    private void openCoursePicker(int courseNumber) {
        Intent  intent = new Intent(getActivity(), TeacherPickActivity.class);
        // The fragment's own argument bundle, which already holds the selection list, is filled
        // with the slot, date and label and sent as the picker's extras.
        Bundle  bundle = getArguments();
        // The slot is labelled as its list row is, so slot 1 displays as 1.
        AttendanceData attData = new AttendanceData(new CourseAgentData(0, courseNumber, null).getPeriodLabel(getActivity()));
        bundle.putInt("position", courseNumber);
        bundle.putLong("date", (long)dateTextView.getTag(R.id.tag_key_date));
        bundle.putParcelable(AttendanceData.class.getSimpleName(), attData);
        intent.putExtras(bundle);
        // Request code 1000 is the only one onActivityResult handles.
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse resp) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            // The slot and date come back from the result rather than from the current view, so
            // the entry goes to the day and slot the picker was opened for.
            Bundle bundle = data.getExtras();
            AttendanceData attData = bundle.getParcelable(AttendanceData.class.getSimpleName());
            int courseNum = bundle.getInt("position");
            long millis = bundle.getLong("date");
            CourseAgentData newData = new CourseAgentData(millis, courseNum, attData.getSelectedValue());
            //Replace same data
            boolean existed = false;
            // Updating a match in place keeps one entry per day and slot, which bindCourseItem and
            // removeCourse rely on, since both stop at the first match.
            for (int i = 0; i < selectedCourses.size(); ++i) {
                CourseAgentData existing = selectedCourses.get(i);
                if (existing.getTimeMillis() == newData.getTimeMillis() && existing.getCourseNumber() == newData.getCourseNumber()) {
                    existed = true;
                    existing.setCourseTitle(newData.getCourseTitle());
                    break;
                }
            }
            //Add new data if necessary.
            if (!existed) {
                selectedCourses.add(newData);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Sorting in place by CourseAgentData's natural order also reorders the list the
                // adapter reads, just before the activity finishes.
                Collections.sort(selectedCourses);
                bundle.putParcelableArrayList(CourseAgentData.class.getSimpleName(), selectedCourses);
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            case R.id.last_week_imageView:
                // Adding whole weeks keeps the weekday, and weekYear corrects the year for weeks
                // that straddle New Year.
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                updateWeek(calendar.get(Calendar.WEEK_OF_YEAR), weekYear());
                break;
            case R.id.next_week_imageView:
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                updateWeek(calendar.get(Calendar.WEEK_OF_YEAR), weekYear());
                break;
            default:
                // Only the day cells carry an index tag; any other view reaching this branch is
                // ignored.
                Integer dayIndex = (Integer)v.getTag(R.id.tag_key_index);
                if (dayIndex != null) {
                    for (int i = 0; i < dayBarContainer.getChildCount(); ++i) {
                        View dayView = dayBarContainer.getChildAt(i);
                        if (i == dayIndex.intValue()) {
                            dayView.setSelected(true);
                            long timeMillis = (long) dayView.getTag(R.id.tag_key_date);
                            // Later week steps start from the tapped day because the calendar
                            // takes its time.
                            calendar.setTimeInMillis(timeMillis);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                            dateTextView.setText(sdf.format(calendar.getTime()));
                            dateTextView.setTag(R.id.tag_key_date, timeMillis);
                            adapter.setDate(timeMillis);
                            recyclerView.smoothScrollToPosition(0);
                        }
                        else {
                            dayView.setSelected(false);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_which_course, container, false);
        // With no list in the arguments, an empty list is used, and that list is what save
        // returns.
        selectedCourses = getArguments().getParcelableArrayList(CourseAgentData.class.getSimpleName());
        if (selectedCourses == null) {
            selectedCourses = new ArrayList<>();
        }
        dayBarContainer = (LinearLayout)findView(R.id.day_bar_container);
        findView(R.id.last_week_imageView).setOnClickListener(this);
        findView(R.id.next_week_imageView).setOnClickListener(this);
        recyclerView = (RecyclerView) findView(R.id.which_course_recyclerView);
        // An adapter kept from an earlier view is reused with its listener rather than rebuilt.
        if (adapter == null) {
            adapter = new WhichCourseAdapter(0, selectedCourses);
            adapter.setOnItemClickListener(new WhichCourseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int courseNumber) {
                    openCoursePicker(courseNumber);
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeCallback = new SwipeActionCallback(getContext(), new SwipeActionListener() {
            @Override
            public void onRightActionClicked(final int viewHolderPosition) {
                Logger.logWarn(TAG, "onRightClicked = " + viewHolderPosition);
                // The holder position is used directly as the slot number, matching the one-to-one
                // row layout.
                removeCourse(viewHolderPosition);
            }
        }, getString(R.string.delete), 4);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        // Draws the swipe action buttons of the items
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeCallback.drawCurrentActions(c);
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // Must be found before updateWeek runs, since updateWeek writes the header text and tag.
        dateTextView = (TextView)findView(R.id.date_textView);
        // Weeks are counted from Sunday, as the day cells are, so the week numbers agree with updateWeek.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        int marginSize = designToPx(getResources(), 10, 720);
        for (int i = 0; i < 7; ++i) {
            TextView dayView = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            params.setMargins(marginSize, marginSize, marginSize, marginSize);
            dayView.setLayoutParams(params);
            dayView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.green_fontcolor_selector));
            dayView.setBackgroundResource(R.drawable.green_day_bg_selector);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 30, 720));
            dayView.setGravity(Gravity.CENTER);
            dayView.setTag(R.id.tag_key_index, i);
            dayView.setOnClickListener(this);
            dayBarContainer.addView(dayView);
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the cell
        // index; a Wednesday, 4, selects cell 3. This must precede updateWeek, which looks for the
        // selected cell.
        for (int i = 0; i < dayBarContainer.getChildCount(); ++i) {
            View dayView = dayBarContainer.getChildAt(i);
            if (calendar.get(Calendar.DAY_OF_WEEK) - 1 == i) {
                dayView.setSelected(true);
            }
            else {
                dayView.setSelected(false);
            }
        }
        // Fills the cells and, through the selected one, gives the adapter its first real day.
        updateWeek(calendar.get(Calendar.WEEK_OF_YEAR), weekYear());
        setTitleBar(true, getString(R.string.class_agent), getString(R.string.save));
        setupWeekBar();
        return rootView;
    }
}
