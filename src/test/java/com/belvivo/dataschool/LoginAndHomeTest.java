/*
 * Robolectric tests for the app start, the login screen and the home screen, run against the
 * StandInServer rule. A launch intent makes LoginActivity start StartActivity for a result, and
 * the test then builds and idles that activity itself. A returned OK result leads to the
 * permission dialog. A user already saved in AppStorage skips the login form. The login and home
 * helpers from StandInServer type credentials and return the resulting activity, while dialogText
 * reads the latest dialog's message.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, the home screen with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndHomeTest {
    /**
     * JUnit builds a new test instance, and with it a new rule, for each test method, so server
     * state one test changes does not reach the next.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * The Robolectric application context, used both for string resources and for AppStorage,
     * where the logged-in user is kept.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsSplashThenLogin() {
        // The intent the launcher would send, with the flag it adds, so LoginActivity sees a
        // launch from the home screen rather than a plain start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // The splash must be started for a result; a plain startActivity would leave this queue
        // empty and fail here.
        Intent splash = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(StartActivity.class.getName(), splash.getComponent().getClassName());
        // Robolectric records started activities but does not create them, so the splash is built
        // from the captured intent.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, splash).setup().get();
        // Advances the paused main looper's clock by 2.6 seconds, running every delayed post due
        // by then; the splash is expected to have finished itself within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(start.isFinishing());
        // isShown is true only if the button and all its ancestors are visible and attached, so
        // this checks the login form is really on screen.
        assertTrue(login.findViewById(R.id.next_button).isShown());
    }

    @Test
    public void permissionDialogAfterSplash() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent splash = shadowOf(login).getNextStartedActivityForResult().intent;
        // Handing back OK for the splash request is the step expected to raise the permission
        // dialog read on the next line.
        shadowOf(login).receiveResult(splash, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.permission_tips), shadowOf(dialog).getMessage().toString());
        // The positive button asks for permissions; idling runs any posted work before the last
        // requested permissions are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(login).getLastRequestedPermission().requestedPermissions.length > 0);
        // Delivered directly with request code 0 and camera denied, which is expected to send the
        // user to the app's system settings page.
        login.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
        // The same splash request is answered again, and the same dialog object is reused for its
        // negative button, which is expected to finish LoginActivity.
        shadowOf(login).receiveResult(splash, Activity.RESULT_OK, null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedUserOpensHomeWithoutLogin() throws Exception {
        // Only the two keys UserRefId and LoginName are set; saving before the activity starts is
        // what makes it skip the form.
        UserInfo user = new UserInfo(new org.json.JSONObject("{\"UserRefId\":\"R1\",\"LoginName\":\"teacher1\"}"));
        AppStorage.saveUserInfo(context, user);
        // Built without a launch intent: the stored user alone must decide the jump to
        // MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginChecksAndServerError() throws Exception {
        // The checks run in order: an empty account is reported before anything else, and an empty
        // password is reported only once an account is given.
        login("", "x");
        assertEquals(context.getString(R.string.input_account_hint), dialogText());
        login("teacher1", "");
        assertEquals(context.getString(R.string.input_password_hint), dialogText());
        // A rejected password shows the server's message text unchanged in the dialog.
        login("teacher1", "bad");
        assertEquals("账号或密码错误", dialogText());
        // A failed login must leave nothing in storage, or the next start would skip the form.
        assertNull(AppStorage.getUserInfo(context));
    }

    @Test
    public void loginOpensHome() throws Exception {
        LoginActivity login = login("teacher1", "123456");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserInfo stored = AppStorage.getUserInfo(context);
        assertEquals("teacher1", stored.getAccount());
        // The stored reference id comes from the server's login reply, not from the account typed
        // in.
        assertEquals("7A1C2E10-0001-4000-8000-000000000001", stored.getUserRefId());
    }

    @Test
    public void homeShowsMenuProfileFirstScreenAndUnreadDot() throws Exception {
        // Logs in through the form and returns the MainActivity that opens afterwards.
        MainActivity main = StandInServer.home("teacher1", "123456");
        ListView drawer = main.findViewById(R.id.left_drawer);
        UserMenuAdapter menu = (UserMenuAdapter) drawer.getAdapter();
        // Position 0 of the drawer adapter is the profile header; menu entries start at position
        // 1.
        View header = menu.getView(0, null, drawer);
        assertEquals("王芳", ((TextView) header.findViewById(R.id.username_textView)).getText().toString());
        assertEquals("一年级(1)班", ((TextView) header.findViewById(R.id.classname_textView)).getText().toString());
        assertEquals("学校新闻", ((TextView) menu.getView(1, null, drawer).findViewById(R.id.title)).getText().toString());
        // Without any menu choice, the first screen is the news list.
        assertTrue(fragment(main) instanceof NewsFragment);
        // The unread dots depend on the read log, which arrives asynchronously; binding rows
        // before it is set would not show them.
        StandInServer.waitUntil(() -> main.getReadLog() != null);
        View notice = menu.getView(2, null, drawer);
        assertEquals("班级通知", ((TextView) notice.findViewById(R.id.title)).getText().toString());
        // An entry with unread items shows its dot; others use INVISIBLE rather than GONE, so the
        // row keeps its layout.
        assertEquals(View.VISIBLE, notice.findViewById(R.id.unread).getVisibility());
        assertEquals(View.INVISIBLE, menu.getView(3, null, drawer).findViewById(R.id.unread).getVisibility());
    }
}
