/*
 * Feeds a RecyclerView that makes up a notice form: three fixed header rows (class, type, title),
 * then one row per ChatMessage, then a single photo-grid row at the end. The row kind comes from
 * the position for the headers and the grid, and from each message's getMessageType() otherwise.
 * onCreateViewHolder inflates a holder for that kind, and onBindViewHolder fills it by casting to
 * the holder class chosen for the same kind. The adapter keeps state that the owning
 * AddNoticeFragment reads back: the typed title, the chosen type, the message list and the photo
 * adapter. Row clicks and grid-item clicks go straight to the fragment.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String logTag = HomeworkMessageAdapter.class.getSimpleName();

    /**
     * Message rows. The list can be replaced wholesale by the constructor or setItems, so it may
     * become null. getItems() then swaps in an empty list, and getItemCount treats null as having
     * no messages.
     */
    private ArrayList<ChatMessage> items = new ArrayList<>();
    private AddNoticeFragment fragment;
    /**
     * Created on the first bind of the grid row and then kept, so the same photo adapter survives
     * rebinding and is what getPhotoAdapter returns. It stays null until the grid row has been
     * bound once.
     */
    private ImageAdapter photoAdapter = null;
    /**
     * Text for the type row, set from outside through setType. It is only written to the view when
     * it is non-null.
     */
    private String type = null;
    /**
     * Kept in step with the title EditText by TitleTextWatcher, and written back into the EditText
     * whenever that row is rebound.
     */
    private String title = null;

    /**
     * Keeps the caller's list itself rather than a copy, so removals made through getItems() also
     * show in the caller's list.
     */
    public HomeworkAdapter(AddNoticeFragment f, ArrayList<ChatMessage> newItems) {
        fragment = f;
        items = newItems;
    }

    // Sizes the grid so that all photo rows (4 per row) are shown without scrolling
    private void adjustGridHeight(GridView gv) {
        if (gv == null)
            return;

        // The row count is the photo count divided by 4, rounded up: 5 photos give 5 / 4 + 1 = 2
        // rows, and 8 photos give exactly 2.
        int count = photoAdapter.getCount();
        if ((count % 4) != 0)
            count = count / 4 + 1;
        else
            count = count / 4;

        int imageSize = 168;
        int paddingSize = 6;
        // Each row is 168 tall with a gap of 6 between rows, so 2 rows give 168 * 2 + 6 * 1 = 342.
        // With no photos the count is 0 and the formula gives -6, which the next check clamps to
        // 0.
        int height = imageSize * count + (paddingSize * (count - 1));
        if (height < 0)
            height = 0;
        Logger.logWarn(logTag, "row = " + count + ", height = " + height);

        // The cast assumes the grid's layout params support margins. The height and the side
        // margins of 14 are design values that go through ImageHelper.scaleToWidth with 720 before
        // they are applied.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gv.getLayoutParams();
        params.height = ImageHelper.scaleToWidth(gv.getResources(), height, 720);
        params.setMargins(ImageHelper.scaleToWidth(gv.getResources(), 14, 720), 0, ImageHelper.scaleToWidth(gv.getResources(), 14, 720), 0);
        gv.setLayoutParams(params);
    }

    /**
     * Never returns null: a null list is replaced with a new empty one, which the remove buttons
     * rely on.
     */
    public ArrayList<ChatMessage> getItems() {
        if (items == null)
            items = new ArrayList<>();

        return items;
    }

    public void setType(String t) { type = t; }

    /**
     * Replaces the list and redraws every row, including the headers and the photo grid.
     */
    public void setItems(ArrayList<ChatMessage> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String t) { title = t; }

    public String getType() {
        return type;
    }

    public ImageAdapter getPhotoAdapter() {
        return photoAdapter;
    }

    @Override
    public int getItemCount() {
        // There are always three header rows plus the grid row, so a null or empty list still
        // gives 4 rows. Two messages give 6 rows, with the messages at positions 3 and 4.
        if (items == null)
            return 4;
        else
            return 4 + items.size();
    }

    // Rows 0-2 are the class, type and title headers; the last row is the photo grid
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 10;
        if (position == 1)
            return 11;
        if (position == 2)
            return 12;
        // When there are messages, the last position is the grid. With none, position 3 is the
        // grid and falls through to the final return.
        if (getItemCount() > 4 && position == getItemCount() - 1)
            return 1;
        // Message rows start at position 3, so position 3 maps to items[0]. The message's own type
        // becomes the view type, which chooses the holder in onCreateViewHolder.
        if (getItemCount() > 4)
            return items.get(position - 3).getMessageType();
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ChatMessage item;

        Logger.logWarn(logTag, "onBindViewHolder, position = " + position);
        // Works out the row kind again with the same rules as getItemViewType, so each cast below
        // matches the holder made for this position. item is only set for message rows; the header
        // and grid cases leave it null.
        int type;
        if (position == 0) {
            type = 10;
            item = null;
        }
        else if (position == 1) {
            type = 11;
            item = null;
        }
        else if (position == 2) {
            type = 12;
            item = null;
        }
        else if (getItemCount() > 4 && position != getItemCount() - 1) {
            item = items.get(position - 3);
            type = item.getMessageType();
        }
        else {
            type = 1;
            item = null;
        }
        Logger.logWarn(logTag, "onBindViewHolder, position = " + position + ", type = " + type);
        switch (type) {
            case 10:
                ((ClassHolder) holder).valueView.setText(fragment.getClassAdapter().getSelectedText());
                break;

            case 11:
                if (this.type != null)
                    ((TypeHolder) holder).valueView.setText(this.type);
                break;

            case 12:
                if (title != null)
                    ((TitleHolder) holder).valueEdit.setText(this.title);
                break;

            case 1:
                PhotoGridHolder photoGridHolder = (PhotoGridHolder) holder;
                FragmentActivity activity = fragment.getActivity();
                // The photo adapter has to exist before adjustGridHeight runs, because that method
                // reads its count.
                if (photoAdapter == null)
                    photoAdapter = new ImageAdapter(activity, 168, true);
                adjustGridHeight(photoGridHolder.photos);
                photoGridHolder.photos.setAdapter(photoAdapter);
                break;

            case 5:
                VoiceMeHolder voiceMeHolder = (VoiceMeHolder) holder;
                // Your own messages use the icon and voice paths as they are. Other people's
                // messages get the portal prefix in front to build a full address. The voice
                // address is stored as the icon's tag for the click handler in the holder.
                voiceMeHolder.picture.setImageURI(Uri.parse(item.isSelf() ? item.getIcon() : "http://www.campus-portal.example/PortalApps" + item.getIcon()));
                voiceMeHolder.voice.setTag(item.isSelf() ? item.getVoiceAmrUrl() : "http://www.campus-portal.example/PortalApps" + item.getVoiceAmrUrl());
                if (item.isSelf()) {
                    voiceMeHolder.remove.setVisibility(View.VISIBLE);
                    // The message itself is put in the remove button's tag so the listener knows
                    // which item to drop. Removal matches the object in the list, then every row
                    // is redrawn and the count drops by one.
                    voiceMeHolder.remove.setTag(item);
                    voiceMeHolder.remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getItems().remove(v.getTag());
                            notifyDataSetChanged();
                        }
                    });
                }
                else
                    voiceMeHolder.remove.setVisibility(View.GONE);
                break;

            case 6:
                VoiceOtherHolder voiceOtherHolder = (VoiceOtherHolder) holder;
                // This row kind always adds the portal prefix, with no check for your own
                // messages.
                voiceOtherHolder.picture.setImageURI(Uri.parse("http://www.campus-portal.example/PortalApps" + item.getIcon()));
                voiceOtherHolder.voice.setTag("http://www.campus-portal.example/PortalApps" + item.getVoiceAmrUrl());
                break;

            case 3:
                TextMeHolder textMeHolder = (TextMeHolder) holder;
                textMeHolder.message.setText(item.getContent());
                textMeHolder.picture.setImageURI(Uri.parse(item.isSelf() ? item.getIcon() : "http://www.campus-portal.example/PortalApps" + item.getIcon()));
                if (item.isSelf()) {
                    textMeHolder.remove.setVisibility(View.VISIBLE);
                    textMeHolder.remove.setTag(item);
                    textMeHolder.remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getItems().remove(v.getTag());
                            notifyDataSetChanged();
                        }
                    });
                }
                else
                    textMeHolder.remove.setVisibility(View.GONE);
                break;

            case 4:
                TextOtherHolder textOtherHolder = (TextOtherHolder) holder;
                textOtherHolder.message.setText(item.getContent());
                textOtherHolder.picture.setImageURI(Uri.parse("http://www.campus-portal.example/PortalApps" + item.getIcon()));
                break;

            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each kind inflates its own layout without attaching it to the parent. Message rows get a
        // side padding of 20 and a vertical padding of 10, passed through scaleToWidth with 720.
        if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_text_me, parent, false);
            int padding = ImageHelper.scaleToWidth(itemView.getResources(), 20, 720);
            int paddingVertical = ImageHelper.scaleToWidth(itemView.getResources(), 10, 720);
            itemView.setPadding(padding, paddingVertical, padding, paddingVertical);
            return new TextMeHolder(itemView);
        }
        else if (viewType == 4) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_text_other, parent, false);
            int padding = ImageHelper.scaleToWidth(itemView.getResources(), 20, 720);
            int paddingVertical = ImageHelper.scaleToWidth(itemView.getResources(), 10, 720);
            itemView.setPadding(padding, paddingVertical, padding, paddingVertical);
            return new TextOtherHolder(itemView);
        }
        else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_gridview, parent, false);
            itemView.setPadding(0, ImageHelper.scaleToWidth(itemView.getResources(), 10, 720), 0, 0);
            // The grid holder and the class and type holders receive the fragment, so taps on them
            // reach it.
            return new PhotoGridHolder(itemView, fragment);
        }
        else if (viewType == 5) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_voice_me, parent, false);
            int padding = ImageHelper.scaleToWidth(itemView.getResources(), 20, 720);
            int paddingVertical = ImageHelper.scaleToWidth(itemView.getResources(), 10, 720);
            itemView.setPadding(padding, paddingVertical, padding, paddingVertical);
            return new VoiceMeHolder(itemView);
        }
        else if (viewType == 6) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_voice_other, parent, false);
            int padding = ImageHelper.scaleToWidth(itemView.getResources(), 20, 720);
            int paddingVertical = ImageHelper.scaleToWidth(itemView.getResources(), 10, 720);
            itemView.setPadding(padding, paddingVertical, padding, paddingVertical);
            return new VoiceOtherHolder(itemView);
        }
        else if (viewType == 11) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_notice_type, parent, false);
            return new TypeHolder(itemView, fragment);
        }
        else if (viewType == 10) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_notice_class, parent, false);
            return new ClassHolder(itemView, fragment);
        }
        else if (viewType == 12) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_notice_title, parent, false);
            // Each title holder gets its own watcher, but every watcher writes the one shared
            // title field.
            return new TitleHolder(itemView, new TitleTextWatcher());
        }
        else
            return null;
    }

    /**
     * Holder for voice rows of kind 6. Tapping the voice icon passes that view, whose tag was set
     * to the voice address at bind time, to the shared SoundPlayer.
     */
    public static class VoiceOtherHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView picture;
        public ImageView voice;

        public VoiceOtherHolder(View v) {
            super(v);

            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            voice = (ImageView) v.findViewById(R.id.voice_imageView);
            ImageHelper.setViewLayout(720, v, R.id.voice_imageView, 88, 88, 10, 0, 0, 0, 8, 8, 8, 8);
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().play(v);
                }
            });
        }
    }

    /**
     * Same as VoiceOtherHolder but with a remove button. The button's visibility and listener are
     * set at bind time, not here.
     */
    public static class VoiceMeHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView picture;
        public ImageView voice, remove;

        public VoiceMeHolder(View v) {
            super(v);

            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            voice = (ImageView) v.findViewById(R.id.voice_imageView);
            ImageHelper.setViewLayout(720, v, R.id.voice_imageView, 88, 88, 0, 0, 10, 0, 8, 8, 8, 8);
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().play(v);
                }
            });

            remove = (ImageView) v.findViewById(R.id.remove_imageView);
            ImageHelper.setViewLayout(720, v, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 10, 10, 10, 10);
        }
    }

    /**
     * The message text is capped at a width of 500 (passed through scaleToWidth with 720), so long
     * messages wrap beside the picture.
     */
    public static class TextOtherHolder extends RecyclerView.ViewHolder {

        public TextView message;
        public SimpleDraweeView picture;

        public TextOtherHolder(View v) {
            super(v);

            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            message = (TextView) v.findViewById(R.id.message_textView);
            ImageHelper.setTextSizeAndText(720, v, R.id.message_textView, 30, null);
            ImageHelper.setViewLayout(720, v, R.id.message_textView, 0, 0, 10, 0, 0, 0, 10, 10, 10, 10);
            message.setMaxWidth(ImageHelper.scaleToWidth(v.getResources(), 500, 720));
        }
    }

    /**
     * Same sizing as TextOtherHolder, plus a remove button that is wired at bind time.
     */
    public static class TextMeHolder extends RecyclerView.ViewHolder {

        public TextView message;
        public SimpleDraweeView picture;
        public ImageView remove;

        public TextMeHolder(View v) {
            super(v);

            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            message = (TextView) v.findViewById(R.id.message_textView);
            ImageHelper.setTextSizeAndText(720, v, R.id.message_textView, 30, null);
            ImageHelper.setViewLayout(720, v, R.id.message_textView, 0, 0, 0, 0, 10, 0, 10, 10, 10, 10);
            message.setMaxWidth(ImageHelper.scaleToWidth(v.getResources(), 500, 720));

            remove = (ImageView) v.findViewById(R.id.remove_imageView);
            ImageHelper.setViewLayout(720, v, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 10, 10, 10, 10);
        }
    }

    /**
     * Four columns match the four-per-row arithmetic in adjustGridHeight. Taps on photos go to the
     * fragment's item click listener.
     */
    public static class PhotoGridHolder extends RecyclerView.ViewHolder {

        public GridView photos;

        public PhotoGridHolder(View v, AddNoticeFragment f) {
            super(v);

            photos = (GridView) v.findViewById(R.id.photos);
            photos.setNumColumns(4);
            photos.setOnItemClickListener(f);
        }
    }

    public static class ClassHolder extends RecyclerView.ViewHolder {

        public TextView valueView;

        /**
         * The whole row is the click target and goes to the fragment; valueView is filled at bind
         * time.
         */
        public ClassHolder(View v, AddNoticeFragment f) {
            super(v);

            valueView = (TextView) v.findViewById(R.id.class_value_textView);
            ImageHelper.setTextSizeAndText(720, v, R.id.class_label_textView, 32, null);
            ImageHelper.setViewLayout(720, v, R.id.class_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, v, R.id.class_value_textView, 32, null);
            ImageHelper.setViewLayout(720, v, R.id.class_value_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);

            // Fixing the row height here needs the view to already have layout params. Inflating
            // against the parent supplies them.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = ImageHelper.scaleToWidth(v.getResources(), 90, 720);
            v.setLayoutParams(params);

            v.setOnClickListener(f);
        }
    }

    public static class TypeHolder extends RecyclerView.ViewHolder {

        public TextView valueView;

        /**
         * Built the same way as ClassHolder, using the type views, and the row click also goes to
         * the fragment.
         */
        public TypeHolder(View v, AddNoticeFragment f) {
            super(v);

            valueView = (TextView) v.findViewById(R.id.type_value_textView);
            ImageHelper.setTextSizeAndText(720, v, R.id.type_label_textView, 32, null);
            ImageHelper.setViewLayout(720, v, R.id.type_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, v, R.id.type_value_textView, 32, null);
            ImageHelper.setViewLayout(720, v, R.id.type_value_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = ImageHelper.scaleToWidth(v.getResources(), 90, 720);
            v.setLayoutParams(params);

            v.setOnClickListener(f);
        }
    }

    public static class TitleHolder extends RecyclerView.ViewHolder {

        public EditText valueEdit;

        /**
         * Has no click listener because the row is edited in place. The watcher is attached before
         * any text is set, so text set at bind time also passes through it.
         */
        public TitleHolder(View v, TitleTextWatcher watcher) {
            super(v);

            valueEdit = (EditText) v.findViewById(R.id.title_value_editText);
            valueEdit.addTextChangedListener(watcher);

            ImageHelper.setTextSizeAndText(720, v, R.id.title_label_textView, 32, null);
            ImageHelper.setViewLayout(720, v, R.id.title_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, v, R.id.title_value_editText, 32, null);
            ImageHelper.setViewLayout(720, v, R.id.title_value_editText, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = ImageHelper.scaleToWidth(v.getResources(), 90, 720);
            v.setLayoutParams(params);
        }
    }

    /**
     * An inner, non-static class so it can write the adapter's title. Only onTextChanged does any
     * work.
     */
    private class TitleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            title = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
