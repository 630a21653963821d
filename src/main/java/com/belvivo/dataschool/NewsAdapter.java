/*
 * Supplies list rows for Article items, each showing a cover image, a title, summary text and a
 * date. getView inflates and sizes a row the first time, stores a NewsViewHolder in its tag, and
 * on reuse only rebinds the data. setNews swaps in a whole new list and triggers a redraw. With no
 * list set, the adapter reports zero rows.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.data.Article;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {

    private static final String logTag = NewsAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<Article> news;

    public NewsAdapter(Context c) {
        super();

        context = c;
    }

    /**
     * Clears the previous list after swapping it out, so a caller must not keep using a list it
     * passed in earlier. Passing the same list again skips the clear.
     */
    public void setNews(ArrayList<Article> n) {
        List<Article> old = news;
        news = n;
        if (old != null && old != news)
            old.clear();

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (news == null)
            return 0;
        else
            return news.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d(logTag, "getItem" + String.valueOf(position));
        // Assumes setNews has supplied a list that covers this position.
        return news.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        NewsViewHolder holder = null;
        // A new row is laid out once, with sizes passed to ImageHelper together with 640, and its
        // holder is saved as the row's tag. Recycled rows reuse that holder without looking up the
        // views again.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);

            Resources resources = context.getResources();
            ImageHelper.setViewLayout(640, v, R.id.item_news_container, 0, 184, 0, 0, 0, 0, 0, 0, 0, 0);

            holder = new NewsViewHolder();
            holder.cover = (SimpleDraweeView) v.findViewById(R.id.item_news_imageView);
            ImageHelper.setViewLayout(640, v, R.id.item_news_imageView, 144, 144, 20, 0, 0, 0, 0, 0, 0, 0);

            holder.titleView = (TextView) v.findViewById(R.id.item_news_title_textView);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(resources, 34, 640));
            ImageHelper.setViewLayout(640, v, R.id.item_news_title_textView, 0, 0, 16, 20, 24, 0, 0, 0, 0, 0);

            holder.summaryView = (TextView) v.findViewById(R.id.item_news_summary_textView);
            holder.summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(resources, 28, 640));
            ImageHelper.setViewLayout(640, v, R.id.item_news_summary_textView, 0, 0, 16, 70, 24, 0, 0, 0, 0, 0);

            holder.dateView = (TextView) v.findViewById(R.id.item_news_date_textView);
            holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(resources, 18, 640));
            ImageHelper.setViewLayout(640, v, R.id.item_news_date_textView, 0, 0, 0, 144, 24, 0, 0, 0, 0, 0);

            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (NewsViewHolder) convertView.getTag();
        }

        Article n = news.get(position);

        // The cover view's tag remembers the cover tag it last loaded, so a recycled row showing
        // the same article does not reload its image. A new or changed article sets the tag and
        // loads from the portal prefix plus the cover path.
        String ivTag = (String) holder.cover.getTag();
        if (ivTag == null || !ivTag.equals(n.getCoverTag())) {
            if (ivTag != null) {
                Logger.logWarn(logTag, "ivTag = " + ivTag);
                Logger.logWarn(logTag, "newsContent.getCover() = " + n.getCoverTag());
            }
            holder.cover.setTag(n.getCoverTag());
            holder.cover.setImageURI(Uri.parse("http://www.campus-portal.example/PortalApps" + n.getCover()));
        }
        holder.titleView.setText(n.getTitle());
        holder.summaryView.setText(n.getContent());
        // A missing date clears the text, so a recycled row does not keep the previous article's
        // date.
        if (n.getAuditDate() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.dateView.setText(formatter.format(n.getAuditDate()));
        }
        else
            holder.dateView.setText("");

        return v;
    }

    public class NewsViewHolder {

        SimpleDraweeView cover;
        TextView titleView;
        TextView summaryView;
        TextView dateView;
    }
}
