/*
 * Drives the app under Robolectric through push-alias registration, opened notifications, and the
 * jobs a growth-record web page hands to native code: file choosing, downloads, external-scheme
 * links, code scanning, and photo, voice and video capture with their uploads. Most tests first
 * call openPage, which adds the page to the server's teacher menu, logs in and opens it, so main,
 * page and web are set only after that call. Helpers then act on the latest popup menu, list
 * dialog or activity started for a result. Assertions read what the server stored or what the
 * WebView last loaded. Video tests start a local Apache FTP server and publish its address in
 * system properties, which stopFtp clears.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;
import com.wonderkiln.camerakit.CameraView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.jpush.android.api.TagAliasCallback;

import static android.os.Looper.getMainLooper;
import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push alias and notifications, and what a web page takes and uploads. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    /**
     * The scan test checks that the reloaded URL, with its query cleared, is still DIR +
     * "Record.html".
     */
    static final String DIR = "http://www.campus-portal.example/SchoolApps/Web/Growth/";
    /**
     * The scan and upload tests expect these query values to survive into reloads and posts:
     * StudentId S-0101, TakePic, an empty Note (read back as ""), and Sign. The scanned code comes
     * back under CardNo, the value given to ScanFlag.
     */
    static final String PAGE = DIR + "Record.html?StudentId=S-0101&Module=Growth&ScanFlag=CardNo"
            + "&TakePic=SavePhotos.ashx&TakeVoice=SaveVoice.ashx&TakeVideo=SaveVideo.ashx&Note=&Sign=c2Nob29s=";
    /**
     * After a successful photo, voice or video post, this is the URL the WebView last loads: the
     * page reloads itself by script, not by loading PAGE again.
     */
    static final String RELOAD = "javascript:window.location.reload( true )";

    /**
     * The server's state() holds the menus and the posted GrowthRecords, and lastRequest returns
     * the body of the last call to a path, or null if there was none.
     */
    @Rule
    public StandInServer standIn = new StandInServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebViewFragment page;
    private WebView web;
    /**
     * Set only by tests that start an FTP server; it stays null otherwise, so stopFtp skips the
     * stop.
     */
    private FtpServer ftp;

    /** Stops the FTP server a test started and clears the FTP address settings. */
    @After
    public void stopFtp() {
        // Cleared after every test, so a later test never reaches a server that was stopped or a
        // port that was closed.
        System.clearProperty("dataschool.ftp.host");
        System.clearProperty("dataschool.ftp.port");
        if (ftp != null) ftp.stop();
    }

    /** The growth record page, a type-3 item of the teacher's drawer, opened from the drawer. */
    private void openPage() throws Exception {
        // A Type 3 item whose Key is the page URL; openMenu then finds it by that key.
        standIn.server.state().getJSONObject("Menus").getJSONArray("Teacher").put(new JSONObject()
                .put("Key", PAGE).put("Title", "成长记录").put("Type", 3).put("IconUrl", "").put("Unread", 0));
        main = StandInServer.home("teacher1", "123456");
        page = (WebViewFragment) StandInServer.openMenu(main, PAGE);
        web = page.getView().findViewById(R.id.webView);
        // The page must load exactly PAGE, with no parameters added, because later tests compare
        // reloads and posts against its query.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    /** Taps the title bar's action menu, then the named action. */
    private void action(String name) {
        // The menu opens from the title bar button; ShadowPopupMenu then gives the popup that was
        // shown last.
        page.getView().findViewById(R.id.title_right_image_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Every item with a matching title gets its listener called directly. If no title
            // matches, nothing happens and no error is raised.
            if (item.getTitle().toString().equals(name)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    /** Taps a row of the list dialog that is showing. */
    private void choose(int row) {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        // A null view is passed, and the row serves as both position and id. In the tests, row 0
        // is the gallery and row 1 is the camera.
        rows.performItemClick(null, row, row);
    }

    /** Hands the result of the activity the screen started back to it, as the framework does. */
    private Intent result(int code, Intent data) {
        // getNextStartedActivityForResult consumes the request, so each call pairs with the next
        // activity started for a result. The started intent is returned so callers can check its
        // extras, such as limit.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, code, data);
        return started;
    }

    private Intent picked(File... files) {
        ArrayList<Image> images = new ArrayList<>();
        // Each Image gets its index in the list as its id (0, 1, …) and is marked selected.
        for (File file : files) images.add(new Image(images.size(), file.getName(), file.getPath(), true));
        return new Intent().putParcelableArrayListExtra("images", images);
    }

    private File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a real 40×30 PNG so that decoding it works. mkdirs comes first because the DCIM
        // folder may not exist yet.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private JSONObject record(int index) throws Exception {
        // Records are indexed in the order the server received the posts.
        return standIn.server.state().getJSONArray("GrowthRecords").getJSONObject(index);
    }

    private void toast(String text) throws InterruptedException {
        // Polls until the latest toast text equals text, instead of reading it only once.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private FtpServer startFtp(File root) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. The real port is read back from the listener
        // after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftp_user");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(root.getPath());
        // Write permission is the user's only authority. The retry test removes it to make an
        // upload fail.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        // The properties are set only after start, so the published port is the bound one.
        System.setProperty("dataschool.ftp.host", "127.0.0.1");
        System.setProperty("dataschool.ftp.port", String.valueOf(factory.getListener("default").getPort()));
        return server;
    }

    @Test
    public void pushAliasSetAfterLoginAndRetriedAfterTimeout() throws Exception {
        // Logging in sets the alias; the JPush class shown here answers with code 0 on the main
        // looper.
        main = StandInServer.home("teacher1", "123456");
        assertTrue(AppStorage.getUserInfo(app).isAliasSet());

        UserInfo user = AppStorage.getUserInfo(app);
        user.setAliasSet(false);
        AppStorage.saveUserInfo(app, user);
        TagAliasCallback callback = ReflectionHelpers.getField(main, "aliasCallback");
        // A non-zero result code leaves the flag false. Idling 59 s and then 1 more second pins
        // the retry to exactly 60 s, after which the callback sees code 0.
        callback.gotResult(6002, "7A1C2E10000140008000000000000001", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(AppStorage.getUserInfo(app).isAliasSet());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppStorage.getUserInfo(app).isAliasSet());
    }

    @Test
    public void openedNotificationOpensPageWithUserOrHome() throws Exception {
        // A logged-in user with a UserRefId, which the test expects to be appended to the
        // notification's URL.
        AppStorage.saveUserInfo(app, new UserInfo(new JSONObject("{\"UserRefId\":\"7A1C2E10-0002-4000-8000-000000000002\",\"LoginName\":\"parent1\"}")));
        // A broadcast shaped like a JPush opened notification: its title becomes the page title,
        // and its EXTRA JSON carries the URL.
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "作业提醒")
                .putExtra("cn.jpush.android.EXTRA", "{\"URL\":\"http://www.campus-portal.example/SchoolApps/Web/Homework.html?Id=7\"}");
        app.sendBroadcast(opened);
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The URL already has a query, so the id is appended as "&UserRefId=…".
        assertEquals("http://www.campus-portal.example/SchoolApps/Web/Homework.html?Id=7&UserRefId=7A1C2E10-0002-4000-8000-000000000002",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("作业提醒", ((TextView) activity.findViewById(R.id.title_label)).getText().toString());

        // putExtra changes opened itself. From here on, its EXTRA is the News JSON, which has no
        // URL, so the app opens MainActivity instead.
        app.sendBroadcast(opened.putExtra("cn.jpush.android.EXTRA", "{\"Type\":\"News\"}"));
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // logged out, a notification without a page opens nothing; extras that are no JSON are dropped
        AppStorage.clearUserInfo(app);
        // Sends the News extra again, now with no user saved, followed by an extra that is not
        // JSON. Neither of them may start an activity.
        app.sendBroadcast(opened);
        app.sendBroadcast(opened.putExtra("cn.jpush.android.EXTRA", "not json"));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fileInputTakesGalleryImageOrCameraPhoto() throws Exception {
        openPage();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        // Only createIntent and the accept types carry meaning here; the other members return
        // fixed values.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        File photo = picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "p1.png"));
        // chosen::add acts as the ValueCallback, so each answer, including null, becomes one list
        // entry.
        chrome.onShowFileChooser(web, chosen::add, params);
        choose(0);
        result(Activity.RESULT_OK, picked(photo));
        assertArrayEquals(new Uri[] {Uri.fromFile(photo)}, chosen.get(0));

        chrome.onShowFileChooser(web, chosen::add, params);
        choose(1);
        // The camera result carries no data, so the app reads the temporary image file. That file
        // must therefore exist before the result is delivered.
        picture(AppStorage.getTempImageFile());
        result(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {Uri.fromFile(AppStorage.getTempImageFile())}, chosen.get(1));

        chrome.onShowFileChooser(web, chosen::add, params);
        // Cancel still answers the callback, with null, which is why there are 3 entries and the
        // third is null.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_textView).performClick();
        assertEquals(3, chosen.size());
        assertNull(chosen.get(2));
    }

    @Test
    public void downloadLinkGoesToDownloadManagerAfterConfirm() throws Exception {
        openPage();
        String url = "http://www.campus-portal.example/SchoolApps/Files/plan.pdf";
        // The content disposition is empty, so the file name "plan.pdf" in the dialog and the
        // destination can only come from the URL.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "", "application/pdf", 2048);
        assertEquals(app.getString(R.string.confirm_download_file, "plan.pdf"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // Cancelling queues no request.
        assertEquals(0, shadowOf(manager).getRequestCount());

        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "", "application/pdf", 2048);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(shadowOf(manager).getRequest(0)).getUri());
        // The file is saved in the Download folder under the same name.
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath().endsWith("/Download/plan.pdf"));
        assertEquals(app.getString(R.string.start_download_file, "plan.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatLinkWithoutItsAppKeepsThePage() throws Exception {
        openPage();
        // With checkActivities on, starting an activity that nothing resolves throws, as it would
        // on a device without the chat app.
        shadowOf(app).checkActivities(true);
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("weixin://dl/chat"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Returning true stops the WebView from loading the link, and the page URL stays PAGE.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scannedCodeReloadsThePage() throws Exception {
        openPage();
        action(app.getString(R.string.scan));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scanner is built from the intent main started. The QRCodeView shown here passes a
        // code on only while its camera is started and spotting is on, so setup must turn both on.
        ZbarQrCodeScannerActivity scanner = Robolectric.buildActivity(ZbarQrCodeScannerActivity.class, scan).setup().get();
        ((QRCodeView) scanner.findViewById(R.id.zbarview)).scan("C-20230101");
        assertTrue(scanner.isFinishing());
        // Hands the scanner's own result code and intent back to main, as the framework would.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Uri reloaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(DIR + "Record.html", reloaded.buildUpon().clearQuery().build().toString());
        assertEquals("C-20230101", reloaded.getQueryParameter("CardNo"));
        assertEquals("S-0101", reloaded.getQueryParameter("StudentId"));
        assertEquals("SavePhotos.ashx", reloaded.getQueryParameter("TakePic"));
        assertEquals("", reloaded.getQueryParameter("Note"));
        assertEquals("c2Nob29s=", reloaded.getQueryParameter("Sign"));
        // The reload also gains a MemberRefId parameter and a Referer header, neither of which
        // appears in PAGE.
        assertEquals("F2FE59C6-7B2A-455A-89D2-828FC936AB5C", reloaded.getQueryParameter("MemberRefId"));
        assertEquals("http://classcard.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void photosFromGalleryAndCameraPostedToThePage() throws Exception {
        openPage();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        action(app.getString(R.string.photo));
        choose(0);
        // The picker is started with a limit of 6. Two images are returned, and both are posted as
        // one record.
        assertEquals(6, result(Activity.RESULT_OK, picked(picture(new File(dcim, "a.png")), picture(new File(dcim, "b.png")))).getIntExtra("limit", 0));
        toast("照片已保存");
        assertEquals(RELOAD, shadowOf(web).getLastLoadedUrl());
        JSONObject posted = record(0);
        assertEquals(2, posted.getJSONArray("Imgs").length());
        assertEquals("S-0101", posted.getString("StudentId"));
        assertEquals("SavePhotos.ashx", posted.getString("TakePic"));
        // Images are sent inline as base64 data URLs.
        assertTrue(standIn.server.lastRequest("Web/Growth/SavePhotos").getJSONObject("body").getJSONArray("Imgs").getString(0).startsWith("data:image/jpg;base64,"));

        action(app.getString(R.string.photo));
        choose(1);
        picture(AppStorage.getTempImageFile());
        result(Activity.RESULT_OK, null);
        // The camera post finishes later, so the test waits for a second record before reading it.
        waitUntil(() -> standIn.server.state().optJSONArray("GrowthRecords").length() == 2);
        assertEquals(1, record(1).getJSONArray("Imgs").length());
    }

    @Test
    public void voiceNoteRecordedAndPosted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openPage();
        action(app.getString(R.string.voice));
        View voice = page.getView().findViewById(R.id.conversation_voiceInputView);
        assertEquals(View.VISIBLE, voice.getVisibility());
        View speak = voice.findViewById(R.id.mutil_inpit_btn_speak);
        // Sliding up past the cancel line and letting go stops the recorder.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The finger is released at y = -200, far above the button, which counts as cancelling.
        // The inner recorder field becomes null, meaning the recorder was stopped.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, -200, 0));
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(voice, "recorder"), "recorder"));

        // A short file with an AMR header stands as the recording. Its length comes only from the
        // duration metadata registered for its path.
        byte[] amr = "#!AMR\n0123456789".getBytes("US-ASCII");
        for (String millis : new String[] {"600", "3400"}) {
            speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // The path is known only after ACTION_DOWN has started the recorder. The file is
            // written before ACTION_UP so that the metadata lookup finds it.
            String path = ReflectionHelpers.getField(ReflectionHelpers.getField(voice, "recorder"), "filePath");
            Files.write(new File(path).toPath(), amr);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
            speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            // 600 ms is too short: the app shows the error toast and posts nothing. 3400 ms is
            // posted with Duration "3", in whole seconds.
            if (millis.equals("600")) {
                assertEquals(app.getString(R.string.voices_recode_err), ShadowToast.getTextOfLatestToast());
                assertNull(standIn.server.lastRequest("Web/Growth/SaveVoice"));
            }
        }
        toast("语音已保存");
        assertEquals(View.GONE, voice.getVisibility());
        assertEquals(RELOAD, shadowOf(web).getLastLoadedUrl());
        JSONObject posted = record(0);
        assertEquals("3", posted.getString("Duration"));
        assertEquals("S-0101", posted.getString("StudentId"));
        // The voice file is uploaded first, and the URL the server gives it is what gets posted.
        assertTrue(posted.getString("VoiceAmr").startsWith("http://www.campus-portal.example/SchoolApps/Files/growth/"));
    }

    /** Records a video of the given recording's content for the given seconds on the recording screen. */
    private TakeVideoActivity recordVideo(byte[] content, int seconds) throws Exception {
        action(app.getString(R.string.take_video));
        // Only peeks at the request, so the success test can still consume it later with result().
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(PAGE, started.getStringExtra("url"));
        TakeVideoActivity video = Robolectric.buildActivity(TakeVideoActivity.class, started).setup().get();
        File recording = folder.newFile();
        Files.write(recording.toPath(), content);
        ((CameraView) video.findViewById(R.id.camera)).setRecording(recording);
        video.findViewById(R.id.take_btn_container).performClick();
        // The countdown starts at 80, so after 5 s of idling it reads "75".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertEquals(String.valueOf(80 - seconds), ((TextView) video.findViewById(R.id.countdown_textView)).getText().toString());
        // A second tap stops recording and shows the check button, which starts the upload.
        video.findViewById(R.id.take_btn_container).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.check_btn).getVisibility());
        return video;
    }

    @Test
    public void videoRecordedUploadedOverFtpAndPosted() throws Exception {
        File root = folder.newFolder();
        ftp = startFtp(root);
        openPage();
        byte[] content = new byte[4096];
        Arrays.fill(content, (byte) 7);
        TakeVideoActivity video = recordVideo(content, 5);
        video.findViewById(R.id.check_btn).performClick();
        // 4096 bytes are shown as "4 KB" after the data-cost hint.
        assertEquals(app.getString(R.string.data_connection_cost_hint) + "4 KB", dialogText());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out to check the echoed FTP commands. The finally block restores it even
        // if waiting fails.
        System.setOut(new PrintStream(printed, true));
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
            waitUntil(video::isFinishing);
        } finally {
            System.setOut(out);
        }
        // the FTP commands are echoed with the password masked
        assertTrue(printed.toString().contains("PASS *******"));
        assertFalse(printed.toString().contains("FTP_PASSWORD"));
        assertEquals(app.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        JSONObject posted = record(0);
        assertEquals("5", posted.getString("Duration"));
        assertEquals("S-0101", posted.getString("StudentId"));
        assertTrue(posted.getString("VideoURL").matches("Growth/YOUR_APP_GUID/teacher1/\\d{14}\\.mp4"));
        assertArrayEquals(content, Files.readAllBytes(new File(root, posted.getString("VideoURL")).toPath()));

        // Handing the video screen's result back to main makes the page reload.
        result(shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertEquals(RELOAD, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void videoUploadNeedsNetworkAndRetriesAfterFtpFailure() throws Exception {
        openPage();
        TakeVideoActivity video = recordVideo(new byte[2048], 3);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network, the app shows the disconnect dialog and does not upload.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        video.findViewById(R.id.check_btn).performClick();
        assertEquals(app.getString(R.string.disconnect_hint), dialogText());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Binds a free port and closes it at once, so connecting there is refused and the upload
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("dataschool.ftp.host", "127.0.0.1");
            System.setProperty("dataschool.ftp.port", String.valueOf(closed.getLocalPort()));
        }
        video.findViewById(R.id.check_btn).performClick();
        // A failed upload shows an error dialog, whose confirm button retries the upload.
        waitUntil(() -> app.getString(R.string.upload_video_error_hint).equals(dialogText()));

        // an account that may not write in its folder has the file refused: the upload fails, to be retried
        File root = folder.newFolder();
        // The folder is created beforehand, so the failure comes only from the refused write.
        new File(root, "Growth/YOUR_APP_GUID/teacher1").mkdirs();
        ftp = startFtp(root);
        // The user manager is reached through DefaultFtpServer, so the running server sees the
        // changed authorities.
        UserManager users = ((DefaultFtpServer) ftp).getUserManager();
        BaseUser user = (BaseUser) users.getUserByName("ftp_user");
        user.setAuthorities(Collections.emptyList());
        users.save(user);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(() -> app.getString(R.string.upload_video_error_hint).equals(dialogText()));

        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        // With write permission restored, the same retry succeeds, and the video screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitUntil(video::isFinishing);
        assertEquals("3", record(0).getString("Duration"));
    }
}
