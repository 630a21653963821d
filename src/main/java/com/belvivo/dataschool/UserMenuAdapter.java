/*
 * Backs the navigation drawer list. Position 0 is a header showing the profile picture, user name
 * and current class from the stored session. Later positions show DrawerMenuItem rows with an
 * icon, a title and an unread dot. Every row inflates one layout that holds both the header part
 * and the option part, and getView shows one part and hides the other by position.
 * setAvailableHeight sets minRows so that blank, disabled rows pad the list to fill the drawer.
 * Clicks on the header's controls go to the MainActivity passed in.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.DrawerMenuItem;
import com.belvivo.dataschool.data.UnreadCounts;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserMenuAdapter extends BaseAdapter {

    /**
     * Starts at 1, the header alone, until setAvailableHeight computes a value from the real
     * drawer height.
     */
    private int minRows = 1;
    private MainActivity activity;
    private DrawerMenuItem[] items;
    public UserMenuAdapter (MainActivity activity, DrawerMenuItem[] items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Both the header and option parts are scaled, because any recycled view may later show either
     * one. Sizes are in units of a 720-wide design: a 280-unit header background, a 142-unit
     * avatar and 96-unit option rows. The clickable parts send their clicks to the activity.
     */
    private void setupViews(View view) {
        ImageHelper.setViewLayout(720, view, R.id.drawer_top_bg_imageView, 0, 280, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setViewLayout(720, view, R.id.profile_pic, 142, 142, 30, 176, 0, 0, 0, 0, 0, 0);
        view.findViewById(R.id.profile_pic).setOnClickListener(activity);

        ImageHelper.setViewLayout(720, view, R.id.username_textView, 0, 0, 186, 224, 0, 0, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(720, view, R.id.username_textView, 36, null);

        ImageHelper.setViewLayout(720, view, R.id.camera_imageView, 44, 44, 184, 290, 0, 0, 0, 0, 0, 0);
        view.findViewById(R.id.camera_imageView).setOnClickListener(activity);

        ImageHelper.setViewLayout(720, view, R.id.classname_textView, 0, 0, 250, 294, 0, 0, 0, 0, 20, 0);
        TextView classNameTextView = (TextView) view.findViewById(R.id.classname_textView);
        classNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(activity.getResources(), 28,720));
        classNameTextView.setOnClickListener(activity);

        view.findViewById(R.id.drawer_setting_container).setOnClickListener(activity);
        ImageHelper.setViewLayout(720, view, R.id.drawer_setting_container, 0, 0, 0, 0, 6, 0, 20, 10, 20, 10);

        ImageHelper.setViewLayout(720, view, R.id.drawer_setting_imageView, 42, 42, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageHelper.setTextSizeAndText(720, view, R.id.drawer_setting_textView, 20, null);

        ImageHelper.setViewLayout(720, view, R.id.option_container, 0, 96, 0, 0, 0, 0, 0, 0, 0, 0);

        ImageHelper.setViewLayout(720, view, R.id.user_menu_divider, 0, 0, 90, 0, 0, 0, 0, 0, 0, 0);

        ImageHelper.setViewLayout(720, view, R.id.user_menu_imageView, 46, 46, 20, 0, 0, 0, 0, 0, 0, 0);

        ImageHelper.setViewLayout(720, view, R.id.title, 0, 0, 96, 0, 0, 0, 0, 0, 20, 0);
        ImageHelper.setTextSizeAndText(720, view, R.id.title, 30, null);

        ImageHelper.setViewLayout(720, view, R.id.unread, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0);



        view.findViewById(R.id.refresh_imageView).setOnClickListener(activity);
        ImageHelper.setViewLayout(720, view, R.id.refresh_imageView, 78, 78, 0, 207, 10, 0, 10, 10, 10, 10);

    }

    /**
     * Row count is the height left after the 350-unit header, divided by the 96-unit row height,
     * plus one. For example, with 1200 units available, (1200-350)/96 = 8, giving 9 rows.
     */
    public void setAvailableHeight(int availableHeight) {
        int optionContainerHeight = ImageHelper.scaleToWidth(activity.getResources(), 96,  720);
        int optionsHeight = availableHeight - ImageHelper.scaleToWidth(activity.getResources(), 350, 720);
        // Integer division drops the remainder, so space left over that is smaller than a full row
        // does not add a row.
        minRows = optionsHeight / optionContainerHeight + 1;
        notifyDataSetChanged();
    }

    /**
     * Only views inflated after this call have their click listeners wired to the new activity;
     * rows already inflated keep the previous one.
     */
    public void setActivity(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Shows the dot only when the item's unread value is 1 and the read-log flag matching its key
     * also equals 1. For example, an item with key Album and unread 1 shows the dot when
     * getAlbumIsRead() is 1 and hides it when it is 0. Any other key, a null item or a null read
     * log hides the dot. INVISIBLE keeps the dot's space, so titles stay aligned.
     */
    public void updateBadge(UserMenuHolder menuHolder, DrawerMenuItem item) {
        UnreadCounts unreadCounts = activity.getReadLog();
        int isUnread = 0;
        if (unreadCounts != null && item != null) {
            int unRead = item.getUnread();

            if (unRead == 1) {
                if ("ClassNotice".equals(item.getKey()) && unreadCounts.getNoticeIsRead() == 1) {
                    isUnread = 1;
                } else if ("SchoolNew".equals(item.getKey()) && unreadCounts.getNewsIsRead() == 1) {
                    isUnread = 1;
                } else if ("Album".equals(item.getKey()) && unreadCounts.getAlbumIsRead() == 1) {
                    isUnread = 1;
                }
            }
        }
        menuHolder.unreadDot.setVisibility(isUnread == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setItems(DrawerMenuItem[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public DrawerMenuItem[] getItems(){
        return this.items;
    }

    /**
     * Indexes items directly. getItem shifts the position down by one because list position 0 is
     * the header.
     */
    public DrawerMenuItem getItemAt(int position) {
        return this.items[position];
    }

    public class UserMenuHolder {
        RelativeLayout headContainer;
        SimpleDraweeView profilePic;
        TextView username;
        TextView className;
        RelativeLayout optionContainer;
        SimpleDraweeView menuIcon;
        TextView menuTitle;
        ImageView unreadDot;
    }


    @Override
    public int getCount() {
        // With fewer items than minRows, the count stays at minRows and the gap is filled with
        // blank rows. Otherwise the count is one header plus one row per item.
        int count = minRows;
        // For example, with minRows 9 and 5 items the count is 9: the header, 5 items and 3 blank
        // rows. With 12 items the count is 13.
        if(items != null && items.length >= minRows ){
            count = items.length + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        UserMenuHolder menuHolder = null;
        if(view == null){
            menuHolder = new UserMenuHolder();
            // Inflated without a parent, so the view gets no list layout params of its own; they
            // are set explicitly below on every call.
            view  = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_user_menu, null);

            menuHolder.headContainer = (RelativeLayout)view.findViewById(R.id.drawer_head_container);
            menuHolder.profilePic = (SimpleDraweeView)view.findViewById(R.id.profile_pic);
            menuHolder.username = (TextView)view.findViewById(R.id.username_textView);
            menuHolder.className = (TextView)view.findViewById(R.id.classname_textView);
            menuHolder.optionContainer = (RelativeLayout)view.findViewById(R.id.option_container);
            menuHolder.menuIcon = (SimpleDraweeView)view.findViewById(R.id.user_menu_imageView);
            menuHolder.unreadDot = (ImageView) view.findViewById(R.id.unread);
            menuHolder.menuTitle = (TextView)view.findViewById(R.id.title);
            setupViews(view);
            view.setTag(menuHolder);
        }else{
            menuHolder = (UserMenuHolder)view.getTag();
        }

        AbsListView.LayoutParams layoutParams;
        // The header is 350 design units high and option rows are 96, the same heights
        // setAvailableHeight uses.
        if(position == 0){
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageHelper.scaleToWidth(activity.getResources(), 350, 720));
            menuHolder.headContainer.setVisibility(View.VISIBLE);
            menuHolder.optionContainer.setVisibility(View.GONE);

            // With no stored session, the header fields are left as they are; with no current
            // class, the class name is left as it is.
            UserSession session = AppStorage.getSchoolProfile(activity);
            if(session != null){
                menuHolder.profilePic.setImageURI(Uri.parse(session.getAvatarUrl()));
                menuHolder.username.setText(session.getUserName());
                ClassInfo classInfo = session.getCurrentClass(activity);
                if (classInfo != null) {
                    menuHolder.className.setText(classInfo.getClassName());
                }
            }

        }else{
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageHelper.scaleToWidth(activity.getResources(), 96, 720));
            menuHolder.headContainer.setVisibility(View.GONE);
            menuHolder.optionContainer.setVisibility(View.VISIBLE);
            // Positions 1 to items.length map to items[position-1]. Later positions are padding
            // rows with an empty title, a hidden icon and no dot.
            if(items!=null && position<= items.length){
                DrawerMenuItem item = items[position-1];
                if (item != null) {
                    menuHolder.menuTitle.setText(item.getTitle());
                    menuHolder.menuIcon.setVisibility(View.VISIBLE);
                    menuHolder.menuIcon.setImageURI(Uri.parse(item.getIconUrl()));
                    updateBadge(menuHolder, item);
                }
            }else{
                menuHolder.menuTitle.setText("");
                menuHolder.menuIcon.setVisibility(View.INVISIBLE);
                updateBadge(menuHolder, null);
            }
        }

        view.setLayoutParams(layoutParams);


        return view;
    }

    @Override
    public boolean isEnabled(int position){
        // Only rows backed by a menu item can be tapped; the header and the padding rows cannot.
        return position!=0 && items!=null && items.length >= position;
    }
}
