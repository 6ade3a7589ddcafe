/*
 * Builds an about screen on a grouped RecyclerView adapter. Group 0 holds one child showing the
 * app version and has an empty footer; group 1 holds plain title cells whose text comes from
 * items. Group 1 is reported only after updateItems has supplied a non-null list. Each title cell
 * highlights while pressed and goes back to white on release or cancel. A release inside the cell
 * turns the cell's string tag back into its child index and passes it to cellSelectedListener.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;

import java.util.List;

public class AboutAdapter extends GroupedRecyclerViewAdapter implements View.OnTouchListener {

    /**
     * sections:
     * 0: header (app info)
     * 1: cells
     */

    private Context mContext;
    /**
     * Titles for the group 1 cells, indexed by child position; while null, getGroupCount hides
     * group 1.
     */
    private List<String> items;
    /**
     * Public and possibly null; when it is null, selections are dropped without a callback.
     */
    public CellSelectedListener cellSelectedListener;

    /**
     * Child view types returned by getChildViewType and turned into layouts by getChildLayout.
     */
    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMAL = 1;

    public AboutAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public AboutAdapter(Context context, boolean isSticky) {
        super(context, isSticky);
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        // The second group exists only once items is set, so no title cell is bound before there
        // is a list to read from.
        if (items != null) {
            return 2;
        }
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            return 1;
        }
        // Group 1 reports three children whatever the size of items, so items must hold at least
        // three strings or onBindChildViewHolder throws IndexOutOfBoundsException.
        return 3;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
        return super.getHeaderViewType(groupPosition);
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return 0;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        // Only group 0 gets a footer, inflated from view_empty through getFooterLayout.
        return groupPosition == 0;
    }

    @Override
    public int getFooterViewType(int groupPosition) {
        return super.getFooterViewType(groupPosition);
    }

    @Override
    public int getFooterLayout(int viewType) {
        return R.layout.view_empty;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        // Maps group 1 to items[0], e.g. groupPosition 1 reads items.get(0).
        if (groupPosition >= 1) {
            TextView tv = holder.itemView.findViewById(R.id.section_title);
            String title = items.get(groupPosition - 1);
            tv.setText(title);
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_NORMAL;
    }

    @Override
    public int getChildLayout(int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return R.layout.cell_about_head;
        }
        return R.layout.cell_common;
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            TextView versionTV = holder.itemView.findViewById(R.id.version);
            // Prefixes the version name with "v ", so version name 1.2 shows as "v 1.2".
            versionTV.setText("v " + CommonUtil.getVersionName(mContext));
        } else {
            // Sets white on every bind, so a recycled cell does not keep the pressed color from an
            // earlier touch.
            holder.itemView.setBackgroundColor(Color.WHITE);
            TextView title = holder.itemView.findViewById(R.id.cell_title);
            title.setText(items.get(childPosition));

            // The tag stores the child position as a string, e.g. child 2 gets "2";
            // didSelectedWithCellView parses it back into the index it reports.
            holder.itemView.setOnTouchListener(this);
            String tag = "" + childPosition;
            holder.itemView.setTag(tag);
        }
    }

    public void updateItems(List<String> itemList) {
        items = itemList;
        // The grouped adapter's refresh, which makes the list ask again for the group count that
        // now depends on items.
        notifyDataChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // selected
            v.setBackgroundResource(R.color.cell_selected_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.color.white);
        }

        if (action == MotionEvent.ACTION_UP) {    // unselected
            v.setBackgroundResource(R.color.white);
            // released inside the cell
            float touchX = event.getX();
            float touchY = event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            // The bounds are strict, so a release dragged out of the cell does not select it; e.g.
            // width 300 and a release at x 310 gives no callback.
            if (touchX > 0 && touchX < width && touchY > 0 && touchY < height) {
                didSelectedWithCellView(v);
            }
        }

        // Returning true consumes ACTION_DOWN, which Android needs before it delivers the later
        // CANCEL and UP events of the gesture to this listener.
        return true;
    }

    private void didSelectedWithCellView(View v) {
        // The tag was set in onBindChildViewHolder, e.g. "1" parses to index 1; any view without a
        // numeric tag would throw here.
        String tag = (String) v.getTag();
        int index = Integer.parseInt(tag);
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(index);
        }
    }
}
