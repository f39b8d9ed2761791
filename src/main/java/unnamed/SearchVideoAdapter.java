/*
 * Binds each VideoItem's title and a Glide thumbnail, loaded from the file path, into a search
 * row. A row click passes the row's adapter position to the ItemClickListener, and the caller maps
 * that position back into the same list. The adapter holds the caller's list, not a copy, and
 * never notifies on its own, so the caller must notify after changing the list.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bl.music.downloads.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/** Search results of the main screen: title and thumbnail of each matching video. */
public class SearchVideoAdapter extends RecyclerView.Adapter<SearchVideoAdapter.Holder> {

    private final ArrayList<VideoItem> videos;
    private final Context context;
    private ItemClickListener listener;

    public SearchVideoAdapter(ArrayList<VideoItem> videos, Context context) {
        this.videos = videos;
        this.context = context;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters and is not attached to, as RecyclerView
        // requires.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.hdmxplayerrow_search_video, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VideoItem video = videos.get(position);
        holder.title.setText(video.getTitle());
        // Glide ties the load to the given context's lifecycle and fills the ImageView when the
        // frame is ready.
        Glide.with(context).load(video.getPath()).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView thumbnail;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_row_searchTitle);
            thumbnail = itemView.findViewById(R.id.img_row_searchThumb);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener must be set before the first click. The position is read at
                    // click time, so it reflects the current row.
                    listener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }
}
