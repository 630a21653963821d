/*
 * Hosts an NfcAssessmentFragment and, while resumed, uses NFC foreground dispatch so
 * tag-discovered intents come back to this activity. onResume builds the pending intent and filter
 * and then enables dispatch, and onPause disables it again. onNewIntent turns the tag's ID into an
 * uppercase hex string and passes it to the fragment as a message. When getDefaultAdapter returns
 * null, because the device has no NFC, the dispatch calls are skipped and the fragment still
 * shows.
 */
package com.belvivo.dataschool;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class NfcActivity extends CommonActivity {
    private static final String TAG = NfcActivity.class.getSimpleName();
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private boolean ndefEnabled = false;
    private CommonFragment contentFragment = null;
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two hex digits per byte, high nibble first. The & 0xff maps negative bytes to 0..255
     * so that b >>> 4 indexes HEX_DIGITS in range. Example: {0x0A, (byte)0xFF} gives 10 → '0','A'
     * and 255 → 'F','F', so "0AFF". An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes){
        char[] buf = new char[bytes.length * 2];
        for(int i = 0; i < bytes.length; i++){
            int b = bytes[i] & 0xff;
            buf[i * 2] = HEX_DIGITS[b >>> 4];
            buf[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Registers only the tag-discovered filter, with no tech lists. onResume must set
     * pendingIntent and intentFilters before this runs.
     */
    private void enableNdefExchange() {
        Logger.logWarn(TAG, "enableNdefExchangeMode");
        if(nfcAdapter!=null){
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_only);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Bundle bundle = getIntent().getExtras();
        showFragment(bundle);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logWarn(TAG, "onNewIntent, action = " + intent.getAction());
        // Only ACTION_TAG_DISCOVERED is handled. The hex ID is sent to the fragment as message
        // 90004 under the key "NFC_ID", and contentFragment has already been set by showFragment
        // in onCreate.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] id=tag.getId();
            String nfcId = NfcActivity.bytesToHex(id);
            Logger.logWarn(TAG, "NFC ID = " + nfcId);
            Message msg=new Message();
            msg.what=90004;
            Bundle bundle=new Bundle();
            bundle.putString("NFC_ID",nfcId);
            msg.setData(bundle);
            contentFragment.dispatchMessage(msg);
        }
    }
    @Override
    public void onResponse(Message msg, ServerResponse response) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logWarn(TAG, "onPause");
        // Pairs with enableNdefExchange in onResume. Foreground dispatch has to be turned off
        // before the activity leaves the foreground.
        if(nfcAdapter!=null){
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logWarn(TAG, "onResume");
        // SINGLE_TOP makes the dispatched intent reach this running instance through onNewIntent.
        // The pending intent is mutable so that the system can add the tag extras to it.
        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_MUTABLE);
        // 设置监听的tag
        intentFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED )
        };
        enableNdefExchange();
    }
    @Override
    public void onClick(View view) {

    }
    public void showFragment(Bundle extras) {
        // Skips rebuilding when an NfcAssessmentFragment is already in place. Otherwise the new
        // fragment takes the extras as its arguments and is tagged with its class name.
        if (contentFragment == null || !(contentFragment instanceof NfcAssessmentFragment)) {
            contentFragment = new NfcAssessmentFragment();
            if (extras != null) {
                contentFragment.setArguments(extras);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, contentFragment, NfcAssessmentFragment.class.getSimpleName());
            transaction.commit();
        }
    }
}
