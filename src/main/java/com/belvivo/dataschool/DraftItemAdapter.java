/*
 * Shows the content parts of a draft message in a RecyclerView and picks a row layout from each
 * MessageContent's type: 0 is an editable text block, 1 and 100 are images with a remove button,
 * 101 is an editable title and 102 is a tag row. onCreateViewHolder builds one of four holder
 * classes, each of which sizes its own views through ImageHelper, and onBindViewHolder fills that
 * holder from the item at its position. Edits in the text and title rows are written straight back
 * into the shared items list by an ItemTextWatcher that belongs to the holder. Remove and tag
 * clicks go to listeners the caller supplies, and bound views carry their row index as an Integer
 * tag.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.belvivo.dataschool.data.MessageContent;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class DraftItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = DraftItemAdapter.class.getSimpleName();
    /**
     * Stored as passed, not copied: the text watchers change its entries in place, and the same
     * list drives getItemCount and getItemViewType.
     */
    private ArrayList<MessageContent> items;
    /**
     * Given to every image row's remove icon; the icon's Integer tag, set in onBindViewHolder,
     * carries the row index.
     */
    private View.OnClickListener removeClickListener;
    /**
     * Given to the tag row's container, whose Integer tag holds the row index after binding.
     */
    private View.OnClickListener tagClickListener;

    private Context context;

    public DraftItemAdapter(Context context, ArrayList<MessageContent> items, View.OnClickListener tagClickListener,
                            View.OnClickListener removeClickListener) {
        this.context = context;
        this.items = items;
        this.tagClickListener = tagClickListener;
        this.removeClickListener = removeClickListener;
    }

    /**
     * Row for content type 0. The watcher is attached once, when the holder is made, and stays
     * with the holder as it is reused; binding only moves the watcher's target position.
     */
    public static class EditItemHolder extends RecyclerView.ViewHolder {
        public EditText editText;
        public ItemTextWatcher watcher;

        public EditItemHolder(View itemView, ItemTextWatcher watcher) {
            super(itemView);
            editText = (EditText)itemView.findViewById(R.id.item_eidtText);
            this.watcher = watcher;
            editText.addTextChangedListener(this.watcher);

            ImageHelper.setViewLayout(720, itemView, R.id.item_eidtText, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.item_eidtText, 30, null);

        }
    }

    /**
     * Row for type 102: a clickable container that shows the item's content in valueView.
     */
    public static class TagItemHolder extends RecyclerView.ViewHolder {
        public TextView valueView;
        public View container;
        
        public TagItemHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            container = itemView.findViewById(R.id.type_container);
            container.setOnClickListener(clickListener);
            valueView = (TextView)itemView.findViewById(R.id.type_value_textView);

            ImageHelper.setViewLayout(720, itemView, R.id.type_container, 0, 90, 0, 0, 0, 0, 20, 0, 20, 0);

            ImageHelper.setTextSizeAndText(720, itemView, R.id.type_label_textView, 30, null);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.type_value_textView, 30, null);
            ImageHelper.setViewLayout(720, itemView, R.id.type_right_arrow_imageView, 12, 22, 30, 0, 0, 0, 0, 0, 0, 0);

        }
    }

    /**
     * Row for types 1 and 100: the image itself and a remove icon wired to removeClickListener.
     */
    public static class ImageItemHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView removeView;

        public ImageItemHolder(View itemView, View.OnClickListener removeListener) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.item_imageView);
            removeView = (ImageView)itemView.findViewById(R.id.remove_imageView);
            removeView.setOnClickListener(removeListener);

            ImageHelper.setViewLayout(720, itemView, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Row for type 101. Besides the ImageHelper sizing, it sets its own side padding and a fixed
     * row height computed by scaleToWidth.
     */
    public static class TitleItemHolder extends RecyclerView.ViewHolder {
        public EditText titleEdit;
        public ItemTextWatcher watcher;

        public TitleItemHolder(View itemView, ItemTextWatcher watcher) {
            super(itemView);

            titleEdit = (EditText)itemView.findViewById(R.id.title_value_editText);
            this.watcher = watcher;
            titleEdit.addTextChangedListener(this.watcher);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.title_label_textView, 30, null);
            ImageHelper.setViewLayout(720, itemView, R.id.title_value_editText, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0);
            ImageHelper.setTextSizeAndText(720, itemView, R.id.title_value_editText, 30, null);

            int padding = ImageHelper.scaleToWidth(itemView.getResources(), 20, 720);
            itemView.setPadding(padding, 0, padding, 0);

            // The cast holds because onCreateViewHolder inflates with the parent, so the view
            // already carries RecyclerView layout params.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            layoutParams.height = ImageHelper.scaleToWidth(itemView.getResources(), 90, 720);
            itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's own type code, so the cases in onCreateViewHolder and
        // onBindViewHolder must match the values MessageContent.getType returns.
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.logWarn(TAG, "onCreateViewHolder, viewType = " + viewType);
        // Each case here pairs with the same case in onBindViewHolder, which casts the holder by
        // view type.
        switch (viewType) {
            case 0: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_edit, parent, false);
                // Each text row gets a fresh watcher, which stays with that holder.
                return new EditItemHolder(itemView, new ItemTextWatcher());
            }
            // Types 1 and 100 share the image layout and holder.
            case 1:
            case 100:
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_image, parent, false);
                int horizontalPadding = ImageHelper.scaleToWidth(itemView.getResources(), 20, 720);
                int verticalPadding = ImageHelper.scaleToWidth(itemView.getResources(), 10, 720);
                itemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                return new ImageItemHolder(itemView, removeClickListener);
            }
            case 102: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_tag, parent, false);
                return new TagItemHolder(itemView, tagClickListener);
            }
            case 101: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_title, parent, false);
                return new TitleItemHolder(itemView, new ItemTextWatcher());
            }
        }

        return null;
    }

    /**
     * Copies an EditText's text into the content of the item at position on each change. As an
     * inner class, it reads the adapter's items field at each call.
     */
    private class ItemTextWatcher implements TextWatcher {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs for every keystroke and also for the setText done while binding, so position
            // must already point at the bound item by then.
            MessageContent msg = items.get(position);
            msg.setContent(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Logger.logWarn(TAG, "onBindViewHolder, position = " + position);
        MessageContent item = items.get(position);

        switch (holder.getItemViewType()) {
            case 0: {
                EditItemHolder itemHolder = (EditItemHolder)holder;
                // Set before setText, because setText fires onTextChanged; with the old position
                // it would copy this item's text into the item the holder showed before.
                itemHolder.watcher.setPosition(holder.getAdapterPosition());
                itemHolder.editText.setText(item.getContent());
                itemHolder.editText.setTag(Integer.valueOf(position));
                break;
            }
            case 1:
            case 100:
            {
                ImageItemHolder imageHolder = (ImageItemHolder) holder;
                // The item's content is the source passed to Glide, and loading is tied to the
                // context given to the constructor.
                Glide.with(context).load(item.getContent()).into(imageHolder.imageView);
                // Carries the row index for removeClickListener.
                imageHolder.removeView.setTag(Integer.valueOf(position));
                break;
            }
            
            case 102: {
                TagItemHolder tagItemHolder = (TagItemHolder)holder;
                tagItemHolder.valueView.setText(item.getContent());
                // Both the value view and the container carry the row index, so the tag listener
                // can read it from either view.
                tagItemHolder.valueView.setTag(Integer.valueOf(position));
                tagItemHolder.container.setTag(Integer.valueOf(position));
                tagItemHolder.container.setOnClickListener(tagClickListener);

                break;
            }

            case 101: {
                TitleItemHolder titleItemHolder = (TitleItemHolder)holder;
                // As in the text row, the position goes in before setText so the write that
                // setText triggers lands on this item.
                titleItemHolder.watcher.setPosition(holder.getAdapterPosition());
                titleItemHolder.titleEdit.setText(item.getContent());
                titleItemHolder.titleEdit.setTag(Integer.valueOf(position));
                break;
            }
        }
    }
}
