/*
 * Lists recharge and consumption records followed by one load-more footer row whose state is held
 * in loadMoreState. Position items.size() is the footer, and each earlier position is a record
 * shown with a title, a signed coin amount and an icon chosen by its type. updateLoadMoreState
 * stores a new footer state only when records exist and refreshes only the footer row. While items
 * is null getItemCount reports 0, so getItemViewType and onBindViewHolder, which read items.size()
 * directly, are reached only after updateItems has run.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ViewHolders.LoadMoreViewHolder;
import com.ixvenia.rejoapplication.DataModels.RechargeRecordInfo;
import com.ixvenia.rejoapplication.R;

import java.util.List;

public class RechargeRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<RechargeRecordInfo> items;
    /**
     * Starts as loading; it can change only through updateLoadMoreState while records exist.
     */
    private LoadMoreViewHolder.LoadMoreState loadMoreState = LoadMoreViewHolder.LoadMoreState.LoadMoreState_Loading;

    public RechargeRecordAdapter(Context context) {
        super();

        mContext = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer shows only when there are records; onBindViewHolder sets it again for a
        // reused footer holder.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            LoadMoreViewHolder holder = new LoadMoreViewHolder(view);
            // The footer is invisible when there are no records, so an empty list shows a blank
            // row.
            int count = items != null ? items.size() : 0;
            if (count > 0) {
                holder.itemView.setVisibility(View.VISIBLE);
            }else {
                holder.itemView.setVisibility(View.INVISIBLE);
            }
            return holder;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_recharge_record, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position equal to the record count is the footer: with 10 records, positions 0 to 9
        // are records and 10 is the footer.
        if (items.size() == position) {
            LoadMoreViewHolder lHolder = (LoadMoreViewHolder)holder;
            lHolder.itemView.setVisibility(items.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            lHolder.updateState(loadMoreState);
            return;
        }

        ViewHolder rHolder = (ViewHolder)holder;
        ImageView logo = rHolder.logo;
        TextView titleTV = rHolder.titleTV;
        TextView timeTV = rHolder.timeTV;
        TextView coinTV = rHolder.coinTV;
        RechargeRecordInfo item = items.get(position);
        int thumbResId = 0;
        // Type 1 is shown as a recharge with a plus sign; every other type value is shown as
        // consumption with a minus sign.
        if (item.type == 1) {
            titleTV.setText(mContext.getString(R.string.Recharge));
            coinTV.setText("+" + item.shellCoin);
            thumbResId = R.mipmap.recharge_icon;
        }else {
            titleTV.setText(mContext.getString(R.string.Comsume));
            coinTV.setText("-" + item.shellCoin);
            thumbResId = R.mipmap.consume_icon;
        }
        timeTV.setText(item.createTime);
        // The logo view is sized to half the decoded bitmap's width and height, so a 96x96 decode
        // gives a 48x48 logo.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), thumbResId);
        logo.setImageBitmap(bitmap);
        int destWidth = bitmap.getWidth() / 2;
        int destHeight = bitmap.getHeight() / 2;
        // The cast requires the logo's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) logo.getLayoutParams();
        params.width = destWidth;
        params.height = destHeight;
        logo.setLayoutParams(params);

        ((ViewHolder) holder).itemView.setTag(position+"");
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        // One extra row for the footer; a null list shows nothing at all, not even the footer.
        return items.size() + 1;
    }

    static final int VIEW_TYPE_COMMON = 0;
    static final int VIEW_TYPE_FOOTER = 1;
    @Override
    public int getItemViewType(int position) {
        if (items.size() == position) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_COMMON;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView  titleTV;
        TextView  timeTV;
        TextView  coinTV;

        public ViewHolder(View itemView) {
            super(itemView);

            logo = itemView.findViewById(R.id.record_logo);
            titleTV = itemView.findViewById(R.id.record_title_tv);
            timeTV = itemView.findViewById(R.id.record_time_tv);
            coinTV = itemView.findViewById(R.id.record_coin_tv);
        }
    }

    public void updateItems(List<RechargeRecordInfo> infos) {
        items = infos;
        // Every row is redrawn, which also updates the footer's visibility for the new count.
        notifyDataSetChanged();
    }

    public List<RechargeRecordInfo> getItems() {
        return items;
    }

    public void updateLoadMoreState(LoadMoreViewHolder.LoadMoreState state) {
        int count = items != null ? items.size() : 0;
        // With no records the new state is dropped, not stored, and loadMoreState keeps its old
        // value.
        if (count > 0) {
            loadMoreState = state;
            // the load-more footer sits right after the last record
            notifyItemChanged(count);
        }
    }
}
