/*
 * Lists local songs in a RecyclerView with one extra footer row after them, picking between two
 * cell layouts and two color sets from SettingManager.IsMaleDevice(), read once at construction.
 * Pressing a song cell's container tints it, and lifting inside its bounds turns the song id
 * stored as the item view's tag back into a list position, which goes to the OnSongCellListener. A
 * long press on a tagged view opens a popup menu whose delete item removes the file from disk,
 * tells the listener, drops the song from the list and asks the media scanner to rescan the path.
 * addFooterView must be called before the list is shown, and the list given to updateList is kept
 * and edited in place.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.OnSongCellListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PumpLocalMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, View.OnLongClickListener {

    private List<Song>          songs;
    private OnSongCellListener  cellListener;
    private View               mFooterView;
    private Context             mContext;
    /**
     * Position found by the last long press; -1 when the pressed song's id was not in the list.
     */
    private int                 mLongSelectedIndex = -1;
    /**
     * Cached once, so a later change to the setting does not change this adapter's layouts or
     * colors.
     */
    private boolean             isMaleDevice;

    public PumpLocalMusicAdapter(Context context) {
        mContext = context;
        isMaleDevice = SettingManager.IsMaleDevice();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_DOWN shows the pressed color, while ACTION_CANCEL and ACTION_UP restore the
        // normal one; only an UP also checks for a selection.
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (this.isMaleDevice) {
                view.setBackgroundResource(R.color.male_cell_selected_color);
            }else {
                view.setBackgroundResource(R.color.cell_selected_color);
            }
        }else if (action == MotionEvent.ACTION_CANCEL){
            if (this.isMaleDevice) {
                view.setBackgroundResource(R.color.male_cell_back_color);
            }else {
                view.setBackgroundResource(R.color.white);
            }
        }

        if (action == MotionEvent.ACTION_UP) {
            if (this.isMaleDevice) {
                view.setBackgroundResource(R.color.male_cell_back_color);
            }else {
                view.setBackgroundResource(R.color.white);
            }

            float x = motionEvent.getX();
            float y = motionEvent.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // The coordinates are relative to the view and the bounds are strict, so lifting after
            // dragging off the cell selects nothing: on a 300x80 cell, an UP at (150, 40) selects,
            // but (150, 90) or x = 0 does not.
            if (x > 0 && x < width && y > 0 && y < height) {
                didSelectedWithCellView(view);
            }
        }
        // Returning true consumes ACTION_DOWN, which is what makes the container receive the later
        // UP or CANCEL of the same gesture.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // The index is -1 if the tagged id is no longer in the list, and it is passed on
        // unchanged.
        int index = getIndexByView(view);
        if (cellListener != null) {
            cellListener.didSelectedAtIndex(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer holder wraps the view from addFooterView, so that view has to be set before
        // the footer position is first laid out.
        if (viewType == VIEW_TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(mFooterView) {
            };
        }

        View view;
        if (this.isMaleDevice) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song_male, parent, false);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(view);
        // Touches are handled on the cell_container child of each song cell.
        view.findViewById(R.id.cell_container).setOnTouchListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With a null or empty list the only position is the footer, so there is nothing to bind.
        if (songs == null) return;
        if (songs.size() == 0) return;

        // Position songs.size() is the footer, which needs no binding.
        if (position < songs.size()) {
            ViewHolder rHolder = (ViewHolder)holder;
            TextView nameTextView = rHolder.nameTextView;
            TextView singerTextView = rHolder.singerTextView;
            TextView durationTextView = rHolder.durationTextView;
            ImageView thumImageView = rHolder.thumImageView;

            Song song = songs.get(position);
            nameTextView.setText(song.name);
            singerTextView.setText(song.singer);
            // localThumbIndex counts from 0 while the mipmap names count from 1: index 0 resolves
            // to music_logo1 and index 2 to music_logo3.
            String thumbName = String.format("music_logo%d", song.localThumbIndex + 1);
            thumImageView.setImageResource(mContext.getResources().getIdentifier(thumbName, "mipmap", mContext.getPackageName()));
            // duration is divided by 1000 before formatting, so 215000 is passed as 215.
            String durationString = TimeUtil.timeStringByDuration(song.duration / 1000);
            durationTextView.setText(durationString);

            // The tag holds the song id, not the position, so getIndexByView still finds the
            // current position after earlier rows have been removed.
            rHolder.itemView.setTag("" + song.id);
        }
    }

    @Override
    public int getItemCount() {
        if (songs != null) {
            // One row per song plus the footer, so 5 songs give 6 items and a null list gives the
            // footer alone.
            return songs.size() + 1;
        }

        return 1;
    }

    static final int VIEW_TYPE_NORMLA = 1;
    static final int VIEW_TYPE_FOOTER = 2;
    @Override
    public int getItemViewType(int position) {
        if (songs == null) return VIEW_TYPE_FOOTER;
        if (songs.size() == 0) return VIEW_TYPE_FOOTER;

        if (position < songs.size()) {
            return VIEW_TYPE_NORMLA;
        }

        return VIEW_TYPE_FOOTER;
    }

    public void addFooterView(View view) {
        mFooterView = view;
    }

    /**
     * The given list is kept as-is, not copied, and every row is redrawn.
     */
    public void updateList(List<Song> songList) {
        songs = songList;
        notifyDataSetChanged();
    }

    public List<Song> getSongs() {
        return this.songs;
    }

    public void setCellListener(OnSongCellListener listener) {
        cellListener = listener;
    }

    /**
     * Stores the pressed index. A song no longer in the list gets no menu; otherwise choosing
     * delete removes the entry at currentIndex. Returning true stops the long press from also
     * being handled as a click.
     */
    @Override
    public boolean onLongClick(View view) {
        final int currentIndex = getIndexByView(view);
        mLongSelectedIndex = currentIndex;
        if (currentIndex == -1) {
            return true;
        }

        PumpLocalMusicAdapter weakSelf = this;
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenuInflater().inflate(R.menu.cell_song_menu, popupMenu.getMenu());
        setIconEnable(popupMenu.getMenu(), true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.cell_menu_delete) {
                    weakSelf.removeAtIndex(currentIndex);
                }
                return false;
            }
        });
        popupMenu.show();
        return true;
    }

    private void setIconEnable(Menu menu, boolean enable) {
        try {
            // Calls MenuBuilder.setOptionalIconsVisible through reflection so the popup's items
            // show their icons; any exception is printed and the menu still opens.
            Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is deleted and the listener is told while the song is still in the list. Only then
     * is it removed, and the removal is announced at adapter position index.
     */
    private void removeAtIndex(int index) {
        Song song = songs.get(index);
        deleteFile(song.path);
        if (cellListener != null) {
            cellListener.didRemoveObject(song);
        }
        // The list position equals the adapter position because song rows fill positions 0 to
        // size-1 ahead of the footer.
        songs.remove(index);
        notifyItemRemoved(index);

        // Rescans the deleted file's path so the media store picks up the deletion.
        String path=song.path;
        File file=new File(path);
        //利用MediaScannerConnection 更新媒體資料庫,刷新媒體庫
        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
    }

    private boolean deleteFile(String path) {
        boolean deleted = false;
        File file = new File(path);
        try {
            // Only a regular file that exists is deleted; a directory, a missing path or a thrown
            // exception all leave the result false.
            if(file.isFile() && file.exists()){
                deleted = file.delete();
            }
        }catch (Exception e) {
        }

        return deleted;
    }

    private int getIndexByView(View view) {
        // The tag must be a numeric string; the list is scanned linearly and the first song whose
        // id matches gives the position, or -1 if none does.
        long foundId = Long.parseLong((String)view.getTag());
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song.id == foundId) {
                return i;
            }
        }

        return -1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumImageView;
        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            thumImageView = itemView.findViewById(R.id.music_thumb);
            nameTextView = itemView.findViewById(R.id.music_name);
            singerTextView = itemView.findViewById(R.id.music_singer);
            durationTextView = itemView.findViewById(R.id.music_duration);
        }
    }
}
