/*
 * Binds each playlist position to a row of three text views, reading the playlist and the cache
 * source afresh on every bind. Either one can be swapped through its setter, and each swap rebinds
 * every row. A null playlist gives zero rows and a null item, so binding never runs without one.
 * The holder reads the adapter position when the event happens rather than when the row was bound,
 * so clicks and context menus follow rows that have moved.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of the episode list: title, date, and the cache status and resume time that the cache
 * service reports for each episode. A click and a long press are handed to the screen.
 */
public class PodcastEpisodeAdapter extends RecyclerView.Adapter<PodcastEpisodeAdapter.EpisodeHolder> {

    /**
     * Implemented by the screen. The position comes from getAdapterPosition, which is
     * RecyclerView.NO_POSITION (-1) while a row is being removed or right after a full data
     * change.
     */
    public interface PodcastClickListener {
        void onItemClick(int position);
    }

    public interface PodcastContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PodcastClickListener clickListener;
    private final PodcastContextMenuListener contextMenuListener;
    /**
     * Null stands for an empty list; binding reads it without a null check because no rows exist
     * then.
     */
    private Playlist playlist;
    /**
     * Optional: when null, every row shows an empty status.
     */
    private AdapterDataSource cacheSource;

    public PodcastEpisodeAdapter(Context context, PodcastClickListener clickListener,
                                 PodcastContextMenuListener contextMenuListener, Playlist playlist,
                                 AdapterDataSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    /**
     * A new playlist may differ at any position, so the whole list is rebound instead of notifying
     * single items.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Cache states and resume times can change for every row at once, hence the full rebind.
     */
    public void setCacheSource(AdapterDataSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.podcast_episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        // The playlist is read at bind time, so the bold current track follows
        // playlist.isCurrentIndex without any extra notification.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The current track is shown in bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // A missing date becomes "". When DateParser returns a Date, the raw text is replaced by
        // an abbreviated localized date; otherwise the raw string is shown as it is.
        String date = item.date != null ? item.date : "";
        Date parsed = DateParser.parse(date);
        if (parsed != null)
            date = DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        holder.date.setText(date);
        // The status has up to two parts: the cache state's text, but not for NONE or READY, then
        // the resume time when getIndex is above zero. For example, a state text T with resumeAt
        // 90 gives T, a space, then FormatUtils.formatTime(90); resumeAt 0 gives T alone.
        String status = "";
        if (cacheSource != null) {
            CacheItem.CacheStatus cacheStatus = cacheSource.getStatus(item.url);
            if (cacheStatus != CacheItem.CacheStatus.NONE && cacheStatus != CacheItem.CacheStatus.READY)
                status = cacheStatus.getDisplayText(context);
            int resumeAt = cacheSource.getIndex(item.url);
            if (resumeAt > 0)
                status = (status.length() > 0 ? status + " " : "") + FormatUtils.formatTime(resumeAt);
        }
        // Set on every bind, even to "", so a recycled holder never keeps the status of the row it
        // showed before.
        holder.status.setText(status);
    }

    final class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        /**
         * The views are looked up once per holder and reused on each rebind.
         */
        EpisodeHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            date = (TextView) view.findViewById(R.id.row_date);
            status = (TextView) view.findViewById(R.id.row_status);
            // The holder is its own listener, so the listeners stay with the view while the
            // position is read fresh on each event.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both listeners are optional; with none set, a click or long press does nothing.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
