/*
 * Shows a grid of up to nine image paths followed by an add cell, which disappears once nine are
 * present. Image cells are bound from the list passed to updateImagePaths. The add cell is built
 * once in onCreateViewHolder and tagged "0", while image cells are tagged with their path; onClick
 * and onLongClick read these tags to tell the two apart. Taps are reported through listener, and a
 * long press offers a delete menu that edits the list in place.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.R;

import java.util.List;

public class ImageGridAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener{

    /**
     * addImages receives how many more images still fit (9 minus the current count);
     * didSelectedImageAtIndex receives the list position of the tapped image.
     */
    public interface ImageSelectionListener{
        public void addImages(int count);
        public void didSelectedImageAtIndex(int index);
    }

    /**
     * May be null, in which case taps are ignored.
     */
    public  ImageSelectionListener listener;

    static final int VIEW_TYPE_ADD = 0;
    static final int VIEW_TYPE_IMAGE = 1;

    /**
     * Held by reference, not copied; null is treated as empty and shows only the add cell.
     */
    private List<String> imagePaths;
    private Context mContext;

    public ImageGridAdapter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_grid_image, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }else {
            // The add cell reuses the image layout with a fixed icon; binding never touches it, so
            // its tag and click listener are set here once.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_grid_image, parent, false);
            RejoImageView imageView = (RejoImageView)view.findViewById(R.id.grid_image);
            imageView.setBorderRadius(0);
            imageView.setImageResource(R.mipmap.add_image);
            view.setTag("0");
            view.setOnClickListener(this);
            return new RecyclerView.ViewHolder(view) {
            };
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Without a list only the add cell exists, and it needs no binding.
        if (imagePaths == null) {
            return;
        }
        // Positions at or past the list size belong to the add cell.
        if (position < imagePaths.size()) {
            ViewHolder imgHolder = (ViewHolder)holder;
            RejoImageView imageView = imgHolder.imageView;
            String imagePath = imagePaths.get(position);
            imageView.setImageWithUrl(imagePath, 0);
            // The path as tag lets the click handlers find the index by value, since the holder's
            // position is not stored.
            imgHolder.itemView.setTag(imagePath);
            imgHolder.itemView.setOnClickListener(this);
            imgHolder.itemView.setOnLongClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        if (imagePaths == null) {
            return 1;
        }
        // Nine is the cap: 9 paths give 9 cells with no add cell, while 3 paths give 4 cells with
        // the add cell at position 3.
        if (imagePaths.size() == 9) {
            return imagePaths.size();
        }
        return imagePaths.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (imagePaths == null) {
            return VIEW_TYPE_ADD;
        }
        if (position >= imagePaths.size()) {
            return VIEW_TYPE_ADD;
        }
        return VIEW_TYPE_IMAGE;
    }

    @Override
    public void onClick(View v) {
        String imagePath = (String)v.getTag();
        // Tag "0" marks the add cell; with 3 images the listener gets addImages(6).
        if (imagePath.equals("0")) {
            if (listener != null) {
                int currentCount = imagePaths == null ? 0 : imagePaths.size();
                int toAddCount = 9 - currentCount;
                listener.addImages(toAddCount);
            }
        }else {
            // The index is found by path, so with duplicate paths the first match is reported.
            int index = indexOfPath(imagePath);
            if (index != -1 && listener != null) {
                listener.didSelectedImageAtIndex(index);
            }
        }
    }

    public void updateImagePaths(List<String> imagePaths) {
        this.imagePaths = imagePaths;
        notifyDataSetChanged();
    }

    public List<String> getImagePaths() {
        return imagePaths;
    }

    private int indexOfPath(String path) {
        // Linear search with equals; the first match wins and -1 means not found.
        for (int i = 0; i < imagePaths.size(); i++) {
            if (imagePaths.get(i).equals(path)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onLongClick(final View v) {
        String path = (String)v.getTag();
        final int index = indexOfPath(path);
        // A tag not found in the list shows no menu.
        if (index != -1) {
            PopupMenu menu = new PopupMenu(mContext, v);
            menu.getMenuInflater().inflate(R.menu.cell_song_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.cell_menu_delete) {
                        deleteAtIndex(index);
                    }
                    return false;
                }
            });
            menu.show();
        }
        // Returning true consumes the long press, so the click listener does not also fire for it.
        return true;
    }

    /**
     * Removes from the list passed to updateImagePaths, so the caller's list loses the item too.
     * From nine images the add cell comes back at the end.
     */
    private void deleteAtIndex(int index) {
        imagePaths.remove(index);
        notifyItemRemoved(index);
        if (imagePaths.size() == 8) {
            notifyItemInserted(imagePaths.size());
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        RejoImageView imageView;
        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (RejoImageView) itemView.findViewById(R.id.grid_image);
            // Image cells are drawn with square corners.
            imageView.setBorderRadius(0);
        }

    }
}
