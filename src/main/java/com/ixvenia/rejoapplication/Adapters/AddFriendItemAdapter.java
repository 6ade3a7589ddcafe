/*
 * Shows one list that is either all user rows or all plain text rows. When userInfos has entries,
 * every row shows an avatar, a name and an email from cell_add_friend. Otherwise each row shows
 * one string from items, using cell_add_friend_item. getItemCount, getItemViewType and
 * onBindViewHolder all make the same userInfos check, so the cast in binding matches the holder
 * that was created. Only user rows are clickable; a click parses the row's position tag and passes
 * it to cellSelectedListener.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;

import java.util.List;

public class AddFriendItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context mContext;

    /**
     * Plain text entries, used only while userInfos is null or empty.
     */
    private List<String> items;
    public CellSelectedListener cellSelectedListener;

    /**
     * View types chosen in getItemViewType; any value other than VIEW_TYPE_COMMON inflates the
     * user row.
     */
    static final int VIEW_TYPE_COMMON = 1;
    static final int VIEW_TYPE_USER = 2;

    public AddFriendItemAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_COMMON) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_friend_item, parent, false);
            return new ViewHolder1(view) { };
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_friend, parent, false);
            return new ViewHolder2(view) { };
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Repeats the mode check from getItemViewType, so a ViewHolder2 is expected whenever user
        // entries exist.
        boolean viewType = this.userInfos != null && this.userInfos.size() > 0;
        if (viewType) {
            ViewHolder2 viewHolder = (ViewHolder2) holder;
            RejoImageView headImageView = viewHolder.imageView;
            TextView usernameTV = viewHolder.nameTextView;
            TextView emailTV = viewHolder.emailTextView;

            UserInfo userInfo = this.userInfos.get(position);
            // Loads the avatar from headUrl and uses the default avatar mipmap as the fallback
            // image.
            headImageView.setThumbnailWithUrl(userInfo.headUrl, R.mipmap.avartar_default, 0.5f);
            usernameTV.setText(userInfo.userName);
            emailTV.setText(userInfo.email);

            // The tag holds the position as a string, e.g. row 4 gets "4", which onClick parses
            // back into the index.
            String tag = "" + position;
            holder.itemView.setTag(tag);
            holder.itemView.setOnClickListener(this);
        } else {
            String tag = "" + position;
            // Text rows get a tag but no click listener, so taps on them never reach
            // cellSelectedListener.
            holder.itemView.setTag(tag);

            String itemText = items.get(position);
            ViewHolder1 viewHolder = (AddFriendItemAdapter.ViewHolder1) holder;
            viewHolder.itemTextView.setText(itemText);
        }
    }

    @Override
    public int getItemCount() {
        // User entries take precedence; an empty user list falls back to items, and with both
        // lists null the list is empty.
        if (this.userInfos != null && this.userInfos.size() > 0) {
            return this.userInfos.size();
        }
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (this.userInfos != null && this.userInfos.size() > 0) {
            return VIEW_TYPE_USER;
        }
        return VIEW_TYPE_COMMON;
    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        int index = Integer.parseInt(tag);
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(index);
        }
    }

    public void updateItems(List<String> stockList) {
        items = stockList;
        notifyDataSetChanged();
    }

    /**
     * Package-visible and null until updateUserInfos; an empty list counts the same as null.
     */
    List<UserInfo> userInfos;
    public void updateUserInfos(List<UserInfo> list) {
        userInfos = list;
        notifyDataSetChanged();
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    public static class ViewHolder1 extends RecyclerView.ViewHolder {
        TextView itemTextView;

        public ViewHolder1(@NonNull View itemView) {
            super(itemView);

            itemTextView = itemView.findViewById(R.id.item_text);
        }
    }

    public static class ViewHolder2 extends RecyclerView.ViewHolder {
        RejoImageView imageView;
        TextView nameTextView;
        TextView emailTextView;

        public ViewHolder2(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.user_head);
            nameTextView = itemView.findViewById(R.id.user_name);
            emailTextView = itemView.findViewById(R.id.user_email);
        }
    }
}
