/*
 * Turns a list of CertificateCategoryData into grid cells, each showing the category name and an
 * icon loaded from a URL. getView inflates a cell only when no recycled view is given, sizes and
 * lays it out once, and keeps its child views in a ViewHolder stored as the view's tag. The list
 * is held by reference, and setItems swaps it and asks the grid to redraw.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
* 证书类型列表适配器
*/
public class CertificateCategoryAdapter extends BaseAdapter{
	private static final String TAG = CertificateListAdapter.class.getSimpleName();
	private CommonFragment fragment = null;
    private LayoutInflater inflater;
    private ArrayList<CertificateCategoryData> items = null;
    /**
     * Holds a cell's two child views so recycled cells skip findViewById.
     */
    public class ViewHolder {
        SimpleDraweeView icon;
        TextView title;
    }
    public CertificateCategoryAdapter(CommonFragment fragment, ArrayList<CertificateCategoryData> items) {
        this.fragment=fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.items=items;
    }
    /**
     * Sets the cell height from 200 on a 720-wide design, then sizes the 100 by 100 icon, places
     * the title and sets its text size to 30.
     */
    private void applyItemLayout(View l){
		//Resize item height
		ViewGroup.LayoutParams params = l.getLayoutParams();
		params.height = ImageHelper.scaleToWidth(l.getResources(), 200, 720);
		l.setLayoutParams(params);
		//2.Apply layout
		ImageHelper.setViewLayout(720, l, R.id.item_icon_imageView, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0);
		ImageHelper.setViewLayout(720, l, R.id.item_title_textView, 0, 0, 20, 10, 20, 0, 0, 0, 0, 0);
		//3.Apply text size
		ImageHelper.setTextSizeAndText(720, l, R.id.item_title_textView, 30, null);
	}
    private void initViews(View convertView, ViewHolder viewHolder){
		viewHolder.icon = (SimpleDraweeView)convertView.findViewById(R.id.item_icon_imageView);
		viewHolder.title = (TextView)convertView.findViewById(R.id.item_title_textView);
	}
    /**
     * Keeps the given list itself rather than a copy, then tells the grid to redraw.
     */
    public void setItems(ArrayList<CertificateCategoryData> data){
		items = data;
		this.notifyDataSetChanged();
	}
    @Override
    public int getCount() {
    	// A null list counts as empty, which keeps getView from being asked for items.
    	if(items==null){
    		return 0;
    	}
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
    	if(items==null){
    		return null;
    	}
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;
        //1.Inflate XML
        if (row == null) {
            row = inflater.inflate(R.layout.item_more_grid, parent, false);
           	viewHolder = new ViewHolder();
            initViews(row, viewHolder);
            applyItemLayout(row);
            row.setTag(viewHolder);           
        } else {
            viewHolder = (CertificateCategoryAdapter.ViewHolder)row.getTag();
        }
        //2.Bind data
        CertificateCategoryData item = items.get(position);
        viewHolder.title.setText(item.getCategory());
		viewHolder.title.setSelected(true);
		// The icon path is appended to a fixed base with no separator, so it must begin with a
		// slash to form a valid URL.
		viewHolder.icon.setImageURI(Uri.parse("http://www.campus-host.example/SchoolApps" + item.getIcon()));
        return row;
    }
}
