/*
 * Shows one album's thumbnails in a three-column grid and lets permitted users add photos to it
 * from the picker or the camera. loadAlbumThumbs requests the list through ApiClient, and each
 * reply comes back to onMessageReceived keyed by request code: 11 fills the adapter, 12 delivers
 * the upload folder list, and 13 ends an upload. Picked images reach onActivityResult, which
 * fetches the folders first (12), uploads straight to the single known folder, or lets the user
 * choose a folder in UploadImageFragment. ImageCompressTask downsamples, rotates and
 * base64-encodes the images off the UI thread, then sends the upload whose reply reloads the grid.
 * The "number" argument is shared state: picks and replies update it so that each reload asks for
 * enough items.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AlbumFolder;
import com.belvivo.dataschool.data.AlbumThumb;
import com.belvivo.dataschool.data.FolderInfo;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumFolderFragment extends CommonFragment{
	private static final String LOG_TAG = AlbumFolderFragment.class.getSimpleName();
	private RecyclerView recyclerView;
	/**
	 * Kept across view recreation: onCreateView reuses it and reloads only when it is null or
	 * empty, so returning from the back stack keeps the grid without a new request.
	 */
	private AlbumFolderAdapter adapter= null;
	private View noDataView = null;
	/**
	 * Cache of upload target folders, filled only by the code-12 reply. Empty means the list has
	 * not been fetched or came back empty, so the next pick fetches it again. A single entry lets
	 * uploads skip the folder chooser.
	 */
	private ArrayList<AlbumFolder> albumFolders = new ArrayList<AlbumFolder>();

	/**
	 * Opens UploadImageFragment in the main content area with the picked images and folders.
	 * Adding it to the back stack lets Back return to this grid.
	 */
	private void showImageFragment(Bundle data)
    {
        UploadImageFragment fragment = new UploadImageFragment();
        fragment.setArguments(data);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack("")
                .commit();
    }

    /**
     * Uploads to one folder. The id is wrapped in a one-item list because ImageCompressTask and
     * uploadAlbumImages take a list of folder ids. The dialog stored here is the one the code-13
     * reply dismisses.
     */
    private void uploadImages(String folderId,ArrayList<Image> images)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(folderId);

        progressDialog = ProgressDialog.show(getActivity(), "\u4e0a\u4f20\u4e2d", "\u8bf7\u7a0d\u5019");
        ImageCompressTask task = new ImageCompressTask(ids,images);
        // The thread pool lets the compression run alongside other AsyncTasks instead of waiting
        // in the default serial queue. doInBackground ignores the null parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
    }

	/**
	 * Requests the thumbnail list for the album named in the arguments. Clearing MainActivity's
	 * class-info-missing flag first stops onResume from reloading again on the next resume.
	 */
	private void loadAlbumThumbs() {
		CommonActivity activity = (CommonActivity) getActivity();
		if(activity instanceof MainActivity){
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.setClassInfoMissing(false);
		}

		String albumRefId = getArguments().getString("albumRefId");
		int number = getArguments().getInt("number");

		Logger.logWarn(LOG_TAG, "albumRefId = " + albumRefId + ", number = " + number);
		
		ApiClient client = new ApiClient(getActivity());
		// The request asks for number+1 items: the count last shown plus the images uploaded since
		// (added when an upload starts), and one more. The request code 11 must match the case in
		// onMessageReceived.
		client.getThumbnailList(handler,11,++requestCount, albumRefId, 0,number+1);
	}
	
	/**
	 * Every size below is written against a 720-wide base, which adaptView and adaptTextView scale
	 * from.
	 */
	private void adjustLayout()
	{
		int basewidth = 720;

		// thumbs
		int margin = 12;
		adaptView(basewidth,rootView, R.id.thumbs, 0,0, 0,0, 0,0, margin,10,margin,10);
		// no data textView
		adaptView(basewidth,rootView, R.id.gallery_no_data_textView, 0,0, 20,0, 20,0, 0,0, 0,0);
		adaptTextView(basewidth,rootView, R.id.gallery_no_data_textView, 45,null);
		// no data imageView
		adaptView(basewidth,rootView, R.id.no_data_imageView, 258,238, 20,0, 20, 20, 0,0, 0,0);
	}
	
	/**
	 * Set by uploadImages and cleared by the code-13 reply. It is separate from the progress that
	 * showProgress shows for the folder request.
	 */
	ProgressDialog progressDialog;

	@Override
	public void onMessageReceived(Message msg, ServerResponse response) {
		// Any exception from a branch, such as a null body in case 11, is logged here and not
		// rethrown, so a failed reply leaves the screen as it was.
		try {
		switch (msg.what) {
		case 11:// load album thumbs
			// Only code 10000 leads to parsing; any other code shows the server's message.
			if (response.getErrorCode() == 10000) {
                try {
                    ArrayList<AlbumThumb> thumbs = new ArrayList<AlbumThumb>();
                    JSONArray array = response.getBodyArray();
                    for(int i=0;i<array.length();i++) {
                        AlbumThumb thumb = new AlbumThumb(array.getJSONObject(i));
                        thumbs.add(thumb);
                    }
                    // Storing the loaded count makes the next loadAlbumThumbs ask for count+1.
                    // After 30 thumbs load, the next request asks for 31.
                    getArguments().putInt("number",thumbs.size());
                    adapter.setAlbums(thumbs);
                    // The empty-state view is shown only when the adapter ends up with no thumbs.
                    noDataView.setVisibility(adapter.getThumbCount() == 0 ? View.VISIBLE : View.GONE);
                }
                catch (JSONException e) {
                    Logger.logErrorMessage(LOG_TAG,e.toString());
                    e.printStackTrace();
                }
			}else {
				showMessageDialog(response.getErrorMessage());
			}
			break;
		case 12:// upload folder list
			// The progress started in onActivityResult is hidden before the code is checked, so it
			// ends on both success and error.
			hideProgress();
			if (response.getErrorCode() == 10000) {
				JSONArray body = response.getBodyArray();
				if(body != null){
					// The cache is rebuilt, not appended to. Each body element is a FolderInfo
					// whose folders are flattened into one list. An element that fails to parse is
					// logged and skipped, and the others are kept.
					albumFolders.clear();
					for(int i=0;i<body.length();i++) {
						try {
							FolderInfo info = new FolderInfo(body.getJSONObject(i));
							albumFolders.addAll(info.getAlbumFolders());
						} catch (JSONException e) {
							Logger.logErrorMessage(LOG_TAG,e.toString());
							e.printStackTrace();
						}
					}
					// The images come from the Bundle that onActivityResult attached to this
					// message. With one folder the upload starts at once; with several, the user
					// chooses in UploadImageFragment. With none, nothing more happens and the
					// picked images are dropped.
					if(albumFolders.size() == 1)
					{
                        Bundle data = msg.getData();
                        ArrayList<Image> images = data.getParcelableArrayList(Image.class.getName());
                        AlbumFolder folder = albumFolders.get(0);
                        uploadImages(folder.getAlbumRefId(),images);
					}
					else if(albumFolders.size() > 0)
					{
					    Bundle data = msg.getData();
                        data.putParcelableArrayList(AlbumFolder.class.getSimpleName(),albumFolders);
                        showImageFragment(data);
					}
				}
			}else {
				showMessageDialog(response.getErrorMessage());
			}
			break;
            case 13:// images uploaded
                // Thumbnails are reloaded after an upload so the new images appear; a refused upload
                // shows the server's message. A null dialog here throws, and the outer catch logs
                // that exception.
                progressDialog.dismiss();
                progressDialog = null;
                if (response.getErrorCode() != 10000) {
                    showMessageDialog(response.getErrorMessage());
                }
                loadAlbumThumbs();
                break;
		default:
			break;
		}
		} catch (Exception e) {
			Logger.logErrorMessage(LOG_TAG, e.toString());
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or failed picks are ignored.
        if(resultCode != Activity.RESULT_OK) return;

        Bundle bundle = new Bundle();
        ArrayList<Image> images = null;
        // Request code 2 takes the single image written to AppStorage's temp file, and a missing
        // file leaves nothing to upload. Request code 1 takes the list from the "images" extra.
        if(requestCode == 2){
            File imageFile = AppStorage.getTempImageFile();
            if(imageFile == null) return;
            if(!imageFile.exists()) return;

            images = new ArrayList<Image>();

            Image image = new Image(0,null,imageFile.getAbsolutePath(),true);
            images.add(image);
        }
        else if(requestCode == 1 && data != null){
            images = data.getParcelableArrayListExtra("images");
        }
        if(images != null && images.size() > 0) {
            // The count is raised before uploading so that the reload after code 13 includes the
            // new images. A count of 30 with 4 picked becomes 34, and the next request asks for
            // 35.
            getArguments().putInt("number", getArguments().getInt("number") + images.size());
            bundle.putParcelableArrayList(Image.class.getName(), images);
            // These branches match the code-12 handling. With no cached folders, the list is
            // fetched first and the images travel in the message's Bundle; arg1 carries the new
            // request count.
            if(albumFolders.size() == 0) {
                showProgress();
                Message msg = Message.obtain();
                msg.what = 12;
                msg.arg1 = ++requestCount;
                msg.setData(bundle);
                new ApiClient(getActivity()).getUploadFolderList(handler, msg);
            }
            else if(albumFolders.size() == 1)
            {
                AlbumFolder folder = albumFolders.get(0);
                uploadImages(folder.getAlbumRefId(),images);
            }
            else {
                bundle.putParcelableArrayList(AlbumFolder.class.getSimpleName(),albumFolders);
                showImageFragment(bundle);
            }
        }
    }


	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// The two title-bar buttons are set up only by setTitleBarWithRight in onCreateView. Any
		// other click is treated as a grid cell, which must hold a view with id thumbnail whose
		// tag is the AlbumThumb it shows.
		if (id == R.id.title_right_btn) {
			openAlbumSelect(6);
			return;
		}else if (id == R.id.title_right_second_btn){
			openRearCamera();
			return;
		}
		else {
			View thumbnailView = v.findViewById(R.id.thumbnail);
			if(thumbnailView == null) return;
			
			AlbumThumb thumb = (AlbumThumb) thumbnailView.getTag();
			ArrayList<AlbumThumb> thumbs = adapter.getAlbums();
			// The clicked thumb's index is found by matching getAlbumDetailRefId against the
			// adapter's list. The first match wins, and the gallery receives the whole list plus
			// that index.
			for(int i=0;i<thumbs.size();i++){
				AlbumThumb curThumb = thumbs.get(i);
				if(curThumb.getAlbumDetailRefId().equals(thumb.getAlbumDetailRefId())){
					CommonActivity activity = (CommonActivity) getActivity();
					if(activity != null){
						Bundle args = new Bundle();
						args.putParcelableArrayList("thumbs", adapter.getAlbums());
						args.putString("album", getArguments().getString("albumRefId"));
						args.putInt("index", i);
						
						PhotoGalleryFragment fragment = new PhotoGalleryFragment();
						fragment.setArguments(args);
						
						// The gallery opens only inside MainActivity; under any other
						// CommonActivity the click does nothing.
						if(activity instanceof MainActivity){
							MainActivity mainActivity = (MainActivity) activity;
							mainActivity.showFragment(fragment, null, true, PhotoGalleryFragment.class.getSimpleName());
						}
					}
					
					break;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_albumfolder, container, false);
		
		String albumName = getArguments().getString("albumName");

        // Upload and capture buttons are added only when the school profile allows uploads;
        // otherwise the plain title bar is used.
        if(AppStorage.getSchoolProfile(getActivity()).canUploadImages())
        {
            setTitleBarWithRight(true, albumName, getString(R.string.upload),getString(R.string.capture));
        }
        else {
            setTitleBar(true, albumName, null);
        }

		noDataView = findView(R.id.no_data_container);
		
		recyclerView = (RecyclerView) findView(R.id.thumbs);

		// A new adapter and request are made only when there is nothing to show. When the fragment
		// returns from the back stack with thumbs loaded, the old adapter is bound to the new
		// RecyclerView.
		if(adapter == null || adapter.getThumbCount() == 0){
			adapter = new AlbumFolderAdapter(this,null);
			loadAlbumThumbs();
		}
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
		recyclerView.setLayoutManager(layoutManager);
		adapter.setGridLayoutManager(layoutManager);
		adapter.setClickEnabled(true);
		adapter.setSelectMode(false);
		recyclerView.setAdapter(adapter);
		
		adjustLayout();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonActivity activity = (CommonActivity) getActivity();
		if(activity instanceof MainActivity && ((MainActivity) activity).isClassInfoMissing()){
			loadAlbumThumbs();
		}
	}

    /**
     * Runs on a background thread. Each image becomes a base64 string in the JSONArray, in picking
     * order, and onPostExecute uploads the array on the UI thread.
     */
    public class ImageCompressTask extends AsyncTask<String, Integer, JSONArray>
    {
        ArrayList<String> folderIds = new ArrayList<String>();
        ArrayList<Image> images = new ArrayList<Image>();

        public ImageCompressTask(ArrayList<String> folderIds,ArrayList<Image> images)
        {
            this.folderIds = folderIds;
            this.images = images;
        }

        @Override
        protected JSONArray doInBackground(String... param) {
            JSONArray bodyArray = new JSONArray();
            // An image that fails at any step is logged and left out, so the array can be shorter
            // than the image list. The upload still goes ahead with whatever succeeded, even if
            // nothing did.
            for(int i=0;i<images.size();++i) {
                Bitmap bitmap = null;
                Bitmap scaledBitmap = null;

                try {
                    Logger.logWarn(LOG_TAG,images.get(i).path);
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The first pass only reads the dimensions into options, so bitmap stays null.
                    // The calculator turns those dimensions into an inSampleSize for a second,
                    // real decode with fresh options.
                    options.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeFile(images.get(i).path,options);
                    int sampleSize = SampleSizeCalculator.calculateInSampleSize(options,-1,1024 * 1024);
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    scaledBitmap = BitmapFactory.decodeFile(images.get(i).path, options);

                    ExifInterface exif = new ExifInterface(images.get(i).path);
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // The EXIF orientation is mapped to an angle. Normal, missing or mirrored
                    // values leave 0, which means no rotation.
                    int rotationAngle = 0;
                    if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientString)) rotationAngle = 90;
                    else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientString)) rotationAngle = 180;
                    else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientString)) rotationAngle = 270;

                    Logger.logWarn(LOG_TAG, "orientation = " + rotationAngle);
                    if(rotationAngle > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationAngle);
                        // createBitmap makes a new bitmap, so the unrotated one is recycled here
                        // and the rotated one in the finally block.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                        scaledBitmap.recycle();
                        scaledBitmap = rotatedBitmap;
                    }
                    bodyArray.put(ImageHelper.encodeBitmapToBase64(scaledBitmap));
                }catch(Exception ex) {
                    Logger.logErrorMessage(LOG_TAG,ex.toString());
                    ex.printStackTrace();
                }
                finally {

                    // Each recycle is wrapped separately, so a failure on one bitmap neither stops
                    // the other from being freed nor ends the loop.
                    if(bitmap != null) {
                        try {
                            bitmap.recycle();
                        }
                        catch(Exception ex){

                        }
                    }

                    if(scaledBitmap != null){
                        try {
                            scaledBitmap.recycle();
                        }
                        catch(Exception ex){

                        }
                    }
                }
            }

            return bodyArray;
        }


        /**
         * Uploads the encoded array to the stored folder ids under request code 13, whose reply
         * dismisses the dialog and reloads the grid.
         */
        protected void onPostExecute(JSONArray array) {
            super.onPostExecute(array);
            ApiClient client = new ApiClient(AlbumFolderFragment.this.getActivity());
            client.uploadAlbumImages(handler,13,++requestCount,array, "Image",folderIds);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
