/*
 * Supplies rows for a list of homework students. Each row shows a letter header, the student id, a
 * total count, an unread badge, an avatar, a state-based background and a selection marker. Rows
 * are recycled: the ViewHolder is stored in the row's tag, and views are found and sized only once
 * per inflated row. Header placement comes from the two SectionIndexer methods, which compare
 * first characters of the sort letters. The selected student is matched by ref id, and setting it
 * does not refresh the list by itself.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belvivo.dataschool.data.HomeworkStudent;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

/**
 * List adapter for the students in a homework. It is grouped into sections by the first character
 * of each student's sort letters.
 */
public class HomeworkStudentAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * May be null; getCount then reports 0. The list passed in is held directly, not copied.
     */
    private ArrayList<HomeworkStudent> students = null;
    private Context context = null;
    /**
     * Compared against each row by student ref id, not by object identity.
     */
    private HomeworkStudent selectedStudent = null;

    public HomeworkStudentAdapter(Context context, ArrayList<HomeworkStudent> students) {
        this.context = context;
        this.students = students;
    }

    /**
     * Holds the row's looked-up views so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView titleText; //名称
        TextView valueText; //总数
        TextView unreadText; //未读数
        TextView catalogText; //索引
        SimpleDraweeView picImage;
        View titleContainer;
        View selectedView;
    }

    /**
     * Runs only for newly inflated rows, so text sizes and layout params are applied once per row.
     * Every size is passed through ImageHelper with 720 as the width argument.
     */
    private void initHolder(View parent, ViewHolder holder) {
        holder.titleContainer = parent.findViewById(R.id.title_container);
        holder.catalogText = (TextView) parent.findViewById(R.id.catalog);
        holder.catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(parent.getResources(), 32, 720));
        ImageHelper.setViewLayout(720, parent, R.id.catalog, 0, 46, 0, 0, 0, 0, 30, 0, 0, 0);
        ImageHelper.setViewLayout(720, parent, R.id.title_container, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);
        holder.picImage = (SimpleDraweeView) parent.findViewById(R.id.pic_imageView);
        ImageHelper.setViewLayout(720, parent, R.id.pic_imageView, 80, 80, 20, 0, 20, 0, 0, 0, 0, 0);
        holder.titleText = (TextView) parent.findViewById(R.id.title);
        holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(parent.getResources(), 32, 720));
        holder.valueText = (TextView) parent.findViewById(R.id.value);
        holder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(parent.getResources(), 28, 720));
        holder.unreadText = (TextView) parent.findViewById(R.id.unread_value);
        ImageHelper.setViewLayout(720, parent, R.id.unread_value, 34, 34, 80, 10, 0, 0, 0, 0, 0, 0);
        holder.unreadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(parent.getResources(), 20, 720));
        holder.selectedView = parent.findViewById(R.id.selected_View);
        ImageHelper.setViewLayout(720, parent, R.id.selected_View, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public HomeworkStudent getSelectedStudent() {
        return selectedStudent;
    }

    /**
     * Does not call notifyDataSetChanged; the marker moves only when rows are next bound.
     */
    public void setSelectedStudent(HomeworkStudent selectedStudent) {
        this.selectedStudent = selectedStudent;
    }

    /**
     * Replaces the list and notifies, so the list view rebinds all visible rows.
     */
    public void setStudents(ArrayList<HomeworkStudent> students) {
        this.students = students;
        notifyDataSetChanged();
    }

    public ArrayList<HomeworkStudent> getStudents() {
        return this.students;
    }
    @Override
    public int getCount() {
        return this.students == null ? 0 : this.students.size();
    }

    @Override
    public Object getItem(int position) {
        return this.students.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        final HomeworkStudent student = this.students.get(position);
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_homework_member, parent, false);
            initHolder(view, holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // For sort letters "A", "A", "B": row 0 gets section 'A', and getPositionForSection
        // returns 0, so the header shows. Row 1 also gets 0, which differs from 1, so the header
        // is hidden. Row 2 gets 2, so the header shows. The header text is the full sort letters
        // of that first student.
        int section = getSectionForPosition(position);
        // The catalog header is shown only on the first row of each section, that is, the first
        // student whose sort letters start with that character.
        if (position == getPositionForSection(section)) {
            holder.catalogText.setVisibility(View.VISIBLE);
            holder.catalogText.setText(student.getSortLetters());
        } else {
            holder.catalogText.setVisibility(View.GONE);
        }

        // The title shows the student id.
        holder.titleText.setText(student.getStudentId());
        holder.valueText.setText(String.format(this.context.getString(R.string.total_count), student.getCount()));
        // The badge is hidden when the unread count is zero and otherwise shows the number.
        if (student.getUnread() == 0) {
            holder.unreadText.setVisibility(View.GONE);
        } else {
            holder.unreadText.setText(String.valueOf(student.getUnread()));
            holder.unreadText.setVisibility(View.VISIBLE);
        }
        // The avatar view's tag remembers the icon path last requested. A new Fresco request is
        // built only when the path differs, so rebinding a recycled row for the same student does
        // not reload the image. Requests are resized to the scaled 90 in both dimensions and reuse
        // the old controller.
        String iconFlag = (String)holder.picImage.getTag();
        if (iconFlag == null || !iconFlag.equals(student.getStudentIcon())) {
            holder.picImage.setTag(student.getStudentIcon());
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("http://www.campus-portal.example/SchoolApps" + student.getStudentIcon()))
                    .setProgressiveRenderingEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions( new ResizeOptions(ImageHelper.scaleToWidth(view.getResources(), 90, 720), ImageHelper.scaleToWidth(view.getResources(), 90, 720)))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.picImage.getController())
                    .build();
            holder.picImage.setController(controller);
        }
        // State 0 gets the highlight color; every other state gets white.
        if (student.getState() == 0) {
            holder.titleContainer.setBackgroundColor(Color.parseColor("#A9E2F3"));
        } else {
            holder.titleContainer.setBackgroundColor(Color.WHITE);
        }
        // The marker shows only when a student is selected and the ref ids are equal.
        if (this.selectedStudent != null && student.getStudentRefId().equals(this.selectedStudent.getStudentRefId())) {
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The section index is a character code. The first character of the sort letters is
     * upper-cased before comparing. If no student's sort letters match, the method returns -1.
     * Empty sort letters would throw.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = this.students.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // This returns the raw first character without upper-casing it. Lowercase sort letters would
        // therefore yield a section that getPositionForSection never matches.
        return this.students.get(position).getSortLetters().charAt(0);
    }

    /**
     * No section array is provided; headers rely only on the two position/section methods.
     */
    @Override
    public Object[] getSections() {
        return null;
    }
}
