/*
 * Shows four pages of homework reply lists in a ViewPager, each a HomeworkReplyListFragment given
 * its page index as "Type" and this fragment's "RefID", and labels each tab with a count. The
 * counts start as Integer.MIN_VALUE. On the first view creation they are filled from the "Unread",
 * "Read", "Reply" and "Marking" arguments. A response with code 65, which loadStats requests, or
 * any setter replaces them later. currentTab is kept in step by both tab clicks through selectTab
 * and swipes through the page listener, and updateTabIndicators marks the matching tab view. The
 * adapter and counts outlive the view, so a later onCreateView reuses the existing pages and
 * refreshes the stats instead of adding tabs.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ClassNotice;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class HomeworkStatisticsFragment extends CommonFragment {
	private final static String TAG =  HomeworkStatisticsFragment.class.getSimpleName();
	private View				unreadTab		= null;
	private View				waitReplyTab	= null;
	private View				waitScoreTab	= null;
	private View				scoreDoneTab	= null;
	private ViewPager			pager			= null;
	/**
	 * -1 means no tab has been chosen yet; setupTabs then selects tab 0.
	 */
	private int					currentTab		= -1;

	private ReplyListPagerAdapter
								pagerAdapter	= null;
	private TextView			unreadLabel		= null;
	private TextView			waitReplyLabel	= null;
	private TextView			waitScoreLabel	= null;
	private TextView			scoreDoneLabel	= null;
	/**
	 * MIN_VALUE marks a count as not yet known, so onCreateView reads the argument only once and a
	 * recreated view keeps the latest counts.
	 */
	private int					unreadCount		= Integer.MIN_VALUE;
	private int					waitReplyCount	= Integer.MIN_VALUE;
	private int					waitScoreCount	= Integer.MIN_VALUE;
	private int					scoreDoneCount	= Integer.MIN_VALUE;
	private UserSession		session;

	private void layoutTabItem(int containerId, int indicatorId, int labelId) {
		adaptView(720, rootView, containerId, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
		adaptView(720, rootView, indicatorId, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0);
		adaptTextView(720, rootView, labelId, 30, null);
	}

	/**
	 * Each page takes RefID from this fragment's arguments. The page index equals the call order,
	 * which onCreateView keeps equal to type 0 through 3.
	 */
	private void addTab(HomeworkReplyListFragment fragment, int type) {
		Bundle args = new Bundle();
		args.putInt("Type", type);
		args.putString("RefID", this.getArguments().getString("RefID"));
		args.putString("Title", getString(R.string.homework_check_reply));
		fragment.setArguments(args);
		pagerAdapter.getFragments().add(fragment);
	}

	/**
	 * Returns early when the tab is already current. pager must already be set. setCurrentItem
	 * also fires onPageSelected, which sets the same tab again.
	 */
	private void selectTab(int tab) {
		if (currentTab == tab) {
			return;
		}

		currentTab = tab;
		updateTabIndicators();
		pager.setCurrentItem(tab);
	}

	/**
	 * Each label is its name followed by the count in parentheses, e.g. "(3)". This needs the
	 * labels bound in onCreateView, and every setter calls it.
	 */
	void updateCounts() {
		unreadLabel.setText(getString(R.string.homework_unread) + "(" + unreadCount + ")");
		waitReplyLabel.setText(getString(R.string.homework_wait_reply) + "(" + waitReplyCount + ")");
		waitScoreLabel.setText(getString(R.string.homework_wait_score) + "(" + waitScoreCount + ")");
		scoreDoneLabel.setText(getString(R.string.homework_score_done) + "(" + scoreDoneCount + ")");
	}

	/**
	 * Indexes 0 to 3 match the page order set in onCreateView.
	 */
	private void updateTabIndicators() {
		unreadTab.setSelected(currentTab == 0);
		waitReplyTab.setSelected(currentTab == 1);
		waitScoreTab.setSelected(currentTab == 2);
		scoreDoneTab.setSelected(currentTab == 3);
	}

	private void setupTabs() {
		layoutTabItem(R.id.unread_container, R.id.unread_indicator, R.id.unread_textView);
		layoutTabItem(R.id.wait_reply_container, R.id.wait_reply_indicator, R.id.wait_reply_textView);
		layoutTabItem(R.id.wait_score_container, R.id.wait_score_indicator, R.id.wait_score_textView);
		layoutTabItem(R.id.score_done_container, R.id.score_done_indicator, R.id.score_done_textView);

		if (currentTab == -1) {
			selectTab(0);
		}
	}

	/**
	 * The "marking" count is the one shown on the score-done tab.
	 */
	public int getMarkingCount() {
		return scoreDoneCount;
	}

	public void setMarkingCount(int scoreDoneCount) {
		this.scoreDoneCount = scoreDoneCount;
		updateCounts();
	}

	@Override
	public void onMessageReceived(Message msg, ServerResponse res) {
		try {
			switch (msg.what) {
				case 65:
					// Only request code 65, the one loadStats uses, and only error code 10000
					// update the counts. Unread goes to the unread tab, read to wait-reply, reply
					// to wait-score and marking to score-done. Other codes are ignored, and any
					// exception is logged, not rethrown.
					if (res.getErrorCode() == 10000) {
						ClassNotice classNotice = new ClassNotice(res.getBody());
						unreadCount = classNotice.getUnread();
						waitReplyCount = classNotice.getRead();
						waitScoreCount = classNotice.getReply();
						scoreDoneCount = classNotice.getMarking();
						updateCounts();
					}
					break;
				default:
					break;
			}
		}
		catch (Exception ex) {
			Logger.logErrorMessage(TAG, ex.toString());
		}
	}

	public int getReadCount() {
		return waitReplyCount;
	}

	public void setReadCount(int waitReplyCount) {
		this.waitReplyCount = waitReplyCount;
		updateCounts();
	}

	public int getReplyCount() {
		return waitScoreCount;
	}

	public void setReplyCount(int waitScoreCount) {
		this.waitScoreCount = waitScoreCount;
		updateCounts();
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
		updateCounts();
	}

	/**
	 * Uses the same RefID as the pages, plus the current class name. Each call increments
	 * requestCount, and the reply reaches onMessageReceived through handler.
	 */
	public void loadStats() {
		Bundle args = this.getArguments();
		ApiClient client = new ApiClient(getActivity());
		client.getTeacherNoticeDetail(handler, 65, ++requestCount, args.getString("RefID"), session
			.getCurrentClass(getActivity()).getClassName());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.unread_container:
				selectTab(0);
				break;
			case R.id.wait_reply_container:
				selectTab(1);
				break;
			case R.id.wait_score_container:
				selectTab(2);
				break;
			case R.id.score_done_container:
				selectTab(3);
				break;
			case R.id.title_right_btn:
			case R.id.title_right_second_btn:
				try {
					// The title buttons are forwarded only while tab 2 is current, and any
					// exception from the page is swallowed.
					if (currentTab == 2) {
						pagerAdapter.getFragment(currentTab).onClick(v);
					}
				}
				catch (Exception e) {
				}
				break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.logWarn(TAG, "onCreateView"); 
		session = AppStorage.getSchoolProfile(getActivity());
		rootView = inflater.inflate(R.layout.fragment_homework_check_reply, container, false);
		unreadTab = findView(R.id.unread_container);
		unreadTab.setOnClickListener(this);
		waitReplyTab = findView(R.id.wait_reply_container);
		waitReplyTab.setOnClickListener(this);
		waitScoreTab = findView(R.id.wait_score_container);
		waitScoreTab.setOnClickListener(this);
		scoreDoneTab = findView(R.id.score_done_container);
		scoreDoneTab.setOnClickListener(this);
		unreadLabel = (TextView) findView(R.id.unread_textView);
		waitReplyLabel = (TextView) findView(R.id.wait_reply_textView);
		waitScoreLabel = (TextView) findView(R.id.wait_score_textView);
		scoreDoneLabel = (TextView) findView(R.id.score_done_textView);

		if (pagerAdapter == null) {
			pagerAdapter = new ReplyListPagerAdapter(this.getChildFragmentManager(),
					new ArrayList<HomeworkReplyListFragment>());
		}
		// Pages are added only the first time. On a recreated view, if the fragment is
		// user-visible, it reloads the stats and marks the current page visible.
		if (pagerAdapter.getCount() == 0) {
			addTab(new HomeworkReplyListFragment(), 0);
			addTab(new HomeworkReplyListFragment(), 1);
			addTab(new HomeworkReplyListFragment(), 2);
			addTab(new HomeworkReplyListFragment(), 3);
		}
		else {
			if (isUserVisible()) {
				setUserVisible(false);
				loadStats();
				pagerAdapter.getFragment(currentTab).setUserVisible(true);
			}
		}
		pager = (ViewPager) findView(R.id.check_reply_pager);
		pager.setAdapter(pagerAdapter);
		// On the first creation currentTab is still -1 here; ViewPager clamps a negative item to
		// the first page, and setupTabs then selects 0.
		pager.setCurrentItem(currentTab);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Swipes write currentTab directly, so a later selectTab for the same tab returns
				// early.
				currentTab = position;
				updateTabIndicators();
			}

		});

		setTitleBar(true, getString(R.string.homework_check_reply), null);
		// Runs after the pager is set, because selectTab uses it.
		setupTabs();

		Bundle args = getArguments();
		// A missing argument gives 0.
		if (unreadCount == Integer.MIN_VALUE) {
			unreadCount = args.getInt("Unread", 0);
		}
		if (waitReplyCount == Integer.MIN_VALUE) {
			waitReplyCount = args.getInt("Read", 0);
		}
		if (waitScoreCount == Integer.MIN_VALUE) {
			waitScoreCount = args.getInt("Reply", 0);
		}
		if (scoreDoneCount == Integer.MIN_VALUE) {
			scoreDoneCount = args.getInt("Marking", 0);
		}
		updateCounts();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the selected state to the tab views on resume.
		updateTabIndicators();
	}

}
