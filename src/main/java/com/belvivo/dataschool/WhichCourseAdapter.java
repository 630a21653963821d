/*
 * Shows the ten class slots of one day as fixed rows, each labelled by slot and showing the course
 * title recorded for that day and slot. The selection list is held by reference and only read when
 * rows bind, so the owner edits it and then calls notifyDataSetChanged. setDate switches the day
 * and rebinds every row. Each row view carries its slot number as a tag, and the adapter's own
 * onClick hands that number to the registered listener.
 */
package com.belvivo.dataschool;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class WhichCourseAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private static final String TAG = WhichCourseAdapter.class.getSimpleName();

    /**
     * The day being shown, compared by exact equality with CourseAgentData.getTimeMillis, so a
     * selection only appears when it was stored with the same millisecond value.
     */
    private long date;

    /**
     * Shared with the caller and never copied here, so the caller's additions and removals show
     * after a refresh.
     */
    private ArrayList<CourseAgentData> courses = null;
    private ArrayList<DocumentDocsEntity> documents = null;

    private OnItemClickListener itemClickListener = null;

    public WhichCourseAdapter(long dateInMilli, ArrayList<CourseAgentData> selectedCourses) {

        date = dateInMilli;
        courses = selectedCourses;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int courseNumber);
    }

    public static class CourseViewHolder extends RecyclerView.ViewHolder {

        TextView    courseTextView;
        TextView    teacherTextView;

        public CourseViewHolder(View itemView) {
            super(itemView);

            courseTextView = (TextView)itemView.findViewById(R.id.which_course_textView);
            teacherTextView = (TextView)itemView.findViewById(R.id.teacher_textView);

            // The cast relies on the row being inflated with the RecyclerView as parent, which
            // gives it RecyclerView layout params whose height is then overwritten.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = ImageHelper.scaleToWidth(itemView.getResources(), 110, 720);
            itemView.setLayoutParams(params);
            ImageHelper.setViewLayout(720, itemView, R.id.which_course_textView, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.which_course_textView, 30, null);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.teacher_textView, 30, null);
        }
    }

    public CourseViewHolder createCourseViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater      inflater = LayoutInflater.from(parent.getContext());
        View                itemView = inflater.inflate(R.layout.item_which_course_agent_picker, parent, false);
        // One listener, the adapter itself, serves every row; the row is told apart by the tag set
        // in bindCourseItem, not by its adapter position.
        itemView.setOnClickListener(this);
        return new CourseViewHolder(itemView);
    }

    public void setDate(long dateInMilli) {
        date = dateInMilli;
        // Every row's title depends on the date, so the whole list is rebound rather than single
        // rows.
        notifyDataSetChanged();
    }

    /**
     * Slot 0 and slot 9 have their own labels. Slots 1 to 8 use their number directly, as
     * CourseAgentData.getPeriodLabel and the fragment's picker title do.
     */
    public void bindCourseItem(CourseViewHolder holder, int course) {

        String courseLabel;
        if (course == 0) {
            courseLabel = holder.itemView.getContext().getString(R.string.morning_class);
        }
        else if (course == 9) {
            courseLabel = holder.itemView.getContext().getString(R.string.evening_class);
        }
        else {
            courseLabel = String.format(holder.itemView.getContext().getString(R.string.which_course), course);
        }
        holder.courseTextView.setText(courseLabel);
        boolean hasCourseTitle = false;
        // A linear scan takes the first selection matching both the day and the slot.
        for (int i = 0; i < courses.size(); ++i) {
            CourseAgentData data = courses.get(i);
            if (data.getTimeMillis() == date && data.getCourseNumber() == course) {
                holder.teacherTextView.setText(data.getCourseTitle());
                hasCourseTitle = true;
                break;
            }
        }
        // Recycled holders can still show an earlier row's title, so a slot with no selection
        // clears it.
        if (!hasCourseTitle) {
            holder.teacherTextView.setText("");
        }
        // Stored as a boxed Integer; onClick unboxes it to report the slot.
        holder.itemView.setTag(course);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        //10 classes per day.
        return 10;
    }

    @Override
    public long getItemId(int position) {
        //NOOP
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds CourseViewHolder; position is
        // passed as the slot since rows 0 to 9 map one to one onto slots 0 to 9.
        CourseViewHolder courseViewHolder = (CourseViewHolder)holder;
        bindCourseItem(courseViewHolder, position);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The tag is set in bindCourseItem, which runs before a row is shown and can be
            // clicked.
            itemClickListener.onItemClick(v, (int)v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCourseViewHolder(parent, viewType);
    }
}
