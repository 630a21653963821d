package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.qrcodescanner.MoralScanFragment;
import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Students' avatars, inspection by QR code and its result, moral QR cards, NFC assessment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanJobsTest.FileImageDecoder.class)
public class ScanJobsTest {
    /** Robolectric's legacy ImageDecoder lacks SDK 35's nCreate(FileDescriptor, long, ...), which ImageView.setImageURI(file) reaches. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * minSdk = 34 applies this method only from SDK 34 up; below that the inherited
         * ShadowImageDecoder behaviour stays in force.
         */
        @Implementation(minSdk = 34)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
            // The descriptor is wrapped as a stream and passed to the inherited stream-based
            // nCreate with a 4096-byte scratch buffer; the length argument is not passed on.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    /**
     * JUnit 4 builds a new test-class instance for every test method, so each test gets its own
     * rule object, whose server field the assertions read.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void studentAvatarFromAlbumIsCroppedAndUploaded() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        StudentAvatarFragment screen = (StudentAvatarFragment) StandInServer.openMenu(main, "StudentAvatar");
        ListView list = screen.getView().findViewById(R.id.country_lvcountry);
        waitUntil(() -> list.getCount() == 3);
        list.performItemClick(null, 2, 2);
        assertEquals("张小明", ((StudentData) list.getAdapter().getItem(2)).getStudentName());
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        // The first entry of the action dialog starts an activity for result, which the test
        // answers as the album picker.
        actions.performItemClick(null, 0, 0);
        File picked = new File(main.getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        // The picker's reply is an "images" list holding one Image that points at the JPEG just
        // written.
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, "picked.jpg", picked.getPath(), true));
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        AppStorage.copyFile(picked, AppStorage.getCropTempFile()); // what the crop writes to its output
        // The crop reply carries no data, so the app has to read the cropped picture from the crop
        // temp file filled in the step above.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        // The upload runs off the main thread; the row's StudentPic stays empty until the server
        // has answered.
        waitUntil(() -> !((StudentData) list.getAdapter().getItem(2)).getStudentPic().isEmpty());
        String url = ((StudentData) list.getAdapter().getItem(2)).getStudentPic();
        // The URL shown in the list must equal the one the server stored on the first student of
        // that class.
        assertEquals(url, standIn.server.find("Classes", "ClassName", "一年级(1)班").getJSONArray("Students").getJSONObject(0).getString("StudentPic"));
        assertEquals("S-0101", standIn.server.lastRequest("StudentService/UploadStudentIconHandler").getJSONObject("body").getString("RefId"));
        // the list asks for the new photo at its address on the server, which serves it there
        String address = "http://www.campus-portal.example/SchoolApps/Files/Students/S-0101.jpg";
        View row = list.getAdapter().getView(2, null, list);
        // The trailing comma after the address makes the check an exact match on the controller's
        // uri, not a prefix match.
        assertTrue(((SimpleDraweeView) row.findViewById(R.id.pic_imageView)).getController().toString().contains("uri=" + address + ","));
        assertEquals(200, ((HttpURLConnection) new URL(address).openConnection()).getResponseCode());
    }

    @Test
    public void studentListServerErrorShown() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        // Renaming the class in the server's state makes the lookup for the teacher's class fail,
        // so the dialog shows the server's message with the old name.
        standIn.server.find("Classes", "ClassName", "一年级(1)班").put("ClassName", "一年级(9)班");
        StandInServer.openMenu(main, "StudentAvatar");
        waitUntil(() -> dialogText() != null);
        assertEquals("班级不存在：一年级(1)班", dialogText());
    }

    @Test
    public void inspectionScanOpensPointPageAndUnknownCodeRestartsScanning() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        QrScanFragment scan = (QrScanFragment) StandInServer.openMenu(main, "Inspect");
        ZBarView zbar = scan.getView().findViewById(R.id.zbarview);
        // An unknown inspection code must produce an error dialog instead of opening a page.
        zbar.scan("XJ-9999");
        waitUntil(() -> dialogText() != null);
        assertEquals("无效的巡检码：XJ-9999", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // Idling runs the work queued by dismissing the dialog, so scanning has restarted before
        // the next code is fed in.
        shadowOf(Looper.getMainLooper()).idle();
        zbar.scan("XJ-0001");
        waitUntil(() -> fragment(main) instanceof WebViewFragment);
        Bundle page = fragment(main).getArguments();
        // The point page URL carries the scanned code as its code parameter, and the same code
        // also goes into notice_id.
        assertEquals("http://www.campus-portal.example/SchoolApps/Inspect/Point.html?code=XJ-0001", page.getString("url"));
        assertEquals("XJ-0001", page.getString("notice_id"));
        assertEquals(main.getString(R.string.confirm), ((TextView) main.findViewById(R.id.title_right_btn)).getText().toString());
    }

    @Test
    public void inspectionResultWithFrontCameraPhotoIsStored() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK, so camera 0 is the back
        // camera and camera 1 the front one; the assertion after setup expects id 1 to be opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        MainActivity main = StandInServer.home("teacher1", "123456");
        QrScanFragment scan = (QrScanFragment) StandInServer.openMenu(main, "Inspect");
        ((ZBarView) scan.getView().findViewById(R.id.zbarview)).scan("XJ-0001");
        waitUntil(() -> fragment(main) instanceof WebViewFragment);
        // The title button, which now reads confirm, opens the submit screen once the main looper
        // is idled.
        main.findViewById(R.id.title_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View submitScreen = fragment(main).getView();
        // Submitting without a photo has to stop at the take-picture hint before any status text
        // is checked.
        submitScreen.findViewById(R.id.submit_button).performClick();
        assertEquals(main.getString(R.string.take_pic_hint), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        submitScreen.findViewById(R.id.pic_imageView).performClick();
        Intent cameraIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera activity is built from the very intent the app started, so the app's extras
        // reach it.
        FrontCameraActivity camera = Robolectric.buildActivity(FrontCameraActivity.class, cameraIntent).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.capture_button).performClick();
        // Pressing capture has to finish the activity; its result code is passed back to the main
        // activity below.
        assertTrue(camera.isFinishing());
        writeJpeg(AppStorage.getTempImageFile()); // Robolectric's camera hands over no picture bytes
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
        // Even with a photo present, an empty status text must stop the submission with the status
        // hint.
        submitScreen.findViewById(R.id.submit_button).performClick();
        assertEquals(main.getString(R.string.input_status_hint), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) submitScreen.findViewById(R.id.inspect_editText)).setText("消防栓完好");
        submitScreen.findViewById(R.id.submit_button).performClick();
        waitUntil(() -> main.getString(R.string.submit_success).equals(dialogText()));
        JSONObject record = standIn.server.state().getJSONArray("InspectRecords").getJSONObject(0);
        assertEquals("XJ-0001", record.getString("InspectCode"));
        assertEquals("消防栓完好", record.getString("Status"));
        // The stored picture name ends with the inspection code followed by -0.jpg.
        assertTrue(record.getString("Picture").endsWith("XJ-0001-0.jpg"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog returns to the scan screen, ready for the next point.
        assertTrue(fragment(main) instanceof QrScanFragment);
    }

    @Test
    public void moralCardsScannedThenBound() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        MoralScanFragment screen = startScanner(main);
        // The title button is pressed once before scanning and once after; only the second press
        // sends the bind request, as the null check on that request in between shows.
        main.findViewById(R.id.title_right_btn).performClick();
        // Four frames are fed in, including a repeat and a text without the number-dash-code form;
        // only two entries end up in the list, so the repeat and that text are not added.
        for (String code : new String[] {"1001-a1b2", "1001-a1b2", "no code", "1002-c3d4"}) {
            scanFrame(screen, code);
        }
        ListView scanned = screen.getView().findViewById(R.id.scanned_number_listView);
        assertEquals(2, scanned.getCount());
        assertEquals("已扫描：2张", ((TextView) screen.getView().findViewById(R.id.scanned_number_textView)).getText().toString());
        assertNull(standIn.server.lastRequest("MoralPort/MoralQRCodeBindHandler"));
        main.findViewById(R.id.title_right_btn).performClick();
        waitUntil(() -> main.getString(R.string.scanned_card_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, scanned.getCount());
        assertEquals("已扫描：0张", ((TextView) screen.getView().findViewById(R.id.scanned_number_textView)).getText().toString());
        JSONArray cards = standIn.server.state().getJSONArray("MoralCards");
        assertEquals(3, cards.length());
        // The text before the dash is stored as CodeNum and the text after it as VaildCode, as
        // 1002 and a1b2 show; the two new cards follow index 0, with 1002 ahead of 1001.
        assertEquals("1002", cards.getJSONObject(1).getString("CodeNum"));
        assertEquals("a1b2", cards.getJSONObject(2).getString("VaildCode"));
        assertEquals("7A1C2E10-0001-4000-8000-000000000001", cards.getJSONObject(2).getString("TeacherRefId"));
    }

    @Test
    public void moralCardAlreadyBoundOpensErrorList() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        MoralScanFragment screen = startScanner(main);
        scanFrame(screen, "1003-e5f6");
        main.findViewById(R.id.title_right_btn).performClick();
        waitUntil(() -> dialogText() != null);
        // A card the server reports as already bound makes the upload end in a dialog that counts
        // the failed cards.
        assertEquals("有1张卡绑定失败，是否查看详情？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens a screen whose root view is itself a ListView, with one line of code,
        // status and name per failed card.
        ListView errors = (ListView) fragment(main).getView();
        assertEquals("1003  已绑定  李明", errors.getAdapter().getItem(0));
    }

    @Test
    public void nfcCardTapStoresAssessmentOnceNfcIsOn() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        // Declaring both NFC hardware and the system feature keeps the assessment screen out of
        // its no-NFC state, which noNfcShowsNotice checks.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        GridView items = StandInServer.openMenu(main, "ClassroomAssessment").getView().findViewById(R.id.assessmentList_gridView);
        waitUntil(() -> items.getCount() == 3);
        items.performItemClick(null, 0, 0);
        // With the adapter present but switched off, choosing an item shows the NFC-disabled hint
        // and starts no activity.
        assertEquals(main.getString(R.string.nfc_disable), dialogText());
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        items.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class, open).setup();
        // The NFC activity must have foreground dispatch enabled on the adapter, which is why tags
        // can be delivered to it as new intents.
        assertEquals(nfc.get(), shadowOf(NfcAdapter.getDefaultAdapter(main)).getEnabledActivity());
        tapCard(nfc, new byte[] {0x04, (byte) 0xA2, 0x1F, 0x3C});
        // The tag id is shown as uppercase hex, two digits per byte, so the bytes 04 A2 1F 3C read
        // "04A21F3C".
        assertEquals("04A21F3C", ((TextView) nfc.get().findViewById(R.id.nfc_id_textView)).getText().toString());
        waitUntil(() -> "张小明：上课认真".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject record = standIn.server.state().getJSONArray("AssessmentRecords").getJSONObject(0);
        assertEquals("S-0101", record.getString("StudentRefId"));
        assertEquals("上课认真", record.getString("Assessment"));
        tapCard(nfc, new byte[] {0x01, 0x02});
        waitUntil(() -> "未登记的卡片：0102".equals(ShadowToast.getTextOfLatestToast()));
        // An unregistered two-byte id only gives a toast with its hex "0102"; the record count
        // stays at one.
        assertEquals(1, standIn.server.state().getJSONArray("AssessmentRecords").length());
    }

    @Test
    public void noNfcShowsNotice() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        View list = StandInServer.openMenu(main, "ClassroomAssessment").getView();
        // Without NFC hardware the notice container is shown and the item list is never requested
        // from the server.
        assertEquals(View.VISIBLE, list.findViewById(R.id.nfc_container).getVisibility());
        assertNull(standIn.server.lastRequest("ClassroomAssessment/GetAssessmentItems"));
    }

    /** The tag a card gives, delivered to the foreground activity as NFC dispatch does. */
    private static void tapCard(ActivityController<NfcActivity> nfc, byte[] id) {
        // The mock tag carries only the id: no technologies, no extras and a zero service handle.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        // newIntent delivers the tag through onNewIntent of the running activity, as foreground
        // dispatch would.
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Opens the card scanner and creates its preview surface, as the window would. */
    private static MoralScanFragment startScanner(MainActivity main) throws Exception {
        MoralScanFragment screen = (MoralScanFragment) StandInServer.openMenu(main, "MoralQRCodeBind");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.getView().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The loop runs over a copy, so a callback that adds or removes callbacks during
        // surfaceCreated cannot disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return screen;
    }

    /** The camera hands the scanner a 640x480 NV21 preview frame showing a QR code of the text; waits until the next frame is asked for. */
    private static void scanFrame(MoralScanFragment screen, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame is a full Y plane of 640*480 bytes followed by interleaved V/U samples at
        // a quarter of that each, giving 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma 255 makes the background white, and chroma 128 is neutral so the frame carries no
        // colour.
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // The 200x200 code is centred: (640-200)/2 = 220 across and (480-200)/2 = 140
                // down, so module (0,0) lands at 140*640+220 = 89820, and every dark module is set
                // to luma 0.
                if (code.get(x, y)) frame[(140 + y) * 640 + 220 + x] = 0;
            }
        }
        CameraManager cameraManager = screen.getCameraManager();
        // The camera and handler are private fields of CameraManager, so they are reached by
        // reflection; the preview callback then gets the frame as if from the camera.
        shadowOf((Camera) ReflectionHelpers.getField(cameraManager, "camera")).invokePreviewCallback(frame);
        // The frame counts as handled once the manager holds a preview handler again.
        waitUntil(() -> ReflectionHelpers.getField(cameraManager, "previewHandler") != null);
    }

    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x40 bitmap compressed at quality 90 gives a small but valid JPEG for the
            // app to read and upload.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
