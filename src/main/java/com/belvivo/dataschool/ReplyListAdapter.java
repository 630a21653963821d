/*
 * Maps homework replies to rows showing student name, date, content, a score or unscored badge,
 * and either the student icon or a selection indicator. Each row is inflated and sized through
 * ImageHelper once. Its child views are cached in a ViewHolder stored as the row's tag, so
 * recycled rows skip the lookups. setSelectMode only sets the flag that getView reads and does not
 * notify, so rows change when the list next redraws them. setItems swaps the list and notifies.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ReplyListAdapter extends BaseAdapter {
	private LayoutInflater					inflater;
	private ArrayList<HomeworkReplyItemData>	items;
	private CommonFragment					fragment			= null;

	private static final String				TAG					= CertificateListAdapter.class
																		.getSimpleName();
	private boolean							selectionMode		= false;

	public class ViewHolder {
		SimpleDraweeView	photoView;
		TextView			nameView;
		TextView			timeView;
		TextView			contentView;
		View				unscoreContainer;
		View				scoreContainer;
		TextView			scoreView;
		ImageView			selectIndicator;
	}

	/**
	 * The fragment supplies the activity used to get the inflater.
	 */
	public ReplyListAdapter(CommonFragment fragment, ArrayList<HomeworkReplyItemData> items) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.getActivity());
		this.items = items;
	}

	private void layoutItem(View v) {
		ViewGroup.LayoutParams rootParams = v.getLayoutParams(); // root
		// Inflating with a parent but without attaching gives the root the layout params read
		// here.
		rootParams.height = ImageHelper.scaleToWidth(v.getResources(), 178, 720);
		v.setLayoutParams(rootParams);

		// The photo and select views get the same size and position, so toggling visibility swaps
		// one for the other in place.
		ImageHelper.setViewLayout(720, v, R.id.photo_imageView, 84, 84, 36, 0, 26, 0, 0, 0, 0, 0);
		ImageHelper.setViewLayout(720, v, R.id.selectable_imageView, 84, 84, 36, 0, 26, 0, 0, 0, 0, 0);
		ImageHelper.setViewLayout(720, v, R.id.name_textView, 0, 0, 0, 28, 0, 0, 0, 0, 0, 0);
		ImageHelper.setTextSizeAndText(720, v, R.id.name_textView, 34, null);
		ImageHelper.setViewLayout(720, v, R.id.time_textView, 0, 0, 0, 82, 0, 0, 0, 0, 0, 0);
		ImageHelper.setTextSizeAndText(720, v, R.id.time_textView, 22, null);
		ImageHelper.setViewLayout(720, v, R.id.content_textView, 0, 0, 0, 124, 20, 0, 0, 0, 0, 0);
		ImageHelper.setTextSizeAndText(720, v, R.id.content_textView, 28, null);
		ImageHelper.setViewLayout(720, v, R.id.unscore_container, 0, 0, 536, 26, 8, 0, 0, 0, 0, 0);
		ImageHelper.setViewLayout(720, v, R.id.unscore_imageView, 40, 40, 0, 0, 0, 0, 0, 0, 0, 0);
		ImageHelper.setTextSizeAndText(720, v, R.id.unscore_textView, 22, null);
		ImageHelper.setViewLayout(720, v, R.id.score_container, 0, 0, 536, 26, 8, 0, 0, 0, 0, 0);
		ImageHelper.setViewLayout(720, v, R.id.score_imageView, 40, 40, 0, 0, 0, 0, 0, 0, 0, 0);
		ImageHelper.setTextSizeAndText(720, v, R.id.score_textView, 28, null);
	}

	private void bindViews(final View v, final ViewHolder holder) {
		holder.photoView = (SimpleDraweeView) v.findViewById(R.id.photo_imageView);
		holder.nameView = (TextView) v.findViewById(R.id.name_textView);
		holder.timeView = (TextView) v.findViewById(R.id.time_textView);
		holder.contentView = (TextView) v.findViewById(R.id.content_textView);
		holder.unscoreContainer = v.findViewById(R.id.unscore_container);
		holder.scoreContainer = v.findViewById(R.id.score_container);
		holder.scoreView = (TextView) v.findViewById(R.id.score_textView);
		holder.selectIndicator = (ImageView) v.findViewById(R.id.selectable_imageView);
	}

	public ArrayList<HomeworkReplyItemData> getItems() {
		return items;
	}

	public void setItems(ArrayList<HomeworkReplyItemData> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	public void setSelectMode(boolean selectMode) {
		this.selectionMode = selectMode;
	}

	public boolean isSelectMode() {
		return selectionMode;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		if (items != null) {
			return items.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getItem(int index) {
		if (items != null) {
			return items.get(index);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, final ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;

		// Only newly inflated rows are bound and sized; recycled rows take their holder from the
		// tag.
		if (convertView == null) {
			v = inflater.inflate(R.layout.item_homework_reply, parent, false);
			holder = new ViewHolder();

			bindViews(v, holder);
			layoutItem(v);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		HomeworkReplyItemData reply = items.get(pos);
		holder.nameView.setText(reply.getStudentName());
		holder.timeView.setText(reply.getDate());
		holder.contentView.setText(reply.getContent());
		// A score of -1 shows the unscored badge. Any other value is shown with an "x" prefix, so
		// 3 gives "x3".
		if (reply.getJobScore() == -1) {
			holder.unscoreContainer.setVisibility(View.VISIBLE);
			holder.scoreContainer.setVisibility(View.GONE);
		}
		else {
			holder.unscoreContainer.setVisibility(View.GONE);
			holder.scoreContainer.setVisibility(View.VISIBLE);
			holder.scoreView.setText("x" + reply.getJobScore());
		}

		if (selectionMode) {
			// INVISIBLE keeps the photo's space, so the indicator covers the same spot and the
			// text does not shift. The indicator shows the reply's checked state through
			// setSelected.
			holder.photoView.setVisibility(View.INVISIBLE);
			holder.selectIndicator.setVisibility(View.VISIBLE);
			holder.selectIndicator.setSelected(reply.isChecked());
		}
		else {
			holder.selectIndicator.setVisibility(View.GONE);
			holder.photoView.setVisibility(View.VISIBLE);
			// The icon path is appended to a fixed base as the Uri's string form, e.g. icon
			// "/a/b.png" gives base + "/a/b.png".
			String url = "http://www.campus.example/SchoolApps";
			Uri uri = Uri.parse(reply.getIcon());
			url = url + uri;
			holder.photoView.setImageURI(url);
		}

		return v;

	}
}
