/*
 * Drives the album screens of MainActivity end to end against the StandInServer rule, logged in as
 * teacher1, and checks both what the screens show and what the server recorded. openAlbums and
 * openAlbum are the navigation path the tests start from, and they fill the shared main field that
 * fragment(main), click and shoot later read. Work that waits on a server reply is awaited with
 * waitUntil, while plain click handlers are settled by idling the main looper. Picker and camera
 * results are handed back to the activity through Robolectric's shadow, so no other app runs.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static com.belvivo.dataschool.StandInServer.jpeg;
import static com.belvivo.dataschool.StandInServer.dialogText;
import static com.belvivo.dataschool.StandInServer.fragment;
import static com.belvivo.dataschool.StandInServer.openMenu;
import static com.belvivo.dataschool.StandInServer.started;
import static com.belvivo.dataschool.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Class albums, their photos, upload and delete. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * StandInServer, whose state and request log are read through standIn.server.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Set only by openAlbums; every later lookup of the current screen goes through
     * fragment(main), so openAlbums must run before anything else in a test.
     */
    private MainActivity main;

    /**
     * Logs in, opens the "Album" menu entry and returns the list only after the server's reply has
     * filled it, so callers can read rows at once.
     */
    private ListView openAlbums() throws Exception {
        main = StandInServer.home("teacher1", "123456");
        Fragment albums = openMenu(main, "Album");
        assertTrue(albums instanceof AlbumListFragment);
        ListView list = albums.getView().findViewById(R.id.albumlist);
        waitUntil(() -> list.getCount() > 0);
        return list;
    }

    /** Opens album "春游" from the list; returns its grid once the thumbnails have arrived. */
    private AlbumFolderAdapter openAlbum(ListView list) throws Exception {
        // The switch to the folder screen happens after a server round trip, so it is awaited
        // rather than settled by one looper idle.
        list.performItemClick(null, 0, 0);
        waitUntil(() -> fragment(main) instanceof AlbumFolderFragment);
        RecyclerView grid = fragment(main).getView().findViewById(R.id.thumbs);
        // The item count is polled because thumbnails arrive asynchronously; the cast assumes the
        // grid is backed by AlbumFolderAdapter.
        waitUntil(() -> grid.getAdapter().getItemCount() > 0);
        return (AlbumFolderAdapter) grid.getAdapter();
    }

    /**
     * Draining the main looper after the click runs anything the handler posted to the main thread
     * before the caller asserts.
     */
    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void albumListOfCurrentClass() throws Exception {
        ListView list = openAlbums();
        // The teacher's current class has two albums; row 0 is the first one, and its content line
        // must mention the count 2.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("春游", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.content)).getText().toString().contains("2"));
        // The folder-list request must carry the logged-in teacher's class name, which shows the
        // list is scoped to the current class.
        assertEquals("一年级(1)班", standIn.server.lastRequest("schoolAlbums/GetAlbumFolderList").getJSONObject("body").getString("ClassName"));
    }

    @Test
    public void albumGridThenFullScreen() throws Exception {
        AlbumFolderAdapter grid = openAlbum(openAlbums());
        assertEquals(2, grid.getThumbCount());
        // The request asked for a length of 3 while the grid shows 2 thumbnails, so the count on
        // screen comes from the reply, not from the request.
        assertEquals(3, standIn.server.lastRequest("schoolAlbums/GetThumbnailList").getJSONObject("body").getInt("length"));
        RecyclerView thumbs = fragment(main).getView().findViewById(R.id.thumbs);
        // Child indices run one ahead of photo indices: child 2 opens the second of two photos,
        // hence the "2/2" label.
        thumbs.getChildAt(2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(fragment(main) instanceof PhotoGalleryFragment);
        assertEquals("2/2", ((TextView) fragment(main).getView().findViewById(R.id.title_label)).getText().toString());
    }

    @Test
    public void uploadFromGalleryAndCameraToChosenAlbums() throws Exception {
        openAlbum(openAlbums());
        // Kept because the screen changes after the picker returns; its right title button starts
        // the picker.
        Fragment grid = fragment(main);
        // the gallery: the picker lists the MediaStore images
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // Each image gets a MediaStore row, then a real JPEG is written at the DATA path the
            // provider assigned, so the picker finds both a row and a readable file.
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            Uri inserted = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(inserted, null, null, null, null)) {
                row.moveToFirst();
                jpeg(new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA))));
            }
        }
        click(grid, R.id.title_right_btn);
        ShadowActivity.IntentForResult request = started(main, AlbumSelectActivity.class.getName());
        // The picker is started with a selection limit of 6.
        assertEquals(6, request.intent.getIntExtra("limit", 0));
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, request.intent).setup().get();
        GridView pickerGrid = picker.findViewById(R.id.stub_grid);
        // Two photos must come out of these clicks: the open album later grows from 2 to 4
        // thumbnails and album AL-0201 ends with 2 photos.
        pickerGrid.performItemClick(null, 0, 0);
        pickerGrid.performItemClick(null, 0, 0);
        pickerGrid.performItemClick(null, 1, 0);
        picker.findViewById(R.id.stub_done).performClick();
        // The picker's own result intent is delivered to main as the answer to the recorded start
        // request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // the teacher's classes have three albums: nothing is sent until one is ticked
        waitUntil(() -> fragment(main) instanceof UploadImageFragment);
        Fragment folders = fragment(main);
        ListView list = folders.getView().findViewById(R.id.albumlist);
        assertEquals(3, list.getCount());
        // Sending with no row ticked must not reach the server, so the upload request log stays
        // empty.
        click(folders, R.id.title_right_btn);
        assertEquals(null, standIn.server.lastRequest("SchoolAlbums/UploadImages"));
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.checkBox)).setChecked(true);
        // Rows 0 and 2 are ticked, so the upload's Folders lists their ids in row order: AL-0101,
        // then AL-0201.
        click(folders, R.id.title_right_btn);
        waitUntil(() -> fragment(main) instanceof AlbumFolderFragment);
        RecyclerView thumbs = fragment(main).getView().findViewById(R.id.thumbs);
        // the open album's grid shows both new photos
        waitUntil(() -> ((AlbumFolderAdapter) thumbs.getAdapter()).getThumbCount() == 4);
        // The album ticked in row 2 ends up holding exactly the two sent photos.
        assertEquals(2, standIn.server.find("Albums", "AlbumRefId", "AL-0201").getJSONArray("Photos").length());
        JSONObject upload = standIn.server.lastRequest("SchoolAlbums/UploadImages").getJSONObject("body");
        assertEquals(new JSONArray(Arrays.asList("AL-0101", "AL-0201")).toString(), upload.getJSONArray("Folders").toString());
        // Each image travels as a data URI string with a jpg base64 prefix.
        assertTrue(upload.getJSONArray("Imgs").getString(0).startsWith("data:image/jpg;base64,"));
        // the camera: the shot goes the same way, only to the album ticked this time
        click(fragment(main), R.id.title_right_second_btn);
        request = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera result carries no data, so the JPEG is written to AppStorage's temp file
        // before the result is delivered.
        jpeg(AppStorage.getTempImageFile());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitUntil(() -> fragment(main) instanceof UploadImageFragment);
        folders = fragment(main);
        ListView list2 = folders.getView().findViewById(R.id.albumlist);
        // the row of album 1 is the recycled row of album 0, as a scrolled list hands it back
        View recycled = list2.getAdapter().getView(1, list2.getAdapter().getView(0, null, list2), list2);
        ((CheckBox) recycled.findViewById(R.id.checkBox)).setChecked(true);
        // The tick on the reused view must mark album 1, not row 0 it was first built for; a
        // Folders list of only AL-0102 shows the tick follows the row the view now shows.
        click(folders, R.id.title_right_btn);
        // optJSONArray is used because the album may have no Photos array until the upload lands.
        waitUntil(() -> standIn.server.find("Albums", "AlbumRefId", "AL-0102").optJSONArray("Photos").length() == 1);
        assertEquals("[\"AL-0102\"]", standIn.server.lastRequest("SchoolAlbums/UploadImages").getJSONObject("body").getJSONArray("Folders").toString());
    }

    @Test
    public void uploadRefusedShowsDialog() throws Exception {
        openAlbum(openAlbums());
        // The right is withdrawn only after the album is open, so login and listing still succeed
        // and only the upload is refused.
        standIn.server.find("Accounts", "LoginName", "teacher1").put("CanUploadImages", false);
        click(fragment(main), R.id.title_right_second_btn);
        ShadowActivity.IntentForResult request = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
        jpeg(AppStorage.getTempImageFile());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitUntil(() -> "没有上传照片的权限".equals(dialogText()));
    }

    /** Takes a photo with the open album's camera button. */
    private void shoot() throws Exception {
        click(fragment(main), R.id.title_right_second_btn);
        ShadowActivity.IntentForResult request = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
        // A JPEG must exist in the temp file before the result is delivered, because the result
        // intent itself is null.
        jpeg(AppStorage.getTempImageFile());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void uploadRefusedAtSendingShowsDialog() throws Exception {
        // one album left to the teacher: a shot goes straight to it
        JSONArray albums = standIn.server.state().getJSONArray("Albums");
        // Index 2 is removed before index 1; the other way round, the third album would shift down
        // to index 1 and be kept instead.
        albums.remove(2);
        albums.remove(1);
        AlbumFolderAdapter grid = openAlbum(openAlbums());
        shoot();
        // The grid grows from 2 to 3 with no album-choice screen in between, proving the single
        // album was used directly.
        waitUntil(() -> grid.getThumbCount() == 3);
        // the right withdrawn once the album list is known: the refused upload is said, not taken as done
        standIn.server.find("Accounts", "LoginName", "teacher1").put("CanUploadImages", false);
        // This second shot takes the same direct path, now with the right withdrawn.
        shoot();
        waitUntil(() -> "没有上传照片的权限".equals(dialogText()));
    }

    @Test
    public void uploadRefusedAfterAlbumsTickedShowsDialog() throws Exception {
        openAlbum(openAlbums());
        shoot();
        waitUntil(() -> fragment(main) instanceof UploadImageFragment);
        Fragment folders = fragment(main);
        ListView list = folders.getView().findViewById(R.id.albumlist);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).setChecked(true);
        // The right is withdrawn after the album was ticked but before sending, so the refusal
        // comes from the upload request itself.
        standIn.server.find("Accounts", "LoginName", "teacher1").put("CanUploadImages", false);
        click(folders, R.id.title_right_btn);
        waitUntil(() -> "没有上传照片的权限".equals(dialogText()));
        // After the refusal the app stays on the album-choice screen instead of returning to the
        // grid as a finished upload would.
        assertTrue(fragment(main) instanceof UploadImageFragment);
    }

    @Test
    public void deletePhotoFromPager() throws Exception {
        openAlbum(openAlbums());
        RecyclerView thumbs = fragment(main).getView().findViewById(R.id.thumbs);
        // Child 1 is the first photo, since child indices run one ahead of photo indices.
        thumbs.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment pager = fragment(main);
        // The pager's right button deletes the shown photo; the label dropping to "1/1" means one
        // photo is left.
        click(pager, R.id.title_right_btn);
        waitUntil(() -> ((TextView) pager.getView().findViewById(R.id.title_label)).getText().toString().equals("1/1"));
        JSONArray photos = standIn.server.find("Albums", "AlbumRefId", "AL-0101").getJSONArray("Photos");
        assertEquals(1, photos.length());
        // The remaining photo is P-0002, so the photo that was opened, the first one, is the one
        // deleted.
        assertEquals("P-0002", photos.getJSONObject(0).getString("AlbumDetailRefId"));
        // a photo already gone on the server: its error is shown
        photos.remove(0);
        // The server no longer holds P-0002, so this delete fails and the server's error text is
        // shown.
        click(pager, R.id.title_right_btn);
        waitUntil(() -> "照片不存在".equals(dialogText()));
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back on the grid, the thumbnails follow the server's now-empty album and the count
        // reaches 0.
        waitUntil(() -> ((AlbumFolderAdapter) thumbs.getAdapter()).getThumbCount() == 0);
    }
}
