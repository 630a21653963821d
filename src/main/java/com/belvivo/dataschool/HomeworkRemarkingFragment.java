/*
 * Builds a screen for grading one or more homework replies with a star score, praise and criticism
 * tags, and a free-text remark, then submits them to the server. onCreateView inflates the layout,
 * reads the reply items from the arguments, applies sizing, lights the stars and requests the tag
 * vocabulary under request code 67. onMessageReceived turns that response into selectable tags.
 * Tapping the title bar's right button opens a confirm dialog; confirming collects the selections
 * and sends them under request code 72. When 72 comes back with error code 10000, two other
 * fragments are flagged visible and the screen navigates back.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.tagview.TagView;
import com.cunoraz.tagview.Tag;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.data.TagItem;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkRemarkingFragment extends CommonFragment {
    private static final String LOG_TAG = HomeworkRemarkingFragment.class.getSimpleName();

    /**
     * Each star's selected state shows whether the current score reaches that star; refreshStars
     * sets all five together.
     */
    private ImageView starOneImageView;
    private ImageView starTwoImageView;
    private ImageView starThreeImageView;
    private ImageView starFourImageView;
    private ImageView starFiveImageView;
    private TagView praiseTagView;
    private TagView criticizeTagView;

    /**
     * Comes from the arguments and may stay null; on submit, each item contributes its job ref id,
     * and the first item supplies the class notice ref id.
     */
    private ArrayList<HomeworkReplyItemData> homeworkReplyItems;
    /**
     * Ranges from 0 to 5. It starts at 5, so the first refreshStars call in onCreateView lights
     * every star.
     */
    private int starScore = 5;
    /**
     * Filled from the response to request 67 and never cleared; onCreateView requests the tags
     * again only while either this list or criticizeList is empty.
     */
    private ArrayList<String> praiseList = new ArrayList<>();
    private ArrayList<String> criticizeList = new ArrayList<>();
    private EditText contentEditText = null;

    /**
     * Kept so the confirm handler can dismiss it and reset it to null; after that, the handler's
     * body does nothing on a later call.
     */
    private Dialog confirmDialog = null;

    /**
     * Tags are built non-deletable so a tap only toggles selection. The selector background
     * follows the selected state that the praise tag click listener sets.
     */
    private TagItem createPraiseTag(String text) {
        TagItem tag = new TagItem(text);
        tag.tagTextColor = ContextCompat.getColor(getActivity(), R.color.homework_praise_fontcolor_selector); //设置字体颜色
        tag.isDeletable = false;
        tag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_praise_bg_selector); //设置标签背景
        return tag;
    }

    private TagItem createCriticizeTag(String text) {
        TagItem tag = new TagItem(text);
        tag.tagTextColor = ContextCompat.getColor(getActivity(), R.color.homework_criticize_fontcolor_selector); //设置字体颜色
        tag.isDeletable = false;
        tag.background = ContextCompat.getDrawable(getActivity(), R.drawable.homework_criticize_bg_selector); //设置标签背景
        return tag;
    }

    /**
     * Lights the first starScore stars. For example, starScore 3 selects stars one to three and
     * clears four and five; starScore 0 clears all five. It also hides the soft keyboard, so a
     * star tap closes it.
     */
    private void refreshStars() {
        hideSoftKeyboard();
        starOneImageView.setSelected(starScore>0);
        starTwoImageView.setSelected(starScore>1);
        starThreeImageView.setSelected(starScore>2);
        starFourImageView.setSelected(starScore>3);
        starFiveImageView.setSelected(starScore>4);
    }

    /**
     * Sends the star's clicks to this fragment's onClick, where the view id sets starScore.
     */
    private void initStarView(int id) {
        findView(id).setOnClickListener(this);
        adaptView(720, rootView, id, 96, 96, 0, 0, 0, 0, 16, 16, 16, 16);
    }

    /**
     * Every call passes rootView, so this must run after rootView is inflated in onCreateView.
     * Every call also passes 720 as its first argument.
     */
    private void applyLayout() {
        adaptView(720, rootView, R.id.star_container, 0, 110, 0, 0, 0, 0, 0, 0, 0 ,0);
        adaptView(720, rootView, R.id.star_label_textView, 0, 0, 48, 0, 16, 0, 0 , 0, 0, 0);
        adaptTextView(720, rootView, R.id.star_label_textView, 34, null);
        initStarView(R.id.star_one_imageView);
        initStarView(R.id.star_two_imageView);
        initStarView(R.id.star_three_imageView);
        initStarView(R.id.star_four_imageView);
        initStarView(R.id.star_five_imageView);
        adaptView(720, rootView, R.id.praise_label_textView, 0, 0, 48, 20, 0, 20, 0 , 0, 0, 0);
        adaptTextView(720, rootView, R.id.praise_label_textView, 34, null);
        adaptView(720, rootView, R.id.praise_tagView, 0, 0, 48, 0, 48, 20, 0 , 0, 0, 0);
        adaptView(720, rootView, R.id.criticize_label_textView, 0, 0, 48, 20, 0, 20, 0 , 0, 0, 0);
        adaptTextView(720, rootView, R.id.criticize_label_textView, 34, null);
        adaptView(720, rootView, R.id.criticize_tagView, 0, 0, 48, 0, 48, 20, 0 , 0, 0, 0);
        adaptView(720, rootView, R.id.teacher_remark_label_textView, 0, 0, 48, 20, 0, 20, 0 , 0, 0, 0);
        adaptTextView(720, rootView, R.id.teacher_remark_label_textView, 34, null);
        adaptView(720, rootView, R.id.content_editText, 0, 0, 48, 0, 48, 0, 10 ,10, 10, 10);
        adaptTextView(720, rootView, R.id.content_editText, 32, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is assigned here before any view lookups, and applyLayout passes it to every
        // adaptView call.
        rootView = inflater.inflate(R.layout.fragment_homework_remarking, container, false);

        //获取view
        starOneImageView = (ImageView)findView(R.id.star_one_imageView);
        starTwoImageView = (ImageView)findView(R.id.star_two_imageView);
        starThreeImageView = (ImageView)findView(R.id.star_three_imageView);
        starFourImageView = (ImageView)findView(R.id.star_four_imageView);
        starFiveImageView = (ImageView)findView(R.id.star_five_imageView);
        praiseTagView = (TagView) findView(R.id.praise_tagView);
        // A tap flips the TagItem's selected flag and mirrors it onto the child view at the same
        // position, so the selector drawable shows the state. The submit handler reads the flag,
        // not the view. This assumes child index matches tag position.
        praiseTagView.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                if (tag instanceof TagItem) {
                    TagItem item = (TagItem)tag;
                    item.setSelected(!item.isSelected());
                    praiseTagView.getChildAt(position).setSelected(item.isSelected());
                }
            }
        });
        criticizeTagView = (TagView) findView(R.id.criticize_tagView);
        criticizeTagView.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                if (tag instanceof TagItem) {
                    TagItem item = (TagItem)tag;
                    item.setSelected(!item.isSelected());
                    criticizeTagView.getChildAt(position).setSelected(item.isSelected());
                }
            }
        });
        contentEditText = (EditText)findView(R.id.content_editText);

        //接收参数
        Bundle params = getArguments();
        if (params != null) {
            this.homeworkReplyItems = params.getParcelableArrayList(HomeworkReplyItemData.class.getSimpleName());
        }

        //设置标题
        setTitleBar(true, getString(R.string.homework_remarking), getString(R.string.submit));

        //布局
        applyLayout();

        // Shows the default score of 5 stars before any interaction.
        refreshStars();

        //获取评价数据
        if (praiseList.size() == 0 || criticizeList.size() == 0) {
            showProgress();
            ApiClient client = new ApiClient(getActivity());
            // Request code 67 is matched in onMessageReceived. requestCount is incremented on every
            // request.
            client.getJobEvalItems(this.handler, 67, ++requestCount);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                // The actual submission happens only from the dialog's confirm button, not from
                // this tap.
                confirmDialog = showSimpleDialog(getString(R.string.confirm_submit_remarking), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                            confirmDialog = null;

                            showProgress();
                            // Job ref ids keep the order of homeworkReplyItems; the list is empty
                            // when the items are null.
                            ArrayList<String> jobRefIds = new ArrayList<>();
                            if (homeworkReplyItems != null) {
                                for (int i = 0; i < homeworkReplyItems.size(); i++) {
                                    jobRefIds.add(homeworkReplyItems.get(i).getJobRefId());
                                }
                            }
                            // Only TagItem tags with the selected flag set are sent, in display
                            // order; unselected or other Tag types are skipped.
                            ArrayList<String> praises = new ArrayList<>();
                            if (praiseTagView.getTags().size() > 0) {
                                for (Tag tag : praiseTagView.getTags()) {
                                    if (tag instanceof TagItem) {
                                        TagItem item = (TagItem)tag;
                                        if (item.isSelected()) {
                                            praises.add(item.text);
                                        }
                                    }
                                }
                            }
                            ArrayList<String> criticizes = new ArrayList<>();
                            if (criticizeTagView.getTags().size() > 0) {
                                for (Tag tag : criticizeTagView.getTags()) {
                                    if (tag instanceof TagItem) {
                                        TagItem item = (TagItem)tag;
                                        if (item.isSelected())    {
                                            criticizes.add(item.text);
                                        }
                                    }
                                }
                            }
                            ApiClient client = new ApiClient(getActivity());
                            // The reply is handled by case 72 of onMessageReceived. It sends the
                            // current starScore, the raw text of the remark field, and the two
                            // selected-text lists.
                            client.gradeStudentJob(handler, 72, ++requestCount, jobRefIds, homeworkReplyItems.get(0).getClassNoticeRefId(), starScore, contentEditText.getText().toString(), praises, criticizes);
                        }
                    }
                });
                break;
            // Star one toggles: from score 1 a tap gives 0 with all stars dark, and from any other
            // score it gives 1. It is the only way to reach a score of 0.
            case R.id.star_one_imageView:
                if (starScore == 1) {
                    starScore = 0;
                } else {
                    starScore = 1;
                }
                refreshStars();
                break;
            case R.id.star_two_imageView:
                // Stars two to five set the score directly without toggling, so tapping star three
                // twice leaves the score at 3.
                starScore = 2;
                refreshStars();
                break;
            case R.id.star_three_imageView:
                starScore = 3;
                refreshStars();
                break;
            case R.id.star_four_imageView:
                starScore = 4;
                refreshStars();
                break;
            case R.id.star_five_imageView:
                starScore = 5;
                refreshStars();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        // Any exception in either case is logged and swallowed. Each case calls hideProgress
        // before anything that can throw.
        try {
            switch (msg.what) {
                case 67:
                    hideProgress();
                    // Each string in the body's "Praise" array is recorded in praiseList and
                    // turned into a tag. A bad element is logged and skipped, so the remaining
                    // ones still load.
                    if (response.getErrorCode() == 10000) {
                        JSONArray praiseArray = JsonUtils.getJsonArray(response.getBody(), "Praise");
                        ArrayList<Tag> praiseTags = new ArrayList<>();
                        if (praiseArray != null && praiseArray.length() > 0) {
                            for (int i = 0; i < praiseArray.length(); i++) {
                                try {
                                    String praise = praiseArray.getString(i);
                                    praiseList.add(praise);
                                    praiseTags.add(createPraiseTag(praise));
                                } catch (JSONException ex) {
                                    Logger.logErrorMessage(LOG_TAG, ex.toString());
                                }
                            }
                        }
                        // tagTextColor holds the single int from ContextCompat.getColor. Setting a
                        // color state list on each child's text view afterwards lets the text
                        // color follow the selected state.
                        praiseTagView.addTags(praiseTags);
                        for(int i=0; i<praiseTagView.getChildCount(); i++) {
                            View tagView = praiseTagView.getChildAt(i);
                            ((TextView) tagView.findViewById(R.id.tv_tag_item_contain)).setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.homework_praise_fontcolor_selector));
                        }

                        // Mirrors the praise handling for the "Criticize" array, with the
                        // criticize colors and background.
                        JSONArray criticizeArray = JsonUtils.getJsonArray(response.getBody(), "Criticize");
                        ArrayList<Tag> criticizeTags = new ArrayList<>();
                        if (criticizeArray != null && criticizeArray.length() > 0) {
                            for (int i = 0; i < criticizeArray.length(); i++) {
                                try {
                                    String criticize = criticizeArray.getString(i);
                                    criticizeList.add(criticize);
                                    criticizeTags.add(createCriticizeTag(criticize));
                                } catch (JSONException ex) {
                                    Logger.logErrorMessage(LOG_TAG, ex.toString());
                                }
                            }
                        }
                        criticizeTagView.addTags(criticizeTags);
                        for(int i=0; i<criticizeTagView.getChildCount(); i++) {
                            View tagView = criticizeTagView.getChildAt(i);
                            ((TextView) tagView.findViewById(R.id.tv_tag_item_contain)).setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.homework_criticize_fontcolor_selector));
                        }
                    } else {
                        // For any other error code the server message is shown and no tags are
                        // added.
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
                case 72:
                    hideProgress();
                    if (response.getErrorCode() == 10000) {
                        // Only fragments found under their class-name tags and of the matching
                        // type get setUserVisible(true); a missing one is skipped. The toast shows
                        // the server's message even on success.
                        Fragment fragment = getFragmentManager().findFragmentByTag(HomeworkDetailReplyFragment.class.getSimpleName());
                        if (fragment instanceof HomeworkDetailReplyFragment) {
                            ((HomeworkDetailReplyFragment)fragment).setUserVisible(true);
                        }
                        fragment = getFragmentManager().findFragmentByTag(HomeworkStatisticsFragment.class.getSimpleName());
                        if (fragment instanceof HomeworkStatisticsFragment) {
                            ((HomeworkStatisticsFragment)fragment).setUserVisible(true);
                        }
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    } else {
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.logErrorMessage(LOG_TAG, ex.toString());
        }
    }
}
