package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 60-64: students' avatars, inspection by QR code and its result, moral QR cards, NFC assessment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanJobsTest.FileImageDecoder.class)
public class ScanJobsTest {
    /** Robolectric's legacy ImageDecoder lacks SDK 35's nCreate(FileDescriptor, long, ...), which ImageView.setImageURI(file) reaches. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation(minSdk = 34)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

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
        actions.performItemClick(null, 0, 0);
        File picked = new File(main.getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, "picked.jpg", picked.getPath(), true));
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        AppStorage.copyFile(picked, AppStorage.getCropTempFile());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        waitUntil(() -> !((StudentData) list.getAdapter().getItem(2)).getStudentPic().isEmpty());
        String url = ((StudentData) list.getAdapter().getItem(2)).getStudentPic();
        assertEquals(url, standIn.server.find("Classes", "ClassName", "一年级(1)班").getJSONArray("Students").getJSONObject(0).getString("StudentPic"));
        assertEquals("S-0101", standIn.server.lastRequest("StudentService/UploadStudentIconHandler").getJSONObject("body").getString("RefId"));
        assertTrue(url.endsWith("S-0101.jpg"));
    }

    @Test
    public void inspectionScanOpensPointPageAndUnknownCodeRestartsScanning() throws Exception {
        MainActivity main = StandInServer.home("teacher1", "123456");
        QrScanFragment scan = (QrScanFragment) StandInServer.openMenu(main, "Inspect");
        ZBarView zbar = scan.getView().findViewById(R.id.zbarview);
        zbar.scan("XJ-9999");
        waitUntil(() -> dialogText() != null);
        assertEquals("无效的巡检码：XJ-9999", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        zbar.scan("XJ-0001");
        waitUntil(() -> fragment(main) instanceof WebViewFragment);
        Bundle page = fragment(main).getArguments();
        assertEquals("http://www.campus-portal.example/SchoolApps/Inspect/Point.html?code=XJ-0001", page.getString("url"));
        assertEquals("XJ-0001", page.getString("notice_id"));
        assertEquals(main.getString(R.string.confirm), ((TextView) main.findViewById(R.id.title_right_btn)).getText().toString());
    }

    @Test
    public void inspectionResultWithFrontCameraPhotoIsStored() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        MainActivity main = StandInServer.home("teacher1", "123456");
        QrScanFragment scan = (QrScanFragment) StandInServer.openMenu(main, "Inspect");
        ((ZBarView) scan.getView().findViewById(R.id.zbarview)).scan("XJ-0001");
        waitUntil(() -> fragment(main) instanceof WebViewFragment);
        main.findViewById(R.id.title_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View submitScreen = fragment(main).getView();
        submitScreen.findViewById(R.id.submit_button).performClick();
        assertEquals(main.getString(R.string.take_pic_hint), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        submitScreen.findViewById(R.id.pic_imageView).performClick();
        Intent cameraIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FrontCameraActivity camera = Robolectric.buildActivity(FrontCameraActivity.class, cameraIntent).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.capture_button).performClick();
        assertTrue(camera.isFinishing());
        writeJpeg(AppStorage.getTempImageFile()); // Robolectric's camera hands over no picture bytes
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
        submitScreen.findViewById(R.id.submit_button).performClick();
        assertEquals(main.getString(R.string.input_status_hint), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) submitScreen.findViewById(R.id.inspect_editText)).setText("消防栓完好");
        submitScreen.findViewById(R.id.submit_button).performClick();
        waitUntil(() -> main.getString(R.string.submit_success).equals(dialogText()));
        JSONObject record = standIn.server.state().getJSONArray("InspectRecords").getJSONObject(0);
        assertEquals("XJ-0001", record.getString("InspectCode"));
        assertEquals("消防栓完好", record.getString("Status"));
        assertTrue(record.getString("Picture").endsWith("XJ-0001-0.jpg"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof QrScanFragment);
    }

    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
