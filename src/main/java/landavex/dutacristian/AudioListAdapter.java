package landavex.dutacristian;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist rows: title, description and, on the current track's row, a mark for the
 * player's state. A tap goes to the ItemClickListener; a long press opens the row's context menu,
 * built by the ContextMenuListener. The menu is shown by the activity's window, so the chosen
 * entry reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int itemPosition);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at the position, or null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.titleView.setText(title != null ? title : "");
        if (description != null && description.length() > 0) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText("");
            holder.descriptionView.setVisibility(View.GONE);
        }

        boolean current = playlist != null && position == playlist.currentIndex();
        int mark = current ? stateDrawable(playlist.playerState) : 0;
        if (mark != 0) {
            holder.stateView.setImageResource(mark);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setImageDrawable(null);
            holder.stateView.setVisibility(View.GONE);
        }
    }

    private static int stateDrawable(AudioService.PlaybackState state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case Playing:
            case Preparing:
                return R.drawable.ic_play;
            case Paused:
                return R.drawable.ic_pause;
            default:
                return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        ViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.item_title);
            descriptionView = (TextView) row.findViewById(R.id.item_description);
            stateView = (ImageView) row.findViewById(R.id.item_state);
            row.setOnClickListener(this);
            // This also makes the row long-clickable: View.performLongClick shows the context
            // menu through the window, which builds it here and hands the chosen entry to the
            // activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
