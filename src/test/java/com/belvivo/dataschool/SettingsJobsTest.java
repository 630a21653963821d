/*
 * Drives the logged-in home screen through its settings jobs under Robolectric, against the local
 * school server that the JUnit rule starts fresh for each test. Each test logs in with home, then
 * works the drawer, dialogs and fragments as a user would. It checks the UI through dialogs,
 * toasts, fragment types and loaded web URLs, and checks the server through its recorded requests
 * and stored account rows. The confirm and settle helpers poll through waitUntil, which idles the
 * main looper so background replies reach the UI; direct clicks are followed by an explicit idle
 * so their posted work runs. State shared between steps lives in the server's Accounts table and
 * in AppStorage's saved user, profile and class index.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import schoolserver.SchoolServer;

import static com.belvivo.dataschool.StandInServer.jpeg;
import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.home;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check, avatar, class switch, more apps, password, settings pages, log out, exit, web menu items. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * UserRefId of the teacher account the server holds; tests find its row by it and compare
     * AppStorage's saved user against it.
     */
    private static final String TEACHER = "7A1C2E10-0001-4000-8000-000000000001";

    /**
     * Before each test the rule starts a new server, routes the app's HTTP to it and empties the
     * app's static caches; after the test it stops the server.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Used to resolve string resources, so expected dialog texts match whatever the resources
     * hold.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the server's own row object: the logout test puts a new UserRefId on it and the
     * server then finds the row under that id, so edits here change what the server sees.
     */
    private JSONObject teacher() throws Exception {
        return standIn.server.find("Accounts", "UserRefId", TEACHER);
    }

    /** A showing dialog whose message is the given text, or null. */
    private static Dialog shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (int id : new int[] {R.id.dialog_exit_title, R.id.dialog_message}) {
                TextView title = dialog.findViewById(id);
                if (dialog.isShowing() && title != null && text.equals(title.getText().toString())) {
                    return dialog;
                }
            }
        }
        return null;
    }

    /**
     * Looks the dialog up again after the wait because the condition only yields a boolean; the
     * closing idle lets the confirm button's posted work run before the caller checks results.
     */
    private static void confirm(String text) throws InterruptedException {
        waitUntil(() -> shown(text) != null);
        shown(text).findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Used before asserting that something did not happen. end is now plus 500, and waitUntil
     * sleeps 10 ms and idles per round until the clock passes it, which gives a late dialog time
     * to appear.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Every caller also checks that the last load sent this Referer header, since the assertion
     * runs before the URL is returned.
     */
    private static String loadedUrl(MainActivity main) {
        WebView web = fragment(main).getView().findViewById(R.id.webView);
        assertEquals("http://classcard.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * With version "1.0" no upgrade hint shows once the version request is answered. After the
     * record changes to "1.8" and a manual refresh, confirming the hint downloads the 50000 bytes.
     * The progress dialog closes at 100, the apk path no longer exists and no activity is started.
     */
    @Test
    public void updateOfferedOnlyForNewerVersionAndForeignApkDeleted() throws Exception {
        // putFile returns the URL the version record hands to the app; the zero-filled bytes are
        // what the download fetches.
        String url = standIn.server.putFile("DataSchool.apk", new byte[50000]);
        standIn.server.state().put("Version", new JSONObject().put("version_number", "1.0").put("url", url));
        MainActivity main = home("teacher1", "123456");
        // Waiting for the request alone is not enough: the reply still has to come back, so settle
        // gives it time before absence is asserted.
        waitUntil(() -> standIn.server.lastRequest("schoolservice/GetVersionHandler") != null);
        settle();
        assertNull(shown(context.getString(R.string.dlg_upgrade_hint)));

        standIn.server.state().put("Version", new JSONObject().put("version_number", "1.8").put("url", url));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Row 0 of the drawer is the profile header; building it from the adapter and clicking its
        // refresh icon starts a new version check.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.refresh_imageView).performClick();
        confirm(context.getString(R.string.dlg_upgrade_hint));
        // Taken right after confirming, so the latest dialog is the download's progress dialog.
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> !download.isShowing());
        assertEquals(100, download.getProgress());
        assertFalse(new File(AppStorage.getApkPath()).exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The header picture opens a chooser, row 0 starts the album with request code 1, a picked
     * image starts the crop, and a cropped file is uploaded as the new avatar.
     */
    @Test
    public void avatarFromAlbumIsCroppedAndUploaded() throws Exception {
        MainActivity main = home("teacher1", "123456");
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.profile_pic).performClick();
        ListView from = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        from.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, album.requestCode);
        // a picked picture whose file is gone starts no crop
        shadowOf(main).clearNextStartedActivities();
        ArrayList<Image> gone = new ArrayList<>();
        // The path lies under the cache dir but nothing is written there, so the picked file does
        // not exist.
        gone.add(new Image(1, "gone.jpg", new File(context.getCacheDir(), "gone.jpg").getPath(), true));
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", gone));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, "pick.jpg", jpeg(new File(context.getCacheDir(), "pick.jpg")).getPath(), true));
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // This first crop result arrives before the test writes anything to the crop file, and it
        // must send no upload.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertNull(standIn.server.lastRequest("user/updateUserHead"));
        // A cropped file that is no picture, decoded as on a device, gets the server's refusal, not a crash.
        java.nio.file.Files.write(AppStorage.getCropTempFile().toPath(), new byte[] {1, 2, 3});
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitUntil(() -> "头像图片无效".equals(ShadowToast.getTextOfLatestToast()));
        // Set back before a real 8x8 JPEG is written to the crop file, so the last crop result
        // decodes and uploads.
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        jpeg(AppStorage.getCropTempFile());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The stored profile's avatar changes only after the upload reply, so the test waits for
        // it before checking the toast, the data-URL body and the match with the server's row.
        waitUntil(() -> AppStorage.getSchoolProfile(context).getAvatarUrl().contains("/Files/Head/"));
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.server.lastRequest("user/updateUserHead").getJSONObject("body").getString("HeadImg")
                .startsWith("data:image/jpg;base64,"));
        assertEquals(teacher().getString("AvatarUrl"), AppStorage.getSchoolProfile(context).getAvatarUrl());
    }

    /**
     * The header's class name opens a list of two classes; picking row 1 stores index 1, the
     * header shows the second class, and the class admin page switches to Class2.
     */
    @Test
    public void switchingClassChangesHeaderAndClassAdminPage() throws Exception {
        MainActivity main = home("teacher1", "123456");
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.classname_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView classes = fragment(main).getView().findViewById(R.id.classlist);
        assertEquals(2, classes.getCount());
        classes.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppStorage.getClassIndex(context));
        // A new header view is built from the adapter so it reflects the stored class index; the
        // drawer's existing row is not rebound by the test.
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("一年级(2)班", ((TextView) header.findViewById(R.id.classname_textView)).getText().toString());

        openMenu(main, "Settings").getView().findViewById(R.id.class_admin_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.campus-portal.example/SchoolApps/ClassAdmin/Class2.html", loadedUrl(main));
    }

    /**
     * Each child of the container is one category block with a label and a grid; an unknown label
     * throws AssertionError, failing the test with the missing name.
     */
    private static View categoryGrid(Fragment more, String category) {
        ViewGroup container = more.getView().findViewById(R.id.more_content_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (category.equals(((TextView) view.findViewById(R.id.more_category_textView)).getText().toString())) {
                return view.findViewById(R.id.more_item_gridView);
            }
        }
        throw new AssertionError("no category " + category);
    }

    @Test
    public void moreAppsGroupedByCategoryOpenScreenOrWebPage() throws Exception {
        MainActivity main = home("teacher1", "123456");
        Fragment more = openMenu(main, "MoreAppMenu");
        ViewGroup container = more.getView().findViewById(R.id.more_content_container);
        // The category blocks are added only when the menu reply arrives, so the test waits until
        // both exist.
        waitUntil(() -> container.getChildCount() == 2);
        AdapterView<?> common = (AdapterView<?>) categoryGrid(more, "常用");
        assertEquals(2, common.getCount());
        common.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof ChangePasswordFragment);

        // Back returns to the more-apps screen, and its grid is looked up on the fragment now
        // shown instead of the earlier reference.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> web = (AdapterView<?>) categoryGrid(fragment(main), "校园服务");
        web.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof WebViewFragment);
        assertEquals("http://www.campus-portal.example/SchoolApps/Web/Calendar.html", loadedUrl(main));
    }

    @Test
    public void moreAppsServerErrorShown() throws Exception {
        // Every nav-menu request now fails with status 500 and this message, which the app must
        // show in a dialog.
        standIn.server.on("schoolservice/GetUserNavMenuHandler", call -> {
            throw new SchoolServer.Fail(500, "服务器繁忙");
        });
        MainActivity main = home("teacher1", "123456");
        openMenu(main, "MoreAppMenu");
        waitUntil(() -> "服务器繁忙".equals(dialogText()));
    }

    /**
     * Fills all three fields and taps change; the idle runs the click's posted work so a
     * validation dialog is already showing when this returns.
     */
    private void changePassword(MainActivity main, String old, String next, String again) {
        View view = fragment(main).getView();
        ((TextView) view.findViewById(R.id.old_password_editText)).setText(old);
        ((TextView) view.findViewById(R.id.new_password_editText)).setText(next);
        ((TextView) view.findViewById(R.id.confirm_password_editText)).setText(again);
        view.findViewById(R.id.change_pwd_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changePasswordChecksThenStoresNewPassword() throws Exception {
        MainActivity main = home("teacher1", "123456");
        openMenu(main, "Settings").getView().findViewById(R.id.modify_password_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof ChangePasswordFragment);
        // Each row holds old, new and confirm values plus the name of the string resource expected
        // in the dialog. Three characters fail the length rule while four pass it, and the loop
        // then asserts that none of these reached the server.
        String[][] checks = {
                {"", "abcd", "abcd", "modify_password_current_hint"},
                {"123456", "", "", "modify_password_new_hint"},
                {"123456", "abc", "abc", "modify_password_error_length"},
                {"123456", "abcd", "", "modify_password_confirm_new_hint"},
                {"123456", "abcd", "abce", "modify_password_confirm_error"}};
        for (String[] check : checks) {
            changePassword(main, check[0], check[1], check[2]);
            // Looked up by name so the table can hold plain strings; a name that does not exist
            // gives id 0 and getString then throws, failing the test.
            int id = context.getResources().getIdentifier(check[3], "string", context.getPackageName());
            assertEquals(context.getString(id), dialogText());
        }
        assertNull(standIn.server.lastRequest("schoolservice/ChangePasswordHandler"));

        // A wrong old password passes the local checks and reaches the server, whose error shows;
        // the stored password must stay unchanged.
        changePassword(main, "wrong", "abcd", "abcd");
        waitUntil(() -> "原密码错误".equals(dialogText()));
        assertEquals("123456", teacher().getString("Password"));

        // After the success dialog is confirmed, the row holds the new password and the screen is
        // back on settings.
        changePassword(main, "123456", "abcd", "abcd");
        confirm(context.getString(R.string.modify_password_success));
        assertEquals("abcd", teacher().getString("Password"));
        assertTrue(fragment(main) instanceof SettingsFragment);
    }

    @Test
    public void settingsOpenQrCodeAboutAndClassAdminPages() throws Exception {
        MainActivity main = home("teacher1", "123456");
        // rows and urls are parallel arrays: tapping rows[i] must load urls[i]; the class admin
        // page is Class1 because no class was switched.
        int[] rows = {R.id.my_qrcode_container, R.id.about_container, R.id.class_admin_container};
        String[] urls = {"http://www.campus-portal.example/SchoolApps/QrCode/teacher1.html",
                "http://www.campus-portal.example/SchoolApps/About.html",
                "http://www.campus-portal.example/SchoolApps/ClassAdmin/Class1.html"};
        Fragment settings = openMenu(main, "Settings");
        for (int i = 0; i < rows.length; i++) {
            settings.getView().findViewById(rows[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragment(main) instanceof WebViewFragment);
            assertEquals(urls[i], loadedUrl(main));
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Read again from the content area after back, so the next click goes to the settings
            // screen now shown.
            settings = fragment(main);
        }
    }

    /**
     * Changing the row's UserRefId makes the server no longer know the logged-in user, so logout
     * fails with the expired-login message; the activity stays and the saved user keeps TEACHER.
     */
    @Test
    public void logoutErrorKeepsUserThenSuccessReturnsToLogin() throws Exception {
        MainActivity main = home("teacher1", "123456");
        Fragment settings = openMenu(main, "Settings");
        teacher().put("UserRefId", "gone");
        settings.getView().findViewById(R.id.logout_button).performClick();
        confirm(context.getString(R.string.dialog_logout));
        waitUntil(() -> "登录已失效，请重新登录".equals(dialogText()));
        assertFalse(main.isFinishing());
        assertEquals(TEACHER, AppStorage.getUserInfo(context).getUserRefId());

        // The row is found under the changed id and given TEACHER back, so the second logout
        // succeeds. It finishes the activity, sends TEACHER in the request head, starts
        // LoginActivity, and clears the saved user id to "" and the profile to null.
        standIn.server.find("Accounts", "UserRefId", "gone").put("UserRefId", TEACHER);
        settings.getView().findViewById(R.id.logout_button).performClick();
        confirm(context.getString(R.string.dialog_logout));
        waitUntil(main::isFinishing);
        assertEquals(TEACHER, standIn.server.lastRequest("schoolservice/ExitHandler").getJSONObject("head").getString("UserRefId"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppStorage.getUserInfo(context).getUserRefId());
        assertNull(AppStorage.getSchoolProfile(context));
    }

    /**
     * Exit differs from logout: it deletes a file in the files dir and the temp image and drops
     * the school profile, but keeps the saved user with TEACHER.
     */
    @Test
    public void exitAtRootWipesFiles() throws Exception {
        MainActivity main = home("teacher1", "123456");
        File file = new File(main.getFilesDir(), "cache.dat");
        assertTrue(file.createNewFile());
        File download = jpeg(AppStorage.getTempImageFile());
        String exit = context.getString(R.string.dialog_exit);
        // Robolectric draws no frames, so the drawer's opening slide is completed without animation
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // With the drawer open, back brings up the exit dialog, which confirm then accepts.
        main.onBackPressed();
        confirm(exit);
        assertTrue(main.isFinishing());
        assertFalse(file.exists());
        assertFalse(download.exists());
        assertNull(AppStorage.getSchoolProfile(context));
        assertEquals(TEACHER, AppStorage.getUserInfo(context).getUserRefId());
    }

    /**
     * openMenu matches item keys exactly, so a web item is found by its full URL; the page opens
     * in a WebViewFragment whose title label is the item's name.
     */
    @Test
    public void webMenuItemOpensWebPage() throws Exception {
        MainActivity main = home("teacher1", "123456");
        String url = "http://www.campus-portal.example/SchoolApps/Web/Timetable.html";
        assertTrue(openMenu(main, url) instanceof WebViewFragment);
        assertEquals(url, loadedUrl(main));
        assertEquals("课程表", ((TextView) fragment(main).getView().findViewById(R.id.title_label)).getText().toString());
    }
}
