/*
 * Shows a fixed three-row profile for one NimUserInfo: an avatar row at position 0, then an email
 * row and a name row. The avatar row looks up its views by id on each bind, while the other two
 * rows reuse a ViewHolder that hides the plain content text and the arrow and shows the second
 * content field instead. Every row carries its position as a string tag. Only the avatar row gets
 * a touch listener, which highlights it and reports position 0 through CellSelectedListener when
 * the finger is released inside it.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;

public class ProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    static final int VIEW_TYPE_AVATAR = 0;
    static final int VIEW_TYPE_COMMON = 1;

    private Context mContext;
    private NimUserInfo userInfo;
    private CellSelectedListener cellSelectedListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView contentTextView;
        TextView content2TextView;
        ImageView moreImageView;

        public ViewHolder(View view) {
            super(view);

            titleTextView = view.findViewById(R.id.cell_title);
            contentTextView = view.findViewById(R.id.cell_content);
            content2TextView = view.findViewById(R.id.cell_content2);
            moreImageView = view.findViewById(R.id.more_icon);

            // 默认文本
            contentTextView.setVisibility(View.GONE);
            moreImageView.setVisibility(View.GONE);
            content2TextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true to keep receiving the rest of the gesture. DOWN highlights the row, CANCEL
     * restores white, and UP restores white and selects only when the finger lifts inside the row.
     */
    public boolean onTouch(View view, MotionEvent me) {
        int action = me.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.cell_selected_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }

        if (action == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.color.white);
            float x = me.getX();
            float y = me.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // For example, on a 400-pixel-wide row, lifting at x=-5 after dragging off clears the
            // highlight without selecting.
            if (x > 0 && x < width && y > 0 && y < height ) {
                this.didSelectedWithCellView(view);
            }
        }
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // The tag comes from onBindViewHolder, so the avatar row reports 0.
        int position = Integer.parseInt((String)view.getTag());
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(position);
        }

    }

    public ProfileListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_AVATAR;
        } else {
            return VIEW_TYPE_COMMON;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AVATAR) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_avartar, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {};
            // The email and name rows get no touch listener from this adapter.
            viewHolder.itemView.setOnTouchListener(this);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_common, parent, false);
            view.setBackgroundColor(Color.WHITE);
            return new ViewHolder(view) {};
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String tag = "" + position;
        // The tag is set on every row so that didSelectedWithCellView can parse it back.
        holder.itemView.setTag(tag);
        if (position == 0) {
            TextView titleTextView = holder.itemView.findViewById(R.id.cell_title);
            RejoImageView headView = holder.itemView.findViewById(R.id.user_head);

            titleTextView.setText(R.string.user_head);
            // userInfo is read without a null check, so updateUserInfo must supply a non-null
            // value before the first bind.
            headView.setThumbnailWithUrl(userInfo.getAvatar(), R.mipmap.avartar_default, 0.5f);
        } else if (position > 0) {
            ViewHolder vh = (ViewHolder) holder;
            TextView titleTextView = vh.titleTextView;
            TextView content2TextView = vh.content2TextView;

            // Position 1 is the email and position 2 is the name. These branches must stay in step
            // with the fixed count of 3.
            if (position == 1) {
                titleTextView.setText(R.string.user_email);
                content2TextView.setText(userInfo.getEmail());
            } else if (position == 2) {
                titleTextView.setText(R.string.user_name);
                content2TextView.setText(userInfo.getName());
            }
        }
    }

    @Override
    public int getItemCount() {
        // The number of rows is fixed, so adding a row also needs a new branch in
        // onBindViewHolder.
        return 3;
    }

    public void setCellSelectedListener(CellSelectedListener listener) {
        cellSelectedListener = listener;
    }

    public void updateUserInfo(NimUserInfo userInfo) {
        this.userInfo = userInfo;
        // Rebinds all three rows from the new user info.
        notifyDataSetChanged();
    }
}
