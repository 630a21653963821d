/*
 * Shows one homework notice together with a single student's reply to it, in teacher or student
 * mode as read from the stored school profile. onCreateView finds and sizes the views, then either
 * requests the detail from the server or redraws the notice and reply already held in fields. The
 * server answer arrives in onMessageReceived, which parses it into notice and homeworkJob and then
 * calls showTeacherData and showStudentData. Taps go through onClick, which plays voice
 * attachments, asks for confirmation before deleting or modifying a reply, or swaps in the
 * scoring, editing or statistics screen on the back stack. The loading flag keeps a second detail
 * request from starting while one is pending.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AppraiseData;
import com.belvivo.dataschool.data.ClassNotice;
import com.belvivo.dataschool.data.HomeworkAttachment;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.data.StudentJob;
import com.belvivo.dataschool.data.TagItem;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkDetailReplyFragment extends CommonFragment {

    /**
     * Used as the log tag and also as the back stack name for every screen this fragment opens.
     */
    private static final String TAG                                  = HomeworkDetailReplyFragment.class.getSimpleName();

    public SimpleDraweeView authorImage;
    public TextView        authorName;
    public TextView        submitTime;
    public TextView        titleText;
    public TextView        contentText;
    private ImageAdapter   photosAdapter;
    private GridView       photosGrid;

    /**
     * Holds the URL of the notice's first voice attachment as its view tag; onClick passes the
     * view itself to SoundPlayer.
     */
    private View           voiceIconContainer                       = null;
    private TextView       voiceLengthText                          = null;                      // 录音时长

    public SimpleDraweeView studentImage;
    public TextView         studentName;
    public TextView         studentTime;
    public TextView         studentReplyTitle;
    public TextView         studentReplyContent;
    private ImageAdapter    studentPhotosAdapter;
    private GridView        studentPhotosGrid;

    private View            studentVoiceIconContainer                = null;
    private TextView        studentVoiceLengthText                   = null;                      // 录音时长

    private SwipeRefreshLayout   swipeLayout;
    /**
     * Set when loadData starts a detail request and cleared when response 69 arrives. While it is
     * set, further refreshes are ignored.
     */
    private boolean        loading;
    private UserSession    userInfo;
    /**
     * Kept across view recreation, so returning from another screen can redraw without a request.
     * It stays null until a successful detail response contains a Notice.
     */
    private ClassNotice    notice                                   = null;
    /**
     * The student's reply, or null when the response has no job. When it is null, showStudentData
     * hides the reply section and, for students, shows the bottom button again.
     */
    private StudentJob     homeworkJob                              = null;
    /**
     * The pending confirmation dialog. Each confirm listener acts only while this is non-null and
     * clears it first, so a second tap on the same dialog does nothing.
     */
    private Dialog         confirmDialog                            = null;
    /**
     * Read from the arguments only in teacher mode; loadData and openScoreScreen take the class
     * notice id and student id from it. In student mode it stays null.
     */
    private HomeworkReplyItemData homeworkReply                     = null; // 老师模式下，回复布置的数据携带

    /**
     * Builds a non-deletable tag with white text on the praise background. Each label is also
     * logged as a warning.
     */
    private Tag createPraiseTag(String label){
        Logger.logWarn(TAG, label);
        Tag tag = new TagItem(label);
        tag.tagTextColor = 0xffffffff;
        tag.isDeletable = false;
        tag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_praise_bg);
        return tag;
    }

    /**
     * Works like createPraiseTag but uses black text on the criticize background, so the two kinds
     * of remark look different.
     */
    private Tag createCriticizeTag(String label){
        Logger.logWarn(TAG, label);
        Tag tag = new TagItem(label);
        tag.tagTextColor = 0xff000000;
        tag.isDeletable = false;
        tag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_criticize_bg);
        return tag;
    }

    /**
     * Finds the notice views and sets up the three-column photo grid. The adapter is created only
     * once and reused when the view is rebuilt, so it keeps its paths until showTeacherData
     * replaces them.
     */
    private void initTeacherViews() {
        authorImage = (SimpleDraweeView) findView(R.id.author_imageView);
        authorName = (TextView) findView(R.id.author_name_textView);
        submitTime = (TextView) findView(R.id.submit_time_textView);
        titleText = (TextView) findView(R.id.title_textView);
        contentText = (TextView) findView(R.id.content_textView);

        photosGrid = (GridView) findView(R.id.photos);
        photosGrid.setNumColumns(3);
        photosGrid.setVerticalSpacing(designToPx(getResources(), 16, 720));

        if (photosAdapter == null) {
            photosAdapter = new ImageAdapter(getActivity(), null, 175, false);
        }
        photosGrid.setAdapter(photosAdapter);
        // A tap opens the preview at the tapped position over the adapter's full list of paths.
        photosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openImagePreview(photosAdapter.getPaths(), null, position);
            }
        });

        voiceIconContainer = findView(R.id.voice_icon_container);
        voiceLengthText = (TextView) findView(R.id.voice_length_textView);
    }

    /**
     * Mirrors initTeacherViews for the reply section, using its own adapter and grid.
     */
    private void initStudentViews() {
        studentImage = (SimpleDraweeView) findView(R.id.student_imageView);
        studentName = (TextView) findView(R.id.student_name_textView);
        studentTime = (TextView) findView(R.id.student_time_textView);
        studentReplyTitle = (TextView) findView(R.id.student_reply_title_textView);
        studentReplyContent = (TextView) findView(R.id.student_reply_content_textView);

        studentPhotosGrid = (GridView) findView(R.id.student_reply_photos);
        studentPhotosGrid.setNumColumns(3);
        studentPhotosGrid.setVerticalSpacing(designToPx(getResources(), 16, 720));

        if (studentPhotosAdapter == null) {
            studentPhotosAdapter = new ImageAdapter(getActivity(), null, 175, false);
        }
        studentPhotosGrid.setAdapter(studentPhotosAdapter);
        studentPhotosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openImagePreview(studentPhotosAdapter.getPaths(), null, position);
            }
        });

        studentVoiceIconContainer = findView(R.id.student_reply_voice_icon_container);
        studentVoiceLengthText = (TextView) findView(R.id.student_reply_voice_length_textView);
    }

    /**
     * Reads notice without a null check, so notice must already be set. Only the first voice
     * attachment is offered, and its URL is kept as the container's view tag for SoundPlayer.
     */
    private void showTeacherData() {
        findView(R.id.teacher_main_container).setVisibility(View.VISIBLE);
        authorImage.setImageURI(Uri.parse(notice.getTeacherIcon()));
        authorName.setText(notice.getTeacherName());
        submitTime.setText(notice.getDate());
        titleText.setText(notice.getTitle());
        contentText.setText(notice.getContent());

        if (notice.getVoices().size() > 0) {
            HomeworkAttachment attachmentItem = notice.getVoices().get(0);
            voiceIconContainer.setTag(attachmentItem.getUrl());
            voiceIconContainer.setVisibility(View.VISIBLE);
            voiceLengthText.setText(attachmentItem.getDuration());
        } else {
            voiceIconContainer.setVisibility(View.GONE);
        }

        // The grid is resized after the paths change because updatePhotoGrid works out the height
        // from the adapter's new count.
        photosAdapter.setPaths(notice.getImgs());
        updatePhotoGrid(photosAdapter, R.id.photos);
    }

    /**
     * Draws the reply section from homeworkJob. With no reply, the section is hidden and only a
     * student gets the bottom button back. With a reply, the bottom button is hidden for both
     * roles.
     */
    private void showStudentData() {
        if (homeworkJob == null) {
            findView(R.id.student_main_container).setVisibility(View.GONE);
            if (userInfo.isStudent()) { // 尚无回复时显示底部按钮
                findView(R.id.bottom_btn_container).setVisibility(View.VISIBLE);
            }
        } else {
            findView(R.id.student_main_container).setVisibility(View.VISIBLE);
            findView(R.id.bottom_btn_container).setVisibility(View.GONE); // 已有回复时隐藏底部按钮

            studentImage.setImageURI(Uri.parse(homeworkJob.getStudentIcon()));
            studentName.setText(homeworkJob.getStudentName());
            studentTime.setText(homeworkJob.getDate());
            studentReplyTitle.setText(homeworkJob.getTitle());
            studentReplyContent.setText(homeworkJob.getContent());

            // Only the first voice attachment is shown. Its URL is stored as the container's view
            // tag, and SoundPlayer.play receives that view when it is tapped. With no voices, the
            // container is hidden.
            if (homeworkJob.getVoices().size() > 0) {
                HomeworkAttachment attachmentItem = homeworkJob.getVoices().get(0);
                studentVoiceIconContainer.setTag(attachmentItem.getUrl());
                studentVoiceIconContainer.setVisibility(View.VISIBLE);
                studentVoiceLengthText.setText(attachmentItem.getDuration());
            } else {
                studentVoiceIconContainer.setVisibility(View.GONE);
            }

            studentPhotosAdapter.setPaths(homeworkJob.getImgs());
            updatePhotoGrid(studentPhotosAdapter, R.id.student_reply_photos);

            // An appraisal locks the reply: onClick refuses modify and delete whenever getAppraise
            // is non-null.
            AppraiseData appraise = homeworkJob.getAppraise();
            if (appraise != null) { // 存在评议数据，则显示评议内容
                if (userInfo.isTeacher()) { // 已评议，老师模式下隐藏打分按钮
                    findView(R.id.do_score_textView).setVisibility(View.GONE);
                }

                findView(R.id.appraise_container).setVisibility(View.VISIBLE);
                // Star n is selected when the score exceeds n minus 1. A score of 3 selects stars
                // one to three and leaves four and five unselected. A score of 0 selects none, and
                // any score above 4 selects all five.
                findView(R.id.star_one_imageView).setSelected(appraise.getScore() > 0);
                findView(R.id.star_two_imageView).setSelected(appraise.getScore() > 1);
                findView(R.id.star_three_imageView).setSelected(appraise.getScore() > 2);
                findView(R.id.star_four_imageView).setSelected(appraise.getScore() > 3);
                findView(R.id.star_five_imageView).setSelected(appraise.getScore() > 4);

                // The tag lists are built now and captured by the delayed runnable below.
                final ArrayList<Tag> praiseTags = new ArrayList<>();
                for(int i = 0; i < appraise.getGoodAppraises().size(); i++){
                    praiseTags.add(createPraiseTag(appraise.getGoodAppraises().get(i)));
                }

                final ArrayList<Tag> criticizeTags = new ArrayList<>();
                for(int i = 0; i < appraise.getBadAppraises().size(); i++){
                    criticizeTags.add(createCriticizeTag(appraise.getBadAppraises().get(i)));
                }

                // The tags are added to the two TagViews 200 ms later through the fragment's
                // handler. The views are looked up again inside the runnable when it runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TagView praiseTagView = (TagView) findView(R.id.praise_tagView);
                        TagView criticizeTagView = (TagView) findView(R.id.criticize_tagView);
                        praiseTagView.addTags(praiseTags);
                        criticizeTagView.addTags(criticizeTags);
                    }
                }, 200);

                TextView commentText = (TextView) findView(R.id.teacher_comment_textView);
                if (!TextUtils.isEmpty(appraise.getComment())) {
                    // The blue span covers the formatted text from its start over the teacher
                    // name's length plus 3 characters. For a 4-character name, that is characters
                    // 0 to 6, since the end index 7 is exclusive.
                    String comment = String.format(getString(R.string.teacher_comment), notice.getTeacherName(), appraise.getComment());
                    SpannableStringBuilder builder = new SpannableStringBuilder(comment);
                    ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#2b2b85"));
                    builder.setSpan(blueSpan, 0, notice.getTeacherName().length() + 3 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commentText.setText(builder);
                } else {
                    // Clearing the text stops a comment from an earlier response from staying on
                    // the reused view after a reload.
                    commentText.setText("");
                }
            } else { // 不存在评议时，老师模式下显示打分按钮
                findView(R.id.appraise_container).setVisibility(View.GONE);
                if(userInfo.isTeacher()){
                    findView(R.id.do_score_textView).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Requests the notice detail and its reply under request code 69; onMessageReceived handles
     * the answer.
     */
    private void loadData(){
        if(loading)
            return;

        // Teacher mode needs the reply item from the arguments. Without it, nothing is requested
        // and loading stays false, so the spinner is never started.
        if (userInfo.isTeacher()) {
            if (homeworkReply == null) {
                Logger.logErrorMessage(TAG, "Teacher mode but mHomeworkReplyItemData is null");
                return;
            }

            loading = true;
            // Posting defers setRefreshing to the layout's message queue rather than calling it
            // directly during view setup.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
            // Teacher mode asks for the student named by the passed reply item, within the current
            // class name.
            new ApiClient(getActivity()).getStudentNoticeDetail(handler, 69, ++requestCount, homeworkReply.getClassNoticeRefId(), homeworkReply.getSUserRefId(), userInfo.getCurrentClass(getActivity()).getClassName());
        } else {
            loading = true;
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
            // Student mode uses the RefID argument as the notice id and the stored user's own ref
            // id as the student.
            Bundle arguments = getArguments();
            new ApiClient(getActivity()).getStudentNoticeDetail(handler, 69, ++requestCount, arguments.getString("RefID"), AppStorage.getUserInfo(getActivity()).getUserRefId(), userInfo.getCurrentClass(getActivity()).getClassName());
        }
    }

    /**
     * Opens the scoring screen for this reply. It reads homeworkJob for the job id and
     * homeworkReply for the class notice id; the first is set only after a reply loads, and the
     * second only in teacher mode.
     */
    private void openScoreScreen() {
        HomeworkRemarkingFragment remarkingFragment = new HomeworkRemarkingFragment();
        Bundle bundle = new Bundle();

        HomeworkReplyItemData replyItem = new HomeworkReplyItemData();
        replyItem.setJobRefId(homeworkJob.getJobRefId());
        replyItem.setClassNoticeRefId(homeworkReply.getClassNoticeRefId()); // 老师查看的回复布置，需要使用传入的ClassNoticeRefid
        ArrayList<HomeworkReplyItemData> replyItems = new ArrayList<>();
        replyItems.add(replyItem);

        // The scoring screen receives a list with one item, keyed by the item class's simple name.
        bundle.putParcelableArrayList(HomeworkReplyItemData.class.getSimpleName(), replyItems);
        remarkingFragment.setArguments(bundle);

        // Because this replaces content_main and adds to the back stack, Back recreates this
        // fragment's view. onCreateView then reuses notice and homeworkJob unless the visible flag
        // asks for a reload.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_main, remarkingFragment, HomeworkRemarkingFragment.class.getSimpleName());
        ft.addToBackStack(TAG);
        ft.commit();
    }

    /**
     * Opens the reply editor with only the notice id, for a student who has not replied yet.
     */
    private void openEditScreen() {
        HomeworkReplyFragment editFragment = new HomeworkReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RefID", notice.getClassNoticeRefId()); // 学生查看的回复布置，需要使用推文的refId
        editFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_main, editFragment, HomeworkReplyFragment.class.getSimpleName());
        ft.addToBackStack(TAG);
        ft.commit();
    }

    private void openModifyScreen() {
        HomeworkReplyFragment editFragment = new HomeworkReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RefID", notice.getClassNoticeRefId()); // 学生查看的回复布置，需要使用推文的refId
        // Unlike openEditScreen, this also passes the existing reply as JSON text under the
        // StudentJob class name.
        bundle.putString(StudentJob.class.getSimpleName(), homeworkJob.toJson().toString());
        editFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_main, editFragment, HomeworkReplyFragment.class.getSimpleName());
        ft.addToBackStack(TAG);
        ft.commit();
    }

    /**
     * Opens the teacher's statistics screen with the notice id and the unread, read, reply and
     * marking counts from the last loaded notice.
     */
    private void openStatisticsScreen() {
        HomeworkStatisticsFragment statisticsFragment = new HomeworkStatisticsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RefID", notice.getClassNoticeRefId());
        bundle.putInt("Unread", notice.getUnread());
        bundle.putInt("Read", notice.getRead());
        bundle.putInt("Reply", notice.getReply());
        bundle.putInt("Marking", notice.getMarking());
        statisticsFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_main, statisticsFragment, HomeworkStatisticsFragment.class.getSimpleName());
        ft.addToBackStack(TAG);
        ft.commit();
    }

    /**
     * Sizes every section, then sets the bottom button's text and background by role. The button's
     * clicks go to onClick, which opens statistics for a teacher and the editor for a student.
     */
    private void layoutViews() {
        layoutAuthorSection();
        layoutStudentSection();
        layoutAppraiseSection();

        // Layout bottom button
        adaptView(720, rootView, R.id.bottom_btn_container, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10);
        adaptView(720, rootView, R.id.bottom_btn_textView, 0, 108, 14, 14, 14, 0, 0, 0, 0, 0);
        TextView bottomBtn = (TextView) findView(R.id.bottom_btn_textView);
        bottomBtn.setOnClickListener(this);
        if (userInfo.isTeacher()) {
            adaptTextView(720, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_check_reply));
            bottomBtn.setBackgroundResource(R.drawable.homework_check_reply_bg_selector);
        } else {
            adaptTextView(720, rootView, R.id.bottom_btn_textView, 42, getString(R.string.homework_edit));
            bottomBtn.setBackgroundResource(R.drawable.homework_edit_bg_selector);
        }

    }

    /**
     * Sizes the notice header, text and voice button, and sends the voice container's clicks to
     * onClick.
     */
    private void layoutAuthorSection() {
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
    }

    private void layoutStudentSection() {
        adaptView(720, rootView, R.id.student_main_container, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
        adaptView(720, rootView, R.id.student_container, 0, 114, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.student_imageView, 84, 84, 16, 0, 30, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.student_name_textView, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.student_name_textView, 34, null);
        adaptView(720, rootView, R.id.student_time_textView, 0, 0, 0, 72, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.student_time_textView, 24, null);

        // The role decides which controls the reply header has: teachers get the scoring button,
        // while students get the delete and modify icons. The controls for the other role are
        // hidden.
        if (userInfo.isTeacher()) { // 教师模式
            findView(R.id.delete_imageView).setVisibility(View.GONE);
            findView(R.id.modify_imageView).setVisibility(View.GONE);
            adaptView(720, rootView, R.id.do_score_textView, 150, 70, 0, 0, 20, 0, 0, 0, 0, 0);
            adaptTextView(720, rootView, R.id.do_score_textView, 34, null);
            findView(R.id.do_score_textView).setOnClickListener(this);
        } else { // 学生模式
            findView(R.id.do_score_textView).setVisibility(View.GONE);
            adaptView(720, rootView, R.id.delete_imageView, 66, 66, 0, 0, 10, 10, 6, 6, 6, 6);
            findView(R.id.delete_imageView).setOnClickListener(this);
            adaptView(720, rootView, R.id.modify_imageView, 66, 66, 0, 0, 20, 10, 10, 10, 10, 10);
            findView(R.id.modify_imageView).setOnClickListener(this);
        }

        adaptView(720, rootView, R.id.student_reply_content_container, 0, 0, 0, 0, 0, 0, 64, 0, 64, 0);
        adaptView(720, rootView, R.id.student_reply_title_textView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.student_reply_title_textView, 34, null);
        adaptView(720, rootView, R.id.student_reply_content_textView, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10);
        adaptTextView(720, rootView, R.id.student_reply_content_textView, 32, null);

        adaptView(720, rootView, R.id.student_reply_voice_icon_container, 180, 80, 24, 10, 0, 10, 20, 0, 20, 0);
        findView(R.id.student_reply_voice_icon_container).setOnClickListener(this);
        adaptView(720, rootView, R.id.student_reply_voice_imageView, 60, 60, 0, 0, 10, 0, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.student_reply_voice_length_textView, 30, null);
    }

    private void layoutAppraiseSection() {
        adaptView(720, rootView, R.id.appraise_container, 0, 0, 0, 10, 0, 0, 20, 20, 20, 20);
        adaptTextView(720, rootView, R.id.star_label_textView, 34, null);
        layoutStarIcon(R.id.star_one_imageView);
        layoutStarIcon(R.id.star_two_imageView);
        layoutStarIcon(R.id.star_three_imageView);
        layoutStarIcon(R.id.star_four_imageView);
        layoutStarIcon(R.id.star_five_imageView);

        adaptTextView(720, rootView, R.id.teacher_comment_textView, 32, null);
    }

    private void layoutStarIcon(int starIconId) {
        adaptView(720, rootView, starIconId, 86, 72, 0, 0, 0, 0, 14, 0, 14, 14);
    }

    /**
     * Shows the grid only when the adapter has photos, and sets an explicit height that fits every
     * row.
     */
    private void updatePhotoGrid(ImageAdapter imageAdapter, int gridId) {
        int photoCount = imageAdapter.getCount();
        if (photoCount == 0) {
            if (findView(gridId).getVisibility() == View.VISIBLE)
                findView(gridId).setVisibility(View.GONE);
        } else {
            if (findView(gridId).getVisibility() != View.VISIBLE)
                findView(gridId).setVisibility(View.VISIBLE);
            // Rows round up. Four photos give 4 / 3 = 1, plus 1 for the remainder, so 2 rows and a
            // height of 2 * 175 + 1 * 16 = 366. Three photos give 1 row of 175. The 175 and 16
            // match the value passed to the adapters and the vertical spacing set in the init
            // methods.
            int row = photoCount / 3 + ((photoCount % 3 == 0) ? 0 : 1);
            int imageHeight = 175;
            int verticalPixels = 16;
            int gridHeight = row * imageHeight + (row - 1) * verticalPixels;
            Logger.logWarn(TAG, "row = " + row + ", height = " + gridHeight);
            adaptView(720, rootView, gridId, 0, gridHeight, 14, 10, 14, 10, 0, 0, 0, 0);
        }
    }

    /**
     * Handles the two request codes this fragment sends: 69 for the detail load and 70 for
     * deleting the reply. An error code other than 10000 shows the server message. Any exception
     * is logged and stops the refresh spinner.
     */
    @Override
    public void onMessageReceived(Message message, ServerResponse result) {
        try {
            switch (message.what) {
                case 69:
                    loading = false;
                    if (result.getErrorCode() != 10000) {
                        showMessageDialog(result.getErrorMessage());
                    } else {
                        // A missing "Notice" keeps the previous notice. Only the first entry of
                        // "Jobs" is used. A missing or empty array clears homeworkJob, so a reply
                        // deleted elsewhere is no longer shown.
                        JSONObject jsonNotice = JsonUtils.getJsonObject(result.getBody(), "Notice");
                        if (jsonNotice != null)
                            notice = new ClassNotice(jsonNotice);

                        JSONArray jsonJobs = JsonUtils.getJsonArray(result.getBody(), "Jobs");
                        if(jsonJobs != null && jsonJobs.length() > 0) {
                            // If the first job cannot be parsed, homeworkJob keeps its previous
                            // value and the section is redrawn from that.
                            try {
                                homeworkJob = new StudentJob(jsonJobs.getJSONObject(0));
                            }catch (JSONException e){
                                Logger.logErrorMessage(TAG, e.toString());
                            }
                        } else {
                            homeworkJob = null;
                        }

                        showTeacherData();
                        showStudentData();
                    }
                    // The spinner is stopped after both success and error.
                    swipeLayout.setRefreshing(false);
                    break;
                case 70:
                    // Ends the progress indicator that was shown when the delete was confirmed.
                    hideProgress();
                    if (result.getErrorCode() != 10000) {
                        showMessageDialog(result.getErrorMessage());
                    } else {
                        Fragment listFragment = getFragmentManager().findFragmentByTag(HomeworkListFragment.class.getSimpleName());
                        if (listFragment instanceof HomeworkListFragment) {
                            ((HomeworkListFragment) listFragment).setUserVisible(true); // 设置为可见，下次进入的时候可以刷新底部数字
                        }

                        // On success, the toast shows the server's text from the same error
                        // message field.
                        Toast.makeText(getActivity(), result.getErrorMessage(), Toast.LENGTH_LONG).show();

                        // Clearing the job redraws the reply section as empty, which brings back
                        // the bottom edit button for a student.
                        homeworkJob = null;
                        showStudentData();
                    }
                    break;
            }
        }catch (Exception e){
            Logger.logErrorMessage(TAG, e.toString());
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, and then the click is dispatched by view id.
        super.onClick(v);
        switch (v.getId()){
            case R.id.student_reply_voice_icon_container: //播放学生语音回复
            case R.id.voice_icon_container: //播放老师语音备注
               // Both voice containers carry their attachment URL as the view tag, set in the show
               // methods, so the same call serves either one.
               SoundPlayer.getInstance().play(v);
                break;
            case R.id.bottom_btn_textView:
                if (userInfo.isTeacher()) {
                    openStatisticsScreen();
                } else {
                    openEditScreen();
                }
                break;
            case R.id.do_score_textView:
                openScoreScreen();
                break;
            case R.id.modify_imageView:
                // Modify and delete are allowed only while the reply has no appraisal; otherwise a
                // message says the reply cannot be changed.
                if(homeworkJob.getAppraise() == null){
                    final String message = getString(R.string.confirm_modify_homework_reply);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                // The editor opens only after the user confirms.
                                openModifyScreen();
                            }
                        }
                    };

                    // The returned dialog is kept so the listener can tell whether it is still
                    // pending.
                    confirmDialog = showSimpleDialog(message, onClickListener);
                }else{
                    showMessageDialog(getString(R.string.cannot_modify_delete_homework_reply));
                }
                break;
            case R.id.delete_imageView:
                if(homeworkJob.getAppraise() == null){
                    final String message = getString(R.string.confirm_delete_homework_reply);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                                // 删除操作
                                showProgress();
                                // The reply is handled by case 70 in onMessageReceived.
                                // showProgress is ended there through hideProgress.
                                new ApiClient(getActivity()).deleteStudentJobReply(handler, 70, ++requestCount, homeworkJob.getJobRefId());
                            }
                        }
                    };

                    confirmDialog = showSimpleDialog(message, onClickListener);
                }else{
                    showMessageDialog(getString(R.string.cannot_modify_delete_homework_reply));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The school profile decides the role for the whole screen. It is read before any view
        // setup because layout and loading both branch on it.
        userInfo = AppStorage.getSchoolProfile(getActivity());
        rootView = inflater.inflate(R.layout.fragment_homework_detail_reply,
                container, false);

        if(userInfo.isTeacher()) {
            homeworkReply = getArguments().getParcelable(HomeworkReplyItemData.class.getSimpleName());//教师模式下，通过从作业回复布置页面传递进来的参数得到当前项
        }

        // Views must be found before layoutViews and the show methods run, because those
        // use the fields set here.
        initTeacherViews();
        initStudentViews();

        swipeLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logWarn(TAG, "onRefresh");
                loadData();
            }
        });

        // Both roles take the title from the Title argument.
        setTitleBar(true, getArguments().getString("Title"), null);
        layoutViews();

        if (isUserVisible() || notice == null) { // 数据为空或页面被设置为可见时，重新从服务器拉取
            loadData();

            if(isUserVisible()) {// 重置可见标志
                setUserVisible(false);

                // 这里再通知一下父页面，数字可能变了
                Fragment listFragment = getFragmentManager().findFragmentByTag(HomeworkListFragment.class.getSimpleName());
                if (listFragment instanceof HomeworkListFragment) {
                    ((HomeworkListFragment) listFragment).setUserVisible(true); // 设置为可见，下次进入的时候可以刷新底部数字
                }

                Fragment statisticsFragment = getFragmentManager().findFragmentByTag(HomeworkStatisticsFragment.class.getSimpleName());
                if (statisticsFragment instanceof HomeworkStatisticsFragment) {
                    ((HomeworkStatisticsFragment) statisticsFragment).setUserVisible(true); // 设置为可见，下次进入的时候可以刷新底部数字
                }

            }
        }else{
            // Reached only when notice is already set and no reload was flagged, so the held data
            // is redrawn at once without a request.
            showTeacherData();
            showStudentData();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops any playing voice when the view goes away. An exception from the player is ignored
        // so teardown continues.
        super.onDestroyView();

        try {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {
        }
    }
}
