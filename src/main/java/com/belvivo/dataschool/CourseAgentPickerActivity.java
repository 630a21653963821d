/*
 * Hosts a single WhichCourseFragment in content_main and passes the intent's extras through as its
 * arguments, so the fragment reads both lists itself. The activity's own response and click
 * callbacks are empty.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.yizhouxiaoxue.R;

/**
 * Shows a WhichCourseFragment with the intent's TeacherData and CourseAgentData lists; the
 * fragment returns the edited CourseAgentData list with RESULT_OK.
 */
public class CourseAgentPickerActivity extends CommonActivity {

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

        WhichCourseFragment fragment = new WhichCourseFragment();
        // The bundle is handed over as it is. The keys the caller stored the lists under must be
        // the keys the fragment reads.
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
