/*
 * Shows a row of animated gradient bars, one per string item. Each item is parsed as a float and
 * scaled against an 80dp maximum, raised to at least 30dp, and centred vertically within the 80dp
 * band. updateItems replaces the list and rebinds everything. Colours and animation are set once
 * per holder when it is created, not on each bind.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.CommonViews.CiclePumpLine;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.List;

public class CirclePumpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> items;

    private Context mContext;

    public CirclePumpAdapter(Context context) {
        mContext = context;
    }

    /**
     * Pixel sizes computed once per adapter from dp values: horizontal padding, bar band height,
     * and minimum bar height.
     */
    final int kPaddingX = Dimen.dpToPixel(5);
    final int kMaxHeight = Dimen.dpToPixel(80);
    final int kMinHeight = Dimen.dpToPixel(30);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_circle_pump, parent, false);
        return new CirclePumpAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 数值按比例换算为高度，并在最大高度内垂直居中
        ItemViewHolder myHolder = (ItemViewHolder)holder;
        String item = items.get(position);

        CiclePumpLine pumpLine = myHolder.pumpLine;
        // Worked example: "0.5" gives 40dp and a top of (80-40)/2 = 20dp; "0.2" gives 16dp, raised
        // to 30dp with a top of 25dp; values above 1 exceed the band and give a negative top.
        float height = Float.parseFloat(item) * kMaxHeight;
        height = Math.max(kMinHeight, height);

        float top = (float)((kMaxHeight - height) * 0.5);

        // The cast needs the bar's parent in cell_circle_pump to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pumpLine.getLayoutParams();
        lp.topMargin = (int)top;
        lp.height = (int)height;
        pumpLine.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        // A null list before the first updateItems counts as empty.
        return null != items ? items.size() : 0;
    }

    public void updateItems(List<String> pumps) {
        items = pumps;
        // Rebinds all items, since any value may have changed.
        notifyDataSetChanged();
    }

    public List<String> getItems(){return items;}

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        CiclePumpLine pumpLine;

        public ItemViewHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext();
            int startColor = context.getColor(R.color.circle_line_start_color);
            int endColor = context.getColor(R.color.circle_line_end_color);

            pumpLine = itemView.findViewById(R.id.cicle_line);
            pumpLine.setStartColor(startColor, endColor);
            // Runs once per holder, so a recycled holder keeps its running animation and only its
            // height changes on rebind.
            pumpLine.startAnim();
        }
    }
}
