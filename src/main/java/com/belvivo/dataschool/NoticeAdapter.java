/*
 * Backs a list of class notices, turning each MessageItem into a row with a catalog header, title,
 * content, type icon and read state. getView inflates and scales a row only when the list offers
 * no recycled view. It keeps the row's child views in a NoticeViewHolder stored as the row's tag,
 * then fills them for the given position. A catalog header shows only on the first notice of each
 * catalog, found by indexOfNotice scanning from the start, so notices of one catalog need to sit
 * together. Clicks on a row's front layout and delete text go to the owning fragment, which reads
 * the row position from each view's tag.
 */
package com.belvivo.dataschool;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.MessageItem;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * NoticeAdapter
 *
 * @ClassName NoticeAdapter
 * @Description 封住显示班级通知消息内容
 */
public class NoticeAdapter extends BaseAdapter {
    /**
     * Built once from the fragment's activity in the constructor, so the fragment must already be
     * attached when the adapter is created.
     */
    private LayoutInflater inflater;
    /**
     * setNotices can replace this with null; getCount then reports 0, so the list asks for no
     * rows.
     */
    private ArrayList<MessageItem> notices = new ArrayList<MessageItem>();
    /**
     * Supplies the activity for the inflater and receives the click callbacks wired in bindViews.
     */
    private CommonFragment fragment = null;

    /**
     * Constructor
     *
     * @param fragment
     */
    public NoticeAdapter(CommonFragment fragment) {
        super();
        this.fragment = fragment;
        inflater = LayoutInflater.from(this.fragment.getActivity());
    }

