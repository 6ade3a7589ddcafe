/*
 * Lists strings with a check icon on the selected ones, in multi-select (toggle) or single-select
 * mode. updateList supplies the items and a starting selection, which is copied, so taps change
 * only the adapter's own list. Selection is matched by text, not by position. A touch listener on
 * each cell highlights it while pressed and applies the selection when the finger lifts inside it,
 * and the whole list is then rebound. getSelectedIndexes turns the selected texts back into item
 * positions.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;

import java.util.ArrayList;
import java.util.List;

public class ItemSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener{
    static final  int VIEW_TYPE_NORMLA = 0;

    private List<String> items;
    /**
     * Adapter-owned copy made in updateList; it holds item texts, not positions.
     */
    private List<String> selectedItems;
    private Context mContext;
    /**
     * True unless the three-argument updateList sets it; the two-argument form keeps the last
     * value.
     */
    private boolean isMultiSelection = true;
    public ItemSelectionAdapter(Context context) {
        mContext=  context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.cell_selected_color);
        }else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }
        if (action == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.color.white);

            //判断抬起位置是否在视图内
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // Strict bounds: a lift exactly on the left or top edge (0) or on the far edge does
            // not select.
            if (x > 0 && x < width && y > 0 && y < height) {
                didSelectedWithCellView(view);
            }
        }

        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN,
        // which the ACTION_UP branch depends on.
        return true;
    }

    private void didSelectedWithCellView(View view) {

        //当前索引
        int index = getIndexByView(view);

        // Multi-select toggles the tapped text; single-select replaces the whole selection, so
        // tapping the already selected item keeps it selected.
        if (isMultiSelection) {

            String indexPath = items.get(index);
            int indexToSelected = indexOfText(indexPath);
            if (indexToSelected == -1) {
                //在selectedList中找不到，所以选中
                selectedItems.add(indexPath);
            }else {
                selectedItems.remove(indexToSelected);
            }
        }else {
            String indexPath = items.get(index);

            selectedItems.clear();
            selectedItems.add(indexPath);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_selection, parent, false);
        ViewHolder holder = new ViewHolder(view);

        View cell = view.findViewById(R.id.cell_container);
        cell.setOnTouchListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ViewHolder cellViewHolder = (ViewHolder)holder;
        TextView nameTextView = cellViewHolder.nameTextView;
        ImageView rightIcon = cellViewHolder.rightIcon;

        String name = items.get(position);
        nameTextView.setText(name);
        // Matching by text means duplicate strings in items are checked and unchecked together.
        if (indexOfText(name) != -1) {
            rightIcon.setVisibility(View.VISIBLE);
        }else {
            rightIcon.setVisibility(View.INVISIBLE);
        }

        // The position is stored as a decimal string, the form getIndexByView reads back with
        // Integer.parseInt.
        holder.itemView.setTag("" + position);
    }

    @Override
    public int getItemCount() {
        // A null item list counts as empty.
        int count = 0;
        if (items != null) {
            count += items.size();
        }
        return count;
    }

    public void updateList(List<String> items, List<String> selectedItems) {
        this.items = items;
        // Copied so later toggles leave the caller's list alone; a null selectedItems makes the
        // ArrayList constructor throw NullPointerException.
        this.selectedItems = new ArrayList<>(selectedItems);
        notifyDataSetChanged();
    }

    public void updateList(List<String> items, List<String> selectedItems, boolean isMultiSelection) {
        this.items = items;
        this.selectedItems = new ArrayList<>(selectedItems);
        this.isMultiSelection = isMultiSelection;
        notifyDataSetChanged();
    }

    private int indexOfText(String text) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    private int getIndexByView(View view) {
        String index = (String)view.getTag();
        return Integer.parseInt(index);
    }

    /**
     * Returns positions as strings in item order; items [A, B, A] with A selected give ["0", "2"].
     */
    public List<String> getSelectedIndexes() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            String text = items.get(i);
            if (indexOfText(text) != -1) {
                result.add("" + i);
            }
        }
        return result;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameTextView;
        ImageView rightIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.cell_title);
            rightIcon = (ImageView)itemView.findViewById(R.id.right_icon);
        }
    }
}
