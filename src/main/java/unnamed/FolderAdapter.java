/*
 * Binds two parallel lists, folder names and video counts, to rows by position. The selection is
 * kept as lowercase folder names in checkedNames, filled by setSelectedPaths or by check box taps
 * and read on each bind while the activity's actionMode flag is on. Check box taps go to the
 * activity's onCheckChanged; row taps, options icon taps and long presses go to the
 * ItemClickListener, which must be set before the rows can be tapped.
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
import com.bl.music.downloads.activity.HDMXPlayerMainActivity;

import java.io.File;
import java.util.ArrayList;

/** Folder rows of the main screen: name, video count, options icon and, in action mode, a check box. */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {

    /**
     * Index i here matches index i of folderCounts, so both must keep the same length.
     */
    private final ArrayList<String> folderNameList;
    private final ArrayList<String> folderCounts;
    private final HDMXPlayerMainActivity activity;
    /**
     * Matching is by lowercase name, so 'Movies' and 'movies' share one check state, as do two
     * folders with the same name in different parents.
     */
    private final ArrayList<String> checkedNames = new ArrayList<>();
    private ItemClickListener listener;

    public FolderAdapter(ArrayList<String> folderNameList, ArrayList<String> folderCounts, HDMXPlayerMainActivity activity) {
        this.folderNameList = folderNameList;
        this.folderCounts = folderCounts;
        this.activity = activity;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // The paths are folder paths; a row is checked when its folder name is the last part of one.
    public void setSelectedPaths(ArrayList<String> paths) {
        checkedNames.clear();
        for (String path : paths) {
            // For example, '/storage/emulated/0/Movies' is stored as 'movies'.
            checkedNames.add(new File(path).getName().toLowerCase());
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hdmxplayerrow_main_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        String name = folderNameList.get(position);
        holder.name.setText(name);
        holder.count.setText(activity.getString(R.string.main_videos, folderCounts.get(position)));
        // Read on every bind, so after the activity switches actionMode the list has to be rebound
        // for the check boxes to show or hide.
        if (activity.actionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Set on every bind because holders are reused; otherwise a recycled row would keep
            // another folder's check.
            holder.checkBox.setChecked(checkedNames.contains(name.toLowerCase()));
        } else {
            // Leaving action mode clears the selection, as exitActionMode does in the activity.
            checkedNames.clear();
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return folderNameList.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView name;
        TextView count;
        CheckBox checkBox;
        ImageView more;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_row_folderName);
            count = itemView.findViewById(R.id.tv_row_folderCount);
            checkBox = itemView.findViewById(R.id.cb_row_main);
            more = itemView.findViewById(R.id.img_row_more);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            more.setOnClickListener(this);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (view == checkBox) {
                String name = folderNameList.get(position).toLowerCase();
                // The box has already toggled when onClick runs, so isChecked is the new state.
                if (checkBox.isChecked()) {
                    checkedNames.add(name);
                } else {
                    checkedNames.remove(name);
                }
                activity.onCheckChanged(view, position);
            } else {
                // The row and the options icon both land here; the listener tells them apart by
                // the view passed.
                listener.onItemClick(view, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(view, getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
