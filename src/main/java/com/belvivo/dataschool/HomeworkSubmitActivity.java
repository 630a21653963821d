/*
 * Hosts one fragment in content_main, chosen by the launching intent's action. The action must
 * equal the simple class name of the detail or the history fragment, and any other action leaves
 * the container empty. Both fragments get the intent's notice id, and the detail fragment also
 * gets a MODE and, in mode 1, an optional HomeworkFeedback. showFeedbackFragment is public and can
 * add later swaps to the back stack.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class HomeworkSubmitActivity extends CommonActivity {

    private static final String logTag = HomeworkSubmitActivity.class.getSimpleName();

    /**
     * Replaces the current fragment without using the back stack; arguments are set only when
     * given.
     */
    public void showHistoryFragment(Bundle args) {
        HomeworkSubmitHistoryFragment fragment = new HomeworkSubmitHistoryFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }

    public void showFeedbackFragment(Bundle args, boolean addToBackStack) {
        HomeworkSubmitDetailFragment fragment = new HomeworkSubmitDetailFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            // With the back stack, pressing Back returns to the fragment that was replaced.
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }

    @Override
    public void onResponse(Message msg, ServerResponse response) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_only);

        String fragmentName = getIntent().getAction();
        if (HomeworkSubmitDetailFragment.class.getSimpleName().equals(fragmentName)) {
            Bundle args = new Bundle();
            args.putString("notice_id", getIntent().getStringExtra("notice_id"));
            // MODE defaults to 1; only in mode 1 is a HomeworkFeedback parcel forwarded, and only
            // if the intent carries one.
            int mode = getIntent().getIntExtra("MODE", 1);
            args.putInt("MODE", mode);
            if (mode == 1) {
                HomeworkFeedback feedback = getIntent().getParcelableExtra(HomeworkFeedback.class.getSimpleName());
                if (feedback != null) {
                    args.putParcelable(HomeworkFeedback.class.getSimpleName(), feedback);
                }
            }
            // The first fragment is not put on the back stack.
            showFeedbackFragment(args, false);
        } else if (HomeworkSubmitHistoryFragment.class.getSimpleName().equals(fragmentName)) {
            Bundle args = new Bundle();
            args.putString("notice_id", getIntent().getStringExtra("notice_id"));
            showHistoryFragment(args);
        }
    }
}
