/*
 * Shows a grid of emoji strings followed by one extra empty cell, and passes a tapped emoji to the
 * listener. getItemCount adds one to the emoji count and getItemViewType marks that last position
 * as type 1. Only positions inside the list get their text, tag and click listener bound, and the
 * click handler reads the emoji back from the view tag.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmotionGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  View.OnClickListener {
    private Context mContext;
    private List<String> emojis;
    /**
     * Public and optional; taps are dropped while it is null.
     */
    public EmotionSelectionListener listener;
    public EmotionGridAdapter(Context context) {
        super();
        this.mContext = context;
    }
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_emoji, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_emotion_empty, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
            };
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The extra last position uses the empty layout and is left unbound.
        if (position < this.emojis.size()) {
            ViewHolder viewHolder = (ViewHolder)holder;
            String emoji = this.emojis.get(position);
            viewHolder.emojiTV.setText(emoji);

            holder.itemView.setTag(emoji);
            holder.itemView.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 emojis give 4 items: positions 0 to 2 are emoji cells and position 3 is
        // the empty cell. A null list gives 0.
        return this.emojis == null ? 0 : this.emojis.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only called when getItemCount is above 0, and that requires a non-null list.
        if (position >= this.emojis.size()) {
            return 1;
        }
        return 0;
    }

    public void updateEmojis(List<String> emojis) {
        this.emojis = emojis;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView emojiTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.emojiTV = itemView.findViewById(R.id.emoji_tv);
        }

    }

    @Override
    public void onClick(View view) {
        String emoji = (String)view.getTag();
        // Empty or null tags are ignored.
        if (!StringUtils.isEmpty(emoji)) {
            if (this.listener != null) {
                this.listener.didSelectedEmoji(emoji);
            }
        }
    }

    public interface EmotionSelectionListener {
        void didSelectedEmoji(String emoji);
    }
}
