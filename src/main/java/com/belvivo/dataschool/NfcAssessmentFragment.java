/*
 * Screen that reads NFC tags and records an assessment for each one. When a tag-read message
 * arrives, it vibrates, shows the tag id, and sends that id with the screen's title to the server
 * through ApiClient. The server's reply comes back as message 74 on the same handler and is shown
 * in a toast. onCreateView has to run first, since it builds the views, gets the vibrator and
 * reads the title.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class NfcAssessmentFragment extends CommonFragment {

    private Vibrator vibrator;
    private String title;

    private static final String logTag = NfcAssessmentFragment.class.getSimpleName();

    /**
     * Sizes the check image, the hint text and the id text, so rootView must already be inflated.
     */
    private void setupViews() {
        adaptView(720, rootView, R.id.nfc_check_imageView, 600, 578, 0, 40, 0, 60, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.nfc_hint_textView, 60, null);
        adaptView(720, rootView, R.id.nfc_id_textView, 0, 0, 0, 40, 0, 40, 0, 0, 0, 0);
        adaptTextView(720, rootView, R.id.nfc_id_textView, 45, null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onMessageReceived(final Message msg, ServerResponse resp) {
        switch (msg.what) {
            // result of the assessment record request
            case 74:
                resp.getErrorCode();
                Toast.makeText(getActivity(), resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
                break;

            // an NFC tag was read
            case 90004:
                // VibrationEffect only exists from API 26, so older versions use the plain
                // duration call. Both vibrate for 500 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(500);

                Bundle data = msg.getData();
                String id = data.getString("NFC_ID");
                idView.setText(id);

                // The reply is posted to the inherited handler with what = 74, which the case
                // above handles.
                ApiClient client = new ApiClient(getActivity());
                // requestCount is raised before every request, so each tag read sends the next value.
                requestCount++;
                client.setAssessmentRecord(handler, 74, requestCount, id, title);
                break;
        }
    }

    private TextView idView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_nfc_assessment, container, false);

        idView = (TextView) findView(R.id.nfc_id_textView);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Fails if the fragment was created without arguments. The title is both the title-bar
        // text and the value sent with each record.
        title = getArguments().getString("Title");
        setTitleBar(true, title, null);

        setupViews();

        return rootView;
    }
}
