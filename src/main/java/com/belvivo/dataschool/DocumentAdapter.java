/*
 * Feeds a list widget with document rows, each an icon and a name. getView picks the icon from the
 * entry's type and file name on every bind. It sizes the icon and text only when a row view is
 * first inflated, keeping a holder in the view's tag for reuse. setDocuments swaps the whole list
 * and redraws.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class DocumentAdapter extends BaseAdapter
{
  private static final String TAG = DocumentAdapter.class.getSimpleName();
  private Context context = null;
  private ArrayList<DocumentDocsEntity> documents = null;
  
  public class DocumentViewHolder
  {
    ImageView iconView;
    TextView nameView;
  }
  
  public DocumentAdapter(Context mContext)
  {
    context = mContext;
  }
  
  /**
   * The type check comes first, so a folder gets its icon whatever its name. Otherwise the
   * lowercased name is matched by its ending in the order below. For example, Report.DOCX becomes
   * report.docx and gets type_doc, and a name that matches none of the endings gets type_unknown.
   */
  private int getIconResource(DocumentDocsEntity d)
  {
    if(d.getType().equals("文件夹"))
      return R.drawable.type_folder;
    String fileName = d.getDocumentName().toLowerCase();
    // Endings are matched without a dot, so any name ending in these letters counts.
    if(fileName.endsWith("doc") || fileName.endsWith("docx") || fileName.endsWith("dot") || fileName.endsWith("dotx"))
      return R.drawable.type_doc;
    if(fileName.endsWith("ppt") || fileName.endsWith("pptx"))
      return R.drawable.type_ppt;
    if(fileName.endsWith("xls") || fileName.endsWith("xlsx"))
      return R.drawable.type_xls;
    if(fileName.endsWith("pdf"))
      return R.drawable.type_pdf;
    if(fileName.endsWith("jpg"))
      return R.drawable.type_jpg;
    if(fileName.endsWith("png"))
      return R.drawable.type_png;
    if(fileName.endsWith("bmp"))
      return R.drawable.type_bmp;
    if(fileName.endsWith("gif"))
      return R.drawable.type_gif;
    if(fileName.endsWith("txt"))
      return R.drawable.type_txt;
    if(fileName.endsWith("htm") || fileName.endsWith("html"))
      return R.drawable.type_htm;
    return R.drawable.type_unknown;
  }
  
  /**
   * The previous list is cleared after the swap unless it is the same list, so a caller still
   * holding it sees it emptied.
   */
  public void setDocuments(ArrayList<DocumentDocsEntity> dataList)
  {
    ArrayList<DocumentDocsEntity> oldList = documents;
    documents = dataList;
    if(oldList != null && oldList != documents)
      oldList.clear();
    notifyDataSetChanged();
  }
  
  @Override
  public int getCount()
  {
    // A null list counts as empty, which is the state before the first setDocuments.
    if(documents == null)
      return 0;
    return documents.size();
  }
  
  @Override
  public Object getItem(int position)
  {
    Log.d(TAG, "getItem"+position);
    return documents.get(position);
  }
  
  @Override
  public long getItemId(int position)
  {
    return 0;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    DocumentViewHolder holder;
    View v;
    if(convertView == null)
    {
      v = LayoutInflater.from(context).inflate(R.layout.item_document_docs_entity, parent, false);
      Resources res = context.getResources();
      holder = new DocumentViewHolder();
      holder.iconView = (ImageView) v.findViewById(R.id.icon_imageView);
      ImageHelper.setViewLayout(720, v, R.id.icon_imageView, 120, 120, 0, 0, 0, 0, 20, 20, 20, 20);
      holder.nameView = (TextView) v.findViewById(R.id.doc_textView);
      // Text size is set in pixels from ImageHelper.scaleToWidth with 34 against 720, so the
      // user's font scale setting does not change it.
      holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(res, 34, 720));
      ImageHelper.setViewLayout(720, v, R.id.doc_textView, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0);
      v.setTag(holder);
    }
    else
    {
      v = convertView;
      holder = (DocumentViewHolder) v.getTag();
    }
    // Icon and name are set on every call, so a recycled view never keeps the previous row's
    // content.
    DocumentDocsEntity item = documents.get(position);
    holder.iconView.setImageResource(getIconResource(item));
    holder.nameView.setText(item.getDocumentName());
    return v;
  }
}
