package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.adapters.AlbumSelectAdapter;
import com.darsh.multipleimageselect.adapters.ImageSelectAdapter;
import com.darsh.multipleimageselect.models.Album;
import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stands in for darsh's MultipleImageSelect AlbumSelectActivity (served by no registry here): shows
 * the device's MediaStore images by album, lets the user select up to "limit" of them in an album,
 * and returns the selected ones under "images" with RESULT_OK. Back from an album shows the albums
 * again.
 */
public class AlbumSelectActivity extends Activity {
    private final LinkedHashMap<String, ArrayList<Image>> imagesByAlbum = new LinkedHashMap<>();
    private final ArrayList<Image> selected = new ArrayList<>();
    private ArrayList<Image> shownImages;
    private GridView grid;
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_picker);
        limit = getIntent().getIntExtra("limit", Integer.MAX_VALUE);
        // The MediaStore query runs on the main thread during onCreate, whereas the library loads
        // its albums on a background thread.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String album = String.valueOf(cursor.getString(3));
                if (!imagesByAlbum.containsKey(album)) {
                    imagesByAlbum.put(album, new ArrayList<Image>());
                }
                imagesByAlbum.get(album).add(new Image(cursor.getLong(0), cursor.getString(1), cursor.getString(2), false));
            }
            cursor.close();
        }
        grid = (GridView) findViewById(R.id.stub_grid);
        grid.setNumColumns(3);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (shownImages == null) {
                    // Choosing an album swaps this same grid over to that album's images, whereas
                    // the library opens a separate ImageSelectActivity for the chosen album.
                    shownImages = new ArrayList<>(imagesByAlbum.values()).get(position);
                    grid.setAdapter(new ImageSelectAdapter(AlbumSelectActivity.this, shownImages));
                    return;
                }
                Image image = shownImages.get(position);
                if (image.selected) {
                    image.selected = false;
                    selected.remove(image);
                } else if (selected.size() < limit) {
                    image.selected = true;
                    selected.add(image);
                }
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.stub_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", selected));
                finish();
            }
        });
        showAlbums();
    }

    private void showAlbums() {
        shownImages = null;
        ArrayList<Album> albums = new ArrayList<>();
        for (String name : imagesByAlbum.keySet()) {
            albums.add(new Album(name, imagesByAlbum.get(name).get(0).path));
        }
        grid.setAdapter(new AlbumSelectAdapter(this, albums));
    }

    @Override
    public void onBackPressed() {
        if (shownImages != null) {
            showAlbums();
        } else {
            super.onBackPressed();
        }
    }
}
