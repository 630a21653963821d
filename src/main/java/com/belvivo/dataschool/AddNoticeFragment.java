/*
 * Builds and sends a class notice from one fragment screen. Typed text and recorded voice clips
 * become ChatMessage entries in the HomeworkAdapter list, and picked or captured photos go into
 * its photo adapter. Target classes come from ClassSelectAdapter in a dialog, and the type is
 * picked from a list fetched from the server or set from a template. Choosing a template requests
 * its detail, and that reply (what 47) replaces the title, entries and photos. Sending first runs
 * checkInput; then UploadNoticeTask turns entries and photos into base64 JSON arrays off the main
 * thread and hands them to ApiClient.sendNotice, whose reply returns through onMessageReceived
 * keyed by message.what.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.Template;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SampleSizeCalculator;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecordResult;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.darsh.multipleimageselect.models.Image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen for composing a notice. It passes itself to HomeworkAdapter and acts as the item-click
 * listener for photo cells, where the last cell adds photos and the others open a preview. It also
 * receives recorded clips through onVoiceInput and server replies through onMessageReceived, both
 * overrides of CommonFragment.
 */
public class AddNoticeFragment extends CommonFragment
        implements AdapterView.OnItemClickListener
{
    public AddNoticeFragment()
    {
        super();
    }

    private static final String TAG = AddNoticeFragment.class.getSimpleName();

    /**
     * Most recently shown list dialog. The anonymous click listeners read this field to dismiss
     * it, so each showListDialog call stores its dialog here before the user can pick an item.
     */
    private Dialog dialog;

    private RecyclerView contentRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds the title, type, the list of text and voice entries, and the photo adapter; validation
     * and upload read all of these back from it.
     */
    private HomeworkAdapter noticeAdapter;
    private ImageView addImageView, voiceImageView;
    private EditText commentEditText;
    /**
     * Upload progress dialog, shown when sending starts and dismissed in the what 9 reply handler.
     */
    private ProgressDialog progressDialog;

    /**
     * Created lazily in onCreateView or showClassSelectDialog and kept when the view is rebuilt,
     * so class check states last as long as this fragment instance does.
     */
    private ClassSelectAdapter classAdapter = null;

    /**
     * Appends a recorded clip as a type 5 entry holding the local file path and duration;
     * buildPayload later reads that path and encodes the file. The list then scrolls to the new
     * entry.
     */
    @Override
    public void onVoiceInput(VoiceRecordResult result, String localFilePath)
    {
        Logger.logWarn(TAG, "onRecordDown, localFilePath = " + localFilePath);
        ChatMessage message = new ChatMessage(5, true);
        message.setVoiceAmrUrl(localFilePath);
        message.setIcon(AppStorage.getSchoolProfile(getActivity()).getIcon());
        message.setDuration(result.duration);

        // When the adapter has no list yet, a new one is created and installed with setItems;
        // otherwise the clip is appended to the list getItems returned and the adapter is told
        // that the data changed.
        ArrayList<ChatMessage> notices = noticeAdapter.getItems();
        if (notices == null)
        {
            notices = new ArrayList<>();
            notices.add(message);
            noticeAdapter.setItems(notices);
        }
        else
        {
            notices.add(message);
            noticeAdapter.notifyDataSetChanged();
        }
        // Posting defers the scroll until the RecyclerView has handled the data change.
        contentRecyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                contentRecyclerView.smoothScrollToPosition(noticeAdapter.getItemCount());
            }
        });
    }

    /**
     * Dispatches ApiClient replies by message.what: 47 is template detail, 9 is the send result
     * and 8 is the list of notice types. Any exception while handling a reply, including JSON
     * errors in case 8, is logged and swallowed by the outer catch.
     */
    @Override
    public void onMessageReceived(Message message, ServerResponse response)
    {
        try
        {
            switch (message.what)
            {
                case 47:
                {
                    hideProgress();
                    // Only error code 10000 leads to parsing the body; any other code shows the
                    // server's error message in a dialog.
                    if (response.getErrorCode() == 10000)
                    {
                        String title = JsonUtils.getString(response.getBody(), "Title", null);
                        noticeAdapter.setTitle(title);

                        // A fresh list is built and installed at the end, so the template's
                        // entries replace everything already added rather than being appended. An
                        // entry that fails to parse is logged and skipped, and the rest still
                        // load.
                        ArrayList<ChatMessage> notices = new ArrayList<>();
                        JSONArray jsonArray = JsonUtils.getJsonArray(response.getBody(), "MessageContent");
                        if (jsonArray != null && jsonArray.length() > 0)
                        {
                            for (int i = 0; i < jsonArray.length(); ++i)
                            {
                                try
                                {
                                    ChatMessage chatMessage = new ChatMessage(jsonArray.getJSONObject(i));
                                    chatMessage.setSelf(true);
                                    chatMessage.setIcon(AppStorage.getSchoolProfile(getActivity()).getIcon());
                                    // Server types are mapped to the on-screen types this fragment
                                    // uses: 0 becomes 3, like typed text, and 2 becomes 5, like
                                    // recorded clips. Other types keep their value, and
                                    // buildPayload drops them on upload.
                                    if (chatMessage.getMessageType() == 0)
                                    {
                                        chatMessage.setMessageType(3);
                                    }
                                    else if (chatMessage.getMessageType() == 2)
                                    {
                                        chatMessage.setMessageType(5);

                                        // The server gives a relative clip path, and the fixed
                                        // base is prepended. On upload, buildPayload recognises
                                        // the http prefix as remote and downloads the clip before
                                        // encoding it.
                                        String url = "http://www.campus-host.example/SchoolApps" + chatMessage.getVoiceAmrUrl();
                                        chatMessage.setVoiceAmrUrl(url);
                                    }
                                    notices.add(chatMessage);
                                } catch (JSONException e)
                                {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                        }

                        // Image paths are made absolute the same way. Because they start with
                        // http, onItemClick previews them as remote and buildPayload downloads
                        // them before encoding.
                        ArrayList<Image> images = new ArrayList<>();
                        JSONArray array = JsonUtils.getJsonArray(response.getBody(), "Imgs");
                        if (array != null && array.length() > 0)
                        {
                            for (int i = 0; i < array.length(); ++i)
                            {
                                try
                                {
                                    String imgPath = "http://www.campus-host.example/SchoolApps" + array.getString(i);
                                    Image image = new Image(0, null, imgPath, false);
                                    images.add(image);
                                } catch (JSONException e)
                                {
                                    Logger.logErrorMessage(TAG, e.toString());
                                }
                            }
                        }

                        // setImages replaces the current photos with the template's, even when the
                        // template has none.
                        ImageAdapter photoAdapter = noticeAdapter.getPhotoAdapter();
                        photoAdapter.setImages(images);

                        noticeAdapter.setItems(notices);
                    }
                    else
                    {
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
                }

                // Send result. The progress dialog is closed, the server message is toasted and
                // the screen is left whatever the error code, so a failed send also closes the
                // screen.
                case 9:
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                    break;

                // Notice type list. Names fill the typeNames cache and a selection dialog opens at
                // once; later taps on type_container reuse this cache.
                case 8:
                {
                    hideProgress();
                    if (response.getErrorCode() == 10000)
                    {
                        // Clearing first keeps names from a repeated request from being added
                        // twice.
                        typeNames.clear();
                        JSONArray array = response.getBodyArray();
                        for (int i = 0; i < array.length(); ++i)
                        {
                            String type = array.getJSONObject(i).getString("Type");
                            typeNames.add(type);
                        }
                        if (typeNames.size() > 0)
                        {
                            // The chosen name becomes the adapter's type, which checkInput
                            // requires before sending.
                            dialog = showListDialog(getString(R.string.select_type), typeNames, new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    noticeAdapter.setType(typeNames.get(position));
                                    noticeAdapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                    else
                    {
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
                }
            }
        } catch (Exception e)
        {
            Logger.logErrorMessage(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Acts only on RESULT_OK. Code 10000 comes from openTemplateList; code 2 reads the temp image
     * file and code 1 reads an images extra, and photos from either are appended to the photo
     * adapter. Other codes add nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 10000)
            {
                Template template = data.getParcelableExtra(Template.class.getSimpleName());
                if (template != null)
                {
                    showProgress();
                    // The type is set from the template's subject right away; title, entries and
                    // photos follow when the what 47 reply arrives.
                    noticeAdapter.setType(template.getSubject());

                    ApiClient apiClient = new ApiClient(getActivity());
                    apiClient.getTemplateDetail(handler, 47, ++requestCount,
                            template.getTemplateRefId());
                }
            }
            else
            {
                ArrayList<Image> selected = null;
                if (requestCode == 2)
                {
                    // Camera result: the photo was written to the temp image file
                    File originalFile = AppStorage.getTempImageFile();
                    if (originalFile == null)
                    {
                        return;
                    }

                    if (!originalFile.exists())
                    {
                        return;
                    }

                    // Moving the capture to a name made of the current time in milliseconds plus
                    // .jpg, in the data directory, keeps the next capture into the temp file from
                    // overwriting it.
                    long ts = Calendar.getInstance().getTimeInMillis();
                    File newFile = new File(AppStorage.getDataDir() + File.separator + ts + ".jpg");
                    originalFile.renameTo(newFile);

                    selected = new ArrayList<>();
                    Image image = new Image(0, null, newFile.getAbsolutePath(), true);
                    selected.add(image);
                }
                else if (requestCode == 1)
                {
                    // A null intent leaves selected null, so nothing is added.
                    if (data != null)
                    {
                        selected = data.getParcelableArrayListExtra("images");
                    }
                }

                // Selected photos are appended to the photo adapter's current list, or become its
                // list when it has none; a null or empty selection changes nothing.
                if (selected != null && selected.size() > 0)
                {
                    ImageAdapter photoAdapter = noticeAdapter.getPhotoAdapter();
                    ArrayList<Image> images = photoAdapter.getImages();
                    if (images == null)
                    {
                        images = selected;
                        photoAdapter.setImages(images);
                    }
                    else
                    {
                        for (Image image : selected)
                        {
                            images.add(image);
                        }
                    }
                    noticeAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes clicks from the title bar and the bottom input bar. The class and template buttons
     * return early; the others break after their work.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.class_container:
                showClassSelectDialog(null);
                return;

            case R.id.type_container:
                // Types are fetched from the server only while the cache is empty. After the first
                // what 8 reply, the dialog opens from the cached names without a request.
                if (typeNames.size() > 0)
                {
                    dialog = showListDialog(getString(R.string.select_type), typeNames, new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            noticeAdapter.setType(typeNames.get(position));
                            noticeAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                }
                else
                {
                    showProgress();
                    ApiClient apiClient = new ApiClient(getActivity());
                    apiClient.getNoticeType(handler, 8, ++requestCount);
                }
                break;

            case R.id.title_right_btn:
                // Sending stops here when checkInput fails; checkInput shows its own message.
                if (checkInput())
                {
                    hideSoftKeyboard();

                    // A dialog left from an earlier send is closed first, ignoring any exception,
                    // so the field holds only the new one.
                    if (progressDialog != null)
                    {
                        try
                        {
                            progressDialog.dismiss();
                        } catch (Exception e) { }
                    }

                    progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
                    // Title, type, entries and photos are taken from the adapter at this moment;
                    // the class list is read from classAdapter inside the task. executeOnExecutor
                    // with the thread pool runs the task in parallel instead of queueing it behind
                    // other AsyncTasks on the default serial executor.
                    UploadNoticeTask uploadNoticeTask = new UploadNoticeTask(noticeAdapter.getTitle(), noticeAdapter.getType(),
                            noticeAdapter.getItems(), noticeAdapter.getPhotoAdapter().getImages());
                    uploadNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
                break;

            case R.id.title_right_second_btn:
                openTemplateList();
                return;

            case R.id.add_imageView:
                // Typed text becomes a type 3 entry, and an empty field does nothing. The field is
                // cleared before the entry is added, and the entry then follows the same
                // append-and-scroll path as onVoiceInput.
                String content = commentEditText.getText().toString();
                if (content.length() == 0)
                {
                    return;
                }
                commentEditText.setText("");

                ChatMessage message = new ChatMessage(3, true);
                message.setContent(content);
                message.setIcon(AppStorage.getSchoolProfile(getActivity()).getIcon());

                ArrayList<ChatMessage> notices = noticeAdapter.getItems();
                if (notices == null)
                {
                    notices = new ArrayList<>();
                    notices.add(message);
                    noticeAdapter.setItems(notices);
                }
                else
                {
                    notices.add(message);
                    noticeAdapter.notifyDataSetChanged();
                }
                contentRecyclerView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        contentRecyclerView.smoothScrollToPosition(noticeAdapter.getItemCount());
                    }
                });
                break;

            case R.id.voice_imageView:
                // Toggles between voice and text input by swapping the visibility of the recorder
                // and the text field and swapping the toggle icon. The add button is hidden while
                // recording. Switching to voice hides the keyboard and discards any unsent text.
                if (voiceInputView.getVisibility() == View.VISIBLE)
                {
                    voiceInputView.setVisibility(View.INVISIBLE);
                    commentEditText.setVisibility(View.VISIBLE);
                    voiceImageView.setImageResource(R.drawable.relationship_voice_icon);
                    addImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    hideSoftKeyboard();
                    voiceInputView.setVisibility(View.VISIBLE);
                    commentEditText.setText("");
                    commentEditText.setVisibility(View.INVISIBLE);
                    voiceImageView.setImageResource(R.drawable.relationship_input_icon);
                    addImageView.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Inflates the layout, wires the entry list, input bar and voice recorder, and sets the title
     * bar with send and template buttons. layoutWidgets runs last because it reads
     * commentEditText, which must be found first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_add_notice_template, container, false);

        if (classAdapter == null)
        {
            classAdapter = new ClassSelectAdapter(AppStorage.getSchoolProfile(getActivity()).getClassNames());
        }

        contentRecyclerView = (RecyclerView) findView(R.id.content_recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        contentRecyclerView.setLayoutManager(layoutManager);

        // A new HomeworkAdapter is created each time the view is created, so entries and photos
        // are not kept when the view is rebuilt, unlike class selections.
        noticeAdapter = new HomeworkAdapter(this, null);
        contentRecyclerView.setAdapter(noticeAdapter);

        addImageView = (ImageView) findView(R.id.add_imageView);
        addImageView.setOnClickListener(this);

        voiceImageView = (ImageView) findView(R.id.voice_imageView);
        voiceImageView.setOnClickListener(this);

        commentEditText = (EditText) findView(R.id.comment_editText);

        // Recorded clips come back through onVoiceInput because this fragment is the record
        // listener.
        voiceInputView = (VoiceInputView) findView(R.id.conversation_voiceInputView);
        voiceInputView.setRecordListener(this);

        setTitleBarWithRight(true, getString(R.string.new_topic),
                getString(R.string.send), getString(R.string.template));
        layoutWidgets();

        return rootView;
    }

    /**
     * Handles taps on photo cells. The last cell adds photos through a source dialog. Any other
     * cell previews its image, as a remote image for http or https paths and from the file
     * otherwise.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id)
    {
        final ImageAdapter photoAdapter = noticeAdapter.getPhotoAdapter();

        // The last item is the "add photo" cell
        if (position == photoAdapter.getCount() - 1)
        {
            // The count includes the add cell, so 7 cells mean 6 photos. With 6 photos the count
            // is 7, and the limit message reports max - 1, which is 6.
            int max = 7;
            if (photoAdapter.getCount() >= max)
            {
                showMessageDialog(String.format(getString(R.string.pic_limit), max - 1));
                return;
            }

            ArrayList<String> items = new ArrayList<>();
            String[] array = getResources().getStringArray(R.array.photo_from_array);
            for (int i = 0; i < array.length; ++i)
            {
                items.add(array[i]);
            }

            dialog = showListDialog(getString(R.string.photo_select), items, new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id)
                {
                    // The field is nulled after the first selection, so a second tap delivered
                    // before the dialog closes is ignored.
                    if (dialog == null)
                    {
                        return;
                    }

                    dialog.dismiss();
                    dialog = null;

                    if (selectedIndex == 0)
                    {
                        // Album picking is limited to the remaining slots. With 2 photos already
                        // added, 7 - 2 - 1 lets 4 more be chosen, bringing the total to the 6
                        // allowed. Index 0 opens the album; any other index opens the rear camera.
                        int count = photoAdapter.getImages() == null ? 0 : photoAdapter.getImages().size();
                        openAlbumSelect(7 - count - 1);
                    }
                    else
                    {
                        openRearCamera();
                    }
                }
            });
        }
        else
        {
            Image image = (Image) photoAdapter.getItem(position);
            Logger.logWarn(TAG, "path = " + ((Image) photoAdapter.getItem(position)).path);
            // Template images carry http paths and are previewed remotely; captured and picked
            // photos use local paths.
            if (image.path.contains("http://") || image.path.contains("https://"))
            {
                showRemoteImageDialog(image.path);
            }
            else
            {
                showImageDialog(image.path);
            }
        }
    }

    /**
     * Stops any clip the shared SoundPlayer is playing once the view is gone; errors from stopping
     * are ignored.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try
        {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) { }
    }

    private VoiceInputView voiceInputView = null;
    /**
     * Cache of notice type names from the what 8 reply. It stays empty until that reply and is
     * cleared and refilled on each one.
     */
    private ArrayList<String> typeNames = new ArrayList<>();

    /**
     * Checks, in order, the type, at least one selected class, and the title. The first one
     * missing throws an Exception whose message is the matching hint string; that message is shown
     * in a dialog and this returns false. Entries and photos are not required.
     */
    private boolean checkInput()
    {
        try
        {
            if (TextUtils.isEmpty(noticeAdapter.getType()))
            {
                throw new Exception(getString(R.string.select_type));
            }

            ArrayList<String> classes = classAdapter.getSelectedClasses();
            if (classes == null || classes.size() == 0)
            {
                throw new Exception(getString(R.string.class_label_hint));
            }

            if (TextUtils.isEmpty(noticeAdapter.getTitle()))
            {
                throw new Exception(getString(R.string.title_label_hint));
            }

            return true;
        } catch (Exception e)
        {
            showMessageDialog(e.getMessage());
        }
        return false;
    }

    /**
     * Opens the template list. The chosen Template comes back in onActivityResult under the same
     * request code.
     */
    private void openTemplateList()
    {
        Intent intent = new Intent(getActivity(), NoticeTemplateListActivity.class);
        startActivityForResult(intent, 10000); // a fragment's request code must fit in 16 bits
    }

    /**
     * Sizes the bottom bar, both icon buttons, the text field and the voice recorder from a
     * 720-wide design through adaptView. The text field's minimum height is 74 design units
     * converted with designToPx.
     */
    private void layoutWidgets()
    {
        adaptView(720, rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 0, 20, 0, 20);

        adaptView(720, rootView, R.id.voice_imageView, 86, 70, 0, 0,
                0, 0, 18, 10, 18, 10);
        adaptView(720, rootView, R.id.add_imageView, 86, 70, 0, 0,
                0, 0, 18, 10, 18, 10);

        adaptView(720, rootView, R.id.comment_editText, 0, 0, 0, 0, 0, 0, 10, 1, 10, 1);
        commentEditText.setMinHeight(designToPx(getResources(), 74, 720));

        adaptView(720, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * List adapter for the class selection dialog. It keeps a checked flag per class name in a
     * parallel boolean array, which checkInput and buildPayload read through getSelectedClasses.
     */
    public class ClassSelectAdapter extends BaseAdapter
    {
        public ClassSelectAdapter(ArrayList<String> items)
        {
            this.items = items;
            // The checked array exists only when there is at least one class. The class index
            // stored in AppStorage is pre-checked when it falls inside the array: with 3 classes
            // and index 1, the second class starts checked, while index 3 checks nothing.
            if (this.items.size() > 0)
            {
                checked = new boolean[items.size()];

                if (checked.length > AppStorage.getClassIndex(getActivity()))
                {
                    checked[AppStorage.getClassIndex(getActivity())] = true;
                }
            }
        }

        public String getClassName(int index)
        {
            return items.get(index);
        }

        /**
         * Collects names whose flag is set, in list order. When there are no classes it returns an
         * empty list rather than null.
         */
        public ArrayList<String> getSelectedClasses()
        {
            ArrayList<String> strings = new ArrayList<>();
            if (items != null && items.size() > 0)
            {
                for (int i = 0; i < items.size(); ++i)
                {
                    if (checked[i])
                    {
                        strings.add(items.get(i));
                    }
                }
            }
            return strings;
        }

        /**
         * Joins checked names with a comma and a space: flags true, false, true over A, B, C give
         * "A, C".
         */
        public String getSelectedText()
        {
            StringBuilder builder = new StringBuilder();
            if (items != null && items.size() > 0)
            {
                for (int i = 0; i < items.size(); ++i)
                {
                    if (checked[i])
                    {
                        if (builder.length() != 0)
                        {
                            builder.append(", ");
                        }
                        builder.append(items.get(i));
                    }
                }
            }
            return builder.toString();
        }

        @Override
        public int getCount()
        {
            if (items == null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getClassName(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; rows are addressed by position.
            return 0;
        }

        /**
         * A new row is inflated on every call, and convertView is not reused. Row height, padding
         * and text size are scaled from the 720-wide design.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_class_dialog, parent, false);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.name_checkBox);
            // The listener is attached before setChecked, so restoring the stored state fires it
            // with the same value and leaves the flag unchanged. Later taps write the new state
            // into checked at this row's position.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    checked[position] = isChecked;
                }
            });

            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 30, 720));
            checkBox.setText(items.get(position));
            checkBox.setChecked(checked[position]);

            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, designToPx(getResources(), 86, 720)));
            int padding = designToPx(getResources(), 20, 720);
            view.setPadding(padding, 0, padding, 0);

            return view;
        }

        ArrayList<String> items;
        boolean[] checked;
    }

    /**
     * Builds the upload payload on a background thread and sends it when done. doInBackground
     * calls buildPayload, which downloads remote clips and photos and encodes everything as
     * base64. onPostExecute passes the three JSON arrays to handleResult, which calls
     * ApiClient.sendNotice with what 9.
     */
    public class UploadNoticeTask extends AsyncTask
    {
        public UploadNoticeTask(String title, String type, ArrayList<ChatMessage> notices, ArrayList<Image> images)
        {
            this.title = title;
            this.type = type;
            this.notices = notices;
            this.images = images;
        }

        String title, type;
        ArrayList<ChatMessage> notices;
        ArrayList<Image> images;

        /**
         * Downloads a remote clip to a timestamped .amr file in the data directory, creating the
         * directory if needed, and returns its path. Any failure is logged and returns null, and
         * buildPayload then skips that clip.
         */
        private String downloadAudio(String urlStr)
        {
            SimpleDateFormat df = new SimpleDateFormat("yyyMMdd_HHmmss");

            File dir = new File(AppStorage.getDataDir());
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            String path = AppStorage.getDataDir() + File.separator + "remote_voice_" + df.format(Calendar.getInstance().getTime()) + ".amr";

            //Define InputStreams to read from the URLconnection.
            InputStream is = null;
            //OutputStream
            OutputStream os = null;

            try
            {
                AppStorage.deleteApk();

                URL url = null;
                url = new URL(urlStr);

                //establish connection with server
                URLConnection ucon = null;

                ucon = url.openConnection();

                ucon.connect();

                ucon.getContentLength();
                is = new BufferedInputStream(url.openStream(), 10240);
                os = new FileOutputStream(path);

                //byte array to be used to store bytes from the InputStream
                //used to store the number of bytes read from the input stream

                byte data[] = new byte[1024];
                int count;

                //reading the bytes to buffer
                while ((count = is.read(data)) != -1)
                {
                    //writting considering count so it will get only the downloaded amount.
                    os.write(data, 0, count);
                }
                os.flush();

                os.close();
                is.close();
                return path;

            } catch (MalformedURLException e1)
            {
                Log.e("Error: ", e1.getMessage());
                return null;
            } catch (FileNotFoundException e2)
            {
                Log.e("Error: ", e2.getMessage());
                return null;
            } catch (Exception e3)
            {
                Log.e("Error: ", e3.getMessage());
                return null;
            } finally
            {
                // Streams are closed again here so they are released on the failure paths too.
                // Calling close on a stream that is already closed has no effect, so the success
                // path is unaffected.
                try
                {
                    if (os != null) os.close();
                    if (is != null) is.close();
                } catch (IOException ioException)
                {
                    Log.e(TAG, ioException.toString());
                }
            }
        }

        /**
         * Decodes a local image, downsampled with the sample size from SampleSizeCalculator, and
         * turns it upright from its EXIF orientation. Returns null if decoding fails.
         */
        private Bitmap loadLocalBitmap(String path)
        {
            Bitmap bmp = null;
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // The first pass reads only the dimensions into options, and the sample size is
                // computed from them; the second pass decodes the pixels at that size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                int sampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, 1024 * 1024);

                BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
                sizeOptions.inSampleSize = sampleSize;

                bmp = BitmapFactory.decodeFile(path, sizeOptions);

                // The EXIF rotate-90, rotate-180 and rotate-270 values map to the same rotation in
                // degrees; any other value leaves the image as decoded.
                int rotateAngle = 0;
                try
                {
                    Uri imageUri = Uri.fromFile(new File(path));
                    ExifInterface exif = new ExifInterface(imageUri.getPath());
                    String or = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                    // A file without the orientation tag gives null here, so the equals call
                    // throws, and the inner catch returns the bitmap unrotated.
                    if (or.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)))
                    {
                        rotateAngle = 90;
                    }
                    else if (or.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)))
                    {
                        rotateAngle = 180;
                    }
                    else if (or.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)))
                    {
                        rotateAngle = 270;
                    }

                    if (rotateAngle > 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotateAngle);
                        // The rotated copy replaces bmp, and the copy is what gets encoded.
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                                matrix, true);
                    }
                }
                catch (Exception ex)
                {
                    Logger.logErrorMessage(TAG, ex.toString());
                    ex.printStackTrace();
                }
            }
            catch (Exception ex)
            {
                Logger.logErrorMessage(TAG, ex.toString());
                ex.printStackTrace();
            }

            return bmp;
        }

        /**
         * Downloads an image in two passes over two separate connections, because the bounds-only
         * decode consumes the first stream. IO and null-pointer failures are logged and give null;
         * other exceptions reach the catch in buildPayload.
         */
        private Bitmap downloadBitmap(String url)
        {
            //Define InputStreams to read from the URLconnection.
            InputStream is = null;
            BitmapFactory.Options options;
            Bitmap bitmap = null;

            try
            {
                try
                {
                    is = new URL(url).openStream();
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    // After this, is refers to the second stream, which the finally block closes.
                    is.close();

                    int sampleSize = SampleSizeCalculator.calculateInSampleSize(options, -1, 1024 * 1024);
                    is = new URL(url).openStream();
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
                }
                catch (NullPointerException e1)
                {
                    Log.e(TAG, "downloadBitmap, " + e1.toString() + ", " + url);
                }
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException ioException)
                    {
                        Log.e(TAG, ioException.toString());
                    }
                }
            }

            return bitmap;
        }

        /**
         * Reads the clip file with one read call into a buffer 100 bytes longer than the file. It
         * returns the bytes as a data URI with the audio/amr base64 prefix. A missing file or a
         * failed read returns null.
         */
        private String encodeAudioToBase64(String path)
        {
            File file = new File(path);

            String encoded = null;

            if (file.exists())
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(file);
                    byte[] audioBytes;
                    // Buffer sized from the file length
                    audioBytes = new byte[(int) file.length() + 100];
                    // Read the file into the array
                    int length = fis.read(audioBytes);

                    // Only the bytes actually read are encoded, so the spare buffer space is left
                    // out.
                    encoded = Base64.encodeToString(audioBytes, 0, length, Base64.DEFAULT);
                } catch (FileNotFoundException e1)
                {
                    e1.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } finally
                {
                    try
                    {
                        if (fis != null) fis.close();
                    } catch (IOException ioException)
                    {
                        Log.e(TAG, ioException.toString());
                    }
                }
            }

            // If the file does not exist or cannot be read, encoded stays null and null is returned.
            return encoded == null ? null : "data:audio/amr;base64," + encoded;
        }

        /**
         * params is cast to String[] and passed on; buildPayload does not use it.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return buildPayload((String[]) params);
        }

        /**
         * Runs on the main thread with the three arrays from buildPayload.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            handleResult((ArrayList<JSONArray>) result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Builds three JSON arrays: the selected class names, the entries converted back to server
         * types, and base64 photos. Entries or photos that cannot be loaded are dropped, so an
         * array can be shorter than its input.
         */
        protected ArrayList<JSONArray> buildPayload(String ... params)
        {
            JSONArray classes = new JSONArray();
            ArrayList<String> selectedClasses = classAdapter.getSelectedClasses();
            for (String className : selectedClasses)
            {
                classes.put(className);
            }

            JSONArray array = new JSONArray();
            if (notices != null)
            {
                for (int i = 0; i < notices.size(); ++i)
                {
                    ChatMessage notice = notices.get(i);
                    // Only entries marked as self are sent. The what 47 handler marks template
                    // entries as self, so they are included too.
                    if (notice.isSelf())
                    {
                        ChatMessage newNotice = null;

                        // Type 3 goes back to server type 0 and carries its text content.
                        if (notice.getMessageType() == 3)
                        {
                            newNotice = new ChatMessage(0, false);
                            newNotice.setContent(notice.getContent());
                        }
                        else if (notice.getMessageType() == 5)
                        {
                            // Type 5 goes back to server type 2. A remote clip from a template is
                            // downloaded first, so that a local file can be encoded.
                            newNotice = new ChatMessage(2, false);

                            String amrPath = notice.getVoiceAmrUrl();
                            if (amrPath.contains("http://") || amrPath.contains("https://"))
                            {
                                amrPath = downloadAudio(amrPath);
                            }
                            if (amrPath == null)
                            {
                                continue;
                            }

                            // A clip that cannot be read is dropped the same way
                            String voiceAmr = encodeAudioToBase64(amrPath);
                            if (voiceAmr == null)
                            {
                                continue;
                            }
                            newNotice.setVoiceAmr(voiceAmr);
                            newNotice.setDuration(notice.getDuration());
                            newNotice.setVoiceDataType(2);
                        }

                        // Entries of any other type produce no converted message and are skipped.
                        if (newNotice == null)
                        {
                            continue;
                        }
                        array.put(newNotice.toJson());
                    }
                }
            }

            // Each photo is downloaded when remote or loaded from file when local, then encoded
            // with ImageHelper. A failure on one photo is logged and the loop moves on.
            JSONArray imgArray = new JSONArray();

            if (images != null && images.size() > 0)
            {
                Bitmap bitmap;
                for (int i = 0; i < images.size(); ++i)
                {
                    bitmap = null;
                    try
                    {
                        Logger.logWarn(TAG, images.get(i).path);
                        String path = images.get(i).path;

                        if ((path.contains("http://") || path.contains("https://")))
                        {
                            bitmap = downloadBitmap(path);
                        }
                        else
                        {
                            bitmap = loadLocalBitmap(path);
                        }

                        if (bitmap != null)
                        {
                            String encoded = ImageHelper.encodeBitmapToBase64(bitmap);
                            imgArray.put(encoded);
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.logErrorMessage(TAG, ex.toString());
                        ex.printStackTrace();
                    }
                    finally
                    {
                        // Each decoded bitmap is recycled after encoding or after a failure, to
                        // free its pixel memory before the next photo is loaded.
                        if (bitmap != null)
                        {
                            try
                            {
                                bitmap.recycle();
                            } catch (Exception ex)
                            {
                            }
                        }
                    }
                }
            }

            // handleResult reads indexes 0, 1 and 2 and relies on this order: classes, entries,
            // photos.
            ArrayList<JSONArray> arrayList = new ArrayList<>();

            arrayList.add(classes);
            arrayList.add(array);
            arrayList.add(imgArray);

            return arrayList;
        }

        /**
         * Sends the built arrays with the title and type captured in the constructor. The reply
         * arrives as what 9 in onMessageReceived.
         */
        protected void handleResult(ArrayList<JSONArray> result)
        {
            super.onPostExecute(result);

            ApiClient apiClient = new ApiClient(getActivity());
            // The requestCount counter is advanced for every request sent from this fragment:
            // template detail, notice types and sending a notice.
            apiClient.sendNotice(handler, 9, ++requestCount, title, type,
                    result.get(0), result.get(1), result.get(2));
        }
    }

    /**
     * Shows a centred class checklist backed by the shared classAdapter, so check states carry
     * over between openings. The dialog cannot be cancelled, so only the confirm button closes it.
     * That button uses the given listener or, by default, dismisses the dialog and refreshes the
     * notice adapter.
     */
    protected Dialog showClassSelectDialog(View.OnClickListener listener)
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_single_select);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        window.setAttributes(p);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title_textView);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 36, 720));
        titleTextView.setText(getString(R.string.class_label_hint));
        adaptDialog(720, dialog, R.id.title_textView, 550, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        ListView selectListView = (ListView) dialog.findViewById(R.id.select_listView);
        selectListView.setDividerHeight(ImageHelper.scaleToWidth(getResources(), 2, 720));

        if (classAdapter == null)
        {
            classAdapter = new ClassSelectAdapter(AppStorage.getSchoolProfile(getActivity()).getClassNames());
        }

        selectListView.setAdapter(classAdapter);

        // The list is sized to fit its rows, up to 7 rows; beyond that it scrolls. Height is rows
        // of 86 plus 2 for each divider between rows, in 720-wide design units. For 3 classes that
        // is 3 x 86 + 2 x 2 = 262; for 10 it stops at 7 x 86 + 6 x 2 = 614.
        int count = classAdapter.getCount();
        int maxRows = 7;
        if (count > maxRows)
        {
            int listHeight = (ImageHelper.scaleToWidth(getResources(), 86, 720)) * maxRows +
                    ImageHelper.scaleToWidth(getResources(), 2, 720) * (maxRows - 1);

            ViewGroup.LayoutParams vp = selectListView.getLayoutParams();
            vp.width = ImageHelper.scaleToWidth(getResources(), 550, 720);
            vp.height = listHeight;
            selectListView.setLayoutParams(vp);
        }
        else
        {
            int listHeight = (ImageHelper.scaleToWidth(getResources(), 86, 720)) * count +
                    ImageHelper.scaleToWidth(getResources(), 2, 720) * (count - 1);

            ViewGroup.LayoutParams vp = selectListView.getLayoutParams();
            vp.width = ImageHelper.scaleToWidth(getResources(), 550, 720);
            vp.height = listHeight;
            selectListView.setLayoutParams(vp);
        }

        TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel_textView);
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, designToPx(getResources(), 36, 720));
        cancelTextView.setText(getString(R.string.confirm));

        if (listener == null)
        {
            listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    noticeAdapter.notifyDataSetChanged();
                }
            };
        }
        cancelTextView.setOnClickListener(listener);
        adaptDialog(720, dialog, R.id.cancel_textView, 550, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        dialog.show();

        return dialog;
    }

    /**
     * Gives other code the shared class adapter. It is null until onCreateView or
     * showClassSelectDialog creates it.
     */
    public ClassSelectAdapter getClassAdapter() {
        return classAdapter;
    }
}
