/*
 * Shows album thumbnails in a sectioned RecyclerView, grouped by category: each distinct
 * getThumbnailCategory value becomes one section, with a header showing the category and cells
 * showing its thumbnails. The constructor and setAlbums both rebuild the albumsByFolder map. Each
 * per-section callback finds its section by walking the map's key set to the sectionIndex-th key,
 * so section order is HashMap iteration order, not the order of the input list. Cell clicks go to
 * the fragment passed in, which is set as the listener on every cell view.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.AlbumThumb;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumFolderAdapter extends SectionedRecyclerViewAdapter {

	/**
	 * Set as the click listener on each cell view when its holder is created.
	 */
	private CommonFragment clickListener;
	/**
	 * Holds the list instance passed in. The constructor replaces the initial empty list, so this
	 * becomes null when null is passed; getThumbCount handles that case.
	 */
	private ArrayList<AlbumThumb> albums = new ArrayList<AlbumThumb>();
	/**
	 * Maps each category to its thumbnails in input order. Example: categories A, B, A give two
	 * sections, with A holding the first and third thumbnails.
	 */
	private HashMap<String, ArrayList<AlbumThumb>> albumsByFolder = new HashMap<String, ArrayList<AlbumThumb>>();
	/**
	 * Read only when a cell is bound, so a change reaches only rows bound after it.
	 */
	private boolean clickEnabled = true;
	// The cells show no selection mark, so select mode changes nothing on screen.
	private boolean selectMode;

	public AlbumFolderAdapter(CommonFragment clickListener, ArrayList<AlbumThumb> albums) {
		this.clickListener = clickListener;
		this.albums = albums;
		// Group the thumbnails by their category, one section per category
		if (this.albums != null && this.albums.size() > 0) {
			for (AlbumThumb album : this.albums) {
				ArrayList<AlbumThumb> list = albumsByFolder.get(album.getThumbnailCategory());
				if (list == null) {
					list = new ArrayList<AlbumThumb>();
					list.add(album);
					albumsByFolder.put(album.getThumbnailCategory(), list);
				} else {
					list.add(album);
				}
			}
		}
	}

	@Override
	public int getSectionCount() {
		return albumsByFolder == null ? 0 : albumsByFolder.size();
	}

	@Override
	public int getItemCount(int sectionIndex) {
		// Counts positions in key-set order. The bind methods do the same walk, which keeps
		// counts, headers and cells on the same category as long as the map is not changed between
		// calls.
		int j = 0;
		for (String section : albumsByFolder.keySet()) {
			if (j == sectionIndex) {
				return albumsByFolder.get(section).size();
			}
			j++;
		}
		return 0;
	}

	@Override
	public void onBindHeaderViewHolder(SectionedViewHolder holder, int sectionIndex, boolean expanded) {
		HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
		int j = 0;
		for (String section : albumsByFolder.keySet()) {
			if (j == sectionIndex) {
				headerViewHolder.titleTextView.setText(section);
				return;
			}
			j++;
		}

	}

	@Override
	public void onBindFooterViewHolder(SectionedViewHolder holder, int sectionIndex) {

	}

	@Override
	public void onBindViewHolder(SectionedViewHolder holder, int sectionIndex, int relativePosition, int absolutePosition) {
		ThumbViewHolder viewHolder = (ThumbViewHolder) holder;
		int j = 0;
		for (String section : albumsByFolder.keySet()) {
			if (j == sectionIndex) {
				ArrayList<AlbumThumb> list = albumsByFolder.get(section);
				// relativePosition indexes into this section's list, whose size getItemCount
				// reported.
				AlbumThumb thumb = list.get(relativePosition);
				viewHolder.thumbnail.setImageURI(Uri.parse(thumb.getThumbnailUrl()));
				// Holders are recycled, so the tag is rewritten on every bind to the thumbnail now
				// shown.
				viewHolder.thumbnail.setTag(thumb);
				// Overrides the clickable flag that setOnClickListener turned on in the holder, so
				// a disabled cell ignores taps.
				viewHolder.itemView.setClickable(clickEnabled);
				return;
			}
			j++;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSectionViewHolder(parent, viewType);
	}

	public SectionedViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
		SectionedViewHolder holder;
		switch (viewType) {
			// Only these two view types are built; any other view type yields a null holder.
			case -2: {
				View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumb_header, parent, false);
				holder = new HeaderViewHolder(v1);
				break;
			}
			case -1: {
				View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_albumfolder, parent, false);
				holder = new ThumbViewHolder(v1, clickListener);
				break;
			}
			default:
				holder = null;
		}
		return holder;
	}

	/**
	 * Regroups from scratch. The map is cleared first so categories absent from the new list lose
	 * their sections, then notifyDataSetChanged redraws everything.
	 */
	public void setAlbums(ArrayList<AlbumThumb> albums) {
		this.albums = albums;
		albumsByFolder.clear();
		if (this.albums != null && this.albums.size() > 0) {
			for (AlbumThumb album : this.albums) {
				ArrayList<AlbumThumb> list = albumsByFolder.get(album.getThumbnailCategory());
				if (list == null) {
					list = new ArrayList<AlbumThumb>();
					list.add(album);
					albumsByFolder.put(album.getThumbnailCategory(), list);
				} else {
					list.add(album);
				}
			}
		}
		notifyDataSetChanged();
	}

	public ArrayList<AlbumThumb> getAlbums() {
		return albums;
	}

	/**
	 * Counts thumbnails across all sections, not the number of sections.
	 */
	public int getThumbCount() {
		return albums == null ? 0 : albums.size();
	}

	/**
	 * Does not notify the adapter, so rows already on screen keep their old clickable state until
	 * they are rebound.
	 */
	public void setClickEnabled(boolean clickEnabled) {
		this.clickEnabled = clickEnabled;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public static class HeaderViewHolder extends SectionedViewHolder {
		final TextView titleTextView;

		HeaderViewHolder(View v) {
			super(v);
			titleTextView = (TextView) v.findViewById(R.id.title_textView);
			ImageHelper.setTextSizeAndText(720, v, R.id.title_textView, 32, null);
			ImageHelper.setViewLayout(720, v, R.id.title_textView, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0);
		}
	}

	public static class ThumbViewHolder extends SectionedViewHolder {
		final SimpleDraweeView thumbnail;
		final CommonFragment clickListener;

		ThumbViewHolder(View v, CommonFragment clickListener) {
			super(v);
			thumbnail = (SimpleDraweeView) v.findViewById(R.id.thumbnail);
			this.clickListener = clickListener;
			v.setOnClickListener(this.clickListener);
			ImageHelper.setViewLayout(720, v, R.id.thumbnail, 232, 232, 0, 0, 0, 0, 0, 0, 0, 0);
		}
	}
}
