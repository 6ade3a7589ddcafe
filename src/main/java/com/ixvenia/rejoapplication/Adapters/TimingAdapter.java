/*
 * Shows alarms from a list of AlramInfo. Each row has a morning/afternoon label, a 24-hour time,
 * the alarm name with its weekdays, and an on/off switch. Rows and switches are tagged with the
 * alarm id, not the position. indexOfAlramId maps that id back to a list index, both for taps
 * passed to cellSelectedListener and for switch changes. Toggling a switch updates the AlramInfo
 * in the list, schedules or cancels it through RejoAlramManager, and saves it with AlramDBHelper.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.RejoAlramManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.WeekHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Views of one alarm row; every bind resets all of them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView ampmTextView;
        TextView timeTextView;
        TextView infoTextView;
        Switch aSwitch;
        public ViewHolder(View view) {
            super(view);

            ampmTextView = view.findViewById(R.id.am_pm);
            timeTextView = view.findViewById(R.id.time);
            infoTextView = view.findViewById(R.id.info_title);
            aSwitch = view.findViewById(R.id.alram_on_off);

        }

    }

    /**
     * Receives the list index of a tapped alarm, or -1 if its id is no longer in the list.
     */
    public CellSelectedListener cellSelectedListener;
    private Context mContext;
    public TimingAdapter(Context context) {

        mContext = context;

    }

    /**
     * Consumes every event, so a tap counts only on an ACTION_UP inside the cell's bounds; lifting
     * at y = -5, for example, just clears the highlight.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            view.setBackgroundResource(R.color.cell_selected_color);

        }
        else if (action == MotionEvent.ACTION_CANCEL) {

            view.setBackgroundResource(R.color.white);

        }

        if (action == MotionEvent.ACTION_UP) {

            view.setBackgroundResource(R.color.white);

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            int width = view.getWidth();
            int height = view.getHeight();

            // Only count as a selection if the finger was released inside the cell
            if (x > 0 && x < width && y > 0 && y < height) {

                didSelectedWithCellView(view);

            }

        }

        return true;

    }

    /**
     * The tag is an alarm id, so the index is recomputed from the current list instead of relying
     * on a stored position.
     */
    private void didSelectedWithCellView(View cell) {

        int index = indexOfAlramId((String) cell.getTag());

        CellSelectedListener listener = cellSelectedListener;
        if (listener != null) {

            listener.didSelectedAtIndex(index);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_alram, parent,  false);
        ViewHolder viewHolder = new ViewHolder(view);
        View cell = view.findViewById(R.id.cell_container);
        // Only cell_container, not the whole item view, gets the press highlight and tap handling.
        cell.setOnTouchListener(this);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ViewHolder holder = (ViewHolder)viewHolder;
        TextView ampmTextView = holder.ampmTextView;
        TextView timeTextView = holder.timeTextView;
        TextView infoTextView = holder.infoTextView;
        Switch aSwitch = holder.aSwitch;

        AlramInfo info = items.get(position);

        // localTime is stored in seconds
        Long timeLong = new Long(info.localTime);
        // Unboxing the Long makes this long arithmetic, so 1,700,000,000 s becomes
        // 1,700,000,000,000 ms without int overflow.
        long captureTime = 1000 * timeLong;
        Date captureDate = new Date(captureTime);

        // Hutool's isAM and the formatter below both use the device's default time zone.
        if (DateUtil.isAM(captureDate)) {

            ampmTextView.setText(R.string.Morning);

        }
        else {

            ampmTextView.setText(R.string.Afternoon);

        }

        // "HH" is a 24-hour clock, so 14:30 appears next to the Afternoon label.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String timeString = simpleDateFormat.format(captureDate);
        timeTextView.setText(timeString);

        String weekString = WeekHelper.getWeekString(mContext, info.weekDays);
        infoTextView.setText(info.name + " " + weekString);

        // Detach the listener so a recycled switch does not update the alarm it was bound to before
        aSwitch.setOnCheckedChangeListener(null);

        // A noticeWhenMissed of 1 means on; any other value shows the switch off.
        if (info.noticeWhenMissed == 1) {

            aSwitch.setChecked(true);

        }
        else {

            aSwitch.setChecked(false);

        }

        aSwitch.setOnCheckedChangeListener(this);

        // onCheckedChanged uses this switch tag to find which alarm was toggled.
        aSwitch.setTag(info.alramId);
        holder.itemView.setTag(info.alramId);

    }

    static final int VIEW_TYPE_NORMLA = 0;

    @Override
    public int getItemViewType(int position) {

        return VIEW_TYPE_NORMLA;

    }

    @Override
    public int getItemCount() {

        int itemCount = 0;

        List<AlramInfo> infoList = items;
        if (infoList != null) {

            itemCount += infoList.size();

        }

        return itemCount;

    }

    /**
     * Binding detaches this listener while it sets the switch state, so binding does not rewrite
     * stored values. The AlramInfo is changed in place in items, so getItems sees the new value,
     * and the database row is written after the alarm is scheduled or cancelled.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean on) {

        String tag = (String)compoundButton.getTag();
        int index = indexOfAlramId(tag);

        AlramInfo info = items.get(index);
        boolean _on = on;
        if (_on) {

            info.noticeWhenMissed = 1;
            RejoAlramManager.getInstance().addAlram(info);

        }
        else {

            info.noticeWhenMissed = 0;
            RejoAlramManager.getInstance().cancelAlram(info);

        }

        // A new helper for "alram_table.db" is opened on each toggle.
        AlramDBHelper dbHelper = new AlramDBHelper(mContext, "alram_table.db");
        dbHelper.updateAlram(info);

    }

    /**
     * Null until updateList is called; getItemCount reports 0 until then.
     */
    private List<AlramInfo> items;

    /**
     * Replaces the list reference and redraws every row.
     */
    public void updateList(List<AlramInfo> list) {

        items = list;
        notifyDataSetChanged();

    }

    /**
     * Returns the same list the adapter uses, including any in-place changes made by
     * onCheckedChanged.
     */
    public List<AlramInfo> getItems() {

        return items;

    }

    /**
     * A linear search that returns the first item whose alramId equals the given id, or -1 when
     * none matches; with ids ["a", "b"], "b" gives 1.
     */
    private int indexOfAlramId(String alramId) {

        for (int i = 0 ; i < items.size() ; i++) {

            AlramInfo info = items.get(i);
            String aid = info.alramId;
            if (alramId.equals(aid)) {

                return i;

            }

        }

        return -1;

    }

}
