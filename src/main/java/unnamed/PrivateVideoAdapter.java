/*
 * Shows hidden videos in a RecyclerView and picks a layout from each item's view type: type 4 gets
 * a grid tile, types 2 and 3 get a divider, and anything else gets a list row. Only holders whose
 * layout has a title view get bound, so divider rows bind to nothing. The host activity's
 * isActionMode flag, read at bind time, decides whether the check boxes show. Check-box clicks go
 * to the activity, while row clicks, more-button clicks and long clicks go to the registered
 * listener.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bl.music.downloads.R;
import com.bl.music.downloads.activity.HDMXPlayerPrivateList;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * The hidden videos as list rows (type 1) or grid tiles (type 4), with the header (2) and ad (3)
 * rows of the activity drawn as dividers.
 */
public class PrivateVideoAdapter extends RecyclerView.Adapter<PrivateVideoAdapter.Holder> {

    /**
     * This is the caller's list itself, not a copy, so removals made here also show in the
     * caller's list.
     */
    private final ArrayList<VideoItem> items;
    private final HDMXPlayerPrivateList activity;
    /**
     * Answers isGridView only when no row in the list is typed 1 or 4.
     */
    private final boolean listStyle;
    private OnVideoItemClickListener listener;

    public PrivateVideoAdapter(ArrayList<VideoItem> items, HDMXPlayerPrivateList activity, boolean listStyle) {
        this.items = items;
        this.activity = activity;
        this.listStyle = listStyle;
    }

    public void setOnItemClickListener(OnVideoItemClickListener listener) {
        this.listener = listener;
    }

    /** The file name of a hidden video without its leading dot. */
    public static String title(String path) {
        String name = new File(path).getName();
        return name.startsWith(".") ? name.substring(1) : name;
    }

    // The activity switches the layout by turning video rows into type 4 tiles and back.
    public boolean isGridView() {
        // The first video row from the top decides the mode. Header and ad rows (2, 3) match
        // neither check and are skipped, so an empty list or one with only dividers falls through
        // to listStyle.
        for (VideoItem item : items) {
            if (item.getViewType() == 4) return true;
            if (item.getViewType() == 1) return false;
        }
        return !listStyle;
    }

    public void removeItems(ArrayList<VideoItem> removed) {
        // removeAll matches by equals; VideoItem defines no equals, so only the very same objects
        // are dropped. Every row is redrawn because positions shift.
        items.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1, and any type not named below, uses the list-row layout.
        int layout = R.layout.hdmxplayerrow_private_video;
        if (viewType == 4) {
            layout = R.layout.hdmxplayerrow_private_grid;
        } else if (viewType == 2 || viewType == 3) {
            layout = R.layout.hdmxplayerrow_private_divider;
        }
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Divider holders left all their fields null, so nothing is bound for them.
        if (holder.title == null) return;
        VideoItem item = items.get(position);
        holder.title.setText(title(item.getPath()));
        // Duration in milliseconds goes through TimeFormatter as a string, for example 65000 gives
        // "01:05".
        holder.duration.setText(TimeFormatter.format(String.valueOf(item.getDuration())));
        Glide.with(activity).load(item.getPath()).into(holder.thumb);
        holder.check.setVisibility(activity.isActionMode ? View.VISIBLE : View.GONE);
        // Clearing the tick outside action mode keeps recycled holders from showing a selection
        // left over from earlier.
        if (!activity.isActionMode) holder.check.setChecked(false);
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView title, duration;
        ImageView thumb;
        CheckBox check;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_row_private_title);
            // Divider layouts have no title view, so the constructor stops here: the other fields
            // stay null and no click handlers are set.
            if (title == null) return;
            duration = view.findViewById(R.id.tv_row_private_duration);
            thumb = view.findViewById(R.id.img_row_private_thumb);
            check = view.findViewById(R.id.cb_row_private);
            // One handler serves the row, the check box and the more button, and it tells them
            // apart by the clicked view.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == check) {
                        // The position is read at click time, so it stays current after rows have
                        // been removed.
                        activity.onItemCheckChanged(v, getAdapterPosition());
                    } else if (listener != null) {
                        listener.onRowClick(v, getAdapterPosition());
                    }
                }
            };
            view.setOnClickListener(click);
            check.setOnClickListener(click);
            view.findViewById(R.id.img_row_more_videoList).setOnClickListener(click);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onRowLongClick(v, getAdapterPosition());
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });
        }
    }
}
