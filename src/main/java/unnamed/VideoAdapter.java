/*
 * Shows one folder's videos, picking a layout per item type and binding the title, duration, size
 * and thumbnail of each video row. Header and divider holders keep null fields and skip binding.
 * At bind time, the activity's isActionMode decides whether check boxes show. Check-box clicks go
 * to the activity's toggleSelection, and other clicks and long clicks go to the ItemClickListener.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bl.music.downloads.R;
import com.bl.music.downloads.activity.HDMXPlayerVideoList;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/** Videos of one folder: list rows (type 1), grid tiles (type 4), header (2) and divider (3) rows. */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {

    private final ArrayList<VideoItem> videoList;
    private final HDMXPlayerVideoList activity;
    private ItemClickListener listener;

    // isList is the mode the activity typed the rows for; the row types (1 or 4) already pick the layout.
    public VideoAdapter(ArrayList<VideoItem> videoList, HDMXPlayerVideoList activity, boolean isList) {
        this.videoList = videoList;
        this.activity = activity;
    }

    public void setItemListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // Drops the given rows (deleted or hidden videos).
    public void refresh(ArrayList<VideoItem> removed) {
        // removeAll matches by equals, which VideoItem does not define, so only the very same
        // objects go. The full redraw covers several positions vanishing at once.
        videoList.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // getType reads the same field as getViewType.
        return videoList.get(position).getType();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1, and any type not listed below, gets the list-row layout.
        int layout = R.layout.hdmxplayerrow_video_list;
        if (viewType == 2) {
            layout = R.layout.hdmxplayerrow_video_header;
        } else if (viewType == 3) {
            layout = R.layout.hdmxplayerrow_video_divider;
        } else if (viewType == 4) {
            layout = R.layout.hdmxplayerrow_video_grid;
        }
        // The view type goes to the holder so it can skip view lookups on header and divider
        // layouts.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Header and divider holders have a null title and nothing to bind.
        if (holder.title == null) {
            return;
        }
        VideoItem item = videoList.get(position);
        // The full file name is shown, extension included.
        holder.title.setText(new File(item.getPath()).getName());
        holder.duration.setText(TimeFormatter.format(String.valueOf(item.getDuration())));
        // formatFileSize turns the byte count into a short size with units, formatted for the
        // activity's locale.
        holder.size.setText(Formatter.formatFileSize(activity, item.getSize()));
        Glide.with(activity).load(item.getPath()).into(holder.thumbnail);
        if (activity.isActionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // Unticking when action mode is off keeps recycled rows from carrying an old
            // selection.
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title;
        TextView duration;
        TextView size;
        ImageView thumbnail;
        CheckBox checkBox;

        Holder(View itemView, int viewType) {
            super(itemView);
            // Header (2) and divider (3) rows get no fields and no listeners, which the null-title
            // check in onBindViewHolder relies on.
            if (viewType == 2 || viewType == 3) {
                return;
            }
            title = itemView.findViewById(R.id.tv_row_videoTitle);
            duration = itemView.findViewById(R.id.tv_row_videoDuration);
            size = itemView.findViewById(R.id.tv_row_videoSize);
            thumbnail = itemView.findViewById(R.id.img_row_videoThumb);
            checkBox = itemView.findViewById(R.id.cb_row_videoList);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The more button shares this onClick, so the listener receives that button's view and
            // must tell it apart from the row by its id.
            itemView.findViewById(R.id.img_row_more_videoList).setOnClickListener(this);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == checkBox) {
                // The position is read at click time, so it stays right after rows have been
                // removed.
                activity.toggleSelection(view, getAdapterPosition());
            } else if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                listener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
