/*
 * Picks one of two fragments from the launching intent's action string and puts it in the
 * content_main container of the fragment-only layout. The intent's extras go to the fragment
 * unchanged as its arguments. The response and click callbacks the base class requires do nothing
 * here.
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

/**
 * Shows CertificateEditFragment or CertificateListFragment, as the intent's action names, with
 * the intent's extras as its arguments.
 */
public class CertificateSubmitActivity extends CommonActivity {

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
        Fragment fragment;
        // The constant is compared first, so an intent with no action (null) is safe: it falls
        // through to CertificateEditFragment, as does any action string other than the list
        // fragment's simple name.
        if (CertificateListFragment.class.getSimpleName().equals(fragmentName)) {
            fragment = new CertificateListFragment();
        } else {
            fragment = new CertificateEditFragment();
        }
        // getExtras() is null when the intent has no extras, and the fragment then gets null
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever content_main already holds, so only one fragment is shown.
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }
}
