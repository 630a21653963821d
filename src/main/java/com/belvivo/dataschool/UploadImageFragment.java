/*
 * Lets the user tick album folders and uploads the images passed in the fragment's arguments into
 * the ticked folders. onCreateView reads the folders and images from the arguments, clears old
 * ticks, and binds AlbumAdapter, whose checkboxes write selection onto the shared AlbumFolder
 * objects. The submit click gathers the ticked folder ids, shows a progress dialog, and starts
 * ImageUploadTask. That task decodes, downsamples, EXIF-rotates and base64-encodes every image off
 * the UI thread, then sends them through ApiClient with request code 13. onMessageReceived handles
 * code 13 by closing the dialog and then either leaving the screen or showing the server's error.
 */
package com.belvivo.dataschool;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AlbumFolder;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UploadImageFragment extends CommonFragment {

    /**
     * Replaced in onCreateView by the list from the arguments; the adapter holds that same list,
     * so ticks set through setItemChecked are what onClick reads.
     */
    private ArrayList<AlbumFolder> albumFolders = new ArrayList<>();
    private ListView albumList;
    private ArrayList<Image> images;

    /**
     * Created when an upload starts in onClick and dismissed and cleared when the code 13 reply is
     * handled.
     */
    ProgressDialog progressDialog;

    private static final String TAG = UploadImageFragment.class.getSimpleName();

    /**
     * Called from the row checkbox listener; position indexes albumFolders, which is the same list
     * the adapter shows.
     */
    private void setItemChecked(int position, boolean isChecked) {
        AlbumFolder album = albumFolders.get(position);
        album.setSelected(isChecked);

        Log.d(TAG, album.getAlbumName() + ", isChecked = " + isChecked);
    }

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        switch (msg.what) {
            // 13 is the request code that onPostExecute passes to uploadAlbumImages.
            case 13:
            {
                CommonActivity mainActivity = (CommonActivity)getActivity();
                // The class-info flag is only set when the host is MainActivity; other hosts skip
                // it.
                if (mainActivity instanceof MainActivity) {
                    ((MainActivity) mainActivity).setClassInfoMissing(true);
                }
                // The dialog opened in onClick is closed before either outcome, so a failed upload
                // does not leave it on screen.
                progressDialog.dismiss();
                progressDialog = null;

                // The screen is left once the upload is done. A refused upload shows the server's
                // message and keeps the screen.
                if (response.getErrorCode() != 10000) {
                    showMessageDialog(response.getErrorMessage());
                    break;
                }
                getActivity().onBackPressed();
            }
            break;
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.title_right_btn:
            {
                // Send selected images

                ArrayList<String> selectedFolderIds = new ArrayList<>();
                for (AlbumFolder item : albumFolders) {
                    if (item.isSelected()) {
                        selectedFolderIds.add(item.getAlbumRefId());
                    }
                }

                // With nothing ticked the click does nothing: no dialog is shown and no task is
                // started.
                if (selectedFolderIds.size() > 0) {

                    progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");

                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    new ImageUploadTask(selectedFolderIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
                break;
        }
    }

    public class ImageUploadTask extends AsyncTask {

        ArrayList<String> folderIds = new ArrayList<>();
        public ImageUploadTask(ArrayList<String> folderIds) {
            this.folderIds = folderIds;
        }

        @Override
        protected JSONArray doInBackground(Object[] inputParams) {

            JSONArray images = new JSONArray();

            for (int i = 0; i < UploadImageFragment.this.images.size(); i++) {
                Bitmap scaledBitmap = null;
                Bitmap originBitmap = null;
                try {
                    Logger.logWarn(TAG, UploadImageFragment.this.images.get(i).path);

                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only fills in the image's width and
                    // height in boundsOptions and returns null, so no pixel memory is allocated
                    // for this pass.
                    boundsOptions.inJustDecodeBounds = true;
                    originBitmap = BitmapFactory.decodeFile(UploadImageFragment.this.images.get(i).path, boundsOptions);

                    int limitedSize = 1024*1024;
                    // The sample size is worked out from the measured bounds, -1 and a limit of
                    // 1024*1024 = 1048576.
                    int sampleSize = SampleSizeCalculator.calculateInSampleSize(boundsOptions, -1, limitedSize);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of n decodes every nth pixel in each direction; for example, 4
                    // turns a 4000x3000 photo into a 1000x750 bitmap.
                    options.inSampleSize = sampleSize;

                    scaledBitmap = BitmapFactory.decodeFile(UploadImageFragment.this.images.get(i).path, options);

                    ExifInterface ei = new ExifInterface(UploadImageFragment.this.images.get(i).path);
                    // The orientation tag comes back as a string, so it is compared with the
                    // constants turned into strings. A missing tag, or any value other than the
                    // three rotations, leaves orientation at 0 and the image is not rotated.
                    String orientStr = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

                    int orientation = 0;
                    if(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientStr)) {
                        orientation = 90;
                    } else if(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientStr)) {
                        orientation = 180;
                    } else if(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientStr)) {
                        orientation = 270;
                    }

                    Logger.logWarn(TAG, "orientation = " + orientation);

                    // rotate scaledBitmap if orientation>0
                    if (orientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);

                        // A 90 or 270 degree rotation swaps width and height. Passing true for
                        // filter smooths the resampled pixels. The unrotated bitmap is recycled once
                        // the rotated copy exists.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                                scaledBitmap.getHeight(), matrix, true);
                        scaledBitmap.recycle();
                        scaledBitmap = rotatedBitmap;
                    }

                    // Encoding happens after the rotation, so the uploaded pixels are upright
                    // whatever the camera recorded.
                    String encodedImage = ImageHelper.encodeBitmapToBase64(scaledBitmap);
                    images.put(encodedImage);
                } catch (Exception e) {
                    Logger.logErrorMessage(TAG, e.toString());
                    e.printStackTrace();
                } finally {
                    if (originBitmap != null) {
                        try {
                            originBitmap.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                    if (scaledBitmap != null) {
                        try {
                            scaledBitmap.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                }

            }

            return images;
        }

        @Override
        protected void onPostExecute(Object results) {
            //this method will be running on UI thread
            super.onPostExecute(results);

            // Runs on the UI thread. requestCount is incremented on every upload before being sent.
            JSONArray base64Images = (JSONArray)results;

            // Sends the encoded images to the folders captured when the task was created. The code
            // 13 matches the case in onMessageReceived.
            new ApiClient(getActivity()).uploadAlbumImages(handler, 13,
                    ++requestCount,
                    base64Images, "Image", folderIds);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Fresco must be set up before any SimpleDraweeView is inflated; the adapter's rows use
        // one for their thumbnails.
        Fresco.initialize(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_uploadimage, container, false);

        albumList = (ListView)findView(R.id.albumlist);

        // The caller has to store folders under AlbumFolder's simple name and images under Image's
        // full class name, or these lookups find nothing.
        albumFolders = getArguments().getParcelableArrayList(AlbumFolder.class.getSimpleName());
        images = getArguments().getParcelableArrayList(Image.class.getName());
        // The folders come back from the last upload with its ticks; the picker starts unticked.
        for (AlbumFolder folder : albumFolders) {
            folder.setSelected(false);
        }
        // The adapter is given the same list that onClick scans, so ticks made in the list feed
        // the upload.
        AlbumAdapter albumAdapter = new AlbumAdapter(getActivity(), albumFolders);
        albumList.setAdapter(albumAdapter);

        // Shows a title bar with an empty title and the submit string on its button.
        setTitleBar(true, "", getString(R.string.submit));
        return rootView;
    }

    /**
     * Keeps checkedStates as a per-position mirror of the tick state, so recycled rows can restore
     * their boxes. The array is sized once, so the folder list must not grow after the adapter is
     * built.
     */
    private class AlbumAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<AlbumFolder> folders;
        boolean[] checkedStates;

        public AlbumAdapter(Context ctx, List<AlbumFolder> folders) {
            this.inflater = LayoutInflater.from(ctx);
            this.folders = folders;
            this.checkedStates = new boolean[folders.size()];
        }

        @Override
        public int getCount() {
            if (this.folders == null) {
                return 0;
            }
            else {
                return folders.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public class AlbumViewHolder {
            TextView title;
            TextView summary;
            SimpleDraweeView thumbnail;
            CheckBox checkBox;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            View view = null;
            AlbumViewHolder holder = null;

            if(convertView == null){
                view = inflater.inflate(R.layout.cell_upload, container, false);
                holder = new AlbumViewHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.summary = (TextView) view.findViewById(R.id.content);
                holder.thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                // The listener is attached once per inflated row. It reads the position from the
                // box's tag each time, so it follows the row as the row is recycled.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int row = (Integer) buttonView.getTag();
                        checkedStates[row] = isChecked;
                        setItemChecked(row, isChecked);
                    }
                });

                // All sizes are in units of a 720-wide design: a 120x120 thumbnail, title text 32
                // and summary text 26, an 80x80 checkbox with 20 units of padding, and a row
                // height of 170.
                int layoutDesignWidth = 720;
                adaptView(layoutDesignWidth, view, R.id.thumbnail, 120, 120, 20, 0, 20, 0,
                        0, 0, 0, 0);
                adaptTextView(layoutDesignWidth, view, R.id.title, 32, null);
                adaptTextView(layoutDesignWidth, view, R.id.content, 26, null);
                adaptView(layoutDesignWidth, view, R.id.content, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0);
                adaptView(layoutDesignWidth, view, R.id.checkBox, 80, 80, 0, 0, 0, 0, 20, 20, 20, 20);

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = designToPx(getResources(),
                        170, layoutDesignWidth);
                view.setLayoutParams(layoutParams);

                view.setTag(holder);
            }
            else{
                view = convertView;
                holder = (AlbumViewHolder) view.getTag();
            }

            AlbumFolder folder = folders.get(position);
            holder.title.setText(folder.getAlbumName());
            // The folder's count is placed into the summary format string.
            holder.summary.setText(String.format(getString(R.string.folderlist_summary), folder.getNumber()));
            holder.thumbnail.setImageURI(Uri.parse(folder.getThumbnail()));

            // A recycled row takes its check state from checkedStates, so the box shows the state
            // for this position, not the state of the row it last displayed. The box's tag tells
            // its listener which position the row shows now.
            holder.checkBox.setTag(position);
            // The tag is set first on purpose, because setChecked may fire the listener. That
            // listener then writes this position's own stored value back, instead of changing the
            // state of the row's previous position.
            holder.checkBox.setChecked(checkedStates[position]);

            return view;
        }
    }
}
