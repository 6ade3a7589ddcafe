/*
 * Feeds a grouped RecyclerView with contacts split into ContactGroup sections, each with a header
 * showing the group's tag and one row per NimUserInfo. updateGroupItems replaces the list and
 * rebinds. Binding fills avatar, name and an online-state icon from OnlineStateManager, tags the
 * row with its group and child position, and makes the adapter its touch listener. onTouch
 * highlights the row and, on a release inside it, parses the tag back into positions for
 * cellSelectedListener. Group positions map directly to groupItems indices, with no extra leading
 * group.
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
import com.ixvenia.rejoapplication.Interfaces.GroupedCellSelectedListener;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateManager;
import com.ixvenia.rejoapplication.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactPickerAdapter extends GroupedRecyclerViewAdapter implements View.OnTouchListener {
    /**
     * The only child view type; every row uses the plain user layout.
     */
    static final int VIEW_TYPE_USER = 1;

    private Context mContext;
    private List<ContactGroup> groupItems;
    public GroupedCellSelectedListener cellSelectedListener;

    public ContactPickerAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public ContactPickerAdapter(Context context, boolean isHeaderSticky) {
        super(context, isHeaderSticky);
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        // One group per ContactGroup; until updateGroupItems is called the list is null and the
        // adapter shows nothing.
        return groupItems != null ? groupItems.size() + 0 : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition < 0) {
            return 0;
        } else {
            // The group position equals the list index, so group 0 reads groupItems.get(0).
            return groupItems.get(groupPosition - 0).getItems().size();
        }
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // Every section gets a header, since group positions are never negative.
        if (groupPosition < 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        // Unlike ContactGroupAdapter, the layouts and colours here ignore the male-device setting.
        return R.layout.section_contact;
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
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
            return R.layout.cell_user_contact;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
            return VIEW_TYPE_USER;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        if (groupPosition >= 0) {
            TextView titleTv = (TextView) holder.itemView.findViewById(R.id.section_title);
            titleTv.setText(groupItems.get(groupPosition + 0).tag);
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        if (groupPosition != -1) {
            RejoImageView headImage = (RejoImageView) holder.itemView.findViewById(R.id.user_head);
            TextView nameTV = (TextView) holder.itemView.findViewById(R.id.user_name);
            ImageView onlineStateIconImage = (ImageView) holder.itemView.findViewById(R.id.state_logo);

            NimUserInfo info = groupItems.get(groupPosition + 0).getItems().get(childPosition);
            headImage.setThumbnailWithUrl(info.getAvatar(), R.mipmap.avartar_default, 0.5f);

            nameTV.setText(info.getName());
            holder.itemView.setOnTouchListener(this);

            OnlineStateCode onlineStateCode = OnlineStateManager.getInstance().onlineStateCodeForAccount(info.getAccount());
            // Any state other than Online, Offline or Busy leaves iconID at 0.
            int iconID = 0;
            if (onlineStateCode == OnlineStateCode.Online) {
                iconID = R.mipmap.friend_on_line;
            } else if (onlineStateCode == OnlineStateCode.Offline) {
                iconID = R.mipmap.offline;
            } else if (onlineStateCode == OnlineStateCode.Busy) {
                iconID = R.mipmap.busy;
            }
            onlineStateIconImage.setImageResource(iconID);
        }

        // Stored as "group,child" text, so the fourth contact in the first section becomes "0,3";
        // didSelectedWithCellView depends on this format.
        String positon = groupPosition + "," + childPosition;
        holder.itemView.setTag(positon);
    }

    public void updateGroupItems(List<ContactGroup> items) {
        this.groupItems = items;
        this.notifyDataChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        int selectedColor = R.color.cell_selected_color;
        int resetColor = R.color.white;

        // Pressing highlights the row and a cancelled gesture clears it.
        if (action == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(selectedColor);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(resetColor);
        }

        if (action == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(resetColor);

            float x = event.getX();
            float y = event.getY();
            int w = v.getWidth();
            int h = v.getHeight();
            // Selection fires only on a release strictly inside the view, so lifting the finger
            // after sliding off the row only resets the colour.
            if (x > 0 && x < w && y > 0 && y < h) {
                didSelectedWithCellView(v);
            }
        }

        // Consuming every event keeps the later MOVE and UP events coming to this listener.
        return true;
    }

    private void didSelectedWithCellView(View v) {
        String coordinate = (String) v.getTag();
        // Positions here index groupItems directly, unlike ContactGroupAdapter, where group 0 is
        // the extra new-contact group.
        String[] array = StringUtils.split(coordinate, ",");
        int groupPosition = Integer.parseInt(array[0]);
        int childPosition = Integer.parseInt(array[1]);

        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedWithGroupPosition(groupPosition, childPosition);
        }
    }

    public void updateSubscribeEvent() {
        // Rebinds all rows so their online-state icons are read again from OnlineStateManager.
        this.notifyDataChanged();
    }

    /**
     * Returns the adapter's own list reference, not a copy.
     */
    public List<ContactGroup> getGroupItems() {
        return groupItems;
    }

}
