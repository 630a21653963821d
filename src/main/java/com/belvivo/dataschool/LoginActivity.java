/*
 * Logs a user in with account and password and then moves on to MainActivity. onCreate sizes the
 * views against a 720-wide reference, starts ForegroundService, and goes straight to the main
 * screen when a stored user already has a ref id. A tap on the login button checks both fields,
 * shows a loading dialog and sends a login request with code 0. onResponse stores the returned
 * user with the typed credentials. When the launch intent carries the reset-task flag,
 * StartActivity runs first, and its result can bring up the permission dialog.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class LoginActivity extends CommonActivity {
    private static final String logTag = LoginActivity.class.getSimpleName();

    private EditText accountEditText = null;
    private EditText passwordEditText = null;

    /**
     * Each failed check throws an exception carrying the matching hint, so only the first empty
     * field is reported in the dialog and the method returns false.
     */
    private boolean validateInput() {
        try {
            String account = accountEditText.getText().toString();
            if (TextUtils.isEmpty(account)) {
                throw new Exception(getString(R.string.input_account_hint));
            }
            String password = passwordEditText.getText().toString();
            if (TextUtils.isEmpty(password)) {
                throw new Exception(getString(R.string.input_password_hint));
            }
            return true;
        } catch (Exception e) {
            showMessageDialog(e.getMessage());
        }
        return false;
    }

    private void adjustLayout() {
        View decorView = findViewById(android.R.id.content);
        if (decorView != null) {
            // Each call passes 720 as its first argument, the same reference width given to
            // scaleSize in onCreate.
            setViewLayout(720, decorView, R.id.login_logo_imageView, 246, 246, 0, 80, 0, 66, 0, 0, 0, 0);
            setViewLayout(720, decorView, R.id.login_account_container, 0, 96, 54, 0, 54, 0, 0, 0, 0, 0);
            setViewLayout(720, decorView, R.id.login_account_imageView, 46, 46, 26, 0, 26, 0, 0, 0, 0, 0);
            setViewLayout(720, decorView, R.id.login_account_editText, 0, 0, 0, 0, 0, 0, 26, 0, 26, 0);
            setViewLayout(720, decorView, R.id.login_password_container, 0, 96, 54, -2, 54, 0, 0, 0, 0, 0);
            setViewLayout(720, decorView, R.id.login_password_imageView, 46, 46, 26, 0, 26, 0, 0, 0, 0, 0);
            setViewLayout(720, decorView, R.id.login_password_editText, 0, 0, 0, 0, 0, 0, 26, 0, 26, 0);
            setViewLayout(720, decorView, R.id.next_button, 0, 96, 54, 60, 54, 0, 0, 0, 0, 0);
            TextView nextBtn = (TextView) decorView.findViewById(R.id.next_button);
            SpannableStringBuilder style = new SpannableStringBuilder(nextBtn.getText());
            // Colour 0x00000000 has zero alpha, so characters 1 to 4 of the button text are drawn
            // invisible; the text needs at least five characters or setSpan throws.
            style.setSpan(new ForegroundColorSpan(0x00000000), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nextBtn.setText(style);
        }
    }

    @Override
    public void onResponse(Message msg, ServerResponse response) {
        switch (msg.what) {
            // Code 0 matches the login request sent from the button's click listener.
            case 0: {
                dismissLoadingDialog();
                if (response.getErrorCode() != 10000) {
                    showMessageDialog(response.getErrorMessage());
                } else {
                    // On success the user built from the response is saved with the account and
                    // password as typed, then the main screen opens.
                    UserInfo userInfo = new UserInfo(response.getBody());
                    userInfo.setAccount(accountEditText.getText().toString());
                    userInfo.setPassword(passwordEditText.getText().toString());
                    AppStorage.saveUserInfo(this, userInfo);
                    openMainActivity();
                }
                break;
            }
            default:
                break;
        }
    }

    void openMainActivity() {
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen, so Back from the main screen does not return to it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000 here is the request code used to start StartActivity in onCreate, not a server
        // code; the permission dialog shows only if no user is stored and some permission is
        // missing.
        if (requestCode == 10000) {
            if (AppStorage.getUserInfo(this) == null && !hasAllPermissions()) {
                getPermissionDialog().show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        accountEditText = (EditText) findViewById(R.id.login_account_editText);
        accountEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 30, 720));
        passwordEditText = (EditText) findViewById(R.id.login_password_editText);
        passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 30, 720));
        // Started on every creation of this activity, whether or not a user is stored.
        Intent intent = new Intent(getApplicationContext(), ForegroundService.class);
        getApplicationContext().startService(intent);

        UserInfo oldUser = AppStorage.getUserInfo(this);
        // A stored ref id goes straight to the main screen, but the rest of onCreate still runs
        // after that call; a stored user with only an account fills the field with the login name.
        if (oldUser != null) {
            if (!TextUtils.isEmpty(oldUser.getUserRefId())) {
                openMainActivity();
            } else if (!TextUtils.isEmpty(oldUser.getAccount())) {
                accountEditText.setText(oldUser.getLoginName());
            }
        }

        TextView loginButton = (TextView) findViewById(R.id.next_button);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 38, 720));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                if (validateInput()) {
                    showCancelableLoading();
                    ApiClient apiClient = new ApiClient(LoginActivity.this);
                    // Sent with what 0 and request count 0, matching case 0 in onResponse.
                    apiClient.login(messageHandler, 0, 0, accountEditText.getText().toString(), passwordEditText.getText().toString());
                }
            }
        });
        adjustLayout();

        // Only when the launch intent carries this flag is StartActivity shown first, with its
        // result handled in onActivityResult.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0) {
            startActivityForResult(new Intent(this, StartActivity.class), 10000);
        }
        Logger.logWarn(logTag, getIntent().toString());
    }
}
