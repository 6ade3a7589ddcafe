/*
 * Shows recharge packages as a grid of cards, each with a coin count, a price prefixed with ¥ and
 * an optional extra label, and tracks one selected position. Tapping a card reads its position
 * back from the item view's tag, marks it selected and redraws every card so only that one uses
 * the highlight color, then hands that RechargeInfo to the public listener. resetChecked clears
 * the selection, while updateItems swaps the list and keeps selectedIndex as it was.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.RechargeInfo;
import com.ixvenia.rejoapplication.R;

import java.util.List;

public class RechargeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private List<RechargeInfo> items;
    private Context             mContext;
    /**
     * -1 means no card is selected, since no position matches it.
     */
    private int                 selectedIndex = -1;
    public RechargeSelectionListener listener;

    public RechargeGridAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_coin_buy, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder rHolder = (ViewHolder)holder;
        RechargeInfo info = items.get(position);
        CardView cardView = rHolder.cardView;
        TextView cointTV = rHolder.cointTV;
        TextView moneyTV = rHolder.moneyTV;
        View moreWrapper = rHolder.moreWrapper;
        TextView moreTV = rHolder.moreTV;
        String coinString = mContext.getString(R.string.Coin);
        // coinCount followed directly by the localized Coin string, for example 60 and "Coin" show
        // as 60Coin.
        cointTV.setText(info.coinCount + coinString);
        moneyTV.setText("¥" + info.money);
        if (position == selectedIndex) {
            cardView.setCardBackgroundColor(Color.parseColor("#BD95FC"));
        }else {
            cardView.setCardBackgroundColor(Color.parseColor("#2E0F5B"));
        }

        String moreString = info.getMoreString();
        if (moreString == null) {
            // INVISIBLE rather than GONE keeps the label's space, so cards with and without the
            // extra label keep the same size.
            moreWrapper.setVisibility(View.INVISIBLE);
        }else {
            moreWrapper.setVisibility(View.VISIBLE);
            moreTV.setText(moreString);
        }

        ((ViewHolder) holder).itemView.setTag(position+"");
        // The tag is rewritten on every bind, so a recycled card always carries its current
        // position for onClick.
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View view) {
        // Parses the position tag set at bind time; the selection is updated before the listener
        // is called.
        int index = Integer.parseInt((String)view.getTag());
        updateSelectedIndex(index);
        RechargeInfo info = items.get(index);
        if (listener != null) {
            listener.didSelectedWithRechargeInfo(info);
        }
    }

    public void updateItems(List<RechargeInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateSelectedIndex(int index) {
        this.selectedIndex = index;
        // Every card is redrawn because both the old and the new selected card change color.
        notifyDataSetChanged();
    }

    public void resetChecked() {
        this.selectedIndex = -1;
        notifyDataSetChanged();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView cointTV;
        TextView moneyTV;
        View moreWrapper;
        TextView moreTV;

        public ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view);
            cointTV = itemView.findViewById(R.id.coin_tv);
            moneyTV = itemView.findViewById(R.id.money_tv);
            moreWrapper = itemView.findViewById(R.id.more_wrapper);
            moreTV = itemView.findViewById(R.id.more_tv);
        }
    }

    public static interface RechargeSelectionListener {
        void didSelectedWithRechargeInfo(RechargeInfo rechargeInfo);
    }
}
