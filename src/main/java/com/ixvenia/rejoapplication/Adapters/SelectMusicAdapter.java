/*
 * Shows songs in a RecyclerView and tells an OnSongCellListener which row was tapped. Each bound
 * row carries its song id as a string tag. One shared touch listener highlights a row on press and
 * restores its color on release or cancel. On a release inside the row it maps the tag back to a
 * list index. The list arrives through updateList and is read back through getSongs, and the male
 * or default layouts and colors are chosen from the device setting read once in the constructor.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.OnSongCellListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** 选择歌曲的适配器 */

public class SelectMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    /**
     * The only view type: getItemViewType returns it for every position, so onCreateViewHolder
     * never looks at viewType.
     */
    static final int VIEW_TYPE_NORMLA = 1;


    private OnSongCellListener cellListener;
    /**
     * Read only in the constructor, so a later change of the setting does not reach an existing
     * adapter.
     */
    private boolean isMaleDevice;


    /**
     * Stays null until updateList runs, and getItemCount reports 0 rows until then.
     */
    private List<Song> songs;                 //歌曲数据

    private Context mContext;

    public SelectMusicAdapter(Context context) {
        this.mContext = context;
        isMaleDevice = SettingManager.IsMaleDevice();
    }


    //处理歌曲cell选择，所有的cell整个注册触摸事件，传递索引值
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isMaleDevice) {
                v.setBackgroundResource(R.color.male_cell_selected_color);
            } else {
                v.setBackgroundResource(R.color.cell_selected_color);
            }

        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (isMaleDevice) {
                v.setBackgroundResource(R.color.male_cell_back_color);
            } else {
                v.setBackgroundResource(R.color.white);
            }

        }

        if (action == MotionEvent.ACTION_UP) {

            if (isMaleDevice) {
                v.setBackgroundResource(R.color.male_cell_back_color);
            } else {
                v.setBackgroundResource(R.color.white);
            }


            float x = motionEvent.getX();
            float y = motionEvent.getY();
            int width = v.getWidth();
            int height = v.getHeight();

            // The release counts as a tap only strictly inside the view's bounds, in view-relative
            // coordinates. For example, a 300x80 row released at x=310 is not selected, so
            // dragging off the row cancels the tap.
            boolean inViewRect = x > 0 && x < width && y > 0 && y < height;
            if (inViewRect) {
                didSelectedWithCellView(v);
            }
        }
        // Returning true consumes every event, so the view's own click and long-click handling
        // never runs; selection comes only from the ACTION_UP branch above.
        return true;
    }


    //处理选歌cell的选择事件
    private void didSelectedWithCellView(View v) {
        // The index is -1 when no song in the current list has the tagged id, and it is passed to
        // the listener unchanged.
        int index = getIndexByView(v);

        if (cellListener != null) {
            cellListener.didSelectedAtIndex(index);
        }
    }


    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view;
        if (isMaleDevice) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song_male, parent, false);

        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_song, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(view);
        View touchView = view.findViewById(R.id.cell_container);
        touchView.setOnTouchListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //数据信息不存在或者没有数据的时候直接返回
        if (songs == null) {
            return;
        }
        if (songs.size() == 0) {
            return;
        }

        ViewHolder viewHolder = (ViewHolder) holder;
        TextView nameTextView = viewHolder.nameTextView;
        TextView singerTextView = viewHolder.singerTextView;
        TextView durationTextView = viewHolder.durationTextView;
        ImageView thumImageView = viewHolder.thumImageView;
        ImageView checkIV = viewHolder.checkIV;


        Song selectedSong = songs.get(position);
        nameTextView.setText(selectedSong.name);
        singerTextView.setText(selectedSong.singer);

        // Thumbnail names are one-based: localThumbIndex 0 selects mipmap "music_logo1" and 4
        // selects "music_logo5". getIdentifier returns 0 when no such resource exists.
        String imageName = String.format("music_logo%d", selectedSong.localThumbIndex + 1);
        int drawableId = mContext.getResources().getIdentifier(imageName, "mipmap", mContext.getPackageName());


        if (thumImageView != null) {
            thumImageView.setImageResource(drawableId);
        }


        // The duration is divided by 1000 before formatting, for example 215000 becomes 215;
        // integer division drops any remainder.
        durationTextView.setText(TimeUtil.timeStringByDuration(selectedSong.duration / 1000));

        if (selectedSong.checked) {
            checkIV.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not move
            // as the checked state changes.
            checkIV.setVisibility(View.INVISIBLE);
        }

        //存储歌曲的ID进行操作，避免被系统重用了
        viewHolder.itemView.setTag(selectedSong.id + "");

    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    /**
     * Stores a reference to the caller's list, not a copy, and rebinds every row. Removals made
     * through removeAtIndex change that same list.
     */
    public void updateList(List<Song> data) {
        this.songs = data;
        notifyDataSetChanged();
    }

    public List<Song> getSongs() {
        return songs;
    }


    //设置监听属性
    public void setCellListener(OnSongCellListener listener) {
        cellListener = listener;
    }


    private void setIconEnable(Menu menu, boolean enable) {
        try {
            Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);

            // MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
            m.invoke(menu, enable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //移除索引位置的歌曲
    private void removeAtIndex(int index) {
        // The song is read before it is removed, so the listener and the media scan still get its
        // object and path after the row is gone. The row is removed whatever deleteFile returns.
        Song song = songs.get(index);


        deleteFile(song.path);


        if (cellListener != null) {
            cellListener.didRemoveObject(song);
        }

        songs.remove(index);
        notifyItemRemoved(index);

        File file = new File(song.path);

        // Asks the media scanner to check the path again so its database can reflect the deletion;
        // no completion callback is given.
        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
    }


    //删除选中文件名的文件
    private boolean deleteFile(String filePath) {
        boolean result = false;

        File file = new File(filePath);

        try {
            // Only regular files are deleted. Directories and missing paths return false, and so
            // does any exception caught below.
            if (file.isFile() && file.exists()) {
                result = file.delete();
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    /**
     * Linear search by song id. Long.parseLong throws if the tag is null or not a decimal number.
     */
    private int getIndexByView(View view) {
        String tagStr = (String) view.getTag();
        long selectedID = Long.parseLong(tagStr);
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song.id == selectedID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Subviews are looked up once per holder. thumImageView is null when the layout lacks
     * music_thumb, and onBindViewHolder checks for that.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumImageView;
        TextView nameTextView;
        TextView singerTextView;
        TextView durationTextView;

        ImageView checkIV;


        public ViewHolder(View itemView) {
            super(itemView);

            thumImageView = itemView.findViewById(R.id.music_thumb);
            nameTextView = itemView.findViewById(R.id.music_name);
            singerTextView = itemView.findViewById(R.id.music_singer);
            durationTextView = itemView.findViewById(R.id.music_duration);


            checkIV = itemView.findViewById(R.id.check_icon);
        }
    }

}
