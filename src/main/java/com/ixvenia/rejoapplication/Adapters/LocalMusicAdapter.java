/*
 * A RecyclerView adapter that shows local songs as one list: a fixed "add song" header at position
 * 0, one row per song, and a caller-supplied footer view as the last row. Touch events drive the
 * pressed highlight and the tap selection, and a long press opens a popup menu whose delete action
 * removes the song's file and its row. Rows are tied back to list entries through view tags: the
 * header carries "0" and song rows carry the song id. Callers must set the footer with
 * addFooterView, and a listener with setCellListener, before the list is bound.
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

public class LocalMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements View.OnTouchListener, View.OnLongClickListener{
    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;
    static final int VIEW_TYPE_FOOTER = 2;

    private Context mContext;
    private boolean isMaleDevice;
    /**
     * Adapter position recorded by the last long press, or -1. A long press on a song row stores a
     * value of 1 or more, so the touch-up that ends that press does not also count as a tap.
     */
    private int mLongSelectedIndex = -1;

    private View mFooterView;   //增加footer

    /**
     * Held by reference, not copied: removeAtIndex removes entries from the same list the caller
     * passed to updateList.
     */
    private List<Song> songs;

    public LocalMusicAdapter(Context context) {
        mContext = context;
        isMaleDevice = SettingManager.IsMaleDevice();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            if (this.isMaleDevice) {
                view.setBackgroundResource(R.color.male_cell_selected_color);
            } else {
                view.setBackgroundResource(R.color.cell_selected_color);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (this.isMaleDevice) {
                view.setBackgroundResource(R.color.male_cell_back_color);
            } else {
                view.setBackgroundResource(R.color.white);
            }
        }
        if(action == MotionEvent.ACTION_UP) {
            if (this.isMaleDevice) {
                view.setBackgroundResource(R.color.male_cell_back_color);
            } else {
                view.setBackgroundResource(R.color.white);
            }

            //通过手指位置，判断cell被选择
            float x = event.getX();
            float y = event.getY();
            int width = view.getWidth();
            int height = view.getHeight();

            // The tap only counts if the finger is lifted inside the cell's bounds; releasing
            // outside just clears the highlight.
            if(x > 0 && x < width && y > 0 && y < height) {
                didSelectedWithCellView(view);
            }
        }

        // Returning false leaves the event unconsumed, so the long-click listener on the same view
        // can still fire.
        return false;
    }

    private void didSelectedWithCellView(View view) {
        //判断是否触发了长按事件
        if(mLongSelectedIndex <= 0) {
            int currentIndex = getIndexByView(view);
            if(currentIndex == 0) {
                //触发添加音乐事件
                if(cellListener != null) {
                    cellListener.searchOnlineSong();
                }
            } else {
                // Converts the adapter position to a list index by removing the header offset. For
                // example, position 3 becomes song index 2.
                currentIndex = currentIndex - 1;
                if(cellListener != null) {
                    cellListener.didSelectedAtIndex(currentIndex);
                }
            }
        }
        // Reset on every touch-up so that the next plain tap is handled normally.
        mLongSelectedIndex = -1;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_HEADER) {
            View headerView;
            if(isMaleDevice) {
                headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_song_male, parent, false);
            } else {
                headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_song, parent, false);
            }
            RecyclerView.ViewHolder headerHolder = new RecyclerView.ViewHolder(headerView) {
            };
            View headerCell = headerView.findViewById(R.id.cell_container);
            // The tag "0" is what getIndexByView recognises as the header.
            headerCell.setTag("0");
            headerCell.setOnTouchListener(this);
            headerCell.setOnLongClickListener(this);

            return headerHolder;
        } else if(viewType == VIEW_TYPE_FOOTER) {
            // Wraps the view set through addFooterView. RecyclerView rejects a null itemView, so
            // the footer must be supplied before a footer row is created.
            return new RecyclerView.ViewHolder(mFooterView) {};
        }

        View view = null;
        if(isMaleDevice) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song_male, parent, false);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song, parent, false);
        }

        // Song rows reuse OnlineMusicAdapter.ViewHolder, which supplies the thumbnail view as well
        // as the text fields.
        OnlineMusicAdapter.ViewHolder viewHolder =  new OnlineMusicAdapter.ViewHolder(view);
        View cell = view.findViewById(R.id.cell_container);
        cell.setOnTouchListener(this);
        cell.setOnLongClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(this.songs == null) {
            return;
        }
        if(this.songs.size() == 0) {
            return;
        }

        int type = getItemViewType(position);
        // Header and footer rows keep whatever their own views show, so only song rows are filled
        // here.
        if(type != VIEW_TYPE_NORMLA) {
            return;
        }

        OnlineMusicAdapter.ViewHolder viewHolder = (OnlineMusicAdapter.ViewHolder)holder;
        TextView nameLabel = viewHolder.nameTextView;
        TextView singerLabel = viewHolder.singerTextView;
        TextView durationLabel = viewHolder.durationTextView;
        ImageView thumImageView = viewHolder.thumImageView;

        // Position 1 maps to list index 0 because the header occupies position 0.
        Song song = this.songs.get(position - 1);

        //绑定数据
        nameLabel.setText(song.name);
        singerLabel.setText(song.singer);
        // localThumbIndex is zero-based while the resource names are one-based. For example, index
        // 0 looks up the mipmap "music_logo1" by name.
        String thumName = String.format("music_logo%d",song.localThumbIndex + 1);
        thumImageView.setImageResource(mContext.getResources().getIdentifier(thumName, "mipmap", mContext.getPackageName()));

        // The duration is stored in milliseconds and is formatted as whole seconds. For example,
        // 215000 becomes 215.
        int time = song.duration / 1000;
        String duration = TimeUtil.timeStringByDuration(time);
        durationLabel.setText(duration);

        //设置tag值
        holder.itemView.setTag("" + song.id);
    }

    @Override
    public int getItemCount() {
        if(this.songs != null) {
            // Adds one header row and one footer row. For example, 3 songs give 5 items, and a
            // null list still gives 2.
            int count = this.songs.size() + 2;
            return count;
        }

        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return VIEW_TYPE_HEADER;
        }

        if(this.songs == null) {
            return VIEW_TYPE_FOOTER;
        }

        if(this.songs.size() == 0) {
            return VIEW_TYPE_FOOTER;
        }

        // With 3 songs, positions 1 to 3 are songs and position 4 falls through to the footer.
        if(position > 0 && position < this.songs.size() + 1) {
            return VIEW_TYPE_NORMLA;
        }

        return VIEW_TYPE_FOOTER;
    }

    public void addFooterView(View view) {
        mFooterView = view;
    }

    public void updateList(List<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    public List<Song> getSongs() {
        return this.songs;
    }

    //MARK: - Listener
    private OnSongCellListener cellListener;
    public void setCellListener(OnSongCellListener listener) {
        this.cellListener = listener;
    }


    //MARK: - OnLongClickListener
    @Override
    public boolean onLongClick(View view) {
        // The result is an adapter position: 0 is the header, -1 means no song matched, and
        // anything else is the song index plus 1.
        final int currentIndex = getIndexByView(view);
        this.mLongSelectedIndex = currentIndex;
        if(currentIndex == 0) {
            // A long press on the header is consumed but shows no menu.
            return true;
        }

        PopupMenu menu = new PopupMenu(mContext, view);
        menu.getMenuInflater().inflate(R.menu.cell_song_menu, menu.getMenu());
        // Turns on icons for the menu items before the menu is shown.
        setIconEnable(menu.getMenu(), true);

        final LocalMusicAdapter weakSelf = this;
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.cell_menu_delete:
                        // Uses the index captured when the menu was opened, converted back to a
                        // list index.
                        weakSelf.removeAtIndex(currentIndex - 1);
                        break;
                }
                return false;
            }
        });
        menu.show();

        return true;
    }

    private void setIconEnable(Menu menu, boolean enable){
        try {
            // Calls MenuBuilder.setOptionalIconsVisible through reflection. On any failure the
            // stack trace is printed and the menu is shown without icons.
            Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            //MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
            m.invoke(menu, enable);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects a list index, not an adapter position.
     */
    private void removeAtIndex(int index) {
        Song song = this.songs.get(index);
        //1.删除本地文件
        this.deleteFile(song.path);

        //2.删除数据
        if(this.cellListener != null) {
            this.cellListener.didRemoveObject(song);
        }
        this.songs.remove(index);
        //3.刷新界面
        notifyItemRemoved(index + 1);

        //同步文件，这样才可以直接显示更新数据
        File file = new File(song.path);
        // Rescans the deleted file's path so the media store reflects the deleted file.
        MediaScannerConnection.scanFile(mContext, new String[] {file.getAbsolutePath()},  null, null);
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        try {
            // Returns false, instead of throwing, for a directory, a missing path or any
            // exception.
            if(file.isFile() && file.exists()) {
                return file.delete();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    //MARK: - private

    private int getIndexByView(View view) {
        // Expects the touched view to carry a String tag; the header's "0" is checked before
        // parsing.
        String tag = (String)view.getTag();
        if(tag.equals("0")) {
            return 0;
        }

        // Searches the list linearly for the song whose id matches the tag.
        long id = Long.parseLong(tag);
        int index = -1;
        for(int i = 0; i < this.songs.size(); i ++) {
            Song song = this.songs.get(i);
            if(song.id == id) {
                index = i + 1;
                break;
            }
        }
        return index;
    }


    /**
     * Holds the three text views of a song cell, looked up once when the holder is built.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.nameTextView = (TextView)itemView.findViewById(R.id.music_name);
            this.singerTextView = (TextView)itemView.findViewById(R.id.music_singer);
            this.durationTextView = (TextView)itemView.findViewById(R.id.music_duration);
        }
    }

}
