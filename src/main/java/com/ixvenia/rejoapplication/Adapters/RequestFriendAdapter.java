/*
 * Builds a two-row friend-request form: row 0 shows the target user's avatar, name and email, and
 * row 1 an editable message prefilled with a localized invitation naming the signed-in user.
 * updateUserInfo must run before the rows are bound, because binding row 0 reads userInfo's
 * fields. getMessage reads the EditText captured when row 1 was first bound, so that row must have
 * been bound before it is called.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.R;

import org.apache.commons.lang3.StringUtils;

public class RequestFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context         mContext;
    private UserInfo        userInfo;
    private String          text;
    private EditText        editText;

    public RequestFriendAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_USER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_request_friend, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {};
            return viewHolder;
        }

        View target = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_input, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(target) {};
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(position + "");
        if (position == 0) {
            RejoImageView imageView = holder.itemView.findViewById(R.id.user_head);
            TextView nameTV = holder.itemView.findViewById(R.id.user_name);
            TextView emailTV = holder.itemView.findViewById(R.id.user_email);
            imageView.setThumbnailWithUrl(this.userInfo.headUrl, R.mipmap.avartar_default, 0.5f);
            nameTV.setText(this.userInfo.userName);
            emailTV.setText(this.userInfo.email);
        }else if (position == 1) {
            // Only the first bound input row's EditText is kept; each rebind sets the prefilled
            // text again, replacing what was typed, and clears the hint.
            if (editText == null) {
                editText = holder.itemView.findViewById(R.id.edit_text);
            }
            editText.setText(this.text);
            editText.setHint("");
        }
    }

    static final int VIEW_TYPE_USER = 1;
    static final int VIEW_TYPE_INPUT = 2;
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_USER;
        }

        return VIEW_TYPE_INPUT;
    }

    @Override
    public int getItemCount() {
        // Always two rows: the user card at 0 and the message input at 1.
        return 2;
    }

    /*
    * 外部APIs
    * */
    public void updateUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        String myName = AccountManager.getInstance().getUserInfo(mContext).userName;
        String textM = mContext.getResources().getString(R.string.I_want_to_add_you_as_friend);
        // StringUtils.replace swaps every literal rejoName in the localized string for the
        // signed-in account's user name.
        this.text = StringUtils.replace(textM, "rejoName", myName);
        notifyDataSetChanged();
    }

    public String getMessage() {
        return editText.getText().toString();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
