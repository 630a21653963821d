/*
 * Shows a TemplateListFragment in the content_main container of the fragment-only layout. onCreate
 * passes null, so the fragment starts without arguments, and onResponse and onClick do nothing.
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

public class NoticeTemplateListActivity extends CommonActivity {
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
        showFragment(null);
    }

    /**
     * Each call builds a new TemplateListFragment and replaces whatever content_main holds.
     * Arguments are set only when extras is non-null.
     */
    public void showFragment(Bundle extras) {
        Fragment fragment;

        fragment = new TemplateListFragment();
        if (extras != null) fragment.setArguments(extras);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
