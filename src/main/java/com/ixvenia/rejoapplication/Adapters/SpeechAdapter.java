/*
 * Lists speech setting groups, each shown by a SpeechViewHolder built from the cell_speech_setting
 * layout. updateList supplies the items, replacing the list and redrawing every row. Taps on a
 * row's cell_container are caught by the touch listener, which turns the container's position tag
 * into an index for the CellSelectedListener.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ViewHolders.SpeechViewHolder;
import com.ixvenia.rejoapplication.DataModels.SpeechSettingGroup;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;

import java.util.List;

public class SpeechAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {

    private CellSelectedListener cellSelectedListener;
    private Context mContext;
    public SpeechAdapter(Context context) {

        mContext = context;

    }

    /**
     * Uses the same press highlight as the other adapters. Because it consumes all events, only a
     * release inside the container's bounds counts as a tap.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            view.setBackgroundResource(R.color.cell_selected_color);

        }
        else if (action == MotionEvent.ACTION_CANCEL) {

            view.setBackgroundResource(R.color.white);

        }

        if (action == MotionEvent.ACTION_UP) {

            view.setBackgroundResource(R.color.white);

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            int width = view.getWidth();
            int height = view.getHeight();

            // Only count as a selection if the finger was released inside the cell
            if (x > 0 && x < width && y > 0 && y < height) {

                didSelectedWithCellView(view);

            }

        }

        return true;

    }

    /**
     * Checks the id because the touch listener is attached only to cell_container, and the
     * position tag lives on that same view, set in onBindViewHolder.
     */
    private void didSelectedWithCellView(View cell) {

        int cellId = cell.getId();
        if (cellId != R.id.cell_container) return;

        int index = Integer.parseInt((String) cell.getTag());

        CellSelectedListener listener = cellSelectedListener;
        if (listener != null) {

            listener.didSelectedAtIndex(index);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_speech_setting, parent,  false);
        // The listener goes on the inner container rather than on itemView, so the highlight and
        // the tag both belong to that view.
        view.findViewById(R.id.cell_container).setOnTouchListener(this);
        RecyclerView.ViewHolder viewHolder = new SpeechViewHolder(view);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Expects items to be set; getItemCount reports 0 while it is null, so no binding happens
        // before updateList.
        SpeechSettingGroup group = items.get(position);
        SpeechViewHolder holder = (SpeechViewHolder)viewHolder;
        holder.setSpeechSettingGroup(group);
        // Rewritten on every bind so a recycled view reports its current position.
        holder.itemView.findViewById(R.id.cell_container).setTag(String.valueOf(position));

    }

    static final int VIEW_TYPE_NORMLA = 0;

    @Override
    public int getItemViewType(int position) {

        return VIEW_TYPE_NORMLA;

    }

    private List<SpeechSettingGroup> items;

    @Override
    public int getItemCount() {

        // No list yet means an empty list, not an error.
        if (items == null) {

            return 0;

        }

        return items.size();

    }

    /**
     * Keeps the caller's list reference, so later changes to that list appear only after another
     * updateList or notify call.
     */
    public void updateList(List<SpeechSettingGroup> list) {

        items = list;
        notifyDataSetChanged();

    }

    public void setCellSelectedListener(CellSelectedListener listener) {

        cellSelectedListener = listener;

    }

}
