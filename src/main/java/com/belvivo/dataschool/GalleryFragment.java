/*
 * Shows a swipeable full-screen gallery of either picked images or image URL strings, both passed
 * in the fragment arguments, and opens it at the page given by the "index" argument. The inner
 * pager adapter reads the fragment's images and urls fields directly, and images wins whenever it
 * is non-null. onCreateView has to fill both lists before it sets the adapter, because getCount
 * and instantiateItem read them. Page changes update currentIndex and rewrite a "page/total"
 * label.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends CommonFragment {
    /**
     * Picked images from the arguments; when non-null, every adapter method uses it and ignores
     * urls.
     */
    private ArrayList<Image> images;
    /**
     * Image URL strings, used only when images is null.
     */
    private ArrayList<String> urls;

    private ViewPager viewPager = null;
    private TextView titleLabel = null;

    // Main image view pager controller class.
    public class ImagePagerAdapter extends PagerAdapter {

        /**
         * Removes the view that instantiateItem returned; this works because isViewFromObject
         * treats that view itself as the page key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            // Counts images when present, otherwise urls; both inner branches give the size of
            // urls, so an empty list yields 0 pages.
            if (images != null) {
                return images.size();
            } else {
                if (urls.size() == 0) {
                    return 0;
                } else {
                    return urls.size();
                }
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // A new drawee view is built for every page; views are not reused across pages.
            com.facebook.drawee.view.SimpleDraweeView image = new com.facebook.drawee.view.SimpleDraweeView(container.getContext());
            String imagePath = null;
            if (images != null) {
                // A picked image's path is read from its path field.
                imagePath = images.get(position).path;
            } else {
                if (urls != null) {
                    imagePath = urls.get(position);
                }
            }
            // Empty paths give a page with nothing added to the container. A picked image's path is
            // a plain file path, so it becomes a file URI; a URL is parsed as it is.
            if (TextUtils.isEmpty(imagePath) == false) {
                Uri uri = images != null ? Uri.fromFile(new File(imagePath)) : Uri.parse(imagePath);
                image.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri).build());
                // FIT_CENTER shows the whole image within the page while keeping its aspect ratio,
                // and a progress bar is drawn while the image loads.
                image.setHierarchy(new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(container.getResources())
                        .setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER)
                        .setProgressBarImage(new com.facebook.drawee.drawable.ProgressBarDrawable())
                        .build());
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Returned even when it was not added to the container, so destroyItem and
            // isViewFromObject still get a matching object.
            return image;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    private ImagePagerAdapter pagerAdapter = null;
    /**
     * Zero-based index of the page on screen, seeded from the "index" argument and then updated on
     * every page selection.
     */
    private int currentIndex = 0;

    private void setup() {
    }

    //================================
    // - Start of onCreateView
    //================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        // Show content

        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        // The bundle keys are the simple class names, so callers must store the lists under
        // "Image" and "String".
        images = getArguments().getParcelableArrayList(Image.class.getSimpleName());
        urls = getArguments().getStringArrayList(String.class.getSimpleName());

        titleLabel = (TextView) findView(R.id.title_label);
        viewPager = (ViewPager)findView(R.id.gallery_viewPager);
        // Created only after both lists are read, since the pager asks the adapter for its count
        // as soon as it is attached.
        pagerAdapter = new GalleryFragment.ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        currentIndex = getArguments().getInt("index");
        // Called after setAdapter so the requested index can be checked against the adapter's
        // count.
        viewPager.setCurrentItem(currentIndex);
        // The listener is added after the initial jump, so the starting title comes from
        // setTitleBar below and not from onPageSelected.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentIndex = i;
                // Shown 1-based: selecting page i = 2 of 5 images gives "3/5".
                titleLabel.setText(String.format("%d/%d", i+1, pagerAdapter.getCount()));
            }
        });

        // Initial title with the same format; for example index 0 with 4 images gives "1/4".
        setTitleBar(true, String.format("%d/%d", currentIndex+1, pagerAdapter.getCount()), null);

        setup();

        return rootView;
    }

    //================================
    // - Start of onClick
    //================================

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    //================================
    // - Start of onMessageReceived
    //================================

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {

    }
}
