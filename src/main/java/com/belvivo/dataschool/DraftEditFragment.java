/*
 * A screen for editing a document draft, made of a title item, a tag item, and a run of text and
 * image items shown in a RecyclerView. Picked album or camera images are added to the shared items
 * list as local image items. Submitting first checks the title and tag. Local images then go up in
 * rounds of at most four: each is decoded, rotated upright and Base64-encoded on a background
 * task, and the returned urls turn those items into remote images. After the last round the text
 * and remote-image items are sent as the final draft, and a successful reply closes the activity.
 * An existing draft id in the arguments makes the screen load that draft's title and content
 * first.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.MessageContent;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DraftEditFragment extends CommonFragment {

    public DraftEditFragment() {
        // Required empty public constructor
    }

    /****************************************************
     * Defines
     ****************************************************/
    private static final String LOG_TAG = DraftEditFragment.class.getSimpleName();

    /****************************************************
     * Data Members
     ****************************************************/
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Kept so a tap on the empty area can look up the view of the last text item by its position.
     */
    private RecyclerView.LayoutManager layoutManager;
    // item types: 101 title, 102 tag, 0 text, 1 remote image, 100 local image
    private volatile ArrayList<MessageContent> items = new ArrayList<>();
    /**
     * Tag names offered in the tag dialog, taken from the Tags argument.
     */
    private ArrayList<String> tags = null;
    /**
     * Comes from the arguments or from each picture-upload reply; while it is null, submitting
     * starts with a picture upload.
     */
    private volatile String draftRefId = null;

    /***********************************************************
     * Rules and policies
     **********************************************************/
    private boolean hasLocalImage()
    {
        // Type 100 marks a picture still on the device; the result decides whether another upload
        // round is needed before the draft itself is sent.
        boolean result = false;
        for (MessageContent item : this.items)
        {
            if (item.getType() == 100)
            {
                result = true;
                break;
            }
        }
        Logger.logWarn(LOG_TAG, "hasLocalImage() = " + result);
        return result;
    }

    /**
     * Expects the title at index 0 and the tag at index 1; the exception only carries the dialog
     * text, and any failure shows a message and returns false.
     */
    private boolean checkInput()
    {
        try
        {
            if (this.items.get(0).getContent().length() == 0)
            {
                throw new Exception(getString(R.string.draft_title_hint));
            }

            if (this.items.get(1).getContent().length() == 0)
            {
                throw new Exception(getString(R.string.draft_tag_select));
            }

            return true;
        }
        catch (Exception ex)
        {
            showMessageDialog(ex.getMessage());
        }

        return false;
    }

    /***********************************************************
     * Internal Services
     **********************************************************/
    public class PictureCompressTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Called on the main thread with the encoded batch, or with null when a picture could not
         * be read.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            submitPictures((JSONArray) o);
        }

        /**
         * Runs on a pool thread, so decoding and encoding stay off the main thread.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return compressPictures((String[]) params);
        }

        /**
         * Walks items in list order and encodes the first local images it meets, up to four. With
         * six local images, the first round sends images one to four, and the next round sends the
         * remaining two once the first four have become remote items.
         */
        protected JSONArray  compressPictures(String... params)
        {
            JSONArray jsonArray = new JSONArray();
            Bitmap bitmap = null;
            Bitmap boundsBitmap = null;

            for (int i=0; i<items.size(); i++)
            {
                // Four is the most pictures one request carries.
                if (jsonArray.length() == 4)
                {
                    break;
                }

                MessageContent item = items.get(i);
                if (item.getType() != 100)
                {
                    continue;
                }

                boundsBitmap = null;
                bitmap = null;
                try
                {
                    Logger.logWarn(LOG_TAG, item.getContent());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only the size fields of options are filled and
                    // no pixels are loaded.
                    boundsBitmap = BitmapFactory.decodeFile(item.getContent(), options);

                    // The sample size is worked out from the bounds just read, with the 1024 *
                    // 1024 limit passed in.
                    int sampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, 1024 * 1024);

                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    // A fresh Options object is needed so inJustDecodeBounds is off and the
                    // subsampled pixels are really decoded.
                    bitmap = BitmapFactory.decodeFile(item.getContent(), options);

                    Uri from = Uri.fromFile(new File(item.getContent()));
                    ExifInterface exif = new ExifInterface(from.getPath());
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                    // Only the three rotation tags are turned into degrees; a missing tag or any
                    // other value leaves the picture as it is.
                    int orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientString) ? 90 :
                            String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientString) ? 180 :
                                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientString) ? 270 : 0;

                    if (orientation > 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        // createBitmap returns a new rotated bitmap, so bitmap now points at the copy
                        // and the finally block recycles that copy.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    // The array keeps the order of the local items, and the reply's urls are later
                    // matched to the items in that same order.
                    jsonArray.put(ImageHelper.encodeBitmapToBase64(bitmap));
                }
                catch (Exception ex)
                {
                    Logger.logErrorMessage(LOG_TAG, ex.toString());
                    ex.printStackTrace();
                    // A picture that cannot be read stops the upload, since the reply's urls are
                    // handed to the local images in order.
                    return null;
                }
                finally
                {
                    try
                    {
                        // Recycling runs whether encoding worked or not, and any error while
                        // freeing the bitmaps is ignored.
                        if (boundsBitmap != null)
                        {
                            boundsBitmap.recycle();
                        }
                    }
                    catch (Exception e) {}
                    try
                    {
                        if (bitmap != null)
                        {
                            bitmap.recycle();
                        }
                    }
                    catch (Exception e) {}
                }
            }

            return jsonArray;
        }

        /**
         * Also the point where a round of compression flows back into the upload chain started by
         * the submit button or by a picture reply.
         */
        protected void submitPictures(JSONArray jsonArray)
        {
            super.onPostExecute(jsonArray);
            // The progress dialog was shown on submit, so the failure path must hide it before
            // showing the read error.
            if (jsonArray == null)
            {
                hideProgress();
                showMessageDialog(getString(R.string.file_read_fail));
                return;
            }

            ApiClient apiClient = new ApiClient(getActivity());
            // Request code 32 routes the reply to the picture branch of onMessageReceived, and
            // requestCount goes up by one on each request.
            apiClient.uploadPictures(handler, 32, ++requestCount, draftRefId, jsonArray);
        }
    }

    /**
     * The String array handed to the task is empty, because the picture paths are read straight
     * from items.
     */
    private void uploadPictures()
    {
        new PictureCompressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Sends the final draft, so it should only run once no local image items are left.
     */
    private void submitDraft()
    {
        JSONArray jsonArray = new JSONArray();
        for (MessageContent item : this.items)
        {
            // only non-empty text and remote image items are submitted
            if (((item.getType() != 0) &&
                    (item.getType() != 1)) ||
                    TextUtils.isEmpty(item.getContent()))
            {
                continue;
            }

            jsonArray.put(item.toJson());
        }

        ApiClient apiClient = new ApiClient(getActivity());
        // Title text comes from item 0 and the chosen tag from item 1; the reply is handled under
        // request code 31.
        apiClient.uploadFinalDraft(handler, 31, ++requestCount, this.items.get(0).getContent(), draftRefId, jsonArray,
                this.items.get(1).getContent());
    }

    /***********************************************************
     * UI Handlers
     **********************************************************/
    private void setupLayout()
    {
        adaptView(720, rootView, R.id.toolbar_container, 0,0,0,0, 0,0, 20, 20, 20, 20);
        // Taps on the photo button go to onClick, which offers album or camera.
        findView(R.id.photo_imageView).setOnClickListener(this);
        adaptView(720, rootView, R.id.photo_imageView, 80, 80, 0, 0, 0, 0, 0, 0, 0,0);
        adaptView(720, rootView, R.id.content_recyclerView, 0, 0, 0, 0, 0, 122, 0, 0, 0, 0);
    }

    /***********************************************************
     * UI Event Processors
     **********************************************************/
    @Override
    public void onMessageReceived(Message msg, ServerResponse response)
    {
        // Cases that break end by refreshing the list; cases that return leave the adapter
        // untouched.
        switch (msg.what)
        {
            case 30:
            {
                hideProgress();
                // Any error code other than 10000 is shown to the user, and the draft stays as it
                // was.
                if (response.getErrorCode() != 10000)
                {
                    showMessageDialog(response.getErrorMessage());
                    return;
                }

                // Loading fills the title item in place; the tag item keeps the value set from the
                // arguments.
                items.get(0).setContent(JsonUtils.getString(response.getBody(), "Title", ""));
                JSONArray data = JsonUtils.getJsonArray(response.getBody(), "Data");
                if (data != null)
                {
                    // Inserting each entry at index 2 from last to first keeps the server's order.
                    // With entries A, B and C, C goes in first, then B in front of it, then A,
                    // giving title, tag, A, B, C and the blank text item. Entries that fail to
                    // parse are skipped.
                    for (int i=data.length()-1; i>=0; i--)
                    {
                        try
                        {
                            items.add(2, new MessageContent(data.getJSONObject(i)));
                        }
                        catch (Exception ex) {}
                    }

                    // When the loaded content ends in a text item, the trailing blank text item is
                    // dropped so the list does not end with two text items. With an empty Data
                    // array, the item before the last is the tag, so the blank item stays.
                    if (items.get(items.size() - 2).getType() == 0)
                    {
                        items.remove(items.size() - 1);
                    }
                }
                else
                {
                    // Exits the switch, so the list is still refreshed.
                    break;
                }
            }
            break;
            case 31:
                hideProgress();
                if (response.getErrorCode() != 10000)
                {
                    showMessageDialog(response.getErrorMessage());
                    return;
                }

                // A finished submit reports RESULT_OK to the caller and closes the activity.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return;
            case 32:
            {
                if (response.getErrorCode() != 10000)
                {
                    hideProgress();
                    showMessageDialog(response.getErrorMessage());
                    return;
                }

                // The reply's draft id replaces the stored one, so the next round and the final
                // submit both use it.
                draftRefId = JsonUtils.getString(response.getBody(), "APPDocResourceDraftRefId", null);
                JSONArray jsonArray = JsonUtils.getJsonArray(response.getBody(), "PicturesUrl");
                if (jsonArray != null && jsonArray.length() > 0)
                {
                    // local images take the uploaded urls in order
                    int index = 0;
                    // With two urls and local images at list positions 3, 5 and 7, the items at 3
                    // and 5 become remote images and the one at 7 waits for the next round.
                    for (MessageContent item : items)
                    {
                        if (item.getType() == 100)
                        {
                            JSONObject picture = null;
                            try
                            {
                                picture = jsonArray.getJSONObject(index);
                            }
                            catch (JSONException e)
                            {
                                Logger.logErrorMessage(LOG_TAG, e.toString());
                            }
                            finally
                            {
                                // Turning the item into type 1 here means hasLocalImage only sees
                                // the images not yet uploaded, so each round sends the next batch.
                                item.setType(1);
                                // The finally block runs even when the entry cannot be read, so
                                // the item still changes type and the index still moves on.
                                item.setContent(JsonUtils.getString(picture, "PictureUrl", ""));
                                ++index;
                                // Stops once every returned url has been used, leaving any further
                                // local images for the next round.
                                if (index >= jsonArray.length())
                                {
                                    break;
                                }
                            }
                        }
                    }
                }

                // The progress dialog stays up across rounds and is only hidden when the final
                // reply or an error arrives.
                if (hasLocalImage())
                {
                    uploadPictures();
                }
                else
                {
                    submitDraft();
                }
            }
            return;
            case 99999:
            {
                // a local image file was delivered
                hideProgress();
                Bundle data = msg.getData();

                // The image goes in front of the trailing text item when that item is empty.
                // Otherwise the image is appended and a new blank text item follows it, so the
                // list always ends with a text item.
                MessageContent item = new MessageContent(100, null);
                item.setContent(data.getString("FileName"));
                int index = this.items.size() - 1;
                if (this.items.get(index).getContent().length() == 0)
                {
                    this.items.add(index, item);
                }
                else
                {
                    this.items.add(item);
                    MessageContent newItem = new MessageContent(0, "");
                    this.items.add(newItem);
                }
            }
            break;
            default:
                // Unknown codes are ignored without touching the list.
                return;
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logWarn(LOG_TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // A cancelled pick or shot changes nothing.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        ArrayList<Image> images = null;
        // Code 2 is handled as a camera shot left in the temp image file, and nothing happens if
        // that file is missing.
        if ((requestCode == 2))
        {
            File temp = AppStorage.getTempImageFile();
            if (temp == null)
            {
                return;
            }
            else if (!temp.exists())
            {
                return;
            }

            // The file is named by the current time in milliseconds, so each shot gets its own
            // name in the data directory.
            File dest = new File(AppStorage.getDataDir() + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg");
            temp.renameTo(dest);

            images = new ArrayList<>();
            Image image = new Image(0, null, dest.getAbsolutePath(), true);
            images.add(image);
        }
        else if (requestCode == 1)
        {
            if (data != null)
            {
                // Code 1 reads the picked images from the "images" extra; a missing intent leaves
                // the list unchanged.
                images = data.getParcelableArrayListExtra("images");
            }
        }

        if (images != null && images.size() > 0)
        {
            for (int i=0; i<images.size(); i++)
            {
                MessageContent item = new MessageContent(100, null);
                item.setContent(images.get(i).path);
                int index = this.items.size() - 1;
                // Same insert rule as a delivered file: with title, tag and an empty text item,
                // two picked images end up as title, tag, image, image, empty text.
                if (this.items.get(index).getContent().length() == 0)
                {
                    this.items.add(index, item);
                }
                else
                {
                    this.items.add(item);
                    MessageContent newItem = new MessageContent(0, "");
                    this.items.add(newItem);
                }

                // The list is refreshed after each image is added.
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    private Dialog dialog = null;

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.dummy_view:
            {
                try
                {
                    // The last text item gets focus, and its view is taken by list position, which
                    // works only while that item is on screen; any failure is ignored.
                    for (int i = this.items.size()-1; i >= 0; i--)
                    {
                        if (this.items.get(i).getType() == 0)
                        {
                            View item = this.layoutManager.findViewByPosition(i);
                            EditText editText = (EditText)item.findViewById(R.id.item_eidtText);
                            editText.requestFocus();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                                    .INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {

                }
            }
            break;
            case R.id.photo_imageView:
                // The dialog rows come from the photo_from_array string array.
                ArrayList<String> items = new ArrayList<>();
                String[] s = getResources().getStringArray(R.array.photo_from_array);
                for (int i=0; i<s.length; i++)
                {
                    items.add(s[i]);
                }

                hideSoftKeyboard();
                dialog = showListDialog(getString(R.string.photo_select), items,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                // Row 0 opens the album picker and every other row opens the rear
                                // camera; each one first dismisses the dialog through the shared
                                // field.
                                if (position == 0)
                                {
                                    dialog.dismiss();
                                    dialog = null;
                                    openAlbumSelect(6);
                                }
                                else
                                {
                                    dialog.dismiss();
                                    dialog = null;
                                    openRearCamera();
                                }
                            }
                });
                break;
            case R.id.title_right_btn:
                {
                    hideSoftKeyboard();
                    if (checkInput())
                    {
                        showProgress();
                        // A new draft has no id, so the first request is a picture upload even
                        // when there are no local images. Its reply supplies the id, and if
                        // nothing is left to upload the draft is sent next.
                        if (draftRefId == null || hasLocalImage())
                        {
                            uploadPictures();
                        }
                        else
                        {
                            submitDraft();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds a gap below every list item and nothing on the other sides.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        private final int spacing;

        public SpacingDecoration(int spacing)
        {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            outRect.bottom = spacing;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_doc_resource_draft_edit, container, false);

        findView(R.id.dummy_view).setOnClickListener(this);

        // Reading getArguments fails if the fragment was created without a Bundle.
        tags = getArguments().getStringArrayList("Tags");
        draftRefId = getArguments().getString("APPDocResourceDraftRefId");
        // An existing draft is fetched under request code 30, and the progress dialog stays up
        // until the reply is handled.
        if (draftRefId != null)
        {
            showProgress();
            ApiClient apiClient = new ApiClient(getActivity());
            apiClient.getDraftContent(this.handler, 30, ++requestCount, draftRefId);
        }

        // The list is only seeded when empty, so a view rebuilt on the same fragment keeps the
        // items already entered.
        if (this.items.size() == 0)
        {
            this.items.add(new MessageContent(101, ""));
            this.items.add(new MessageContent(102, getArguments().getString("Tag") == null ? "" :
                    getArguments().getString("Tag")));
            this.items.add(new MessageContent(0, ""));
        }

        this.recyclerView = (RecyclerView) findView(R.id.content_recyclerView);
        this.layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The gap below each item is 1dp converted to pixels.
        SpacingDecoration itemDecoration = new SpacingDecoration(ImageHelper.dpToPx(this.getResources(), 1));
        this.recyclerView.addItemDecoration(itemDecoration);
        this.adapter = new DraftItemAdapter(getActivity(), this.items, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The first listener opens the tag dialog and does nothing when the tag list is
                // empty; a pick writes the tag into item 1.
                if (tags.size() > 0)
                {
                    dialog = showListDialog(getString(R.string.draft_tag_select), tags, new AdapterView
                            .OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            dialog.dismiss();
                            items.get(1).setContent(tags.get(position));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The second listener deletes the item whose list position is stored in the tapped
                // view's tag.
                int position = (int)v.getTag();

                int lastIndex = position - 1;
                int nextIndex = position +1;
                Logger.logWarn(LOG_TAG, "lastIndex = " + lastIndex + ", nextIndex = " + nextIndex);
                // If the removed item sits between two text items, they are joined with a newline.
                // For title, tag, "a", an image and "b", deleting the image leaves title, tag and
                // "a\nb".
                if ((lastIndex >= 0) && (nextIndex < items.size()))
                {
                    MessageContent lastItem = items.get(lastIndex);
                    MessageContent nextItem = items.get(nextIndex);
                    if (lastItem.getType() == 0 && nextItem.getType() ==
                            0)
                    {
                        if (nextItem.getContent().length() > 0)
                        {
                            lastItem.setContent(lastItem.getContent() + "\n" + nextItem.getContent());
                            Logger.logWarn(LOG_TAG, "lastItem.getContent() = " + lastItem.getContent());
                        }

                        // The later neighbour is removed before the item itself, so the item's
                        // position stays correct for the next removal.
                        items.remove(nextIndex);
                    }
                }

                items.remove(position);

                adapter.notifyDataSetChanged();
            }
        });
        this.recyclerView.setAdapter(this.adapter);

        // The title bar shows the Title argument and a submit button.
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.submit));
        setupLayout();

        return this.rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
