/*
 * Lays out a song list as a header row at position 0, one row per Song, and a trailing footer row
 * inflated from the empty-view layout, so the item count is always two more than the number of
 * songs. The header and every song row share one touch listener. It highlights the touched cell
 * while it is pressed and, when the finger lifts inside the cell, parses the touched view's string
 * tag as a position and reports it through CellSelectedListener. updateList swaps in a new song
 * list and redraws all rows.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

public class OnlineMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;
    static final int VIEW_TYPE_FOOTER = 2;

    private Context mContext;
    private List<Song> songs;
    private CellSelectedListener cellSelectedListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;
        ImageView thumImageView;

        public ViewHolder(View view) {
            super(view);
            nameTextView = view.findViewById(R.id.music_name);
            singerTextView = view.findViewById(R.id.music_singer);
            durationTextView = view.findViewById(R.id.music_duration);
            thumImageView = view.findViewById(R.id.music_thumb);

        }
    }

    /**
     * Returning true consumes the gesture, so the later events, including ACTION_UP, keep arriving
     * at this listener.
     */
    public boolean onTouch(View view, MotionEvent me) {
        int action = me.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.cell_selected_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }

        if (action == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.color.white);
            float x = me.getX();
            float y = me.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // A selection counts only when the lift point lies strictly inside the view in its own
            // coordinates. For example, on a 300-pixel-high cell, lifting at y=310 after dragging
            // off only clears the highlight.
            if (x > 0 && x < width && y > 0 && y < height ) {
                this.didSelectedWithCellView(view);
            }
        }
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // The header reports 0 and song rows report their adapter position, so a listener must
        // subtract one to index getSongs().
        int position = Integer.parseInt((String)view.getTag());
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(position);
        }

    }

    public OnlineMusicAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, even when there are no songs.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (songs == null) { // 如果没有初始化，则也返回footer，
            return VIEW_TYPE_FOOTER;
        } else if (songs.size() == 0) { // 如果初始化了，但是歌曲数量为空，则返回footer
            return VIEW_TYPE_FOOTER;
        } else {
            // Songs fill positions 1 through size. For example, with 3 songs, positions 1 to 3 are
            // songs and position 4 is the footer.
            if (position > 0 && position < songs.size() + 1) { // position是从1开始的
                return VIEW_TYPE_NORMLA;
            } else {
                return VIEW_TYPE_FOOTER;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_song, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {};
            View cell = view.findViewById(R.id.cell_container);

            // The header's tag is fixed at "0" here, because onBindViewHolder sets tags only on
            // song rows.
            view.setTag("0");
            cell.setOnTouchListener(this);

            return viewHolder;
        } else if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            View cell = view.findViewById(R.id.cell_container);
            cell.setOnTouchListener(this);

            return viewHolder;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no songs only the header and footer exist, and they need no binding.
        if (songs == null) {
            return;
        }
        if (songs.size() == 0) {
            return;
        }

        // Skips the header and footer, whose holders are not this ViewHolder type and would fail
        // the cast.
        if (position > 0 && position < songs.size() + 1) {
            ViewHolder vh = (ViewHolder) holder;
            TextView nameTextView = vh.nameTextView;
            TextView singerTextView = vh.singerTextView;
            TextView durationTextView = vh.durationTextView;

            // Offset by one to account for the header row.
            Song song = songs.get(position - 1);
            nameTextView.setText(song.name);
            singerTextView.setText(song.singer);
            // The duration is divided by 1000 before TimeUtil formats it. For example, 215000
            // becomes 215.
            durationTextView.setText(TimeUtil.timeStringByDuration(song.duration / 1000));

            String tag = "" + position;
            vh.itemView.setTag(tag);
        }
    }

    @Override
    public int getItemCount() {
        if (songs != null) {
            // Header plus footer. For example, 5 songs give 7 rows, and a null list still gives 2.
            return songs.size() + 2;
        } else {
            return 2;
        }
    }

    public void updateList(List<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    public List<Song> getSongs() { return songs;}

    public void setCellSelectedListener(CellSelectedListener listener) {
        cellSelectedListener = listener;
    }
}