    /**
     * @Title: scaleLayout
     * @Description: 缩放视图
     * @param view
     *            需要调的布局
     */
    private void scaleLayout(View view) {
        // Applies fixed view sizes and text sizes through ImageHelper. It runs only for a newly
        // inflated row, so recycled rows keep what was set the first time.
        ImageHelper.setViewLayout(720, view, R.id.catalog, 0, 46, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(720, view, R.id.catalog, 32, null);

        ImageHelper.setViewLayout(640, view, R.id.notice_title_textView, 0, 0, 0, 10, 0, 15, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(640, view, R.id.notice_title_textView, 32, null);

        ImageHelper.setTextSizeAndText(640, view, R.id.notice_content_textView, 28, null);

        ImageHelper.setViewLayout(640, view, R.id.notice_thumbnail, 80, 130, 20, 0, 20, 0, 0,
                25, 0, 25);

        ImageHelper.setViewLayout(640, view, R.id.notice_arrow_imageView, 12, 22, 20, 0, 20, 0, 0,
                0, 0, 0);
        ImageHelper.setViewLayout(640, view, R.id.swipe_back, 0, 130, 0, 0, 0, 0, 0, 0, 0, 0);

        ImageHelper.setViewLayout(720, view, R.id.delete_textView, 132, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(720, view, R.id.delete_textView, 30, null);
    }

    /**
     * @Title: bindViews
     * @Description: 绑定视图
     * @param view
     *            视图布局
     * @param holder
     *            绑定的视图元素集合
     */
    private void bindViews(View view, NoticeViewHolder holder) {
        // The swipe_front and swipe_back ids name the two layers of a row: the visible face and
        // the layer holding the delete text.
        holder.frontLayout = (RelativeLayout) view.findViewById(R.id.swipe_front);
        // One listener object serves every row, so it tells rows apart only by the position tag
        // that getView sets.
        holder.frontLayout.setOnClickListener(fragment);    // fragment handles click
        holder.catalogView = (TextView) view.findViewById(R.id.catalog);
        holder.thumbnailView = (SimpleDraweeView) view.findViewById(R.id.notice_thumbnail);
        holder.titleView = (TextView) view.findViewById(R.id.notice_title_textView);
        holder.contentView = (TextView) view.findViewById(R.id.notice_content_textView);

        holder.backLayout = (RelativeLayout) view.findViewById(R.id.swipe_back);
        holder.deleteView = (TextView) view.findViewById(R.id.delete_textView);
        holder.deleteView.setOnClickListener(fragment);    // fragment handles click
    }

    /**
     * @Title: indexOfNotice
     * @Description: 根据目录名获取该目录第一条通知的下标
     * @param catalog
     *            目录名
     * @return int
     */
    public int indexOfNotice(String catalog) {
        // Linear scan from index 0 that returns the first match, and getView calls it for every
        // row it binds. Example: catalogs [A, A, B] give indexOfNotice("B") == 2.
        for(int i = 0; i < getCount(); ++i) {
            if (notices.get(i).getCatalog().equals(catalog)) {
                return i;
            }
        }

        // No notice has this catalog, which includes an empty list.
        return -1;
    }

    /**
     * @Title: getCatalogAt
     * @Description: 获取特定下标的通知的目录名
     * @param index
     *            通知的下标
     * @return String
     */
    public String getCatalogAt(int index) {
        // Valid only for 0 through getCount() - 1; other indexes throw from the list.
        return notices.get(index).getCatalog();
    }

    /**
     * @Title: getNotices
     * @Description: 获取通知列表
     * @return ArrayList<MessageItem>
     */
    public ArrayList<MessageItem> getNotices() {
        // Returns the live list, not a copy, so callers that change it must call
        // notifyDataSetChanged, as NoticeListFragment does after a delete.
        return notices;
    }

    /**
     * @Title: setNotices
     * @Description: 设置通知列表
     * @param notifications
     *            通知列表
     */
    public void setNotices(ArrayList<MessageItem> notifications) {
        // The previous list is cleared after the swap unless it is the same object passed in, so a
        // list obtained earlier from getNotices ends up empty.
        ArrayList<MessageItem> old = notices;

        notices = notifications;

        if(old != null && old != notices) {
            old.clear();
        }

        // Makes the attached list view rebind its rows from the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(notices == null) {
            return 0;
        }

        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeViewHolder holder;
        // Inflate, bind and scale only for a fresh row; a recycled row reuses the holder kept in
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_notice, parent, false);
            holder = new NoticeViewHolder();
            bindViews(convertView, holder);
            scaleLayout(convertView);
            convertView.setTag(holder);
        } else {
            holder = (NoticeViewHolder) convertView.getTag();
        }

        MessageItem notice = notices.get(position);

        String catalog = getCatalogAt(position);
        // Visibility is set in both branches because a recycled row may still carry another row's
        // header state. Example: for catalogs [A, A, B], rows 0 and 2 show a header and row 1
        // hides it.
        if (position == indexOfNotice(catalog)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(catalog);
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.titleView.setText(notice.getTitle());
        holder.contentView.setText(notice.getContent());
        holder.thumbnailView.setImageURI(notice.getTypeIcon());

        // A getIsRead value of 0 makes title and content bold; any other value is plain. Both
        // branches set the typeface so a recycled row drops the old style.
        if (notice.getIsRead() == 0) {
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.contentView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.contentView.setTypeface(Typeface.DEFAULT);
        }

        // Re-tagged on every bind, so a click on a recycled row reports the position it shows now,
        // not the one it was inflated for.
        holder.frontLayout.setTag(position);
        holder.deleteView.setTag(position);

        return convertView;
    }

    /**
     * NoticeViewHolder
     *
     * @ClassName NoticeViewHolder
     * @Description 通知的视图元素定义
     */
    public class NoticeViewHolder {
        RelativeLayout frontLayout;                        // front view
        TextView catalogView;                            // shown only for the first item in this catalog
        SimpleDraweeView thumbnailView;                    // thumbnail
        TextView titleView;                                // title
        TextView contentView;

        RelativeLayout backLayout;                        // back view
        TextView deleteView;                            // delete button
    }
}
