// Stand-in for the unserved GroupedRecyclerViewAdapter library
// (com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter): a RecyclerView adapter
// that lays groups out as [header] children [footer], in group order, from the subclass's
// counts, and maps each position back to its group and child for view types, layouts and binding.
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens groups into adapter positions: each group's shape {header 0/1, child count, footer 0/1}
 * is read from the subclass and cached until notifyDataChanged rebuilds it or an onChanged
 * notification clears it. getItemCount, locate and binding all walk that cached shape. For
 * example, shapes {1,2,0} and {0,1,1} give 5 rows, and position 3 falls in group 1 at offset 0,
 * which is its first child because that group has no header. getItemViewType hands RecyclerView
 * indexes into a list of (kind, subclass type) pairs, and onCreateViewHolder looks these up to
 * pick the header, footer or child layout. notifyChildChanged and notifyGroupRemoved send a narrow
 * notification only when the rebuilt shape is what that change predicts; otherwise they redraw
 * everything.
 */
public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int TYPE_HEADER = -1001;
    public static final int TYPE_FOOTER = -1002;
    public static final int TYPE_CHILD = -1003;

    private static final int KIND_HEADER = 0;
    private static final int KIND_CHILD = 1;
    private static final int KIND_FOOTER = 2;

    private final Context context;
    /** Groups as last told to the RecyclerView: {has header 0/1, children, has footer 0/1}. */
    private List<int[]> structures;
    /** (kind, the subclass's view type) pairs; the index is the view type given to RecyclerView. */
    private final List<int[]> viewTypes = new ArrayList<>();

    public GroupedRecyclerViewAdapter(Context context) {
        this(context, false);
    }

    /** useBinding asks the library for data-binding layouts; this stand-in inflates plain views. */
    public GroupedRecyclerViewAdapter(Context context, boolean useBinding) {
        this.context = context;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                structures = null;
            }
        });
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public int getHeaderViewType(int groupPosition) {
        return TYPE_HEADER;
    }

    public int getFooterViewType(int groupPosition) {
        return TYPE_FOOTER;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return TYPE_CHILD;
    }

    private List<int[]> buildStructures() {
        List<int[]> list = new ArrayList<>();
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            list.add(new int[]{hasHeader(group) ? 1 : 0, getChildrenCount(group), hasFooter(group) ? 1 : 0});
        }
        return list;
    }

    private List<int[]> structures() {
        if (structures == null) {
            structures = buildStructures();
        }
        return structures;
    }

    private static int groupSize(int[] structure) {
        return structure[0] + structure[1] + structure[2];
    }

    private static int groupStart(List<int[]> list, int groupPosition) {
        int start = 0;
        for (int group = 0; group < groupPosition; group++) {
            start += groupSize(list.get(group));
        }
        return start;
    }

    private static boolean same(List<int[]> a, List<int[]> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            int[] x = a.get(i);
            int[] y = b.get(i);
            if (x[0] != y[0] || x[1] != y[1] || x[2] != y[2]) {
                return false;
            }
        }
        return true;
    }

    /** {kind, group, child} of an adapter position; child is -1 for headers and footers. */
    private int[] locate(int position) {
        List<int[]> list = structures();
        int start = 0;
        for (int group = 0; group < list.size(); group++) {
            int[] structure = list.get(group);
            int size = groupSize(structure);
            if (position < start + size) {
                int offset = position - start;
                if (structure[0] == 1 && offset == 0) {
                    return new int[]{KIND_HEADER, group, -1};
                }
                int child = offset - structure[0];
                if (child < structure[1]) {
                    return new int[]{KIND_CHILD, group, child};
                }
                return new int[]{KIND_FOOTER, group, -1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + start);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int[] structure : structures()) {
            count += groupSize(structure);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        int type;
        if (place[0] == KIND_HEADER) {
            type = getHeaderViewType(place[1]);
        } else if (place[0] == KIND_FOOTER) {
            type = getFooterViewType(place[1]);
        } else {
            type = getChildViewType(place[1], place[2]);
        }
        for (int i = 0; i < viewTypes.size(); i++) {
            int[] pair = viewTypes.get(i);
            if (pair[0] == place[0] && pair[1] == type) {
                return i;
            }
        }
        viewTypes.add(new int[]{place[0], type});
        return viewTypes.size() - 1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int[] pair = viewTypes.get(viewType);
        int layout;
        if (pair[0] == KIND_HEADER) {
            layout = getHeaderLayout(pair[1]);
        } else if (pair[0] == KIND_FOOTER) {
            layout = getFooterLayout(pair[1]);
        } else {
            layout = getChildLayout(pair[1]);
        }
        Context inflateContext = context != null ? context : parent.getContext();
        View view = LayoutInflater.from(inflateContext).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int[] place = locate(position);
        if (place[0] == KIND_HEADER) {
            onBindHeaderViewHolder(holder, place[1]);
        } else if (place[0] == KIND_FOOTER) {
            onBindFooterViewHolder(holder, place[1]);
        } else {
            onBindChildViewHolder(holder, place[1], place[2]);
        }
    }

    /** Re-reads every group and redraws the list. */
    public void notifyDataChanged() {
        structures = buildStructures();
        notifyDataSetChanged();
    }

    /**
     * Redraws one child. If the groups no longer have the shape the list shows, the whole list is
     * redrawn instead.
     */
    public void notifyChildChanged(int groupPosition, int childPosition) {
        List<int[]> old = structures();
        List<int[]> now = buildStructures();
        if (same(old, now) && groupPosition < old.size() && childPosition < old.get(groupPosition)[1]) {
            int[] structure = old.get(groupPosition);
            notifyItemChanged(groupStart(old, groupPosition) + structure[0] + childPosition);
        } else {
            notifyDataChanged();
        }
    }

    /**
     * Removes a group that the data no longer has, its header, children and footer; any other
     * change redraws the list.
     */
    public void notifyGroupRemoved(int groupPosition) {
        List<int[]> old = structures();
        List<int[]> now = buildStructures();
        if (groupPosition >= old.size()) {
            notifyDataChanged();
            return;
        }
        int[] removed = old.get(groupPosition);
        List<int[]> groupGone = new ArrayList<>(old);
        groupGone.remove(groupPosition);
        int start = groupStart(old, groupPosition);
        if (same(now, groupGone)) {
            structures = now;
            notifyItemRangeRemoved(start, groupSize(removed));
        } else {
            notifyDataChanged();
        }
    }
}
