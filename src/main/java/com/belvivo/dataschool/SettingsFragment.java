/*
 * Builds the settings menu from the stored school profile. It has rows for the password, the QR
 * code, class admin (hidden for students) and about, plus a logout button. onClick dispatches on
 * the view id, and most rows open pages through MainActivity. Logout asks for confirmation and
 * then sends an exit request tagged 7. A success reply (code 10000) restarts the app through
 * MainActivity. Without a stored profile, no listeners or styling are applied, so only the
 * inflated layout shows.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;

public class SettingsFragment extends CommonFragment {
    final static private String logTag = SettingsFragment.class.getSimpleName();
    /**
     * Width passed to every adapt call in this fragment, the same 720 used for the class rows in
     * ClassSelectFragment.
     */
    final int designWidth = 720;
    /**
     * Loaded in onCreateView; the click handlers and openAbout/openQrCode read it, and they are
     * wired only when it is non-null.
     */
    UserSession profile;
    /**
     * Kept so onDestroyView can dismiss a confirmation still open when the view goes away.
     */
    private Dialog logoutDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        setTitleBar(true, getString(R.string.title_settings), null);

        profile = AppStorage.getSchoolProfile(getActivity());
        // Returning early skips the listeners and setupViews, so without a profile the rows stay
        // unstyled and do nothing when tapped.
        if (profile == null) {
            return rootView;
        }

        View pwdContainer = findView(R.id.modify_password_container);
        pwdContainer.setOnClickListener(this);
        View qrContainer = findView(R.id.my_qrcode_container);
        qrContainer.setOnClickListener(this);
        View classContainer = findView(R.id.class_admin_container);
        View aboutContainer = findView(R.id.about_container);
        View dividerView = findView(R.id.class_admin_divider);
        // For students the class admin row and its divider are hidden and the row gets no
        // listener, so the class_admin_container case in onClick can only be reached by other
        // users.
        if (profile.isStudent()) {
            classContainer.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            classContainer.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            classContainer.setOnClickListener(this);
        }
        aboutContainer.setOnClickListener(this);
        View logoutButton = findView(R.id.logout_button);
        logoutButton.setOnClickListener(this);

        setupViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        try {
            // dismiss may throw if the window is already gone; the exception is ignored and
            // finally clears the field in both cases.
            if (logoutDialog != null)
                logoutDialog.dismiss();
        } catch (Exception e) {
        } finally {
            logoutDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.about_container:
                openAbout();
                break;

            case R.id.class_admin_container:
                // An empty class list opens nothing; otherwise the class at the index saved by
                // ClassSelectFragment is used, and its page opens only when it has a non-empty
                // url.
                if (profile.getClasses().size() > 0) {
                    ClassInfo classInfo = profile.getClasses().get(AppStorage.getClassIndex(getActivity()));
                    if (classInfo != null) {
                        if (!TextUtils.isEmpty(classInfo.getUrl())) {
                            openWebPage(classInfo.getUrl(), getString(R.string.class_admin));
                        }
                    }
                }
                break;

            case R.id.logout_button:
                logoutDialog = showSimpleDialog(getString(R.string.dialog_logout), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is cleared before logout runs, so onDestroyView will not try
                        // to dismiss this dialog a second time.
                        logoutDialog.dismiss();
                        logoutDialog = null;
                        logout();
                    }
                });
                break;

            case R.id.modify_password_container:
                openPage("ChangePassword");
                break;

            case R.id.my_qrcode_container:
                openQrCode();
                break;

            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        switch (msg.what) {
            case 7:
                hideProgress();
                // Any code other than 10000 shows the server's message and leaves the user on this
                // screen; 10000 goes on to backToLogin.
                if (response.getErrorCode() != 10000) {
                    showMessageDialog(response.getErrorMessage());
                } else {
                    backToLogin();
                }
                break;

            default:
                break;
        }
    }

    private void logout() {
        showProgress();
        // Tag 7 routes the reply to onMessageReceived, which hides the progress shown here.
        new ApiClient(getActivity()).exit(handler, 7, ++requestCount);
    }

    private void backToLogin() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Skipped when the fragment is already detached and getActivity returns null.
            mainActivity.restartApp();
        }
    }

    private void openPage(String name) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // The name is passed as the menu key, e.g. "ChangePassword" from the password row.
        mainActivity.openMenuFragment(name, null, true);
    }

    private void openAbout() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // The about row does nothing when the profile has no about URL; openQrCode below
            // checks its URL the same way.
            if (!TextUtils.isEmpty(profile.getAboutUrl())) {
                mainActivity.openWebPage(profile.getAboutUrl(), getString(R.string.about), 0, true);
            }
        }
    }

    private void openQrCode() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            if (!TextUtils.isEmpty(profile.getQrCodeUrl())) {
                mainActivity.openWebPage(profile.getQrCodeUrl(), getString(R.string.my_qrcode), 0, true);
            }
        }
    }

    /**
     * The four menu rows get identical sizing through styleItem; the logout button and the version
     * label are scaled separately.
     */
    private void setupViews() {
        // adapt all views
        styleItem(R.id.modify_password_container, R.id.modify_password_label_textView, R.id.modify_password_right_arrow_imageView);
        styleItem(R.id.my_qrcode_container, R.id.my_qrcode_label_textView, R.id.my_qrcode_right_arrow_imageView);
        styleItem(R.id.class_admin_container, R.id.class_admin_label_textView, R.id.class_admin_right_arrow_imageView);
        styleItem(R.id.about_container, R.id.about_label_textView, R.id.about_right_arrow_imageView);
        setupVersionText();
        adaptView(designWidth, rootView, R.id.logout_button, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        adaptTextView(designWidth, rootView, R.id.logout_button, 36, null);
    }

    private void setupVersionText() {
        adaptView(designWidth, rootView, R.id.about_version_textView, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0);
        // The only adaptTextView call in this fragment that passes a string instead of null.
        adaptTextView(designWidth, rootView, R.id.about_version_textView, 30, "V1.72");
    }

    /**
     * Sizes one menu row, its container, label and arrow icon, with the same numbers for every
     * row, so the four rows match.
     */
    private void styleItem(int containerId, int textId, int iconId) {
        adaptView(designWidth, rootView, containerId, 0, 90, 0, 0, 0, 0, 26, 0, 16, 0);
        adaptTextView(designWidth, rootView, textId, 30, null);
        adaptView(designWidth, rootView, iconId, 12, 22, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
