/*
 * Binds StudentData to list rows grouped by the first character of each sort-letter string. Each
 * row shows a letter header on the first row of its group, plus name, gender, student number and a
 * photo loaded with Fresco. getView calls getSectionForPosition and getPositionForSection to
 * decide whether to show the header. initViews sizes a new row's views once, and a ViewHolder
 * stored in the row's tag carries them through recycling. updateList replaces the whole list
 * reference.
 */
package com.example.sortlistview;

import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.List;

public class StudentAdapter extends BaseAdapter implements SectionIndexer {
	private List<StudentData> students = null;
	private CommonFragment fragment = null;
	
	public StudentAdapter(CommonFragment fragment, List<StudentData>students) {
		this.fragment = fragment;
		this.students = students;
	}


	/**
	 * Replaces the list reference without copying it, then tells attached views to rebind.
	 */
	public void updateList(List<StudentData> students) {
		this.students = students;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		// A null list shows as empty instead of failing.
		if (students == null) {
			return 0;
		}
		return this.students.size();
	}

	public Object getItem(int position) {
		return students.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		StudentData student = students.get(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Rows are inflated through the fragment's activity, so the fragment must be attached
			// while rows are built.
			convertView = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.item_student, null);
			initViews(convertView, viewHolder);
			// 设置标记
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 根据position获得相应的section值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分组第一次出现的位置
		if (position == getPositionForSection(section)) {
			//根据字母做项目分区
			viewHolder.catalogView.setVisibility(View.VISIBLE);
			viewHolder.catalogView.setText(student.getSortLetters());
		} else {
			viewHolder.catalogView.setVisibility(View.GONE);
		}

		// 设置标头名称
		viewHolder.titleView.setText(student.getStudentName());
		// 设置性别
		viewHolder.genderView.setText(student.getGender());
		// 设置学号
		viewHolder.valueView.setText(fragment.getString(R.string.student_id)+student.getStudentNum());
		
		// 设置picture
		String imageTag = (String) viewHolder.pictureView.getTag();
		// The picture view's tag holds the last requested path. A recycled row bound to the same
		// photo skips building a request; a changed path builds a new one and passes in the old
		// controller for reuse.
		if (imageTag == null || !imageTag.equals(student.getStudentPic())) {
			viewHolder.pictureView.setTag(student.getStudentPic());
			// The request decodes at scaleToWidth(…, 90, 720) in both dimensions and renders
			// progressively as data arrives.
			com.facebook.imagepipeline.request.ImageRequest picReq = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse("http://www.campus-portal.example/SchoolApps" + student.getStudentPic()))
						.setProgressiveRenderingEnabled(true)
						.setLocalThumbnailPreviewsEnabled(true)
						.setResizeOptions(new ResizeOptions(ImageHelper.scaleToWidth(convertView.getResources(), 90, 720), ImageHelper.scaleToWidth(convertView.getResources(), 90, 720)))
						.build();
			com.facebook.drawee.controller.AbstractDraweeController picController = com.facebook.drawee.backends.pipeline.Fresco
						.newDraweeControllerBuilder()
						.setImageRequest(picReq)
						.setOldController(viewHolder.pictureView.getController())
						.build();
			viewHolder.pictureView.setController(picController);
		}
		
		return convertView;
	}

	/**
	 * 该方法用于初始化项目
	 * 根据item_student.xml绑定控件，并设置布局大小
	 */
	private void initViews(View view, ViewHolder vh) {
		//分组头
		vh.catalogView = (TextView) view.findViewById(R.id.catalog);
		vh.catalogView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ImageHelper.scaleToWidth(view.getResources(), 32,
						720));
		ImageHelper.setViewLayout(720, view,
				R.id.catalog, 0, 46, 0, 0, 0, 0, 0, 0, 0, 0);
		//内容部分
		ImageHelper.setViewLayout(720, view,
				R.id.title_container, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);
		//内容部分--picture
		vh.pictureView = (SimpleDraweeView) view.findViewById(R.id.pic_imageView);
		ImageHelper.setViewLayout(720, view,
				R.id.pic_imageView, 90, 90, 30, 0, 20, 0, 0, 0, 0, 0);
		//内容部分--姓名
		vh.titleView = (TextView) view.findViewById(R.id.title);
		vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ImageHelper.scaleToWidth(view.getResources(), 32,
						720));
		ImageHelper.setViewLayout(720, view,
				R.id.title, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0);
		//内容部分--性别
		vh.genderView = (TextView) view.findViewById(R.id.gender);
		vh.genderView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ImageHelper.scaleToWidth(view.getResources(), 28,
						720));
		//内容部分--学号
		vh.valueView = (TextView) view.findViewById(R.id.value);
		vh.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ImageHelper.scaleToWidth(view.getResources(), 28,
						720));
		ImageHelper.setViewLayout(720, view,
				R.id.value, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Returns no section objects; grouping here works only through the two char-code lookups
	 * below.
	 */
	public Object[] getSections() {
		return null;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ASCII值
	 */
	public int getSectionForPosition(int position) {
		// The section is the char code of the first character as stored. An empty sort string
		// throws here.
		return students.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ASCII值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// A linear scan for the first row whose upper-cased first character equals the section,
		// returning -1 if none matches. getView calls this for every bound row, so binding cost
		// grows with list size.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = students.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 缓存列表项中的控件
	 */
	static final class ViewHolder {
		TextView catalogView;
		TextView titleView;
		TextView genderView;
		TextView valueView;
		SimpleDraweeView pictureView;
	}

}
