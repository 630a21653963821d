/*
 * Shows one homework notice and lets the user act on it. On the first view creation it asks
 * ApiClient for the notice detail with request code 65. onMessageReceived parses the reply into a
 * ClassNotice kept in detail, and showDetail then fills in the author, the text, the first voice
 * clip and the photo grid. Both detail and the photo adapter stay on the fragment instance, so a
 * recreated view is redrawn from them without a new request. The loading flag blocks overlapping
 * requests until the reply arrives. The bottom button sends teachers to the statistics page and
 * other users to the reply editor, passing the notice's RefID to either one.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ClassNotice;
import com.belvivo.dataschool.data.HomeworkAttachment;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class HomeworkDetailFragment extends CommonFragment {
    public SimpleDraweeView authorAvatar;
    public TextView authorName, submitTimeView, titleView, contentView;
    private SwipeRefreshLayout refreshLayout = null;
    private boolean loading = false;
    private GridView photoGrid = null;
    private ImageAdapter photoAdapter = null;
    private UserSession userInfo = null;

    private View voiceContainer = null;
    private TextView voiceLengthView = null;

    private ClassNotice detail = null;

    /**
     * Requires detail to be non-null and the views to be bound by onCreateView. Only the first
     * voice attachment is shown. Its URL is stored as the container's tag, and that container view
     * is what onClick passes to SoundPlayer.play.
     */
    private void showDetail() {
        findView(R.id.homework_detail_main_container).setVisibility(View.VISIBLE);
        authorAvatar.setImageURI(Uri.parse(detail.getTeacherIcon()));
        authorName.setText(detail.getTeacherName());
        submitTimeView.setText(detail.getDate());
        titleView.setText(detail.getTitle());
        contentView.setText(detail.getContent());
        if (detail.getVoices().size() > 0) {
            HomeworkAttachment voice = detail.getVoices().get(0);
            voiceContainer.setTag(voice.getUrl());
            voiceContainer.setVisibility(View.VISIBLE);
            voiceLengthView.setText(voice.getLength());
        } else {
            voiceContainer.setVisibility(View.GONE);
        }

        // The paths must be set before updateGridHeight, because the height is computed from the
        // adapter's item count.
        photoAdapter.setPaths(detail.getImgs());
        updateGridHeight();
    }

    private void loadDetail() {
        // A second swipe while a request is pending is ignored. The flag is cleared only when
        // onMessageReceived sees code 65.
        if (loading) return;

        loading = true;
        // The call is posted so that the spinner starts after the layout pass, since this can run
        // from inside onCreateView.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        Bundle args = getArguments();
        ++requestCount;
        // Code 65 must match the check in onMessageReceived. The notice id comes from the "RefID"
        // argument and the class name from the profile's current class.
        new ApiClient(getActivity()).getTeacherNoticeDetail(handler,
                65,
                requestCount,
                args.getString("RefID"),
                userInfo.getCurrentClass(getActivity()).getClassName());
    }

    /**
     * Replaces the main content with the reply editor for this notice. The unnamed back stack
     * entry lets Back return here, where the kept detail is redrawn without reloading.
     */
    private void openEditor() {
        Fragment fragment = new HomeworkReplyFragment();
        Bundle args = new Bundle();
        args.putString("RefID", detail.getClassNoticeRefId());
        fragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Hands the statistics page the notice id and the four status counts read from the loaded
     * notice. Its fragment tag is the statistics class's simple name.
     */
    private void openCheckReply() {
        Fragment fragment = new HomeworkStatisticsFragment();
        Bundle args = new Bundle();
        args.putString("RefID", detail.getClassNoticeRefId());
        args.putInt("Unread", detail.getUnread());
        args.putInt("Read", detail.getRead());
        args.putInt("Reply", detail.getReply());
        args.putInt("Marking", detail.getMarking());
        fragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment, HomeworkStatisticsFragment.class.getSimpleName());
        // Entry named TAG can be popped by name to return to this detail page.
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    /**
     * Computes the grid height in 720-wide design units: rows round count/3 up, and each row is
     * 175 tall with 16 between rows. For example, 4 photos give 2 rows, so the height is 2*175 +
     * 16 = 366. The 175 and 16 are the item size given to ImageAdapter and the vertical spacing
     * set on the grid in onCreateView.
     */
    private void updateGridHeight() {
        int count = photoAdapter.getCount();
        int rows = (count / 3) + (count % 3 == 0 ? 0 : 1);
        int height = rows * 175 + (rows - 1) * 16;
        Logger.logWarn(TAG, "row = " + rows + ", height = " + height);
        adaptView(720, rootView, R.id.photos, 0, height, 14, 10, 14, 10, 0, 0, 0, 0);
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse result) {
        try {
            // Responses to other request codes are not meant for this page and leave the loading
            // flag untouched.
            if (msg.what != 65) return;
            loading = false;
            // 10000 is the success code. On any other code the server's message is shown and the
            // previous detail stays on screen.
            if (result.getErrorCode() != 10000)
                showMessageDialog(result.getErrorMessage());
            else {
                detail = new ClassNotice(result.getBody());
                showDetail();
            }

            // Skipped if showDetail throws; the catch then stops the spinner.
            refreshLayout.setRefreshing(false);
        } catch (Exception e) {
            Logger.logErrorMessage(TAG, e.toString());
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bottom_btn_textView:
                // Teachers open the reply statistics and other users open the reply editor. Both
                // read fields of detail.
                if (userInfo.isTeacher()) {
                    openCheckReply();
                } else
                    openEditor();
                break;
            case R.id.voice_icon_container:
                // The clicked container carries the voice URL in its tag, which showDetail set.
                SoundPlayer.getInstance().play(v);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_homework_detail, container, false);

        authorAvatar = (SimpleDraweeView) findView(R.id.author_imageView);
        authorName = (TextView) findView(R.id.author_name_textView);
        submitTimeView = (TextView) findView(R.id.submit_time_textView);
        titleView = (TextView) findView(R.id.title_textView);
        contentView = (TextView) findView(R.id.content_textView);

        userInfo = AppStorage.getSchoolProfile(getActivity());
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                loadDetail();

            }
        });
        photoGrid = (GridView) findView(R.id.photos);
        photoGrid.setNumColumns(3);
        // The spacing of 16 design units is the same 16 that updateGridHeight adds between rows.
        photoGrid.setVerticalSpacing(designToPx(getResources(), 16, 720));
        // The adapter is created only once per fragment instance, so its photo paths survive a
        // view being recreated.
        if (photoAdapter == null)
            photoAdapter = new ImageAdapter(getActivity(), null, 175, false);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openImagePreview(photoAdapter.getPaths(), null, position);
            }
        });
        voiceContainer = findView(R.id.voice_icon_container);
        voiceLengthView = (TextView) findView(R.id.voice_length_textView);
        setTitleBar(true, getArguments().getString("Title"), null);
        layoutViews();
        // The first creation fetches from the server. A later recreation, such as coming back from
        // the back stack, redraws the kept detail instead.
        if (detail == null)
            loadDetail();
        else
            showDetail();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Stops any voice clip when the view goes away. Errors from the player are swallowed
            // so that teardown continues.
            SoundPlayer.getInstance().stop();
        } catch (Exception ignored) {

        }
    }

    private static final String TAG = HomeworkDetailFragment.class.getSimpleName();

    /**
     * Sizes, margins and text sizes are given in units of a 720-wide design and scaled by
     * adaptView and adaptTextView. Also wires the voice and bottom button click listeners to
     * onClick.
     */
    private void layoutViews() {
        adaptView(720, rootView, R.id.author_container, 0, 114, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.author_imageView, 84, 84, 16, 0, 30, 0, 0, 0, 0, 0);

        adaptView(720, rootView, R.id.author_name_textView, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.author_name_textView, 34, null);

        adaptView(720, rootView, R.id.submit_time_textView, 0, 0, 0, 72, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.submit_time_textView, 24, null);

        adaptView(720, rootView, R.id.content_container, 0, 0, 0, 0, 0, 0, 64, 0, 64, 0);
        adaptView(720, rootView, R.id.title_textView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.title_textView, 34, null);

        adaptView(720, rootView, R.id.content_textView, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
        adaptTextView(720, rootView, R.id.content_textView, 32, null);

        adaptView(720, rootView, R.id.voice_icon_container, 180, 80, 24, 10, 0, 10, 20, 0, 20, 0);
        findView(R.id.voice_icon_container).setOnClickListener(this);
        adaptView(720, rootView, R.id.voice_imageView, 60, 60, 0, 0, 10, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.voice_length_textView, 30, null);

        // Bottom button
        adaptView(720, rootView, R.id.bottom_btn_container, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10);
        adaptView(720, rootView, R.id.bottom_btn_textView, 0, 108, 14, 14, 14, 0, 0, 0, 0, 0);
        TextView bottomBtn = (TextView) findView(R.id.bottom_btn_textView);
        bottomBtn.setOnClickListener(this);
        // Handle teacher and student different
        if (userInfo.isTeacher()) {
            adaptTextView(720, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_check_reply));
            bottomBtn.setBackgroundResource(R.drawable.homework_check_reply_bg_selector);
        } else {
            adaptTextView(720, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_edit));
            bottomBtn.setBackgroundResource(R.drawable.homework_edit_bg_selector);
        }

    }
}
