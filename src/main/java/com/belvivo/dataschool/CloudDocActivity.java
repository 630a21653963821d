package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.yizhouxiaoxue.R;

/**
 * Uploads the file a VIEW intent handed to MainActivity: shows a CloudDocUploadFragment with the
 * intent's data under "URL", the key the fragment reads it by.
 */
public class CloudDocActivity extends CommonActivity {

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

        Bundle args = new Bundle();
        // getData() is null when the intent carries no URI, and the fragment then finds null under
        // "URL".
        args.putParcelable("URL", getIntent().getData());
        CloudDocUploadFragment fragment = new CloudDocUploadFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace, not add, so onCreate after recreation leaves one upload fragment, not two.
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
