/*
 * Shows a TeacherPickFragment in the fragment-only layout and passes the launching intent's extras
 * on as its arguments. onResponse and onClick do nothing.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class TeacherPickActivity extends CommonActivity {

    @Override
    public void onResponse(Message msg, ServerResponse response) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_only);
        Bundle bundle = getIntent().getExtras();
        showFragment(bundle);
    }
    /**
     * Builds a new fragment on each call and replaces the content of content_main. Null extras
     * leave the fragment without arguments.
     */
    private void showFragment(Bundle extras) {
        Fragment fragment;
        fragment = new TeacherPickFragment();
        if (extras != null) fragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
