package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 60-64: students' avatars, inspection by QR code and its result, moral QR cards, NFC assessment. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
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
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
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
}
