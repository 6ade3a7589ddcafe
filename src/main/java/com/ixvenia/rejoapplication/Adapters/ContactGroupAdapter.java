/*
 * Feeds a grouped RecyclerView with a contact list whose first group is a synthetic "new contact"
 * row, followed by one headed section per ContactGroup. updateGroupItems and updateBadgeCount push
 * data in. The bind methods read groupItems, badgeCount and OnlineStateManager to fill rows, tag
 * each row with its group and child position, and register the adapter as the row's touch
 * listener. onTouch then highlights the row and, on a release inside it, parses the tag back into
 * positions for cellSelectedListener. Layouts and highlight colours follow the male-device setting
 * read at construction.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.ContactGroup;
import com.ixvenia.rejoapplication.Interfaces.GroupedCellSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateManager;
import com.ixvenia.rejoapplication.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import q.rorbin.badgeview.QBadgeView;

public class ContactGroupAdapter extends GroupedRecyclerViewAdapter implements View.OnTouchListener {
    /**
     * Child view types: VIEW_TYPE_NEW is the single row of group 0 and VIEW_TYPE_USER is every
     * contact row; getChildLayout maps each to a layout.
     */
    static final int VIEW_TYPE_NEW = 2;
    static final int VIEW_TYPE_USER = 3;

    private Context mContext;
    private List<ContactGroup> groupItems;
    public GroupedCellSelectedListener cellSelectedListener;

    /**
     * Last count given to updateBadgeCount, kept so the badge shows it again whenever the
     * new-contact row is rebound.
     */
    private int badgeCount;
    /**
     * Created lazily on the first bind of the new-contact row and reused afterwards; null until
     * then.
     */
    private QBadgeView badgeView;
    /**
     * Read once from SettingManager in the constructors, so a later change of the setting does not
     * affect an existing adapter.
     */
    private boolean isMaleDevice;

    public ContactGroupAdapter(Context context) {
        super(context);
        mContext = context;

        isMaleDevice = SettingManager.IsMaleDevice();
    }

    public ContactGroupAdapter(Context context, boolean isHeaderSticky) {
        super(context, isHeaderSticky);
        mContext = context;

        isMaleDevice = SettingManager.IsMaleDevice();
    }

    @Override
    public int getGroupCount() {
        // One extra group sits in front of the contact groups: with 3 ContactGroups this returns
        // 4, and with no list yet it returns 1 so the new-contact row still shows.
        return groupItems != null ? groupItems.size() + 1 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 always holds exactly one child, the new-contact row; other groups map to
        // groupItems shifted by one, so group 2 reads groupItems.get(1).
        if (groupPosition < 1) {
            return 1;
        } else {
            return groupItems.get(groupPosition - 1).getItems().size();
        }
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // Only the synthetic group 0 is headerless, which puts the new-contact row at adapter
        // position 0.
        if (groupPosition < 1) {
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
        if(isMaleDevice) {
            return R.layout.section_contact_male;
        }else {
            return R.layout.section_contact;
        }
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
        if (viewType == VIEW_TYPE_NEW) {
            if(isMaleDevice) {
                return R.layout.cell_new_contact_male;
            }else {
                return R.layout.cell_new_contact;
            }
        } else {
            if(isMaleDevice) {
                return R.layout.cell_user_contact_male;
            }else {
                return R.layout.cell_user_contact;
            }
        }
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return VIEW_TYPE_NEW;
        } else {
            return VIEW_TYPE_USER;
        }
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        if (groupPosition >= 1) {
            // The header text is the tag of the matching ContactGroup, using the same offset of
            // one.
            TextView titleTv = (TextView) holder.itemView.findViewById(R.id.section_title);
            titleTv.setText(groupItems.get(groupPosition - 1).tag);
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // The badge is bound to its container only once; later rebinds just update its number.
            if (badgeView == null) {
                FrameLayout badgeContainer = (FrameLayout) holder.itemView.findViewById(R.id.badge_container);

                QBadgeView badge = new QBadgeView(mContext);

                badge.bindTarget(badgeContainer);

                badge.setBadgeGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                badge.setGravityOffset(0, 0, true);
                badge.setBadgePadding(3, true);
                badgeView = badge;
            }

            // Applied on every bind, so a count stored by updateBadgeCount before the row existed
            // still appears.
            badgeView.setBadgeNumber(badgeCount);
            holder.itemView.setOnTouchListener(this);
        } else {
            RejoImageView headImage = (RejoImageView) holder.itemView.findViewById(R.id.user_head);
            TextView nameTV = (TextView) holder.itemView.findViewById(R.id.user_name);
            ImageView onlineStateIconImage = (ImageView) holder.itemView.findViewById(R.id.state_logo);

            NimUserInfo info = groupItems.get(groupPosition - 1).getItems().get(childPosition);
            headImage.setThumbnailWithUrl(info.getAvatar(), R.mipmap.avartar_default, 0.5f);

            nameTV.setText(info.getName());
            holder.itemView.setOnTouchListener(this);

            OnlineStateCode onlineStateCode = OnlineStateManager.getInstance().onlineStateCodeForAccount(info.getAccount());
            // Any state other than Online, Offline or Busy, including null, leaves iconID at 0.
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

        // The position is stored as text, so group 2, child 5 becomes "2,5", and
        // didSelectedWithCellView splits it back; both sides must keep this format.
        String positon = groupPosition + "," + childPosition;
        holder.itemView.setTag(positon);
    }

    public void updateGroupItems(List<ContactGroup> items) {
        this.groupItems = items;
        this.notifyDataChanged();
    }

    public void updateBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;

        // Without a badge yet, rebinding position 0 (the new-contact row) lets
        // onBindChildViewHolder create the badge and apply the stored count.
        if (badgeView != null) {
            badgeView.setBadgeNumber(badgeCount);
        } else {
            this.notifyItemChanged(0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        int selectedColor = R.color.cell_selected_color;
        int resetColor = R.color.white;
        if(isMaleDevice) {
            selectedColor = R.color.male_cell_selected_color;
            resetColor = R.color.male_cell_back_color;
        }

        // Pressing highlights the row and a cancelled gesture clears it, so the row is not left
        // highlighted.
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

            // Selection fires only when the finger lifts strictly inside the view's bounds; a
            // release at x = 0, at x = width or outside the row only resets the colour.
            if (x > 0 && x < w && y > 0 && y < h) {
                didSelectedWithCellView(v);
            }
        }

        // Returning true consumes every event of the gesture, so this listener keeps receiving the
        // later MOVE and UP events.
        return true;
    }

    private void didSelectedWithCellView(View v) {
        String coordinate = (String) v.getTag();

        // Group and child come back in the order onBindChildViewHolder wrote them. The group index
        // still counts the synthetic group 0, so a listener indexing groupItems must subtract one.
        String[] array = StringUtils.split(coordinate, ",");
        int groupPosition = Integer.parseInt(array[0]);
        int childPosition = Integer.parseInt(array[1]);

        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedWithGroupPosition(groupPosition, childPosition);
        }
    }

    public void updateSubscribeEvent() {
        // Rebinding all rows makes each contact row query OnlineStateManager again, which
        // refreshes the state icons.
        this.notifyDataChanged();
    }

    /**
     * Returns the list held by the adapter itself, not a copy.
     */
    public List<ContactGroup> getGroupItems() {
        return groupItems;
    }
}
