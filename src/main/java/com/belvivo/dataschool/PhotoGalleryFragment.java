/*
 * Pages through an album's photos full screen, starting at the "index" argument, with a title of
 * the 1-based position over the total. index follows swipes through the page listener and is the
 * photo the title delete button acts on. deleteCurrentPhoto sends a delete request with code 14,
 * and a matching response removes that thumb, moves index, and resets the pager. The adapter reads
 * the shared thumbs list directly, so resetting it shows the shorter list. With no photos, the
 * no-data view is shown and the delete button is hidden.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AlbumThumb;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class PhotoGalleryFragment extends CommonFragment {
	private ArrayList<AlbumThumb>	thumbs			= new ArrayList<AlbumThumb>();
	private String					albumName;
	private ViewPager				pager			= null;
	private TextView				titleLabel		= null;
	private PhotoPagerAdapter		adapter			= null;
	/**
	 * Becomes -1 once the last photo is removed, and onClick then skips deleting.
	 */
	private int						index			= 0;
	private View					noDataContainer	= null;

	private void layoutViews() {
		adaptView(720, rootView, R.id.gallery_no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, R.id.gallery_no_data_textView, 45, null);
		adaptView(720, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.title_right_btn:
				if (index >= 0) {
					deleteCurrentPhoto();
				}
				break;

			default:
				break;
		}
	}
	
	void deleteCurrentPhoto() {
		showProgress(false);
		ApiClient client = new ApiClient(getActivity());
		// Shows progress first, then sends the album name and the current thumb's detail id.
		client.deleteAlbumImage(handler, 14, ++requestCount, albumName, thumbs.get(index).getAlbumDetailRefId());
	}
	
	@Override
	public void onMessageReceived(Message msg, ServerResponse res) {
		switch (msg.what) {
			case 14:
				hideProgress();
				if (res.getErrorCode() == 10000) {
					// The index steps back one, except at 0, where it stays on the photo that
					// moves into slot 0. Example: deleting index 3 of 5 leaves index 2, and the
					// title reads "3/4".
					thumbs.remove(index);
					if (thumbs.size() == 0) {
						index = -1;
					}
					else if (index != 0) {
						index--;
					}
					// The delete button stays only while photos remain and canDeleteImages() is true.
					setTitleBar(true, String.format("%d/%d", index + 1, thumbs.size()), (thumbs.size() > 0 && AppStorage
						.getSchoolProfile(getActivity()).canDeleteImages()) ? getString(R.string.delete) : null);
					
					// Setting the same adapter again makes the pager rebuild its pages from the
					// shortened list.
					pager.setAdapter(adapter);
					if (index >= 0) {
						pager.setCurrentItem(index);
					}
					noDataContainer.setVisibility(thumbs.size() == 0 ? View.VISIBLE : View.GONE);

					// After a successful delete, a MainActivity host is told
					// setClassInfoMissing(true); other hosts are left alone.
					CommonActivity parentActivity = (CommonActivity) getActivity();
					if (parentActivity instanceof MainActivity) {
						((MainActivity) parentActivity).setClassInfoMissing(true);
					}
				}
				else {
					// Any other error code shows the server message and leaves thumbs unchanged.
					showMessageDialog(res.getErrorMessage());
				}
				break;

			default:
				break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		// Replaces the empty default list with the list passed in the arguments.
		thumbs = getArguments().getParcelableArrayList("thumbs");
		albumName = getArguments().getString("album", "");
		titleLabel = (TextView) findView(R.id.title_label);
		pager = (ViewPager) findView(R.id.gallery_viewPager);
		adapter = new PhotoPagerAdapter();
		pager.setAdapter(adapter);
		// Defaults to 0 when the argument is absent.
		index = getArguments().getInt("index");
		pager.setCurrentItem(index);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps index on the visible page so delete acts on it, and updates the title text
				// directly.
				index = position;
				titleLabel.setText(String.format("%d/%d", position + 1, thumbs.size()));
			}
		});
		noDataContainer = findView(R.id.no_data_container);
		noDataContainer.setVisibility(thumbs.size() == 0 ? View.VISIBLE : View.GONE);

		// The title is 1-based, e.g. "1/5" for index 0. The delete button shows only when there are
		// photos, as after a delete.
		setTitleBar(true, String.format("%d/%d", index + 1, thumbs.size()), (thumbs.size() > 0 && AppStorage
			.getSchoolProfile(getActivity()).canDeleteImages()) ? getString(R.string.delete) : null);
		layoutViews();
		
		return rootView;
	}

	public class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page object is the view itself, so it is removed directly.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return thumbs == null ? 0 : thumbs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new Fresco view that loads the thumb's image URL, fits it centered,
			// and shows a progress bar while loading.
			com.facebook.drawee.view.SimpleDraweeView photoView = new com.facebook.drawee.view.SimpleDraweeView(container.getContext());
			photoView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
				.setUri(Uri.parse(thumbs.get(position).getImageUrl())).build());
			photoView.setHierarchy(new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(
					container.getResources())
					.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER).setProgressBarImage(new com.facebook.drawee.drawable.ProgressBarDrawable()).build());
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
