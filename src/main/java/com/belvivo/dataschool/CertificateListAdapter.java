/*
 * Binds CertificateListData items to rows that show category and status on one line and upload
 * date on another, and sizes each row in code when its holder is built. The list is held by
 * reference: setCertificates swaps it and redraws every row, while a caller that edits the list
 * returned by getCertificates must send its own notify calls, as the fragment does after a delete.
 */
package com.belvivo.dataschool;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.data.CertificateListData;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter for certificate rows; clicks are routed through one shared listener using
 * the current adapter position of the holder stored in each row's tag.
 */
public class CertificateListAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
  private static final String TAG = CertificateListAdapter.class.getSimpleName();
  public static class CertificateViewHolder extends RecyclerView.ViewHolder
  {
    TextView titleView, dateView;
    public CertificateViewHolder(View itemView)
    {
      super(itemView);
      titleView = (TextView) itemView.findViewById(R.id.certificate_title_textView);
      dateView = (TextView) itemView.findViewById(R.id.certificate_date_textView);
      ImageHelper.setViewLayout(720, itemView, R.id.certificate_title_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
      ImageHelper.setTextSizeAndText(720, itemView, R.id.certificate_title_textView, 30, null);
      ImageHelper.setViewLayout(720, itemView, R.id.certificate_date_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
      ImageHelper.setTextSizeAndText(720, itemView, R.id.certificate_date_textView, 24, null);
      RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
      // Row height is set in code from ImageHelper.scaleToWidth with 110 and 720. The cast holds
      // because createItemViewHolder inflates with the RecyclerView as parent and attachToRoot
      // false, which gives the view RecyclerView.LayoutParams.
      lp.height = ImageHelper.scaleToWidth(itemView.getResources(), 110, 720);
      itemView.setLayoutParams(lp);
    }
  }
  public interface OnItemClickListener
  {
    void onItemClick(View v, int position);
  }
  private OnItemClickListener listener = null;
  private ArrayList<CertificateListData> certificates = null;
  public CertificateListAdapter(ArrayList<CertificateListData> certificates)
  {
    this.certificates = certificates;
  }
  public CertificateViewHolder createItemViewHolder(ViewGroup parent, int type)
  {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_certificate_list, parent, false);
    // One adapter instance is the click listener for every row, so onClick must learn which row
    // was tapped from the view's tag.
    v.setOnClickListener(this);
    return new CertificateViewHolder(v);
  }
  public ArrayList<CertificateListData> getCertificates()
  {
    return certificates;
  }
  public void bindItem(CertificateViewHolder holder, int position)
  {
    CertificateListData data = certificates.get(position);
    // Two spaces separate category and status in the title text.
    holder.titleView.setText(String.format("%s  %s", data.getCategory(), data.getStatus()));
    holder.dateView.setText(data.getUploadDate());
    // the holder is read back in onClick, whose adapter position follows later removals
    holder.itemView.setTag(holder);
  }
  public void setOnItemClickListener(OnItemClickListener listener)
  {
    this.listener = listener;
  }
  public void setCertificates(ArrayList<CertificateListData> certificates)
  {
    this.certificates = certificates;
    notifyDataSetChanged();
  }
  @Override
  public int getItemCount()
  {
    // The list is null until setCertificates is called, and the fragment builds this adapter with
    // null, so the count is 0 then.
    if(certificates == null)
      return 0;
    return certificates.size();
  }
  @Override
  public long getItemId(int position)
  {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    bindItem((CertificateViewHolder) holder, position);
  }
  @Override
  public void onClick(View v)
  {
    // The position is read at click time, not bind time. A row that moved up after an earlier
    // removal therefore reports its new index rather than the one it was bound with.
    if(listener != null)
      listener.onItemClick(v, ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition());
  }
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
  {
    return createItemViewHolder(parent, type);
  }
}
