/*
 * Builds RecyclerView rows for a list of documents. Each row shows an icon chosen from the
 * entity's type or its name's suffix, plus the document name. Sizes are set through ImageHelper.
 * setEntities swaps the backing list and redraws every row.
 */
package com.belvivo.dataschool;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for document rows. Each row's view carries its holder as a tag, and a click reports
 * the holder's current adapter position to the registered listener. Stable ids are not provided.
 */
public class DocumentRecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	private static final String TAG = DocumentAdapter.class.getSimpleName();
	private ArrayList<DocumentDocsEntity> entities = null;
	private DocumentRecyclerAdapter.OnItemClickListener listener = null;

	/**
	 * The cast of getLayoutParams needs the row to be inflated against the RecyclerView parent, as
	 * createDocumentViewHolder does; otherwise the params are not RecyclerView.LayoutParams. The
	 * row height comes from ImageHelper given 120 and 720.
	 */
	public static class DocumentViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title;

		public DocumentViewHolder (final View root) {
			super(root);

			icon = (ImageView)root.findViewById(R.id.icon_imageView);
			title = (TextView)root.findViewById(R.id.doc_textView);
			RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)root.getLayoutParams();
			layoutParams.height = ImageHelper.scaleToWidth(root.getResources(), 120, 720);
			root.setLayoutParams(layoutParams);
			ImageHelper.setViewLayout(720, root, R.id.icon_imageView, 120, 120, 0, 0, 0, 0, 20, 20, 20, 20);
			ImageHelper.setViewLayout(720, root, R.id.doc_textView, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0);
			ImageHelper.setTextSizeAndText(720, root, R.id.doc_textView, 34, null);
		}
	}

	/**
	 * A folder type wins first. Otherwise the lowercased name is matched by suffix in order, and
	 * the first match wins. The suffix has no dot, so "Report.DOCX" gives type_doc and so does a
	 * name ending in "doc" with no extension. "photo.jpeg" matches nothing and gives type_unknown.
	 */
	private int getFileIconRes (final DocumentDocsEntity item) {
		if (item.getType().equals("文件夹")) {
			return R.drawable.type_folder;
		}

		String documentName = item.getDocumentName().toLowerCase();

		if (documentName.endsWith("doc") || documentName.endsWith("docx") || documentName.endsWith("dot") || documentName.endsWith("dotx")) {
			return R.drawable.type_doc;
		} else if (documentName.endsWith("ppt") || documentName.endsWith("pptx")) {
			return R.drawable.type_ppt;
		} else if (documentName.endsWith("xls") || documentName.endsWith("xlsx")) {
			return R.drawable.type_xls;
		} else if (documentName.endsWith("pdf")) {
			return R.drawable.type_pdf;
		} else if (documentName.endsWith("jpg")) {
			return R.drawable.type_jpg;
		} else if (documentName.endsWith("png")) {
			return R.drawable.type_png;
		} else if (documentName.endsWith("bmp")) {
			return R.drawable.type_bmp;
		} else if (documentName.endsWith("gif")) {
			return R.drawable.type_gif;
		} else if (documentName.endsWith("txt")) {
			return R.drawable.type_txt;
		} else if (documentName.endsWith("htm") || documentName.endsWith("html")) {
			return R.drawable.type_htm;
		} else {
			return R.drawable.type_unknown;
		}
	}

	/**
	 * Returns the live backing list, not a copy. It is null until setEntities is first called.
	 */
	public ArrayList<DocumentDocsEntity> getItems () {
		return entities;
	}

	public void bindItem (final DocumentRecyclerAdapter.DocumentViewHolder holder, final int position) {
		DocumentDocsEntity entity = entities.get(position);

		holder.icon.setImageResource(getFileIconRes(entity));
		holder.title.setText(entity.getDocumentName());
		// The holder tag is read back in onClick. Every row must be bound before it can be
		// clicked, or the cast fails on a null tag.
		holder.itemView.setTag(holder);
	}

	public void setListener (final DocumentRecyclerAdapter.OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The old list is cleared unless it is the same instance as the new one, so a list obtained
	 * earlier from getItems is emptied. Passing null leaves the adapter with zero rows.
	 */
	public void setEntities (final ArrayList<DocumentDocsEntity> newEntities) {
		List<DocumentDocsEntity> oldEntities = entities;

		entities = newEntities;

		if (oldEntities != null && oldEntities != entities) {
			oldEntities.clear();
		}

		notifyDataSetChanged();
	}

	public DocumentRecyclerAdapter.DocumentViewHolder createDocumentViewHolder (ViewGroup parent, int viewType) {
		// Inflating with the parent but without attaching gives the row the RecyclerView layout
		// params the holder adjusts.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document_docs_entity_delete, parent, false);

		// One listener is shared by all rows. The position comes from the holder tag set in
		// bindItem.
		view.setOnClickListener(this);
		return new DocumentRecyclerAdapter.DocumentViewHolder(view);
	}

	@Override
	public int getItemCount () {
		// Null entities count as an empty list, so the adapter can be attached before any data is
		// set.
		if (entities == null) {
			return 0;
		} else {
			return entities.size();
		}
	}

	@Override
	public long getItemId (final int position) {
		return 0;
	}

	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
		bindItem((DocumentRecyclerAdapter.DocumentViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		return createDocumentViewHolder(parent, viewType);
	}

	@Override
	public void onClick (View view) {
		if (listener != null) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
			// and that value is passed to the listener unchanged.
			listener.onItemClick(view, ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition());
		}
	}

	public static interface OnItemClickListener {
		public void onItemClick (View view, int position);
	}
}
