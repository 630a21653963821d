/*
 * Feeds a caller-supplied list of HomeworkReplyListFragment pages to a FragmentStatePagerAdapter.
 * The list is kept and returned as given, so the pager shows whatever it holds. An index past the
 * end returns null, and a null list counts as 0 pages.
 */
package com.belvivo.dataschool;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ReplyListPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<HomeworkReplyListFragment> fragments = null;

    public ReplyListPagerAdapter(FragmentManager fm, ArrayList<HomeworkReplyListFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public HomeworkReplyListFragment getFragment(int position) {
        if (fragments != null && fragments.size() > position) {
            return fragments.get(position);
        }

        return null;
    }

    public ArrayList<HomeworkReplyListFragment> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        if (fragments != null) {
            return fragments.size();
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    /**
     * Reports a page's index in the list, using equals, or POSITION_NONE when it is no longer
     * there, which tells the pager to drop it on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).equals(object)) {
                return i;
            }
        }
        return POSITION_NONE;
    }
}
