/*
 * Adapts a list of strings to rows of item_assessment, one title per row. The view-holder pattern
 * inflates and sizes each cell once and then reuses it. The list is held by reference from the
 * constructor or setItems, and a null list means no rows.
 */
package com.belvivo.dataschool;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AssessmentAdapter extends BaseAdapter{
	private static final String LOG_TAG = CertificateListAdapter.class.getSimpleName();
	private CommonFragment fragment = null;
	private LayoutInflater inflater;
    private ArrayList<String> items = null;

	public AssessmentAdapter(CommonFragment fragment, ArrayList<String> items) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.getActivity());
        this.items = items;
	}

	/**
	 * Fixes the row height at 200 on a 720-wide base and sizes the icon and title. It runs only
	 * when a cell is first inflated, so recycled cells keep these sizes.
	 */
	private void adjustItemLayout(View cellView)
    {
        ViewGroup.LayoutParams layoutParams = cellView.getLayoutParams();
        layoutParams.height = ImageHelper.scaleToWidth(cellView.getResources(),200,720);
        cellView.setLayoutParams(layoutParams);

        ImageHelper.setViewLayout(720, cellView, R.id.item_icon_imageView, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setViewLayout(720,cellView,R.id.item_title_textView, 0,0, 20,10, 20,0, 0,0, 0,0);
        ImageHelper.setTextSizeAndText(720, cellView, R.id.item_title_textView, 30, null);

    }

	private void bindItemViews(View cellView, ItemViewHolder holder) {
		holder.iconView = (SimpleDraweeView) cellView.findViewById(R.id.item_icon_imageView);
        holder.titleView = (TextView) cellView.findViewById(R.id.item_title_textView);
	}

    /**
     * Keeps the caller's list by reference without copying it, so later changes to that list show
     * up after the next notifyDataSetChanged.
     */
    public void setItems(ArrayList<String> items){
        this.items = items;
        this.notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
        if(items == null) return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {

        if(items == null) return  null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cellView = convertView;
		ItemViewHolder holder;
		if (cellView == null) {
			cellView = inflater.inflate(R.layout.item_assessment, parent, false);

			holder = new ItemViewHolder();

			this.bindItemViews(cellView, holder);
            this.adjustItemLayout(cellView);

			cellView.setTag(holder);
		} else {
			holder = (ItemViewHolder) cellView.getTag();
		}


        String title = items.get(position);
        holder.titleView.setText(title);
        // A TextView needs the selected state to scroll as a marquee when its layout enables that,
        // and it is set again on every bind.
        holder.titleView.setSelected(true);

		return cellView;
	}


    public class ItemViewHolder{
		SimpleDraweeView iconView;
        TextView titleView;
    }

}
