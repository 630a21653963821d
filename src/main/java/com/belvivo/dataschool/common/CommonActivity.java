/*
 * Base activity for the app's screens, with shared UI helpers and plumbing: dialogs sized from a
 * 720-unit design width, a title bar, a loading spinner, camera and album launchers, and a
 * runtime-permission flow. Server replies arrive as Messages on the MessageHandler created in
 * onCreate, which calls dispatchResponse. That method parses the response, shows error code 1109
 * in a message dialog, and passes everything else to the subclass's onResponse. The permission
 * flow goes from getPermissionDialog to requestPermissions with request code 0, then to
 * onRequestPermissionsResult. Camera and album results come back to onActivityResult with request
 * codes 2 and 1.
 */
package com.belvivo.dataschool.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply onResponse and onClick; every title bar button that initTitleBar wires up
 * sends its clicks to this activity's onClick.
 */
public abstract class CommonActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "CommonActivity";

    /**
     * Created in onCreate and cleared of pending work in onDestroy, so it is null until onCreate
     * has run.
     */
    protected MessageHandler messageHandler = null;

    /**
     * Only one loading dialog is tracked at a time: showLoadingDialog skips while it is showing,
     * and dismissLoadingDialog resets it to null.
     */
    private ProgressDialog loadingDialog = null;

    /**
     * Converts a size given in units of a baseSize-wide design into device pixels via
     * ImageHelper.scaleToWidth; all dialogs and the title bar here pass 720 as the base.
     */
    public int scaleSize(Resources res, int size, int baseSize) {
        return ImageHelper.scaleToWidth(res, size, baseSize);
    }

    /**
     * Shows a non-cancelable, centered dialog with one message and one button. With a null
     * listener the button only dismisses; otherwise the caller's listener runs instead and has to
     * dismiss the returned dialog itself.
     */
    protected Dialog showRemindDialog(String message, View.OnClickListener btnListener){
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_remind);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_main_container);
        // The arguments after the id are width, height, four margins and four paddings, all in
        // 720-design units; here every side gets a 40-unit margin.
        setDialogLayout(720, dialog, R.id.dialog_main_container, 0, 0, 40, 40, 40, 40, 0, 0, 0, 0);
        linearLayout.setMinimumWidth(scaleSize(getResources(), 440, 720));

        TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_message);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 32, 720));
        messageTextView.setText(message);
        setDialogLayout(720, dialog, R.id.dialog_message, 0, 0, 0, 0, 0, 0, 40, 60, 40, 60);

        setDialogLayout(720, dialog, R.id.dialog_confirm_button, 0, 75, 0, 0, 0, 0, 0, 0, 0, 0);
        TextView confirmBtn = (TextView) dialog.findViewById(R.id.dialog_confirm_button);
        confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 28, 720));
        confirmBtn.setOnClickListener(btnListener != null ? btnListener : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Input dialog with an optional title and message, an edit box showing hintMessage, and
     * confirm and cancel buttons. A null or empty title or message hides that view.
     */
    protected Dialog showConfirmDialog(String title, String message,
                                       String hintMessage,
                                       final DialogInterface.OnClickListener confirmListener,
                                       final DialogInterface.OnClickListener cancelListener){

        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_new);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);

        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.dialog_main_container);
        setDialogLayout(720, dialog, R.id.dialog_main_container, 0, 0, 40, 40, 40, 40, 0, 0, 0, 0);
        mainLayout.setMinimumWidth(scaleSize(getResources(), 640, 720));

        TextView confirmButton;
        TextView cancelButton;

        TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title_textView);
        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 32, 720));
            titleTextView.setText(title);
            setDialogLayout(720, dialog, R.id.dialog_title_textView, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
        }

        TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_message_textView);
        if(TextUtils.isEmpty(message)){
            messageTextView.setVisibility(View.GONE);
        }else {
            // Without a title the message is the only heading, so it gets larger text (30 instead
            // of 28 units) and a 20-unit top margin.
            if(TextUtils.isEmpty(title)){
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 30, 720));
                setDialogLayout(720, dialog, R.id.dialog_message_textView, 0, 0, 10, 20, 10, 20, 0, 0, 0, 0);
            }else{
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 28, 720));
                setDialogLayout(720, dialog, R.id.dialog_message_textView, 0, 0, 10, 0, 10, 20, 0, 0, 0, 0);
            }
            messageTextView.setText(message);
        }

        final EditText nameEditText = (EditText) dialog.findViewById(R.id.dialog_name_editText);
        nameEditText.setHint(hintMessage);
        nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 28, 720));
        setDialogLayout(720, dialog, R.id.dialog_name_editText, 0, 75, 20, 0, 20, 0, 10, 0, 10, 0);

        setDialogLayout(720, dialog, R.id.dialog_confirm_button_textView, 0, 75, 20, 20, 20, 20, 0, 0, 0, 0);
        confirmButton = (TextView) dialog.findViewById(R.id.dialog_confirm_button_textView);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 28, 720));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // With no confirm listener the button only dismisses, even when the edit box is
                // empty.
                if(confirmListener == null){
                    dialog.dismiss();
                }else{
                    // While the edit box is empty a confirm tap is ignored. Otherwise the listener
                    // receives the dialog, with the edit box id as "which", and it has to read the
                    // text and dismiss the dialog itself.
                    if(TextUtils.isEmpty(nameEditText.getText())){
                        return;
                    }
                    confirmListener.onClick(dialog, R.id.dialog_name_editText);
                }
            }
        });

        setDialogLayout(720, dialog, R.id.dialog_cancel_button_textView, 0, 75, 20, 0, 20, 20, 0, 0, 0, 0);
        cancelButton = (TextView) dialog.findViewById(R.id.dialog_cancel_button_textView);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 28, 720));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                if(cancelListener == null){
                    dialog.dismiss();
                }else{
                    // As with confirm, "which" is the edit box id rather than a DialogInterface
                    // button constant, and dismissing is left to the listener.
                    cancelListener.onClick(dialog, R.id.dialog_name_editText);
                }
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Two-button prompt showing a title. A null button text keeps the label set in the layout.
     */
    protected Dialog showConfirmDialog(String title, String confirmButtonText, String cancelButtonText, View.OnClickListener confirmButtonListener, View.OnClickListener cancelButtonListener){
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_exit);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        LinearLayout mainLayout = (LinearLayout)dialog.findViewById(R.id.dialog_exit_container);
        setDialogLayout(720, dialog, R.id.dialog_exit_container, 0, 0, 40, 40, 40, 40, 0, 0, 0, 0);
        mainLayout.setMinimumWidth(scaleSize(getResources(), 540, 720));

        TextView exitTitleTextView = (TextView)dialog.findViewById(R.id.dialog_exit_title);
        exitTitleTextView.setText(title);
        setDialogLayout(720, dialog, R.id.dialog_exit_title, 0, 0, 0, 0, 0, 0, 40, 40, 40, 40);
        exitTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(this.getResources(), 32, 720));
        // The title area is at least 300 design units tall, whatever the length of the title.
        exitTitleTextView.setMinimumHeight(scaleSize(getResources(), 300, 720));
        RelativeLayout dialogButtonsContainer = (RelativeLayout)dialog.findViewById(R.id.dialog_button_container);
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) dialogButtonsContainer.getLayoutParams();
        rl.height = ImageHelper.scaleToWidth(this.getResources(), 68, 720);
        dialogButtonsContainer.setLayoutParams(rl);
        TextView exitDialogCancelBtn = (TextView) dialog.findViewById(R.id.dialog_cancel_button);
        exitDialogCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(this.getResources(), 28, 720));
        // Cancel falls back to a dismiss-only listener when none is given.
        exitDialogCancelBtn.setOnClickListener(cancelButtonListener != null ? cancelButtonListener : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (cancelButtonText != null) {
            exitDialogCancelBtn.setText(cancelButtonText);
        }


        TextView exitDialogConfirmBtn = (TextView) dialog.findViewById(R.id.dialog_confirm_button);
        exitDialogConfirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(this.getResources(), 28, 720));
        // Confirm gets no such fallback: the given listener is attached as is, so closing the
        // dialog is up to the caller.
        exitDialogConfirmBtn.setOnClickListener(confirmButtonListener);
        if (confirmButtonText != null) {
            exitDialogConfirmBtn.setText(confirmButtonText);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Same as the four-argument form, with a cancel button that only dismisses.
     */
    protected Dialog showSingleSelectDialog(String title, ArrayList<String> items, AdapterView.OnItemClickListener onItemListener){
        return showSingleSelectDialog(title,items, onItemListener, null);
    }

    /**
     * Shows a titled list of strings. Taps on a row go to onItemListener, which gets no default
     * and has to dismiss the dialog itself if that is wanted.
     */
    protected Dialog showSingleSelectDialog(String title, ArrayList<String> items, AdapterView.OnItemClickListener onItemListener, View.OnClickListener cancelBtnListener){
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_single_select);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title_textView);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 36, 720));
        titleTextView.setText(title);
        setDialogLayout(720, dialog, R.id.title_textView, 640, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        ListView listView = (ListView) dialog.findViewById(R.id.select_listView);
        // The divider uses the same scaled 2 units that the height sums below add between rows, so
        // the computed height covers rows and dividers together.
        listView.setDividerHeight(ImageHelper.scaleToWidth(getResources(), 2, 720));
        listView.setAdapter(new TextListAdapter(this, items));

        // At most 7 rows are shown; longer lists scroll inside that height
        int itemCount = items.size();
        int listViewHeight = 0;
        // Example: 10 items give 7 rows of scaled 80 plus 6 dividers of scaled 2, and the rest
        // scroll; 3 items give 3 rows plus 2 dividers.
        if (itemCount > 7) {
            listViewHeight = ImageHelper.scaleToWidth(getResources(), 80, 720) * 7
                    + ImageHelper.scaleToWidth(getResources(), 2, 720) * 6;
            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            lp.width = ImageHelper.scaleToWidth(getResources(), 640, 720);
            lp.height = listViewHeight;
            listView.setLayoutParams(lp);
        } else {
            listViewHeight = ImageHelper.scaleToWidth(getResources(), 80, 720) * itemCount
                    + ImageHelper.scaleToWidth(getResources(), 2, 720) * (itemCount - 1);
            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            lp.width = ImageHelper.scaleToWidth(getResources(), 640, 720);
            lp.height = listViewHeight;
            listView.setLayoutParams(lp);
        }
        // With a null listener the rows are shown but taps on them do nothing.
        if (onItemListener != null) {
            listView.setOnItemClickListener(onItemListener);
        }

        TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel_textView);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 36, 720));
        cancelBtn.setOnClickListener(cancelBtnListener != null ? cancelBtnListener : new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        setDialogLayout(720, dialog, R.id.cancel_textView, 640, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        dialog.show();
        return dialog;

    }

    /**
     * Clears the app data directory, then opens the multi-image picker with "limit" set to
     * maxPhotoCnt. The result arrives in onActivityResult with request code 1.
     */
    protected void openAlbum(int maxPhotoCnt){
        AppStorage.clearDataDir();
        Intent intent = new Intent(this, AlbumSelectActivity.class);
        intent.putExtra("limit", maxPhotoCnt);
        startActivityForResult(intent, 1);
    }

    /**
     * Pass-through to ImageHelper for a view inside a dialog; every size is given in units
     * relative to designWidth.
     */
    public void setDialogLayout(int designWidth, Dialog dialog, int id, int width, int height,
                          int marginLeft, int marginTop, int marginRight, int marginBottom,
                          int paddingLeft, int paddingTop, int paddingRight, int paddingBottom){
        ImageHelper.setDialogViewLayout(designWidth, dialog, id, width, height, marginLeft,
                marginTop, marginRight, marginBottom, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Same pass-through for a view found under topView, used for the activity's own layout.
     */
    public void setViewLayout(int designWidth, View topView, int id, int width, int height,
                          int marginLeft, int marginTop, int marginRight, int marginBottom,
                          int paddingLeft, int paddingTop, int paddingRight, int paddingBottom){
        ImageHelper.setViewLayout(designWidth, topView, id, width, height, marginLeft,
                marginTop, marginRight, marginBottom, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Receives each message that dispatchResponse does not intercept; response is null when
     * msg.what is 90000 or more.
     */
    public abstract void onResponse(Message msg, ServerResponse response);

    /**
     * Called by MessageHandler. Below 90000, the bundle's "response" string is parsed into a
     * ServerResponse; error code 1109 is shown in a message dialog and ends dispatch, so
     * onResponse never sees it.
     */
    public void dispatchResponse(Message msg){
        ServerResponse response = null;
        // Messages with what >= 90000 carry no server response
        if(msg.what < 90000) {
            // Bundle.getString returns null when the key is absent, and that null is passed to
            // ServerResponse as is.
            response = new ServerResponse(msg.getData().getString("response"));
            if(response.getErrorCode() == 1109){
                showMessageDialog(response.getErrorMessage());
                return;
            }
        }

        onResponse(msg, response);
    }

    /**
     * Title bar without the second right button and without the image button.
     */
    protected void initTitleBar(Boolean hasBack, String title, String rightBtnText){
        initTitleBar(hasBack, title, rightBtnText, null, false);
    }

    /**
     * Lays out and wires the title bar inside the activity content. INVISIBLE keeps a view's space
     * in the layout while GONE drops it, so the back button and first right button always keep
     * their slots; the second text button and the image button collapse when unused.
     */
    protected void initTitleBar(Boolean hasBack, String title, String rightBtnText, String rightButtonSecondText, Boolean hasTitleBarImageButton){
        View topView = this.findViewById(android.R.id.content);
        setViewLayout(720, topView, R.id.title_bar_container, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);
        ImageView title_back_btn = (ImageView)findViewById(R.id.title_back_btn);
        setViewLayout(720, topView, R.id.title_back_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);

        if (hasBack) {
            title_back_btn.setOnClickListener(this);
            title_back_btn.setVisibility(View.VISIBLE);
        } else {
            title_back_btn.setVisibility(View.INVISIBLE);
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_label);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 38, 720));
        titleTextView.setText(title);
        // The 180-unit margins on both sides leave the ends of the bar to the buttons.
        setViewLayout(720, topView, R.id.title_label, 0, 0, 180, 0, 180, 0, 0, 0, 0, 0);

        TextView title_right_btn = (TextView)findViewById(R.id.title_right_btn);
        setViewLayout(720, topView, R.id.title_right_btn, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
        title_right_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 34, 720));

        if (rightBtnText != null) {
            title_right_btn.setText(rightBtnText);
            title_right_btn.setOnClickListener(this);
            title_right_btn.setVisibility(View.VISIBLE);
        } else {
            title_right_btn.setVisibility(View.INVISIBLE);
        }

        TextView rightBtnSecondTextView = (TextView)findViewById(R.id.title_right_second_btn);
        if (rightButtonSecondText != null) {
            setViewLayout(720, topView, R.id.title_right_second_btn, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
            rightBtnSecondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(getResources(), 34, 720));
            rightBtnSecondTextView.setText(rightButtonSecondText);
            rightBtnSecondTextView.setOnClickListener(this);
            rightBtnSecondTextView.setVisibility(View.VISIBLE);
        } else {
            rightBtnSecondTextView.setVisibility(View.GONE);
        }

        ImageView titleBarImageBtn = (ImageView)findViewById(R.id.title_right_image_btn);
        if(hasTitleBarImageButton){
            titleBarImageBtn.setOnClickListener(this);
            setViewLayout(720, topView, R.id.title_right_image_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);
            titleBarImageBtn.setVisibility(View.VISIBLE);
        } else {
            titleBarImageBtn.setVisibility(View.GONE);
        }

    }

    /**
     * One-button message dialog whose button only dismisses.
     */
    protected Dialog showMessageDialog(String errmsg){
        return showRemindDialog(errmsg, null);
    }

    /**
     * Shows errmsg as the title of the two-button prompt with the layout's button texts;
     * btnListener handles confirm, and cancel only dismisses.
     */
    protected Dialog showMessageDialog(String errmsg, View.OnClickListener btnListener){
        return showConfirmDialog(errmsg, null, null, btnListener, null);
    }

    /**
     * Shows a frameless spinner, centered on a transparent background. Back is blocked unless
     * cancelable is true, in which case back dismisses it. A call while one is already showing
     * does nothing, and exceptions are swallowed.
     */
    protected void showLoadingDialog(boolean cancelable) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                return;
            }

            // ProgressDialog.show puts the dialog on screen at once, so the window attributes and
            // content below are changed on a dialog that is already visible.
            loadingDialog = ProgressDialog.show(this, null, null);

            Window window = loadingDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.drawable.shape_transparent);
            loadingDialog.setCancelable(false);
            loadingDialog.setContentView(R.layout.loading);
            // A dismissal by back leaves loadingDialog set; because it is no longer showing, the
            // next showLoadingDialog replaces it.
            if (cancelable) {
                loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    protected void showCancelableLoading(){
        showLoadingDialog(true);
    }

    /**
     * Only a dialog that is showing is dismissed and dropped. One already closed by back stays
     * referenced until the next show replaces it.
     */
    protected void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler binds to the looper of the thread that runs onCreate, so messages reach
        // dispatchResponse on the main thread.
        messageHandler = new MessageHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(messageHandler != null){
            // A null token removes every pending message and callback, so no response is
            // dispatched to a destroyed activity.
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    protected int requestCount = 0;

    /**
     * Handles only request code 0, which getPermissionDialog uses. If anything is denied, the app
     * settings screen opens when some denied permission no longer shows a rationale; otherwise the
     * activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logWarn(TAG, "onRequestPermissionsResult");
        // Request code 0 is used by the permission dialog's request
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // grantResults is read with the index of permissions, so the two arrays are treated as
        // parallel; a name that appears twice keeps its last result.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        boolean isAllGranted = true;
        // The loop stops at the first denial it finds, and HashMap iteration order decides which
        // denial is logged.
        for (Map.Entry<String, Integer> entry : perms.entrySet()) {
            if (entry.getValue() == PackageManager.PERMISSION_DENIED) {
                Logger.logWarn(TAG, entry.toString());
                isAllGranted = false;
                break;
            }
        }
        Logger.logWarn(TAG, "isAllGranted = " + isAllGranted);
        if (!isAllGranted) {
            // Example: CAMERA is denied with "don't ask again" and READ_PHONE_STATE is denied
            // normally. Once CAMERA is reached, the settings screen opens and the activity stays.
            // If every denied permission can still show a rationale, the loop ends and the
            // activity finishes.
            for (String permission : perms.keySet()) {
                // shouldShowRequestPermissionRationale returns false both for "don't ask again"
                // and for permissions never requested, so only the denied ones are checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        perms.get(permission) == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale(permission)) {
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingsIntent);
                    return;
                }
            }
            finish();
        }
    }

    /**
     * Hides the keyboard for whichever view has focus. With nothing focused it does nothing, and
     * exceptions are swallowed.
     */
    protected void hideSoftKeyboard() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Starts a camera capture that writes to AppStorage's temp image file, after deleting any
     * earlier file there. The result comes back with request code 2. Nothing starts when no temp
     * file is available.
     */
    protected void openCamera () {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = AppStorage.getTempImageFile();
        if ( null == imageFile ) {
            return;
        }
        if (imageFile.exists()) {
            imageFile.delete();
        }

        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 2);
    }

    /**
     * The full set that hasAllPermissions checks and getPermissionDialog requests. Normal
     * permissions in it are granted at install, so only the dangerous ones can be missing at
     * runtime.
     */
    private String[] permissions = { Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.NFC, };

    /**
     * Below Android M there are no runtime permissions, so the loop breaks on its first pass and
     * true is returned. From M on, it returns false at the first permission not granted.
     */
    public boolean hasAllPermissions() {
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                break;
            }
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Built on the first getPermissionDialog call and reused afterwards.
     */
    private Dialog permissionDialog;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Dialog getPermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_tips);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Rebuilt on each click, so permissions granted since the last prompt
                            // are left out.
                            List<String> needRequestPermissionList = new ArrayList<>();
                            for (String permission : permissions) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                        && checkSelfPermission(permission) !=
                                        PackageManager.PERMISSION_GRANTED){
                                    needRequestPermissionList.add(permission);
                                }
                            }
                            // When nothing is missing, no request is made and
                            // onRequestPermissionsResult is not called.
                            if (!needRequestPermissionList.isEmpty()
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(needRequestPermissionList
                                        .toArray(new String[needRequestPermissionList.size()]), 0);
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        dialog.dismiss();
                        finish();
                        return true;
                    }
                    // Every other key is consumed too, so only the buttons or back close the
                    // prompt.
                    return true;
                }
            });
            permissionDialog = builder.create();
        }
        return permissionDialog;
    }
}
