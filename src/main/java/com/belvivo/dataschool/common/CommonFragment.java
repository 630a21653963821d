/*
 * Base class for the app's screens. It gives them a title bar laid out against a 720-unit-wide
 * design, dialogs and a loading indicator taken from the hosting CommonActivity, and navigation to
 * web, gallery, camera and album screens. Server replies come in as Message objects through a
 * FragmentHandler created in onCreateView. dispatchMessage wraps each reply in a ServerResponse
 * and passes it to the subclass's onMessageReceived. onDestroy drops any messages still queued and
 * hides the loading dialog and keyboard.
 */
package com.belvivo.dataschool.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvivo.dataschool.GalleryFragment;
import com.belvivo.dataschool.WebViewFragment;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.voiceinput.VoiceRecordResult;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public abstract class CommonFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = CommonFragment.class.getSimpleName();

    protected int requestCount = 0;

    /**
     * This class never assigns rootView; a subclass must set it to its inflated layout before
     * calling findView or any setTitleBar method, or those calls dereference null.
     */
    protected View rootView = null;

    /**
     * Posts to this handler reach dispatchMessage on the main thread; it is null before
     * onCreateView and after onDestroy.
     */
    protected FragmentHandler handler = null;
    /**
     * Changed only through setUserVisible and read only through isUserVisible; nothing in this
     * class acts on it.
     */
    private boolean userVisible = false;

    public static void adaptTextView(int baseWidth, View view, int viewId, int fontSizeInDesign, String text) {
        ImageHelper.setTextSizeAndText(baseWidth, view, viewId, fontSizeInDesign, text);
    }

    public int designToPx(Resources res, int itemInDesign, int designWidth) {
        return ImageHelper.scaleToWidth(res, itemInDesign, designWidth);
    }

    /**
     * Like most dialog helpers here, this casts the host to CommonActivity, so a fragment placed
     * in any other activity fails with ClassCastException.
     */
    protected Dialog showConfirmDialog(String message, View.OnClickListener listener) {
        return ((CommonActivity)getActivity()).showRemindDialog(message, listener);
    }

    protected Dialog showTwoButtonDialog(String message, View.OnClickListener confirmClickListener, View.OnClickListener cancelClickListener) {
        return ((CommonActivity) getActivity()).showConfirmDialog(message, null, null, confirmClickListener, cancelClickListener);
    }

    protected Dialog showCustomDialog(String title, String message, String hintMessage, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnClickListener cancelClickListener) {
        return ((CommonActivity) getActivity()).showConfirmDialog(title, message, hintMessage, confirmClickListener, cancelClickListener);
    }

    protected Dialog showListDialog(String title, ArrayList<String> items, AdapterView.OnItemClickListener listener) {

        // Unlike the plain-cast helpers, this one returns null instead of failing when the
        // fragment is not attached.
        CommonActivity activity = (CommonActivity)getActivity();
        if(activity != null) {
            return activity.showSingleSelectDialog(title, items, listener);
        }

        return null;
    }

    protected Dialog showListDialogWithCancel(String title, ArrayList<String> items, AdapterView.OnItemClickListener listener, View.OnClickListener cancelClickListener) {

        CommonActivity activity = (CommonActivity)getActivity();
        if(activity != null) {
            return activity.showSingleSelectDialog(title, items, listener, cancelClickListener);
        }

        return null;
    }

    public void adaptDialog(int designWidth, Dialog dialog, int viewId, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom
            , int paddingLeft, int paddingTop, int paddingRight, int paddingBottom){

        ImageHelper.setDialogViewLayout(designWidth, dialog, viewId, width, height, marginLeft, marginTop, marginRight, marginBottom, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void adaptView(int designWidth, View rootView, int viewId, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom
            , int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {

        ImageHelper.setViewLayout(designWidth, rootView, viewId, width, height, marginLeft, marginTop, marginRight, marginBottom, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public abstract void onMessageReceived(Message msg, ServerResponse response);

    public void onVoiceInput(VoiceRecordResult result, String input) {

    }

    /**
     * Codes below 90000 are taken as server replies carrying their text under the "response" key;
     * for example, what = 3 yields a ServerResponse, while what = 90001 passes a null response.
     * Handlers must null-check the response for those local codes.
     */
    public void dispatchMessage(Message msg) {

        ServerResponse response = null;
        String responseText = msg.what < 90000 ? msg.getData().getString("response") : null;

        if(msg.what < 90000) {
            response = new ServerResponse(responseText);
        }

        onMessageReceived(msg, response);
    }

    public void setTitleBar(Boolean hasBack, String title, String rightBtnText) {
        setTitleBarFull(hasBack, title, rightBtnText, null, false);
    }

    public void setTitleBarWithRight(Boolean hasBack, String title, String rightBtnText, String secondRightBtnText) {
        setTitleBarFull(hasBack, title, rightBtnText, secondRightBtnText, false);
    }

    /**
     * Every size below is given in units of a 720-wide design and scaled through ImageHelper. The
     * bar is 90 units tall, and the back and image buttons are 72 by 72 with 9 units of padding.
     */
    public void setTitleBarFull(Boolean hasBackBtn, String title, String rightBtnText, String secondRightBtnText, Boolean hasRightImageBtn) {

        adaptView(720, rootView, R.id.title_bar_container, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);

        //back
        ImageView backBtn = (ImageView) findView(R.id.title_back_btn);
        adaptView(720, rootView, R.id.title_back_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);

        if (hasBackBtn) {
            backBtn.setOnClickListener(this);
            backBtn.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the back button's slot, so the centred title does
            // not shift when there is no back button.
            backBtn.setVisibility(View.INVISIBLE);
        }

        //title
        TextView titleLabel = (TextView) findView(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 38, 720));
        titleLabel.setText(title);

        // The 180-unit side margins keep a long title from running under the buttons at either
        // edge.
        adaptView(720, rootView, R.id.title_label, 0, 0, 180, 0, 180, 0, 0, 0, 0, 0);

        //right button
        TextView rightBtn = (TextView) findView(R.id.title_right_btn);
        adaptView(720, rootView, R.id.title_right_btn, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 34, 720));
        // A null rightBtnText hides the button but leaves its space; an empty string would show an
        // empty tappable button.
        if (rightBtnText != null) {
            rightBtn.setText(rightBtnText);
            rightBtn.setOnClickListener(this);
            rightBtn.setVisibility(View.VISIBLE);
        }
        else {
            rightBtn.setVisibility(View.INVISIBLE);
        }

        //second right button
        TextView secondRightBtn = (TextView) findView(R.id.title_right_second_btn);
        if (secondRightBtnText != null) {
            adaptView(720, rootView, R.id.title_right_second_btn, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
            secondRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 34, 720));
            secondRightBtn.setText(secondRightBtnText);
            secondRightBtn.setOnClickListener(this);
            secondRightBtn.setVisibility(View.VISIBLE);
        }
        else {
            // GONE here, so a missing second button leaves no gap beside the first right button.
            secondRightBtn.setVisibility(View.GONE);
        }

        //right image button
        ImageView rightImageBtn = (ImageView) findView(R.id.title_right_image_btn);
        // Layout is adapted only when the button is shown; a hidden image button keeps its XML
        // size.
        if (hasRightImageBtn) {
            adaptView(720, rootView, R.id.title_right_image_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);
            rightImageBtn.setOnClickListener(this);
        }
        rightImageBtn.setVisibility(hasRightImageBtn ? View.VISIBLE : View.GONE);
    }

    public void openWebPage(String url, String title) {
        openWebFragment(url, title, "", "");
    }

    /**
     * The four strings become WebViewFragment arguments under fixed keys, and WebViewFragment must
     * read the same keys. openWebPage passes empty strings for both notice fields.
     */
    public void openWebFragment(String url, String title, String notice_type, String notice_id) {

        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putString("notice_type", notice_type);
        bundle.putString("notice_id", notice_id);
        fragment.setArguments(bundle);

        // Replacing content_main and naming the back-stack entry after the URL lets the back key
        // return to this fragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment, WebViewFragment.class.getSimpleName())
                .addToBackStack(url)
                .commit();
    }

    /**
     * Either list may be null and is then left out of the bundle. The keys are the simple class
     * names "String" and "Image", which GalleryFragment must use to read them back.
     */
    protected void openImagePreview(ArrayList<String> imagePaths, ArrayList<Image> images, int selectedIndex) {
        GalleryFragment imageFragment = new GalleryFragment();
        Bundle bundle = new Bundle();
        if (imagePaths != null) {
            bundle.putStringArrayList(String.class.getSimpleName(), imagePaths);
        }
        if(images != null) {
            bundle.putParcelableArrayList(Image.class.getSimpleName(), images);
        }
        bundle.putInt("index", selectedIndex);
        imageFragment.setArguments(bundle);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content_main, imageFragment, GalleryFragment.class.getSimpleName());
        transaction.addToBackStack(TAG);
        transaction.commit();

    }

    /**
     * The front-camera choice is only passed as intent extras, three keys on API 22 and up and one
     * below, so the camera app decides whether to honour it. The photo is written to the app's
     * temp image file, and the result arrives under request code 2.
     */
    protected void openCamera(boolean useFrontCamera) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(useFrontCamera) {

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }

            else{
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }
        }

        // A null temp file means no storage location is available, and then no camera is launched
        // and the caller gets no result.
        File imageFile = AppStorage.getTempImageFile();
        if(imageFile != null) {
            // An old capture is deleted first so that a leftover file from an earlier shot cannot
            // be mistaken for the new photo.
            if(imageFile.exists()) {
                imageFile.delete();
            }
            Uri uri;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", imageFile);
            }
            else{
                uri = Uri.fromFile(imageFile);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 2);
        }
    }

    protected Dialog showSimpleDialog(String message, View.OnClickListener listener) {
        return ((CommonActivity)getActivity()).showMessageDialog(message, listener);
    }

    protected void showProgress(boolean cancelable) {
        CommonActivity activity = (CommonActivity)getActivity();
        if(activity != null) {
            activity.showLoadingDialog(cancelable);
        }
    }

    protected Dialog showMessageDialog(String message) {
        return ((CommonActivity)getActivity()).showMessageDialog(message);
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    /**
     * Shows the image at url in a full-design-width dialog as tall as content_main, loading it
     * with Glide. Tapping the picture closes the dialog, and the dialog is also cancelable with
     * back.
     */
    protected void showImageDialog(String url) {

        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_picture);
        dialog.setCancelable(true);

        //set window position and its size
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        View mainContainer = getActivity().findViewById(R.id.content_main);
        // The measured height is 0 if content_main has not been laid out yet; MATCH_PARENT is used
        // only when the container does not exist.
        int height = mainContainer == null ? ViewGroup.LayoutParams.MATCH_PARENT : mainContainer.getMeasuredHeight();
        Logger.logWarn(TAG, "showImageDialog, height = " + height);
        Resources res = getResources();

        View dialogMainLayout = dialog.findViewById(R.id.dialog_main_container);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dialogMainLayout.getLayoutParams();

        // 720 units on a 720-unit design, so the dialog body spans the full scaled width.
        layoutParams.width = designToPx(res, 720, 720);
        layoutParams.height = height;

        ImageView photoView = (ImageView)dialog.findViewById(R.id.photo_imageView);
        Glide.with(getActivity())
                .load(url)

                .into(photoView);


        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens the multi-image picker capped at limit selections; its result comes back under request
     * code 1, distinct from the camera's 2.
     */
    protected void openAlbumSelect(int limit) {

        Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
        intent.putExtra("limit", limit);
        startActivityForResult(intent, 1);
    }

    /**
     * Same dialog as showImageDialog, but it uses Fresco's SimpleDraweeView for a remote URL. It
     * takes the container's current laid-out height, and both the body and the photo view are
     * sized to it.
     */
    protected void showRemoteImageDialog(String url) {

        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_remote_picture);
        dialog.setCancelable(true);

        //set window position and its size
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        View mainContainer = getActivity().findViewById(R.id.content_main);
        int height = mainContainer.getHeight();
        Logger.logWarn(TAG, "height = " + height);

        View dialogMainLayout = dialog.findViewById(R.id.dialog_main_container);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dialogMainLayout.getLayoutParams();

        layoutParams.width = ImageHelper.scaleToWidth(getResources(), 720, 720);
        layoutParams.height = height;

        // The changed params are set back explicitly so the view requests a new layout with the
        // new size.
        dialogMainLayout.setLayoutParams(layoutParams);

        SimpleDraweeView photoView = (SimpleDraweeView)dialog.findViewById(R.id.photo_imageView);

        ViewGroup.MarginLayoutParams photoViewLayoutParams = (ViewGroup.MarginLayoutParams)photoView.getLayoutParams();
        photoViewLayoutParams.width = ImageHelper.scaleToWidth(getResources(), 720, 720);
        photoViewLayoutParams.height = height;
        photoView.setLayoutParams(photoViewLayoutParams);
        photoView.setImageURI(Uri.parse(url));

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }

    /**
     * Looks up ids only within rootView, so ids from the activity's other views are not found.
     */
    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    protected void openRearCamera() {
        openCamera(false);
    }

    /**
     * The no-argument form always lets the user cancel the loading dialog.
     */
    protected void showProgress() {
        CommonActivity activity = (CommonActivity)getActivity();
        if(activity != null) {
            activity.showLoadingDialog(true);
        }
    }

    protected void hideProgress() {

        CommonActivity activity = (CommonActivity)getActivity();
        if(activity != null) {
            activity.dismissLoadingDialog();
        }

    }

    /**
     * Every failure is caught and logged, including a null activity, so this can run from
     * onDestroy after detachment without throwing.
     */
    protected void hideSoftKeyboard() {

        Logger.logWarn(TAG, "hideSoftKeyboard");

        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (Exception ex) {
            Logger.logErrorMessage(TAG, "hideSoftKeyboard, " + ex.toString());
        }
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /**
     * The right buttons and image button also register this listener, but only the back button is
     * handled here, so a subclass must handle their ids itself.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_back_btn: {

                hideSoftKeyboard();
                // The keyboard is hidden first so it does not stay open over the previous screen.
                getActivity().onBackPressed();

                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh handler is built per view creation and requestCount is reset, so the count starts
        // over whenever the view is rebuilt from the back stack.
        handler = new FragmentHandler(this);
        requestCount = 0;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {

        // Removing every pending callback and message stops server replies from reaching a
        // destroyed fragment; the handler is nulled so later posts fail visibly instead of being
        // delivered.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Dismisses any loading dialog this fragment opened, since it belongs to the activity and
        // would otherwise outlive the fragment.
        hideProgress();
        hideSoftKeyboard();

        super.onDestroy();
    }
}
