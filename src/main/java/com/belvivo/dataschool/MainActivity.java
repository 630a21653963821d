/*
 * Runs the app's main screen: a navigation drawer whose entries come from the server, a content
 * area that swaps fragments or web pages, and the flows for profile pictures, app updates and push
 * aliases. Startup calls refreshData, which fetches the school profile and then the menu. The menu
 * response fills the static adapter, opens its first entry and requests unread counts. Each server
 * reply arrives in onResponse under the request id passed to ApiClient, and photo and
 * cloud-document activities report back through onActivityResult. A view intent that arrives
 * before the menu is loaded is parked in pendingNewIntent and replayed once the menu response has
 * been handled.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.DrawerMenuItem;
import com.belvivo.dataschool.data.UnreadCounts;
import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.data.UserSession;
import com.belvivo.dataschool.data.VersionInfo;
import com.belvivo.dataschool.qrcodescanner.MoralScanFragment;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppCache;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String LOG_TAG = "MainActivity";

    //menu
    private DrawerLayout drawerLayout;
    private ListView menuListView = null;
    /**
     * This is static, so the adapter and its menu items outlive the activity. onCreate reuses it
     * and rebinds it with setActivity, and it can then already hold the menu before any request
     * returns. Logging out or exiting drops it, so the next user starts with an empty menu.
     */
    private static UserMenuAdapter menuAdapter;
    /**
     * Loading dialog shown by refreshData. It is dismissed when the profile request fails or when
     * the menu response is handled, so during a normal start it spans both requests.
     */
    private ProgressDialog progressDialog;
    /**
     * Unread counts from the latest read-log response (request id 16). It stays null until one
     * succeeds, and getReadLog hands it out.
     */
    private UnreadCounts readLog = null;

    /**
     * Fragment last passed to showFragment. The menu response opens the first menu entry only
     * while this is still null, and openWebPage does not set it.
     */
    private Fragment currentFragment = null;

    /**
     * Shared handle for whichever of the version prompt or the photo-source chooser is open. Their
     * click handlers dismiss it and reset it to null.
     */
    private Dialog dialog = null;
    /**
     * Horizontal progress dialog for the APK download. It is created by downloadUpdate, advanced
     * by ApkDownloadTask and dismissed in installApk.
     */
    private ProgressDialog downloadDialog = null;

    /**
     * Flag kept only through setClassInfoMissing and isClassInfoMissing.
     */
    private boolean classInfoMissing = false;

    /**
     * True while a view intent is waiting for the menu to load. The menu response clears it and
     * passes getIntent() to openCloudDocIfSupported.
     */
    private boolean pendingNewIntent = false;

    /**
     * Forwards a view intent only if the loaded menu contains an entry whose key is "CloudDoc". It
     * copies the intent's data URI and MIME type into a CloudDocActivity launch under request code
     * 5000. Without that entry the intent is logged and dropped.
     */
    private void openCloudDocIfSupported(Intent intent) {
        boolean isSupportCloudDoc = false;
        // The loop exits on the first match, and an empty or null item array leaves the flag
        // false.
        DrawerMenuItem[] menuItems = menuAdapter.getItems();
        if (menuItems != null && menuItems.length > 0) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i].getKey().equals("CloudDoc")) {
                    isSupportCloudDoc = true;
                    break;
                }
            }
        }
        Logger.logWarn(LOG_TAG, "onNewIntent, intent.getType() = " + intent.getType() + ", isSupportCloudDoc = " + isSupportCloudDoc);
        if (isSupportCloudDoc) {
            Intent cloudDocIntent = new Intent(MainActivity.this, CloudDocActivity.class);
            cloudDocIntent.setDataAndType(intent.getData(), intent.getType());
            startActivityForResult(cloudDocIntent, 5000);
        }
    }

    /**
     * The activity can receive new intents while it is running. A view intent goes to the
     * cloud-document path, and any other intent refreshes the news list if that list is on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logWarn(LOG_TAG, "onNewIntent");
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // As in onCreate, an intent that comes before the menu is kept for the menu response.
            DrawerMenuItem[] menuItems = menuAdapter.getItems();
            if (menuItems == null || menuItems.length == 0) {
                // setIntent makes the later getIntent() call in the menu handler see this intent
                // instead of the one that started the activity.
                setIntent(intent);
                pendingNewIntent = true;
            } else {
                openCloudDocIfSupported(intent);
            }
        } else {
            // The lookup goes by the fragment actually in the content container, not by the
            // currentFragment field.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
            if (fragment != null && fragment instanceof NewsFragment) {
                ((NewsFragment) fragment).refreshNews(true);
            }
        }
    }

    /**
     * Downloads the update APK on a worker thread, reports percentages to downloadDialog on the UI
     * thread, then checks and installs the file in onPostExecute.
     */
    class ApkDownloadTask extends AsyncTask<String, String, String> {
        /**
         * The target path is read once, when the task is constructed, so the download and the
         * install step use the same file.
         */
        String apkPath = AppStorage.getApkPath();

        @Override
        protected String doInBackground(String... params) {
            // The first parameter is the download URL that downloadUpdate passes to
            // executeOnExecutor.
            return downloadApk(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is always null. installApk works from apkPath and the signature check,
            // not from this value.
            installApk(result);
        }

        protected String downloadApk(String... aurl) {
            try {
                // Any earlier APK is removed first, so a leftover file is not mistaken for the new
                // download.
                AppStorage.deleteApk();

                URL url = new URL(aurl[0]);
                // This first connection is used only to read the content length. The bytes
                // themselves come from a second stream opened by url.openStream().
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 10 * 1024);
                OutputStream output = new FileOutputStream(apkPath);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is the whole percentage of bytes read so far. For example, 512000
                    // of 2048000 bytes gives 51200000 / 2048000 = 25, which matches the dialog's
                    // maximum of 100.
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Any failure here, whether network, file or arithmetic, is only logged.
                // onPostExecute still runs and leaves the decision to isSignedLikeThisApp.
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        protected void updateProgress(String... progress) {
            // This runs on the UI thread and receives the percentage string that publishProgress
            // sent.
            downloadDialog.setProgress(Integer.parseInt(progress[0]));
        }

        protected void installApk(String result) {
            // The dialog is closed before the check, so it also goes away when the install is
            // refused.
            downloadDialog.dismiss();
            downloadDialog = null;
            // A file that cannot be parsed, is missing, belongs to another package or carries
            // different signatures is deleted and not offered for install.
            if (!isSignedLikeThisApp(apkPath)) {
                Logger.logErrorMessage(LOG_TAG, "installApk, package name or signature does not match");
                AppStorage.deleteApk();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkFileUri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                apkFileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(apkPath));
            } else {
                apkFileUri = Uri.fromFile(new File(apkPath));
            }
            intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    /**
     * Returns true only if the archive at path parses, has at least one signature and declares
     * this app's package name, and its signature array equals the installed app's array element by
     * element. A package-lookup failure yields false.
     */
    private boolean isSignedLikeThisApp(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order.
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, with a maximum of 100 to match the task's
     * percentages, and then starts the download.
     */
    private void downloadUpdate(String downloadUrl) {
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage(getString(R.string.dlg_upgrade_downloading));
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(false);
        downloadDialog.show();

        ApkDownloadTask task = new ApkDownloadTask();
        // THREAD_POOL_EXECUTOR lets the download run in parallel rather than queueing behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);
    }

    /**
     * Dispatches each server reply by msg.what. The value is the request id given to the ApiClient
     * call: 1 for the profile, 2 for the menu, 15 for a head-picture upload, 16 for the read log
     * and 20 for the version. 90000 is a local push-alias message. An error code other than 10000
     * counts as failure, and the outer catch logs any exception.
     */
    @Override
    public void onResponse(Message msg, ServerResponse response) {
        try {
            switch (msg.what) {
                case 1: // school profile
                    // On failure the loading dialog must be closed here, because no menu request
                    // follows that would close it.
                    if (response.getErrorCode() != 10000) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(response.getErrorMessage());
                        return;
                    }
                    UserSession userSession = new UserSession(response.getBody());
                    AppStorage.saveSchoolProfile(this, userSession);

                    ApiClient apiClient = new ApiClient(this);
                    // The menu is requested only after the session is saved, because the menu
                    // handler and fetchReadLog read the stored profile.
                    apiClient.getUserMenu(messageHandler, 2, ++requestCount);
                    // Redraws the drawer with the new profile while the menu request is still
                    // pending.
                    updateInfo();
                    break;
                case 15: // head picture changed
                    // The server message is shown whatever the error code. The profile is then
                    // refetched, which also requests the menu again.
                    Toast.makeText(this, response.getErrorMessage(), Toast.LENGTH_LONG).show();
                    apiClient = new ApiClient(this);
                    apiClient.getSchoolProfile(messageHandler, 1, ++requestCount);
                    break;
                case 2: // menu
                    try {
                        if (response.getErrorCode() != 10000) {
                            showMessageDialog(response.getErrorMessage());
                        } else {
                            // An empty body or a malformed menu leaves menuResponse.menus null or
                            // partly null. The guards below and in handleMenuItem cope with that.
                            MenuResponse menuResponse = new MenuResponse(response.getBody());
                            menuAdapter.setItems(menuResponse.menus);

                            // Only the first menu response after start opens an entry
                            // automatically; later responses just refresh the drawer. This holds
                            // as long as showFragment has run, which sets currentFragment.
                            if (currentFragment == null && menuResponse.menus != null && menuResponse.menus.length > 0) {
                                handleMenuItem(menuResponse.menus[0]);
                            }
                            // The drawer is opened after the first entry is shown, so the user
                            // sees the menu on top of the default screen.
                            openDrawer();
                            fetchReadLog();
                            if (pendingNewIntent) {
                                pendingNewIntent = false;
                                // The parked view intent is replayed only now, because
                                // openCloudDocIfSupported needs the menu items to decide.
                                openCloudDocIfSupported(getIntent());
                            }
                        }

                    } catch (Exception e) {
                        Logger.logErrorMessage(LOG_TAG, "REQUEST_MENU, " + e.toString());
                    } finally {
                        // The loading dialog is closed on every path out of the menu branch,
                        // including an error code or a parsing exception.
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 16: // read log
                    // A failed read-log request is ignored without a message, and earlier counts
                    // stay in place.
                    if (response.getErrorCode() != 10000) {
                        return;
                    }
                    readLog = new UnreadCounts(response.getBody());
                    try {
                        if (menuAdapter != null) {
                            // The adapter is redrawn so the list picks up the counts that
                            // getReadLog now returns.
                            menuAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Logger.logErrorMessage(LOG_TAG, "Constants.REQUEST_GET_READ_LOG, " + e.toString());
                    }
                    break;
                case 20: // version check
                    if (response.getErrorCode() != 10000) {
                        return;
                    }
                    final VersionInfo versionInfo = new VersionInfo(response.getBody());
                    String localVersion = "0";
                    try {
                        // The version names are compared part by part as numbers, so "1.10" is
                        // above "1.9" and "1.2.1" above "1.2". A part that is not a number throws
                        // NumberFormatException, and the outer catch logs it.
                        localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        Logger.logWarn(LOG_TAG, "LocalVersion = " + localVersion + ", RemoteVersion = " + versionInfo.getVersionName());
                        String[] localParts = localVersion.split("\\."), remoteParts = versionInfo.getVersionName().split("\\.");
                        int remoteNewer = 0;
                        // Missing trailing parts count as 0, so "1.2" against "1.2.0" compares
                        // equal and no prompt appears. The loop stops at the first part that
                        // differs.
                        for (int i = 0; remoteNewer == 0 && i < Math.max(localParts.length, remoteParts.length); i++) {
                            remoteNewer = Integer.compare(i < remoteParts.length ? Integer.parseInt(remoteParts[i]) : 0,
                                    i < localParts.length ? Integer.parseInt(localParts[i]) : 0);
                        }
                        // The prompt needs a strictly newer remote version and a non-empty
                        // download URL. Confirming starts downloadUpdate, and cancelling just
                        // closes the dialog.
                        if (remoteNewer > 0 && versionInfo.getDownloadUrl().length() > 0) {
                            dialog = showConfirmDialog(getString(R.string.dlg_upgrade_hint), null, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    dialog = null;
                                    downloadUpdate(versionInfo.getDownloadUrl());
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            });
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case 90000: // set push alias and tags
                    // msg.obj carries the alias string. The same alias is registered with JPush,
                    // with no tags, and with MiPush, and only JPush reports back through
                    // aliasCallback.
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, aliasCallback);
                    com.xiaomi.mipush.sdk.MiPushClient.setAlias(this, (String) msg.obj, null);
                    break;
            }
        } catch (Exception e) {
            // Exceptions from every branch end here, so a bad response never crashes the activity.
            e.printStackTrace();
            Logger.logErrorMessage(LOG_TAG, "handleMessage, " + e.toString());
        }
    }

    /**
     * Handles JPush's answer to the alias registration. Success records the fact in the stored
     * user info, code 6002 schedules another 90000 message, and other codes are only logged.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            Logger.logWarn(LOG_TAG, "gotResult, alias = " + alias);
            switch (code) {
                case 0:
                    // 建议这里往 SharePreference 里写一个成功设置的状态。成功设置一次后，以后不必再次设置了。
                    Logger.logDebug(LOG_TAG, "gotResult, Set tag and alias success");
                    // Once isAliasSet is true, setAlias skips registration on later launches.
                    UserInfo userInfo = AppStorage.getUserInfo(MainActivity.this);
                    userInfo.setAliasSet(true);
                    AppStorage.saveUserInfo(MainActivity.this, userInfo);
                    break;

                case 6002:
                    // 延迟 60 秒来调用 Handler 设置别名
                    Logger.logDebug(LOG_TAG, "gotResult, Failed to set alias and tags due to timeout. Try again after 60s.");
                    // The retry reuses the alias that JPush passes back and goes through
                    // onResponse again after 60000 ms.
                    messageHandler.sendMessageDelayed(messageHandler.obtainMessage(90000, alias), 1000 * 60);
                    break;

                default:
                    Log.e(LOG_TAG, "gotResult, Failed with errorCode = " + code);
                    break;
            }
        }
    };

    /**
     * This returns null, and the caller shows nothing, when a fragment of the same class is
     * already displayed (the drawer is just closed) or when noClassInfo blocks it with a "no
     * class info" toast. Otherwise it returns a new instance of the class through its no-argument
     * constructor.
     */
    private Fragment findOrCreateFragment(Fragment fragment, Class fragmentClass, boolean noClassInfo) {
        // The same-class check comes before the class-info check, so a fragment already on screen
        // just closes the drawer even when class info is missing.
        if (fragment != null && fragmentClass.isInstance(fragment)) {
            closeDrawer();
            return null;
        }
        if (noClassInfo) {
            Toast.makeText(this, "无班级信息", Toast.LENGTH_SHORT).show();
            return null;
        }
        try {
            // Needs a public no-argument constructor. A failure is logged and returns null, so
            // nothing is shown.
            return (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException e) {
            Logger.logErrorMessage(LOG_TAG, "createFragment " + fragmentClass.getSimpleName() + " fail," + e.toString());
            return null;
        } catch (IllegalAccessException e) {
            Logger.logErrorMessage(LOG_TAG, "createFragment " + fragmentClass.getSimpleName() + " fail," + e.toString());
            return null;
        }
    }

    private void handleMenuItem(DrawerMenuItem item) {
        if (item == null) {
            return;
        }
        // Type 1 entries open a native screen chosen by key. Types 2 to 4 open the key as a URL in
        // a WebViewFragment, with the type passed along, and any other type is ignored.
        if (item.getType() == 1) {
            openMenuFragment(item.getKey(), item.getTitle(), false);
        } else if (item.getType() == 2 || item.getType() == 3 || item.getType() == 4) {
            openWebPage(item.getKey(), item.getTitle(), item.getType(), false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // List position 1 maps to the first adapter item, so position 0 gives getItemAt(-1).
        final DrawerMenuItem item = menuAdapter.getItemAt(position - 1);
        handleMenuItem(item);
    }

    /**
     * Shows url in a new WebViewFragment, passing url, title and type as arguments. It does not
     * touch the currentFragment field.
     */
    public void openWebPage(String url, String title, int type, boolean keepPrevious) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putInt("type", type);

        fragment.setArguments(args);

        FragmentTransaction tran = null;
        // With keepPrevious the page is stacked so Back returns to it. Otherwise the whole back
        // stack is cleared first, making the page a new root.
        if (keepPrevious) {
            tran = fragmentManager.beginTransaction().replace(R.id.content_main, fragment).addToBackStack(url);
        } else {
            try {
                // A failure while clearing the back stack is ignored, and the replace still goes
                // ahead.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }
            tran = fragmentManager.beginTransaction().replace(R.id.content_main, fragment);
        }
        tran.commit();

        closeDrawer();
    }

    /**
     * Convenience form that uses a null back-stack name.
     */
    void showFragment(Fragment fragment, String title, boolean keepPrevious, String fragmentTag) {
        showFragment(fragment, title, null, keepPrevious, fragmentTag);
    }

    /**
     * Replaces the content area with fragment under fragmentTag. keepPrevious works as in
     * openWebPage, with url as the back-stack name. A non-null title is merged into the fragment's
     * existing arguments under "Title".
     */
    void showFragment(Fragment fragment, String title, String url, boolean keepPrevious, String fragmentTag) {
        currentFragment = fragment;

        if (title != null) {
            // Existing arguments are kept and only "Title" is added, so values the caller set are
            // not lost.
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
                bundle.putString("Title", title);
                fragment.setArguments(bundle);
            } else {
                bundle.putString("Title", title);
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction tran = null;
        if (keepPrevious) {
            tran = fragmentManager.beginTransaction().replace(R.id.content_main, fragment, fragmentTag).addToBackStack(url);
        } else {
            try {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }
            tran = fragmentManager.beginTransaction().replace(R.id.content_main, fragment, fragmentTag);
        }

        // commit schedules the change; it is not applied synchronously.
        tran.commit();
        if (currentFragment != null) {
            closeDrawer();
        }
        currentFragment = fragment;
    }

    /**
     * Requests unread counts for the current class. With no stored profile or no current class, no
     * request is made and readLog keeps its old value.
     */
    private void fetchReadLog() {
        UserSession userSession = AppStorage.getSchoolProfile(this);
        if (userSession != null) {
            ClassInfo classInfo = userSession.getCurrentClass(this);
            if (classInfo != null) {
                ApiClient apiClient = new ApiClient(this);
                apiClient.getReadLog(messageHandler, 16, ++requestCount, classInfo.getClassName());
            }
        }
    }

    /**
     * Maps a menu key to a native fragment and shows it. An empty key or an unknown key does
     * nothing.
     */
    void openMenuFragment(final String url, String title, boolean keepPrevious) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Fragment newFragment = null;
        String fragmentTag = null;
        // Only ClassNotice, Album, HomeWork and ClassroomAssessment are blocked when the stored
        // profile has no current class.
        boolean noClassInfo = AppStorage.getSchoolProfile(this).getCurrentClass(this) == null;

        // This local shadows the field. It holds the fragment actually in the container, which is
        // what findOrCreateFragment compares against.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);

        switch (url) {
            case "Settings":
                newFragment = findOrCreateFragment(currentFragment, SettingsFragment.class, false);
                fragmentTag = SettingsFragment.class.getSimpleName();
                break;
            case "SchoolNew":
                newFragment = findOrCreateFragment(currentFragment, NewsFragment.class, false);
                fragmentTag = NewsFragment.class.getSimpleName();
                break;
            case "ClassNotice":
                newFragment = findOrCreateFragment(currentFragment, NoticeListFragment.class, noClassInfo);
                fragmentTag = NoticeListFragment.class.getSimpleName();
                break;
            case "AddNotice":
                // AddNotice and ChangePassword skip findOrCreateFragment, so choosing them always
                // builds a new instance, even when the same screen is already showing.
                newFragment = new AddNoticeFragment();
                fragmentTag = AddNoticeFragment.class.getSimpleName();
                break;
            case "Album":
                newFragment = findOrCreateFragment(currentFragment, AlbumListFragment.class, noClassInfo);
                fragmentTag = AlbumListFragment.class.getSimpleName();
                break;
            case "ChangePassword":
                newFragment = new ChangePasswordFragment();
                fragmentTag = ChangePasswordFragment.class.getSimpleName();
                break;
            case "EventSubmit":
                newFragment = findOrCreateFragment(currentFragment, EventSubmitFragment.class, false);
                fragmentTag = EventSubmitFragment.class.getSimpleName();
                break;
            case "TeacherAttendance":
                newFragment = findOrCreateFragment(currentFragment, LeaveRequestFragment.class, false);
                fragmentTag = LeaveRequestFragment.class.getSimpleName();
                break;
            case "DocResorceDraft":
                newFragment = findOrCreateFragment(currentFragment, DraftListFragment.class, false);
                fragmentTag = DraftListFragment.class.getSimpleName();
                break;
            case "CerSubmit":
            case "CerSubmitS":
                newFragment = findOrCreateFragment(currentFragment, CertificateCategoryFragment.class, false);
                fragmentTag = CertificateCategoryFragment.class.getSimpleName();
                break;
            case "TeacherSignIn":
                newFragment = findOrCreateFragment(currentFragment, SignInFragment.class, false);
                fragmentTag = SignInFragment.class.getSimpleName();
                break;
            case "TeacherContacts":
                newFragment = findOrCreateFragment(currentFragment, TeacherContactsFragment.class, false);
                fragmentTag = TeacherContactsFragment.class.getSimpleName();
                break;
            case "MoreAppMenu":
                newFragment = findOrCreateFragment(currentFragment, MoreAppMenuFragment.class, false);
                fragmentTag = MoreAppMenuFragment.class.getSimpleName();
                break;
            case "Inspect":
                newFragment = findOrCreateFragment(currentFragment, QrScanFragment.class, false);
                fragmentTag = QrScanFragment.class.getSimpleName();
                break;
            case "CloudDoc":
                newFragment = findOrCreateFragment(currentFragment, CloudDocFragment.class, false);
                fragmentTag = CloudDocFragment.class.getSimpleName();
                break;
            case "StudentAvatar":
                newFragment = findOrCreateFragment(currentFragment, StudentAvatarFragment.class, false);
                fragmentTag = StudentAvatarFragment.class.getSimpleName();
                break;
            case "MoralQRCodeBind":
                newFragment = findOrCreateFragment(currentFragment, MoralScanFragment.class, false);
                fragmentTag = MoralScanFragment.class.getSimpleName();
                break;
            case "HomeWork":
                newFragment = findOrCreateFragment(currentFragment, HomeworkListFragment.class, noClassInfo);
                fragmentTag = HomeworkListFragment.class.getSimpleName();
                break;
            case "ClassroomAssessment":
                newFragment = findOrCreateFragment(currentFragment, AssessmentListFragment.class, noClassInfo);
                fragmentTag = AssessmentListFragment.class.getSimpleName();
                break;
        }

        // A null result means the screen was already shown, was blocked or failed to build. In
        // those cases the content area is left as it is.
        if (newFragment != null) {
            showFragment(newFragment, title, url, keepPrevious, fragmentTag);
        }
    }

    public void setClassInfoMissing(boolean classInfoMissing) {
        this.classInfoMissing = classInfoMissing;
    }

    /**
     * Logs the user out and starts over. It clears the stored profile, the user info and the
     * cache, and drops the static menu adapter so the next user starts with an empty menu. It then
     * relaunches the app's launch intent with CLEAR_TOP and finishes this activity.
     */
    public void restartApp() {
        AppStorage.saveSchoolProfile(this, null);
        AppStorage.clearUserInfo(this);
        AppCache.clearCache();
        menuAdapter = null;
        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        finish();
    }

    /**
     * Only asks the drawer list to redraw from the adapter's current data.
     */
    void updateInfo() {
        Logger.logWarn(LOG_TAG, "updateInfo");
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public boolean isClassInfoMissing() {
        return classInfoMissing;
    }

    public UnreadCounts getReadLog() {
        return readLog;
    }

    /**
     * Parses the "Menus" array of the menu response into DrawerMenuItem objects, in server order.
     */
    class MenuResponse {
        DrawerMenuItem[] menus;

        public MenuResponse(JSONObject body) {
            try {
                // If "Menus" is missing, menus stays null. If a later element fails, the array
                // keeps nulls from that index on.
                JSONArray menuArray = body.getJSONArray("Menus");
                menus = new DrawerMenuItem[menuArray.length()];
                for (int i = 0; i < menuArray.length(); i++) {
                    menus[i] = new DrawerMenuItem(menuArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Builds the exit confirmation. It is reached from onBackPressed when the back stack is empty
     * and the drawer is already open.
     */
    protected void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_exit);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        LinearLayout container = (LinearLayout) dialog.findViewById(R.id.dialog_exit_container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Each size comes from ImageHelper.scaleToWidth with a pair of numbers, and the second
        // number is 720 in every call.
        params.width = ImageHelper.scaleToWidth(getResources(), 440, 720);
        container.setLayoutParams(params);

        TextView titleEntry = (TextView) dialog.findViewById(R.id.dialog_exit_title);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleEntry.getLayoutParams();
        titleParams.height = ImageHelper.scaleToWidth(getResources(), 148, 720);
        titleEntry.setLayoutParams(titleParams);
        titleEntry.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(getResources(), 28, 720));
        titleEntry.setText(getString(R.string.dialog_exit));

        RelativeLayout buttonsLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_button_container);
        LinearLayout.LayoutParams buttonsParams = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
        buttonsParams.height = ImageHelper.scaleToWidth(getResources(), 68, 720);
        buttonsLayout.setLayoutParams(buttonsParams);

        TextView cancelButton = (TextView) dialog.findViewById(R.id.dialog_cancel_button);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(getResources(), 28, 720));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView okButton = (TextView) dialog.findViewById(R.id.dialog_confirm_button);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageHelper.scaleToWidth(getResources(), 28, 720));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exiting clears the stored profile, the cache, the static menu adapter, the files
                // directory and the data directory before finishing, so the next start has to
                // fetch everything again.
                AppStorage.saveSchoolProfile(MainActivity.this, null);
                AppCache.clearCache();
                menuAdapter = null;
                AppStorage.deleteRecursive(getFilesDir());
                AppStorage.clearDataDir();
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        Logger.logWarn(LOG_TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Only successful results are handled. Codes 1 and 2 are the album and camera pickers, 3
        // is the crop, and 5000 is the cloud-document activity.
        if (resultCode == RESULT_OK) {
            File cropTempFile = AppStorage.getCropTempFile();
            switch (requestCode) {
                case 1: // photo from album
                case 2: // photo from camera
                    if (cropTempFile == null) {
                        return;
                    }
                    // The old crop output is deleted so that case 3 sees a file only if the crop
                    // app actually wrote one.
                    if (cropTempFile.exists()) {
                        cropTempFile.delete();
                    }
                    // The crop output is offered as a content URI from this app's FileProvider.
                    Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", cropTempFile);
                    Uri src = null;
                    if (requestCode == 2) {
                        src = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", AppStorage.getTempImageFile());
                    } else {
                        // The album result carries a list of picked images, and only the first is
                        // used. It is copied into the private temp file so it can be shared
                        // through the same FileProvider authority as the camera photo.
                        ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                        File srcFile = new File(images.get(0).path);
                        File tempFileOnPrivateDir = AppStorage.getTempImageFile();
                        try {
                            AppStorage.copyFile(srcFile, tempFileOnPrivateDir);
                            src = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", tempFileOnPrivateDir);
                        } catch (IOException e) {
                            Logger.logErrorMessage(LOG_TAG, "copyFile fail");
                        }
                    }
                    if (src != null) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        // The request asks for a square (1:1) JPEG written to outputFileUri, with
                        // no bitmap returned in the result.
                        intent.setDataAndType(src, "image/*").putExtra("crop", "true").putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputFormat", "JPEG").putExtra("return-data", false).putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            // The grant flags on the intent cover only its data URI. The output
                            // URI travels in an extra, so write access to it is granted separately
                            // to every activity that can handle the crop intent.
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        } catch (Exception e) {
                            Logger.logErrorMessage(LOG_TAG, e.toString());
                        }
                        // The crop result returns as request code 3, which uploads the file.
                        startActivityForResult(intent, 3);
                    }
                    break;
                case 3: // photo cropped
                    if (cropTempFile == null) {
                        return;
                    }
                    if (!cropTempFile.exists()) {
                        return;
                    }
                    Uri imagePath = Uri.fromFile(cropTempFile);
                    ApiClient apiClient = new ApiClient(this);
                    // The cropped file is uploaded as Base64. The reply arrives as request id 15,
                    // which shows its message and reloads the profile.
                    apiClient.updateUserHead(messageHandler, 15, ++requestCount,
                            ImageHelper.encodeUriToBase64(this, imagePath));
                    break;
                case 5000: // cloud doc opened from a view intent
                    // When the cloud-document screen opened from a view intent finishes
                    // successfully, this activity closes too.
                    finish();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back pops the fragment back stack first. With nothing to pop, the first press opens the
        // drawer and a press while the drawer is open asks whether to exit.
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            fragmentManager.popBackStack();
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                showExitDialog();
            } else {
                openDrawer();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.profile_pic:
            case R.id.camera_imageView:
                ArrayList<String> entryList = new ArrayList<>();
                String[] fromArr = getResources().getStringArray(R.array.photo_from_array);
                for (int i = 0; i < fromArr.length; i++) {
                    entryList.add(fromArr[i]);
                }
                AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 opens the album with request code 1, and any other position
                        // opens the camera. Each path closes the chooser first.
                        if (position == 0) {
                            dialog.dismiss();
                            dialog = null;
                            openAlbum(1);
                        } else {
                            dialog.dismiss();
                            dialog = null;
                            openCamera();
                        }
                    }
                };
                dialog = showSingleSelectDialog(getString(R.string.photo_select), entryList, clickListener);
                break;
            case R.id.refresh_imageView:
                refreshData(true);
                break;
            case R.id.classname_textView:
                // The class selector opens only when the stored profile reports that class info is
                // missing.
                if (AppStorage.getSchoolProfile(this).isClassInfoMissing()) {
                    showFragment(new ClassSelectFragment(), null, false, ClassSelectFragment.class.getSimpleName());
                }
                break;
            case R.id.drawer_setting_container:
                openMenuFragment("Settings", null, false);
                break;
        }
    }

    private void refreshData(boolean refresh) {
        // A forced refresh, or a missing stored profile, goes through the profile request, which
        // then requests the menu. Otherwise the stored profile is reused and the menu is requested
        // directly. Both paths show the loading dialog.
        if (refresh || AppStorage.getSchoolProfile(this) == null) {
            progressDialog = ProgressDialog.show(this, "页面加载中", "请稍候");
            ApiClient apiClient = new ApiClient(this);
            apiClient.getSchoolProfile(messageHandler, 1, ++requestCount);
        } else {
            progressDialog = ProgressDialog.show(this, "页面加载中", "请稍候");
            ApiClient apiClient = new ApiClient(this);
            apiClient.getUserMenu(messageHandler, 2, ++requestCount);
        }
        // A version check is sent on every call, whichever branch ran.
        ApiClient apiClient = new ApiClient(this);
        apiClient.getVersion(messageHandler, 20, ++requestCount);
    }

    private void setAlias() {
        UserInfo userInfo = AppStorage.getUserInfo(this);
        // Registration is skipped when there is no stored user or when the alias was already
        // confirmed by aliasCallback.
        if (userInfo != null && !userInfo.isAliasSet()) {
            // Hyphens are removed before trimming, so "ab-cd-ef " becomes "abcdef".
            String alias = AppStorage.getUserInfo(this).getAlias().replaceAll("-", "").trim();
            Logger.logWarn(LOG_TAG, "setAlias, alias = " + alias);
            // The alias goes through the handler as message 90000, the same path the 60-second
            // retry uses.
            messageHandler.sendMessage(messageHandler.obtainMessage(90000, alias));
        }
    }

    /**
     * Sizes the drawer container through setViewLayout with a fixed set of numbers.
     */
    private void adaptLayout() {
        View rootView = findViewById(android.R.id.content);
        setViewLayout(720, rootView, R.id.drawer_container, 598, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco is set up before setContentView because the layout may contain Fresco views.
        // onDestroy shuts it down again.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // Opening a document requires a logged-in user with an alias. Without one, the app
        // restarts to the login flow and the rest of onCreate is skipped.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Logger.logWarn(LOG_TAG, "intent.getType() = " + intent.getType());
            UserInfo userInfo = AppStorage.getUserInfo(this);
            if (userInfo == null || TextUtils.isEmpty(userInfo.getAlias())) {
                Toast.makeText(MainActivity.this, getString(R.string.login_first), Toast.LENGTH_LONG).show();
                restartApp();
                return;
            }
            // The static adapter can survive from a previous instance with its menu already
            // loaded. In that case the intent is forwarded right away instead of being parked.
            DrawerMenuItem[] menuItems = menuAdapter == null ? null : menuAdapter.getItems();
            if (menuItems == null || menuItems.length == 0) {
                pendingNewIntent = true;
            } else {
                openCloudDocIfSupported(intent);
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuListView = (ListView) findViewById(R.id.left_drawer);

        // A surviving adapter is rebound to this activity rather than recreated, which keeps its
        // menu items.
        if (menuAdapter == null) {
            Logger.logWarn(LOG_TAG, "mMenuAdapter == null");
            menuAdapter = new UserMenuAdapter(this, null);
        } else {
            menuAdapter.setActivity(this);
        }
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(this);

        menuListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The measured height is passed on as the available height. A value of 0 means
                // layout has not happened yet, so the listener stays registered until a non-zero
                // value arrives.
                int availableHeight = menuListView.getMeasuredHeight();
                if (availableHeight != 0) {
                    menuListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (menuAdapter != null) {
                        menuAdapter.setAvailableHeight(availableHeight);
                    }
                }
                return true;
            }
        });

        // Passing false reuses the stored profile when one exists.
        refreshData(false);
        adaptLayout();
        setAlias();

        // Both permission helpers are inherited. The dialog is shown only when a permission is
        // still missing.
        if (!hasAllPermissions()) {
            getPermissionDialog().show();
        }
    }

    @Override
    protected void onResume() {
        // Unread counts are refreshed on resume only once the menu has items. On the first start,
        // the menu response requests them instead.
        if (menuAdapter != null && menuAdapter.getCount() > 0) {
            fetchReadLog();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Fresco.shutDown();
    }
}
