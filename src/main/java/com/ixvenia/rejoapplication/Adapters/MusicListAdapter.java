/*
 * Lists Song entries as rows showing name, singer and duration, followed by one extra footer row
 * at position songs.size(). onCreateViewHolder returns the supplied footer view for the footer
 * type and otherwise inflates a song cell whose container gets this adapter as touch listener. A
 * touch released inside the container parses the position from its tag and passes it to the
 * CellSelectedListener. Song data only arrives through updateList, and the list must not be null
 * for binding to work.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener{


    private List<Song> songs;
    private CellSelectedListener cellSelectedListener;

    private Context mContext;
    static final int VIEW_TYPE_NORMLA = 0;
    /**
     * Used for the single trailing row after the last song.
     */
    static final int VIEW_TYPE_FOOTER = 1;

    private View mHeaderView;
    /**
     * Wrapped unchanged in a holder for the footer type; if it is null, the footer position gets
     * an ordinary song cell.
     */
    private View mFooterView;

    ViewHolder currentViewHolder;



    public MusicListAdapter(Context context)
    {
        mContext = context;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        int action = event.getAction();

        // Highlights the row while pressed, and CANCEL or UP puts back the white background.
        if (action == MotionEvent.ACTION_DOWN)
        {
            v.setBackgroundResource(R.color.cell_selected_color);
        }


        if (action == MotionEvent.ACTION_CANCEL)
        {
            v.setBackgroundResource(R.color.white);
        }

        if (action == MotionEvent.ACTION_UP)
        {
            v.setBackgroundResource(R.color.white);

            float x = event.getX();
            float y = event.getY();

            int width = v.getWidth();
            int height = v.getHeight();

            // Strict bounds: a release at x = 0 or x = width counts as outside, and nothing is
            // selected.
            if (x > 0 && x < width && y > 0 && y < height)
            {
                didSelectedWithCellView(v);
            }
        }

        // Returning true consumes the gesture so this listener also gets the UP or CANCEL that
        // follows DOWN.
        return true;
    }


    private void didSelectedWithCellView(View view)
    {

        // Only views with the cell_container id are accepted; the index comes from the string tag
        // written during binding.
        if (view.getId() == R.id.cell_container)
        {
            String tag = (String) view.getTag();
            int index = Integer.parseInt(tag);

            if (cellSelectedListener != null)
            {
                cellSelectedListener.didSelectedAtIndex(index);
            }
        }

    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        if (viewType == VIEW_TYPE_FOOTER && mFooterView != null)
        {
            // Wraps the same footer view each time this type is created.
            return new RecyclerView.ViewHolder(mFooterView) {
            };
        }


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        View containerView = view.findViewById(R.id.cell_container);
        // Only the container gets the touch listener, so the highlight and the selection apply to
        // that view.
        containerView.setOnTouchListener(this);




        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {


        // Skips the footer position (position == songs.size()), which has no Song to show.
        if (position < songs.size())
        {
            ViewHolder viewHolder = (ViewHolder) holder;
            TextView nameTextView = viewHolder.nameTextView;
            TextView singerTextView = viewHolder.singerTextView;
            TextView durationTextView = viewHolder.durationTextView;


            Song song = songs.get(position);

            nameTextView.setText(song.name);
            singerTextView.setText(song.singer);

            // Integer division by 1000 drops the remainder before formatting; a duration of 215999
            // becomes 215.
            int timeDuration = song.duration / 1000;
            String timeStr = TimeUtil.timeStringByDuration(timeDuration);
            durationTextView.setText(timeStr);

            String tag = "" + position;
            holder.itemView.setTag(tag);
        }
    }

    @Override
    public int getItemCount()
    {

        if (songs == null)
            return 0;

        // One extra row for the footer; for example, 5 songs give 6 rows, and position 5 is the
        // footer.
        int count = songs.size() + 1;

        return count;
    }


    @Override
    public int getItemViewType(int position)
    {

        // With no list, every position would be a footer, though getItemCount reports 0 rows in
        // that case.
        if (songs == null)
            return VIEW_TYPE_FOOTER;

        int count = songs.size();

        if (count == position)
        {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_NORMLA;
    }

    public void updateList(List<Song> newSongs)
    {
        // Replaces the list reference and redraws every row, footer included.
        songs = newSongs;
        notifyDataSetChanged();
    }


    public void addHeaderView(View headerView)
    {
        mHeaderView = headerView;
    }


    public void addFooterView(View footerView)
    {
        mFooterView = footerView;
    }


    public void setCellSelectedListener(CellSelectedListener listener)
    {
        this.cellSelectedListener = listener;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;

        public ViewHolder(View itemView)
        {
            super(itemView);

            nameTextView = itemView.findViewById(R.id.music_name);
            singerTextView = itemView.findViewById(R.id.music_singer);
            durationTextView = itemView.findViewById(R.id.music_duration);
        }
    }

}
