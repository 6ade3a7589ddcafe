/*
 * Displays the blacklisted users in sections: each ContactGroup gets a header with its tag, and
 * each NimUserInfo in it gets a row with avatar, name, online-state icon and a cancel button.
 * updateGroupItems swaps in the shared list that every bind and click method indexes into, so
 * positions stay tied to that list. Each cancel button is tagged "group-child" so onClick can find
 * the user again and hand it to selectListener. Each row gets a "group,child" tag and a touch
 * listener that highlights it while pressed.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.ContactGroup;
import com.ixvenia.rejoapplication.Interfaces.UserInfoSelectListener;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateManager;
import com.ixvenia.rejoapplication.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BlacklistAdapter extends GroupedRecyclerViewAdapter implements View.OnTouchListener, View.OnClickListener {

    /**
     * The only child view type; getChildViewType returns it for every row.
     */
    static final int VIEW_TYPE_USER = 3;

    /**
     * Stays null until updateGroupItems is called; getGroupCount then reports 0 groups.
     */
    private List<ContactGroup> groupItems;

    private Context mContext;

    /**
     * May stay null; onClick checks it before notifying.
     */
    public UserInfoSelectListener selectListener;

    public BlacklistAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public BlacklistAdapter(Context context, boolean isShowFooter) {
        super(context, isShowFooter);
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        return (null != groupItems) ? groupItems.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For a non-negative position this is the group's user count, e.g. a group holding 3 users
        // yields 3 rows.
        return (groupPosition >= 0) ? groupItems.get(groupPosition).getItems().size() : 1;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return groupPosition >= 0;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
            return super.getHeaderViewType(groupPosition);
    }

    @Override
    public int getFooterViewType(int groupPosition) {
        return super.getFooterViewType(groupPosition);
    }

    @Override
    public int getHeaderLayout(int viewType) {
        // Every group uses the same header layout, whose section_title shows the group's tag.
        return R.layout.section_contact;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.cell_user_blacklist;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int position) {

        if (position >= 0) {
            TextView tagTextView = holder.itemView.findViewById(R.id.section_title);
            String tag = groupItems.get(position).tag;
            tagTextView.setText(tag);
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int position) {

    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        return VIEW_TYPE_USER;
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {

        if (-1 != groupPosition) {
            // Encodes the row for the cancel button, e.g. group 1, child 4 gives "1-4"; onClick
            // splits it on "-".
            String cellTag = String.format("%d-%d", groupPosition, childPosition);

            RejoImageView userHeadImageView = holder.itemView.findViewById(R.id.user_head);
            TextView userNameLabel = holder.itemView.findViewById(R.id.user_name);
            ImageView stateImageView = holder.itemView.findViewById(R.id.state_logo);
            TextView cancelBtn = holder.itemView.findViewById(R.id.cancel_blacklist);
            // The adapter itself handles clicks for every cancel button, and the tag tells it
            // which user was hit.
            cancelBtn.setOnClickListener(this);
            cancelBtn.setTag(cellTag);

            ContactGroup contactGroup = groupItems.get(groupPosition);
            NimUserInfo userInfo = contactGroup.getItems().get(childPosition);
            userHeadImageView.setThumbnailWithUrl(userInfo.getAvatar(), R.mipmap.avartar_default,0.5f);
            userNameLabel.setText(userInfo.getName());

            holder.itemView.setOnTouchListener(this);

            // 设置状态logo
            OnlineStateCode stateCode = OnlineStateManager.getInstance().onlineStateCodeForAccount(userInfo.getAccount());
            // Stays 0 for any state code other than Online, Offline or Busy, which clears any icon
            // left over from a recycled row.
            int stateImageID = 0;
            if (stateCode == OnlineStateCode.Online) {
                stateImageID = R.mipmap.friend_on_line;
            }else if (stateCode == OnlineStateCode.Offline) {
                stateImageID = R.mipmap.offline;
            }else if (stateCode == OnlineStateCode.Busy) {
                stateImageID = R.mipmap.busy;
            }
            stateImageView.setImageResource(stateImageID);
        }

        // The row tag uses a comma, e.g. "1,4", unlike the cancel button's hyphen, and it is set
        // even when groupPosition is -1.
        String tag = "" + groupPosition + "," + childPosition;
        holder.itemView.setTag(tag);
    }

    public void updateGroupItems(List<ContactGroup> contactGroups) {

        // Keeps the caller's list reference, and notifyDataChanged re-derives groups and rows from
        // it.
        groupItems = contactGroups;

        notifyDataChanged();
    }

    // MARK: - View.OnTouchListener
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // 按下松开，背景颜色变化
        int action = event.getAction();

        // DOWN shows the pressed colour; CANCEL arrives when a parent, such as the scrolling list,
        // takes over the gesture, so the row goes back to white.
        if (action == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.color.cell_selected_color);
        }else if (action == MotionEvent.ACTION_CANCEL) {
            // android 的父视图会拦截系统的时间
            v.setBackgroundResource(R.color.white);
        }

        // 弹起时恢复默认颜色，抬起点在视图内则视为选中
        if (action == MotionEvent.ACTION_UP) {

            v.setBackgroundResource(R.color.white);

            float x = event.getX();
            float y = event.getY();
            int frameWidth = v.getWidth();
            int frameHeight = v.getHeight();

            // Strict bounds: a finger lifted on the edge or outside the row does not count as a
            // selection.
            if (x > 0 && x < frameWidth && y > 0 && y < frameHeight) {
                // 处理选中事件
                didSelectedWithCellView(v);
            }

        }

        // Consuming every event, including DOWN, is what makes the later UP and CANCEL events
        // reach this row.
        return true;
    }

    private void didSelectedWithCellView(View cellView) {

        String tag = (String) cellView.getTag();
        // Reads back the row tag, e.g. "2,5" gives group 2 and child 5.
        String [] indexs = StringUtils.split(tag, ",");
        int groupPosition = Integer.parseInt(indexs[0]);
        int childPosition = Integer.parseInt(indexs[1]);
    }

    public List<ContactGroup> getGroupItems() {
        // Returns the stored reference, the same list the adapter binds from.
        return groupItems;
    }

    @Override
    public void onClick(View view) {

        // Parses the cancel button tag, e.g. "1-4" gives group 1 and child 4, and looks up the
        // user in the current groupItems.
        String tag = (String)view.getTag();
        String [] tags = StringUtils.split(tag, "-");
        int groupPosition = Integer.parseInt(tags[0]);
        int childPosition = Integer.parseInt(tags[1]);

        ContactGroup contactGroup = groupItems.get(groupPosition);
        NimUserInfo userInfo = contactGroup.getItems().get(childPosition);

        // 通知选择了一个用户
        if (null != selectListener) {
            selectListener.didSelectedWithUser(userInfo);
        }
    }
}
