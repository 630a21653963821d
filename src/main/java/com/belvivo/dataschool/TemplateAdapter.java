/*
 * Backs a list of homework templates, showing each Template's title and subject under a grade
 * header. getView inflates and scales a row only when no recycled view is offered, and keeps its
 * text views in a TemplateViewHolder on the row's tag. The grade header appears only on the first
 * template of each grade, found by indexOfTemplate scanning from the start, so templates of one
 * grade need to sit together.
 */
package com.belvivo.dataschool;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.Template;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

/**
 * TemplateAdapter
 *
 * @ClassName TemplateAdapter
 * @Description 布置作业模板Adapter
 */
public class TemplateAdapter extends BaseAdapter {
    /**
     * Built from the fragment's activity in the constructor, so the fragment must be attached
     * before this adapter is created.
     */
    private LayoutInflater inflater;
    private ArrayList<Template> templates = new ArrayList<Template>();
    /**
     * Used only to reach the activity; unlike NoticeAdapter, this adapter wires no click listener
     * to it.
     */
    private CommonFragment fragment = null;

    /**
     * Constructor
     * @param fragment
     */
    public TemplateAdapter(CommonFragment fragment) {
        super();
        this.fragment = fragment;
        inflater = LayoutInflater.from(this.fragment.getActivity());
    }

    /**
     * @Title: scaleLayout
     * @Description: 缩放视图
     * @param view 需要调整的View
     */
    private void scaleLayout(View view) {
        // Runs only for a newly inflated row, so recycled rows keep the sizes set then.
        ImageHelper.setViewLayout(720, view, R.id.catalog, 0, 0, 0, 0, 0, 0, 20, 10, 20, 10);
        ImageHelper.setTextSizeAndText(720, view, R.id.catalog, 32, null);

        ImageHelper.setViewLayout(720, view, R.id.text_container, 0, 120, 0, 0, 0, 0, 20, 20, 20, 20);
        ImageHelper.setTextSizeAndText(720, view, R.id.title_textView, 32, null);

        ImageHelper.setTextSizeAndText(720, view, R.id.type_textView, 28, null);
    }

    /**
     * @Title: bindViews
     * @Description: 绑定视图
     * @param view 布局
     * @param holder 视图容器
     */
    private void bindViews(View view, TemplateViewHolder holder) {
        holder.catalogView = (TextView) view.findViewById(R.id.catalog);
        holder.titleView = (TextView) view.findViewById(R.id.title_textView);
        holder.typeView = (TextView) view.findViewById(R.id.type_textView);
    }

    /**
     * @Title: indexOfTemplate
     * @Description: 获取特定年级第一个模版的下标
     * @param grade 目录名
     * @return int
     */
    public int indexOfTemplate(String grade) {
        // First match wins. Example: grades [G1, G1, G2] give index 2 for G2 and -1 for a grade
        // not in the list.
        for(int i = 0; i < getCount(); ++i) {
            if (templates.get(i).getGrade().equals(grade)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * @Title: getCatalogAt
     * @Description: 获取特定下标模版的年级
     * @param index 模版下标
     * @return String
     */
    public String getCatalogAt(int index) {
        return templates.get(index).getGrade();
    }

    /**
     * @Title: getTemplates
     * @Description: 获取模版列表
     * @return ArrayList<Template>
     */
    public ArrayList<Template> getTemplates() {
        // Returns the live list, not a copy, so callers that change it must call
        // notifyDataSetChanged.
        return templates;
    }

    /**
     * @Title: setTemplates
     * @Description: 设置模版列表
     * @param templates 模版列表
     */
    public void setTemplates(ArrayList<Template> templates) {
        ArrayList<Template> old = this.templates;

        this.templates = templates;
        // The old list is cleared unless it is the same object passed in, so a list obtained
        // earlier from getTemplates ends up empty.
        if(old != null && old != this.templates) {
            old.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list from setTemplates(null) counts as empty.
        if(templates == null) {
            return 0;
        }

        return templates.size();
    }

    @Override
    public Object getItem(int position) {
        return templates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TemplateViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_template, parent, false);
            holder = new TemplateViewHolder();
            bindViews(convertView, holder);
            scaleLayout(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TemplateViewHolder) convertView.getTag();
        }

        Template template = templates.get(position);

        String catalog = getCatalogAt(position);
        // Both branches set visibility because a recycled row may still carry another row's header
        // state.
        if(position == indexOfTemplate(catalog)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(catalog);
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.titleView.setText(template.getTitle());
        // The type view shows the template's subject.
        holder.typeView.setText(template.getSubject());

        return convertView;
    }

    public class TemplateViewHolder {
        TextView catalogView;
        TextView titleView;
        TextView typeView;
    }
}
