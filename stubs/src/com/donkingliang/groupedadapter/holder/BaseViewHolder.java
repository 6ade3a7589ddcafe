// Stand-in for the unserved GroupedRecyclerViewAdapter library's view holder
// (com.donkingliang.groupedadapter.holder.BaseViewHolder): the app reads only itemView.
package com.donkingliang.groupedadapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
