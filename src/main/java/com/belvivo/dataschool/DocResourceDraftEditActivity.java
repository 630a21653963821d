/*
 * Wraps a single DraftEditFragment in the content_main container of the shared fragment-only
 * layout. All the draft data travels in the intent extras, which become the fragment's arguments
 * without change.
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
 * Shows a DraftEditFragment with the intent's extras (APPDocResourceDraftRefId, Tag, Title, Tags)
 * as its arguments.
 */
public class DocResourceDraftEditActivity extends CommonActivity {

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

        DraftEditFragment fragment = new DraftEditFragment();
        // This is null when the intent carries no extras; the fragment then receives no arguments.
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
