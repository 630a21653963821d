/*
 * Feeds a RecyclerView whose first row is a photo grid and whose other rows are chat messages,
 * each text or voice and either the user's own or someone else's. getItemViewType maps row 0 to
 * type 1 and every other row to its message's type, and onCreateViewHolder and onBindViewHolder
 * branch on the same numbers: 3 own text, 4 other's text, 5 own voice, 6 other's voice. One of two
 * fragment types builds the adapter and receives the grid's item clicks. listType decides which
 * image adapter backs the grid; that adapter is built the first time row 0 is bound and is then
 * exposed through the getters. Own messages get a remove button that deletes the message from the
 * shared list and redraws every row.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.common.ImageAdapter;
import com.belvivo.dataschool.common.ImageAdapter2;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.utils.ImageHelper;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.utils.SoundPlayer;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeworkMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = HomeworkMessageAdapter.class.getSimpleName();
    // Prepended to server-relative picture and voice paths
    private static final String FILE_URL_PREFIX = "http://www.campus-portal.example/CampusApps";
    /**
     * 1 makes the grid use ImageAdapter2, 0 makes it use ImageAdapter; any other value leaves the
     * grid with no adapter and a height of 0.
     */
    private int listType = 0;
    /**
     * Set only by the first constructor; the second leaves it null, and that null is what makes
     * the code fall back to noticeFragment.
     */
    private HomeworkSubmitDetailFragment fragment;
    private NoticeDetailFragment noticeFragment;
    /**
     * Replaced by the constructor's list, which may be null; getItems swaps a null list for an
     * empty one.
     */
    private ArrayList<ChatMessage> items = new ArrayList<>();
    /**
     * Built lazily in onBindViewHolder when row 0 is bound with listType 1, so it stays null until
     * then.
     */
    private ImageAdapter2 photoAdapter = null;
    /**
     * Built lazily in onBindViewHolder when row 0 is bound with listType 0.
     */
    private ImageAdapter albumAdapter = null;

    /**
     * The list is stored as given, so removals made through this adapter act on the caller's own
     * list.
     */
    public HomeworkMessageAdapter(HomeworkSubmitDetailFragment fragment, ArrayList<ChatMessage> messages, int type) {
        this.fragment = fragment;
        this.items = messages;
        this.listType = type;
    }

    public HomeworkMessageAdapter(NoticeDetailFragment fragment, ArrayList<ChatMessage> messages, int type) {
        noticeFragment = fragment;
        this.items = messages;
        this.listType = type;
    }

    /**
     * A fixed four-column grid whose item clicks go straight to the fragment passed in; the two
     * constructors differ only in that fragment's type.
     */
    public static class GridViewHolder extends RecyclerView.ViewHolder {
        public GridView photoGrid;

        public GridViewHolder(View v, HomeworkSubmitDetailFragment fragment) {
            super(v);
            photoGrid = (GridView) v.findViewById(R.id.photos);
            photoGrid.setNumColumns(4);
            photoGrid.setOnItemClickListener(fragment);
        }

        public GridViewHolder(View v, NoticeDetailFragment fragment) {
            super(v);
            photoGrid = (GridView) v.findViewById(R.id.photos);
            photoGrid.setNumColumns(4);
            photoGrid.setOnItemClickListener(fragment);
        }
    }

    /**
     * Row for the user's own text; unlike TextOtherViewHolder it has a remove button, and its
     * sizes are passed to ImageHelper along with 720.
     */
    public static class TextMeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picture;
        public TextView messageText;
        public ImageView removeButton;

        public TextMeViewHolder(View v) {
            super(v);
            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0,0,0,0, 0,0,0,0);
            messageText = (TextView) v.findViewById(R.id.message_textView);
            ImageHelper.setTextSizeAndText(720, v, R.id.message_textView, 30, null);
            ImageHelper.setViewLayout(720, v, R.id.message_textView, 0,0, 0,0,10,0, 10,10,10,10);
            messageText.setMaxWidth(ImageHelper.scaleToWidth(v.getResources(), 500, 720));
            removeButton = (ImageView) v.findViewById(R.id.remove_imageView);
            ImageHelper.setViewLayout(720, v, R.id.remove_imageView, 60,60, 0,0,0,0, 10,10,10,10);
        }
    }

    public static class TextOtherViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picture;
        public TextView messageText;

        public TextOtherViewHolder(View v) {
            super(v);
            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0,0,0,0, 0,0,0,0);
            messageText = (TextView) v.findViewById(R.id.message_textView);
            ImageHelper.setTextSizeAndText(720, v, R.id.message_textView, 30, null);
            ImageHelper.setViewLayout(720, v, R.id.message_textView, 0,0, 10,0,0,0, 10,10,10,10);
            messageText.setMaxWidth(ImageHelper.scaleToWidth(v.getResources(), 500, 720));
        }
    }

    public static class VoiceMeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picture;
        public ImageView voiceButton;
        public ImageView removeButton;

        public VoiceMeViewHolder(View v) {
            super(v);
            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0,0,0,0, 0,0,0,0);
            voiceButton = (ImageView) v.findViewById(R.id.voice_imageView);
            ImageHelper.setViewLayout(720, v, R.id.voice_imageView, 88,88, 0,0,10,0, 8,8,8,8);
            // Playback is given the tapped view; the voice URL it belongs to is stored as that
            // button's tag in onBindViewHolder.
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundPlayer.getInstance().play(view);
                }
            });
            removeButton = (ImageView) v.findViewById(R.id.remove_imageView);
            ImageHelper.setViewLayout(720, v, R.id.remove_imageView, 60,60, 0,0,0,0, 10,10,10,10);
        }
    }

    public static class VoiceOtherViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picture;
        public ImageView voiceButton;

        public VoiceOtherViewHolder(View v) {
            super(v);
            picture = (SimpleDraweeView) v.findViewById(R.id.pic_imageView);
            ImageHelper.setViewLayout(720, v, R.id.pic_imageView, 60, 60, 0,0,0,0, 0,0,0,0);
            voiceButton = (ImageView) v.findViewById(R.id.voice_imageView);
            ImageHelper.setViewLayout(720, v, R.id.voice_imageView, 88,88, 10,0,0,0, 8,8,8,8);
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundPlayer.getInstance().play(view);
                }
            });
        }
    }

    /**
     * Sets the grid height so that every row of the grid shows at once, from the count of
     * whichever image adapter listType selects; it does nothing while that adapter is still null.
     */
    private void setGridHeight(GridView grid) {
        if (grid == null) {
            return;
        }
        int num = 0;
        if (listType == 1) {
            if (photoAdapter == null) {
                return;
            }
            num = photoAdapter.getCount();
        } else if (listType == 0) {
            if (albumAdapter == null) {
                return;
            }
            num = albumAdapter.getCount();
        }
        // Rounds up to whole rows of four: 5 images give 1 + 1 = 2 rows, 8 give exactly 2.
        int row = num / 4 + (num % 4 == 0 ? 0 : 1);
        int height = 0;
        int cellHeight = 168;
        int space = 6;
        // Rows of 168 with a gap of 6 between them: 2 rows give 2*168 + 1*6 = 342 before scaling.
        height = row * cellHeight + (row - 1) * space;
        // With no images, row is 0 and the formula gives -6, which is clamped to 0.
        if (height < 0) {
            height = 0;
        }
        Logger.logWarn(TAG, "row = " + row + ", height = " + height);
        // The cast requires the grid's parent layout to give it margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) grid.getLayoutParams();
        layoutParams.height = ImageHelper.scaleToWidth(grid.getResources(), height, 720);
        // Adds a scaled side margin of 14 on the left and right, with no top or bottom margin.
        layoutParams.setMargins(ImageHelper.scaleToWidth(grid.getResources(), 14, 720),0,
                ImageHelper.scaleToWidth(grid.getResources(), 14, 720),0);
        grid.setLayoutParams(layoutParams);
    }

    /**
     * Never returns null, so the remove listeners can call remove on it even after setItems(null).
     */
    public ArrayList<ChatMessage> getItems() {
        if (items == null) {
            items = new ArrayList<ChatMessage>();
        }
        return items;
    }

    /**
     * Accepts null; getItemCount then still reports the grid row.
     */
    public void setItems(ArrayList<ChatMessage> messages) {
        items = messages;
        notifyDataSetChanged();
    }

    public ImageAdapter2 getPhotoAdapter() {
        return photoAdapter;
    }

    public ImageAdapter getAlbumAdapter() {
        return albumAdapter;
    }

    @Override
    public int getItemCount() {
        // A null list still shows the grid row alone.
        if (items == null) {
            return 1;
        } else {
            // One more than the messages, for the grid row at position 0.
            return 1 + items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The first row is always the photo grid
        if (position == 0) {
            return 1;
        } else {
            // Messages are shifted down one row by the grid, so position p shows items[p - 1].
            return items.get(position - 1).getMessageType();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        Logger.logWarn(TAG, "onCreateViewHolder, viewType = " + type);
        // Own and other text and voice rows share the same scaled padding of 20 at the sides and
        // 10 at the top and bottom.
        if (type == 3) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_homework_text_me, viewGroup, false);
            int padding = ImageHelper.scaleToWidth(v.getResources(), 20, 720);
            int verticalPadding = ImageHelper.scaleToWidth(v.getResources(), 10, 720);
            v.setPadding(padding, verticalPadding, padding, verticalPadding);
            return new TextMeViewHolder(v);
        } else if (type == 4) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_homework_text_other, viewGroup, false);
            int padding = ImageHelper.scaleToWidth(v.getResources(), 20, 720);
            int verticalPadding = ImageHelper.scaleToWidth(v.getResources(), 10, 720);
            v.setPadding(padding, verticalPadding, padding, verticalPadding);
            return new TextOtherViewHolder(v);
        } else if (type == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_homework_gridview, viewGroup, false);
            // The grid row only gets a scaled top padding of 10.
            v.setPadding(0, ImageHelper.scaleToWidth(v.getResources(), 10, 720), 0, 0);
            // The grid sends item clicks to whichever fragment built this adapter; when fragment
            // is null, noticeFragment has to be set.
            if (fragment != null) {
                return new GridViewHolder(v, fragment);
            } else {
                return new GridViewHolder(v, noticeFragment);
            }
        } else if (type == 5) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_homework_voice_me, viewGroup, false);
            int padding = ImageHelper.scaleToWidth(v.getResources(), 20, 720);
            int verticalPadding = ImageHelper.scaleToWidth(v.getResources(), 10, 720);
            v.setPadding(padding, verticalPadding, padding, verticalPadding);
            return new VoiceMeViewHolder(v);
        } else if (type == 6) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_homework_voice_other, viewGroup, false);
            int padding = ImageHelper.scaleToWidth(v.getResources(), 20, 720);
            int verticalPadding = ImageHelper.scaleToWidth(v.getResources(), 10, 720);
            v.setPadding(padding, verticalPadding, padding, verticalPadding);
            return new VoiceOtherViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        Logger.logWarn(TAG, "onBindViewHolder, position = " + position);
        ChatMessage message = null;
        int type = 1;
        if (position == 0) {
            type = 1;
        } else {
            message = items.get(position - 1);
            type = message.getMessageType();
        }
        if (type == 3) {
            TextMeViewHolder holder = (TextMeViewHolder) viewHolder;
            holder.messageText.setText(message.getContent());
            String imageUrl = message.getIcon();
            // Own icons are used as they are, while anyone else's icon path is appended to
            // FILE_URL_PREFIX, e.g. "/u/1.png" becomes FILE_URL_PREFIX + "/u/1.png".
            if (message.isSelf() == false) {
                imageUrl = FILE_URL_PREFIX + imageUrl;
            }
            holder.picture.setImageURI(Uri.parse(imageUrl));
            // Visibility is set in both cases because holders are recycled; a row that last showed
            // an own message would otherwise keep its button.
            if (message.isSelf() == true) {
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeButton.setVisibility(View.GONE);
            }
            if (message.isSelf() == true) {
                // The tag carries the message so that the click removes that exact object from the
                // list; notifyDataSetChanged then redraws every row, since positions after it have
                // shifted.
                holder.removeButton.setTag(message);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getItems().remove(view.getTag());
                        notifyDataSetChanged();
                    }
                });
            }
        } else if (type == 4) {
            TextOtherViewHolder holder = (TextOtherViewHolder) viewHolder;
            holder.messageText.setText(message.getContent());
            holder.picture.setImageURI(Uri.parse(FILE_URL_PREFIX + message.getIcon()));
        } else if (type == 1) {
            GridViewHolder holder = (GridViewHolder) viewHolder;
            // Uses the activity of whichever fragment was given to the constructor.
            FragmentActivity activity = fragment == null? noticeFragment.getActivity(): fragment.getActivity();
            if (listType == 1) {
                if (photoAdapter == null) {
                    // 168 is the same cell size that setGridHeight uses per row; the adapter is
                    // built once and kept across rebinds.
                    photoAdapter = new ImageAdapter2(activity, 168);
                }
                // The height is computed from the adapter's count at bind time, so images added
                // later only resize the grid when row 0 is bound again.
                setGridHeight(holder.photoGrid);
                holder.photoGrid.setAdapter(photoAdapter);
            } else if (listType == 0) {
                if (albumAdapter == null) {
                    albumAdapter = new ImageAdapter(activity, 168, true);
                }
                setGridHeight(holder.photoGrid);
                holder.photoGrid.setAdapter(albumAdapter);
            }
        } else if (type == 5) {
            VoiceMeViewHolder holder = (VoiceMeViewHolder) viewHolder;
            String imageUrl = message.getIcon();
            if (message.isSelf() == false) {
                imageUrl = FILE_URL_PREFIX + imageUrl;
            }
            holder.picture.setImageURI(Uri.parse(imageUrl));
            // The voice path follows the same rule as the icon: prefixed only for other people's
            // messages.
            String voiceUrl = message.getVoiceAmrUrl();
            if (message.isSelf() == false) {
                voiceUrl = FILE_URL_PREFIX + voiceUrl;
            }
            // Read back as the tag of the view passed to SoundPlayer when the button is tapped.
            holder.voiceButton.setTag(voiceUrl);

            if (message.isSelf() == true) {
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeButton.setVisibility(View.GONE);
            }
            if (message.isSelf() == true) {
                holder.removeButton.setTag(message);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getItems().remove(view.getTag());
                        notifyDataSetChanged();
                    }
                });
            }
        } else if (type == 6) {
            VoiceOtherViewHolder holder = (VoiceOtherViewHolder) viewHolder;
            // Rows for someone else's voice are always prefixed and have no remove button.
            holder.picture.setImageURI(Uri.parse(FILE_URL_PREFIX + message.getIcon()));
            holder.voiceButton.setTag(FILE_URL_PREFIX + message.getVoiceAmrUrl());
        }
    }
}
