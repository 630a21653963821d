/*
 * Feeds a list widget with course rows showing date, period label and course title, and shows a
 * single add-course row when the list is null or empty. Row views are recycled. A new view is
 * inflated, sized and given a holder in its tag, while a reused one takes its holder from the tag,
 * and every call then fills in the text.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CourseAgentAdapter extends BaseAdapter
{
  private static final String TAG = CourseAgentAdapter.class.getSimpleName();
  
  public class CourseAgentViewHolder
  {
    TextView dateView, courseView, teacherView;
  }
  
  private ArrayList<CourseAgentData> courses = null;
  private Context context = null;
  private LayoutInflater inflater;
  
  public CourseAgentAdapter(Context c, ArrayList<CourseAgentData> dataList)
  {
    context = c;
    inflater = LayoutInflater.from(context);
    courses = dataList;
  }
  
  /**
   * Height and side padding come from ImageHelper.scaleToWidth against 720, with 80 for the height
   * and 30 for each side's padding.
   */
  private void layoutItemViews(View v)
  {
    ImageHelper.setViewLayout(720, v, R.id.agent_right_arrow_imageView, 12, 22, 30, 0,
        0, 0, 0, 0, 0, 0);
    ImageHelper.setTextSizeAndText(720, v, R.id.date_textView, 30, null);
    ImageHelper.setViewLayout(720, v, R.id.which_course_textView, 0, 0,
        30, 0, 30, 0, 0, 0, 0, 0);
    ImageHelper.setTextSizeAndText(720, v, R.id.which_course_textView, 30, null);
    ImageHelper.setTextSizeAndText(720, v, R.id.teacher_textView, 30, null);
    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
    layoutParams.height = ImageHelper.scaleToWidth(context.getResources(), 80, 720);
    v.setLayoutParams(layoutParams);
    int padding = ImageHelper.scaleToWidth(v.getResources(), 30, 720);
    v.setPadding(padding, 0, padding, 0);
  }
  
  public void setCourses(ArrayList<CourseAgentData> dataList)
  {
    // The old list is cleared after being replaced, so a caller still holding it finds it empty.
    // Passing the same list again skips the clear.
    ArrayList<CourseAgentData> oldList = courses;
    courses = dataList;
    if(oldList != null && oldList != courses)
      oldList.clear();
    notifyDataSetChanged();
  }
  
  @Override
  public int getCount()
  {
    // an empty list still shows one "add course" row
    return ((courses != null && courses.size() > 0) ? courses.size() : 1);
  }
  
  @Override
  public Object getItem(int position)
  {
    return (courses == null ? null : courses.get(position));
  }
  
  @Override
  public long getItemId(int position)
  {
    // Every row reports id 0.
    return 0;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    CourseAgentViewHolder viewHolder;
    // Only a new view is inflated and sized; a recycled view keeps the sizing and holder from its
    // first pass.
    if(convertView == null)
    {
      convertView = inflater.inflate(R.layout.item_which_course_agent, parent, false);
      viewHolder = new CourseAgentViewHolder();
      viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
      viewHolder.courseView = (TextView) convertView.findViewById(R.id.which_course_textView);
      viewHolder.teacherView = (TextView) convertView.findViewById(R.id.teacher_textView);
      layoutItemViews(convertView);
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (CourseAgentViewHolder) convertView.getTag();
    }
    // With no courses the count is 1, so position is 0 here and the single row becomes the
    // add-course entry. The other two texts are blanked so a recycled course row shows no stale
    // values.
    if(courses == null || courses.size() == 0)
    {
      viewHolder.dateView.setText(R.string.course_add);
      viewHolder.courseView.setText("");
      viewHolder.teacherView.setText("");
    }
    else
    {
      CourseAgentData d = courses.get(position);
      // A new formatter is made for every bound row, and it formats the millis in the device's
      // default time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      viewHolder.dateView.setText(sdf.format(new Date(d.getTimeMillis())));
      viewHolder.courseView.setText(d.getPeriodLabel(context));
      viewHolder.teacherView.setText(d.getCourseTitle());
    }
    return convertView;
  }
}
