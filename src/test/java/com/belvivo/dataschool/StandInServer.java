package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.data.DrawerMenuItem;
import com.belvivo.dataschool.utils.AppCache;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.soloader.SoLoader;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit rule: the stand-in school server on a free port, reached by the app through the JVM's
 * http.proxyHost/http.proxyPort settings, plus the host's set-up for Fresco.
 */
public class StandInServer extends ExternalResource {
    public SchoolServer server;

    @Override
    protected void before() throws Throwable {
        server = new SchoolServer();
        // Port 0 lets the system choose a free port, and getPort reports the chosen one.
        server.start(0);
        // Java's default proxy selection reads these properties, sending the app's http requests,
        // whatever their host, to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        SoLoader.setInTestMode();
        // each test is a fresh start of the app's process: its static caches begin empty
        for (String field : new String[] {"userInfo", "schoolProfile", "classIndex", "menuAdapter"}) {
            // classIndex goes back to -1 and the rest to null. A renamed field fails here with
            // NoSuchFieldException.
            java.lang.reflect.Field cached = (field.equals("menuAdapter") ? MainActivity.class : AppStorage.class).getDeclaredField(field);
            cached.setAccessible(true);
            cached.set(null, field.equals("classIndex") ? (Object) (-1) : null);
        }
        AppCache.clearCache();
        // AppStorage fixed its folders under the first test's external storage: FileProvider must see the same
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(AppStorage.getDataDir()).getParent().getParent());
    }

    @Override
    protected void after() {
        // Cleared so nothing after this test is sent to the stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Waits for a request's background work, then runs its reply on the main looper. */
    public void await(AsyncTask<?, ?, ?> task) throws Exception {
        // The reply is posted to the main looper, which runs it only when idled.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while background requests run, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 30 s limit. Idling first lets work that is already queued satisfy the condition without
        // a sleep.
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The sleep gives background threads time to post their replies.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs in on the login screen as a user does; returns the login activity once it is done. */
    public static LoginActivity login(String account, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_account_editText)).setText(account);
        ((TextView) login.findViewById(R.id.login_password_editText)).setText(password);
        // Taken before the click, so a dialog left from earlier is not taken for this login's
        // reply.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.next_button).performClick();
        waitUntil(() -> login.isFinishing() || (ShadowDialog.getLatestDialog() != before && dialogText() != null));
        return login;
    }

    /** Logs in and starts the home screen the login opens, once its drawer menu has arrived. */
    public static MainActivity home(String account, String password) throws InterruptedException {
        Intent next = shadowOf(login(account, password)).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Row 0 is the profile header, so more than one row means the menu from the server has
        // arrived.
        waitUntil(() -> drawer.getCount() > 1 && fragment(main) != null);
        return main;
    }

    /** Taps the drawer item of the given menu code; returns the screen it opens. */
    public static Fragment openMenu(MainActivity main, String code) throws InterruptedException {
        ListView drawer = main.findViewById(R.id.left_drawer);
        DrawerMenuItem[] items = ((UserMenuAdapter) drawer.getAdapter()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (code.equals(items[i].getKey())) {
                // row 0 is the profile header, so item i is row i + 1
                drawer.performItemClick(null, i + 1, i + 1);
                shadowOf(Looper.getMainLooper()).idle();
                return fragment(main);
            }
        }
        throw new AssertionError("no menu item " + code);
    }

    /** Writes a small JPEG photo at the given path, as a camera or a gallery would hold it. */
    public static java.io.File jpeg(java.io.File file) throws Exception {
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // An 8×8 bitmap at JPEG quality 90.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The end of a pull-to-refresh gesture on the page's swipe layout, as SwipeRefreshLayout reports it. */
    public static void pull(Fragment page) {
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipelayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Taps a row of the showing single-select list dialog. */
    public static void pickInDialog(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes a list row to the left as a finger does, then taps the delete button it uncovers. */
    public static void swipeAndTapDelete(android.support.v7.widget.RecyclerView rows, int position) {
        View row = rows.getLayoutManager().findViewByPosition(position);
        // The swipe starts 4 px inside the right edge at the row's middle height. Ten moves of
        // width/12 end 10/12 of the width to the left, for example from 1196 to 196 at width 1200.
        float y = row.getTop() + row.getHeight() / 2f, right = rows.getWidth() - 4;
        touch(rows, android.view.MotionEvent.ACTION_DOWN, right, y);
        for (int i = 1; i <= 10; i++) {
            touch(rows, android.view.MotionEvent.ACTION_MOVE, right - i * rows.getWidth() / 12f, y);
        }
        touch(rows, android.view.MotionEvent.ACTION_UP, right - 10 * rows.getWidth() / 12f, y);
        // Two seconds let the row finish sliding open.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // A tap where the swipe began, on the right side that the open row uncovers.
        touch(rows, android.view.MotionEvent.ACTION_DOWN, right, y);
        touch(rows, android.view.MotionEvent.ACTION_UP, right, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One touch event, then a redraw of the view as the screen would do. */
    private static void touch(View view, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and is not touched after this.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // Robolectric draws no frames by itself. Drawing onto an offscreen bitmap runs any code
        // that moves views while drawing.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The screen shown in the activity's content area. */
    public static Fragment fragment(Activity activity) {
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_main);
    }

    /** Waits for a start of the given activity class or action, passing over other queued starts (such as the log-in's). */
    public static ShadowActivity.IntentForResult started(Activity activity, String target) throws InterruptedException {
        // One-element array so the lambda can hand its result out.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> {
            // Each poll takes one queued start. Starts that do not match are dropped.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && (target.equals(next.intent.getAction()) || next.intent.getComponent() != null
                    && target.equals(next.intent.getComponent().getClassName()))) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** The message of the latest dialog that is showing, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Ids are tried in this order, and the first one present gives the text.
        for (int id : new int[] {R.id.dialog_message, R.id.dialog_message_textView, R.id.dialog_exit_title}) {
            View view = dialog.findViewById(id);
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }
}
