/*
 * Shows a list of VideoInfo items in RecyclerView rows, with a thumbnail, name and duration for
 * each. Video rows load their image from the item's url with Glide. Other rows get a numbered
 * music_logo image and a button whose label depends on whether the item's name is in a list of
 * names that LocalMusicManager returns. Row taps go through onTouch and button clicks go through
 * onClick. Both read the row position from a string tag set during binding and report it with an
 * availability flag to cellListener.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixvenia.rejoapplication.DataModels.VideoInfo;
import com.ixvenia.rejoapplication.Manager.LocalMusicManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

public class MediaTestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener,View.OnClickListener
{
    /**
     * Stays null until updateList(List) is called, and getItemCount then reports 0 rows.
     */
    private List<VideoInfo> items;

    private Context mContext;
    static final int VIEW_TYPE_NORMLA = 0;
    public OnVideoCellListener cellListener;

    /**
     * Filled in the constructor and refilled by updateList(); isDownloaded checks item names
     * against this list.
     */
    List<String> musicNames;

    public interface OnVideoCellListener
    {
        /**
         * index is the adapter position parsed from a view tag; playEnable tells whether the
         * item's name was found in musicNames.
         */
        void didSelectedAtIndex(int index,boolean playEnable);
    }


    public MediaTestAdapter(Context context)
    {
        mContext = context;
        initData();
    }

    private  void initData()
    {
        LocalMusicManager localMusicManager = new LocalMusicManager();
        musicNames = localMusicManager.getSexyMusics(mContext);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        // Handles the whole gesture itself: highlight on DOWN, restore on CANCEL or UP, and select
        // only when UP lands inside the row.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN)
            v.setBackgroundResource(R.color.cell_selected_color);

        if (action == MotionEvent.ACTION_CANCEL)
            v.setBackgroundResource(R.color.white);

        if (action == MotionEvent.ACTION_UP)
        {
            v.setBackgroundResource(R.color.white);
            float x = event.getX();
            float y = event.getY();

            int width = v.getWidth();
            int height = v.getHeight();

            // The comparisons are strict, so a release exactly on an edge does not select; with
            // width 300, x = 300 or x = 0 is rejected.
            if (x > 0 && x < width && y > 0 && y < height)
            {
                didSelectedWithCellView(v);
            }


        }

        // Consuming every event keeps DOWN, UP and CANCEL coming to this listener for the rest of
        // the gesture.
        return true;
    }


    private void didSelectedWithCellView(View view) {


        // Reads the position written into the row's tag by onBindViewHolder.
        int index = getIndexByView(view);


        if (cellListener != null)
        {


            VideoInfo info = items.get(index);

            // Video items always report false here; only non-video items are looked up by name.
            boolean available = false;

            if (!info.isVideo)
            {
                available = isDownloaded(info.name);
            }


            cellListener.didSelectedAtIndex(index,available);
        }

    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_video, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        // One adapter instance serves as the touch listener for every row, and the row is
        // identified later from its tag.
        view.setOnTouchListener(this);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        ImageView imageTV = viewHolder.imageView;
        TextView nameTV = viewHolder.nameTV;
        TextView durationTV = viewHolder.durationTV;
        Button playDownloadButton = viewHolder.playDownloadButton;

        VideoInfo videoInfo = items.get(position);

        if (videoInfo.isVideo)
        {
            String path = videoInfo.url;
            Glide.with(mContext).load(path).into(imageTV);

            playDownloadButton.setVisibility(View.INVISIBLE);

        }
        else
        {
            // The helper's result plus one picks a mipmap by name; for example, a result of 2
            // gives "music_logo3", resolved at runtime through getIdentifier.
            int randomIndex = CommonUtil.getRandomNumber(0,7) + 1;

            String imageName = String.format("music_logo%d",randomIndex);
            imageTV.setImageResource(mContext.getResources().getIdentifier(imageName, "mipmap", mContext.getPackageName()));

            playDownloadButton.setVisibility(View.VISIBLE);
            // The button label reflects the current musicNames, so calling updateList() and
            // rebinding the rows can change it.
            if (isDownloaded(videoInfo.name))
            {
                playDownloadButton.setText("播放");
            }
            else
            {
                playDownloadButton.setText("下载");
            }

        }

        nameTV.setText(videoInfo.name);

        String durationStr = TimeUtil.timeStringByDuration(videoInfo.duration);

        durationTV.setText(durationStr);

        // Tags are set again on every bind because holders are recycled, so a reused row must
        // carry its new position.
        holder.itemView.setTag("" + position);
        playDownloadButton.setTag("" + position);
        playDownloadButton.setOnClickListener(this);


    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        return 0;
    }

    public void updateList(List<VideoInfo> infos)
    {
        items = infos;
        notifyDataSetChanged();
    }

    /**
     * Reloads only the name list and leaves items untouched; the rebind refreshes button labels
     * and row taps that depend on it.
     */
    public void updateList()
    {
        initData();
        notifyDataSetChanged();
    }

    public List<VideoInfo> getItems() {
        return items;
    }

    private int getIndexByView(View view)
    {
        String tag = (String) view.getTag();
        return Integer.parseInt(tag);
    }

    @Override
    public void onClick(View view) {
        int index = getIndexByView(view);

        if (cellListener != null)
        {
            VideoInfo info = items.get(index);
            // Unlike a row tap, a button click looks up the name for any item, so a video whose
            // name is in musicNames would report true.
            boolean available = isDownloaded(info.name);
            cellListener.didSelectedAtIndex(index,available);
        }
    }

    private boolean isDownloaded(String name)
    {
        // A linear scan with exact, case-sensitive equals; a null name never matches.
        for (int i = 0;i < musicNames.size();i++)
        {
            String item = musicNames.get(i);
            if (item.equals(name))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;
        TextView nameTV;
        TextView durationTV;
        Button playDownloadButton;

        public ViewHolder(View itemView)
        {
            super(itemView);

            imageView = itemView.findViewById(R.id.thumbnail);
            nameTV = itemView.findViewById(R.id.tv_name);
            durationTV = itemView.findViewById(R.id.tv_duration);
            playDownloadButton = itemView.findViewById(R.id.play_download_btn);

        }

    }
}
