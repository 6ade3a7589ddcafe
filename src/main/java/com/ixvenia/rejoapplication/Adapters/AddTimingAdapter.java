/*
 * Edits one alarm. Position 0 is a header with a time-zone label and a TimePicker, positions 1
 * onward are rows from cellItems, and an optional footer view comes last. hour and minute are
 * seeded by setTime from epoch seconds, pushed into the picker when the header is built, updated
 * by picker changes, and turned back into epoch seconds by getTime. The setters rely on a fixed
 * row order: cellItems[0] for the sound or model, [1] for week days, [2] for the name. Each setter
 * patches that item's content and refreshes its row. Releasing a tap inside the first row opens a
 * popup menu; releases on other rows go to timingListener.cellClickAtIndex.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.CommonCellItem;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.WeekHelper;

import java.util.Date;
import java.util.List;

public class AddTimingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {

    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_HEADER = 1;
    static final int VIEW_TYPE_FOOTER = 2;

    public interface AddTimingListener {
        void cellClickAtIndex(int index);
        void menuIndexClick(int index);
    }
    private AddTimingListener timingListener;
    /**
     * Kept from setModelInfo; only the model's name is shown, in row 1.
     */
    private ModelInfo modelInfo;
    private List<CommonCellItem> cellItems;
    /**
     * Zero until setTime or the picker sets them, which gives 00:00.
     */
    private int hour;
    private int minute;
    /**
     * When set, adds one extra row at the end, whose holder wraps this same view instance.
     */
    private View mFooterView;
    private TimePicker timePicker;
    /**
     * Read only when the header is created, so updateTimeZone does not change a header that is
     * already shown.
     */
    private String timeZone;
    private TextView timeZoneTV;

    public AddTimingAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_add_timing_header, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
            timeZoneTV = view.findViewById(R.id.time_zone);
            if (timeZone != null) {
                timeZoneTV.setText(timeZone);
            }

            timePicker = view.findViewById(R.id.time_picker);
            // The picker is seeded before its listener is attached, so seeding does not call back
            // into onTimeChanged.
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
            final AddTimingAdapter weakSelf = this;
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    weakSelf.onTimeChanged(view, hourOfDay, minute);
                }
            });
            return holder;
        } else if (viewType == VIEW_TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(mFooterView) { };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_common, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer need no binding; a normal row at position p shows cellItems[p - 1].
        if (getItemViewType(position) == VIEW_TYPE_NORMLA) {
            ViewHolder viewHolder = (ViewHolder) holder;
            TextView titleTV = viewHolder.titleTextView;
            TextView contentTV = viewHolder.contentTextView;

            CommonCellItem item = cellItems.get(position - 1);
            titleTV.setText(item.title);
            contentTV.setText(item.content);

            // The tag holds the adapter position, not the list index; didSelectedWithCellView
            // subtracts 1.
            holder.itemView.setTag("" + position);
            holder.itemView.setOnTouchListener(this);
        }
    }

    @Override
    public int getItemCount() {
        int count = 1;
        if (cellItems != null) {
            count += cellItems.size();
        }
        if (mFooterView != null) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes the last position only when set; e.g. 3 items plus a footer give count
        // 5, with position 4 as the footer.
        int count = getItemCount();
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (position == count - 1) {
            if (mFooterView != null) {
                return VIEW_TYPE_FOOTER;
            }
        }
        return VIEW_TYPE_NORMLA;
    }

    public void updateList(List<CommonCellItem> cellItems) {
        this.cellItems = cellItems;
        notifyDataSetChanged();
    }

    public void setTimingListener(AddTimingListener listener) {
        this.timingListener = listener;
    }

    // MARK: - private api
    private void didSelectedWithCellView(View view) {
        String tag = (String) view.getTag();
        int index = Integer.parseInt(tag);
        // cell list
        index -= 1;
        // 第一个cell是选择声音
        if (index == 0) {
            showChoise(view);
        } else {
            if (timingListener != null) {
                timingListener.cellClickAtIndex(index);
            }
        }
    }

    private void showChoise(View containterView) {
        // the alarm plays a model (0) or a recorded sound (1)
        PopupMenu menu = new PopupMenu(mContext, containterView);
        // The menu item ids, 0 and 1, are passed unchanged to menuIndexClick.
        menu.getMenu().add(0, 0, 0, R.string.Model);
        menu.getMenu().add(0, 1, 1, R.string.Alram_sound);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (timingListener != null) {
                    timingListener.menuIndexClick(item.getItemId());
                }
                return true;
            }
        });
        menu.show();
    }

    public void setModelInfo(ModelInfo info) {
        modelInfo = info;
        // Needs cellItems to be set; cellItems[0] is shown at adapter position 1, hence
        // notifyItemChanged(1).
        CommonCellItem cellItem = cellItems.get(0);
        cellItem.content = info.name;
        notifyItemChanged(1);
    }

    public void setWeekDays(List<String> weekDays) {
        // WeekHelper formats the selected days into the text shown in row 2.
        String weekStr = WeekHelper.getWeekString(mContext, weekDays);
        CommonCellItem cellItem = cellItems.get(1);
        cellItem.content = weekStr;
        notifyItemChanged(2);
    }

    public void setName(String name) {
        CommonCellItem cellItem = cellItems.get(2);
        cellItem.content = name;
        notifyItemChanged(3);
    }

    public void setSoundName(String soundName) {
        CommonCellItem cellItem = cellItems.get(0);
        cellItem.content = soundName;
        notifyItemChanged(1);
    }

    private void onTimeChanged(TimePicker v, int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public long getTime() {
        int hourOfDay = this.hour;
        int minute = this.minute;
        Date date = new Date();
        // Builds today's date at the stored hour and minute, in local time.
        Date timeDate = new Date(date.getYear(), date.getMonth(), date.getDate(), hourOfDay, minute);
        // The next time the clock shows the stored hour and minute (today, or tomorrow when it has
        // passed), as RejoAlramManager schedules it; an alarm without repeat days rings only on
        // this date. Local time, zero seconds, returned in epoch seconds.
        if (!timeDate.after(date)) {
            // Example: at 21:30:15 with a stored 21:30, today's 21:30:00 is not after now, so the
            // result is tomorrow at 21:30; a stored 07:00 at 21:30 also rolls to tomorrow.
            timeDate = new Date(date.getYear(), date.getMonth(), date.getDate() + 1, hourOfDay, minute);
        }
        // Milliseconds times 0.001, truncated by the cast, give whole seconds; e.g. 1000500 ms
        // becomes 1000 s.
        long time = (long) (timeDate.getTime() * 0.001);
        return time;
    }

    public void setTime(long time) {
        Date timeDate;
        // A time of 0 means "not set" and seeds the picker with the current local time.
        if (time == 0) {
            timeDate = new Date();
        } else {
            Long timeLong = new Long(time);
            // Converts seconds to milliseconds; only the local hour and minute are kept.
            timeDate = new Date(timeLong * 1000);
        }
        this.hour = timeDate.getHours();
        this.minute = timeDate.getMinutes();
    }

    public void addFooterView(View footerView) {
        this.mFooterView = footerView;
        // A full refresh, because the item count grows by one for the footer row.
        notifyDataSetChanged();
    }

    public void updateTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView contentTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.cell_title);
            contentTextView = itemView.findViewById(R.id.cell_content);
        }
    }

    private Context mContext;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // selected
            view.setBackgroundResource(R.color.cell_selected_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }
        if (action == MotionEvent.ACTION_UP) {   // unselected
            view.setBackgroundResource(R.color.white);
            // released inside the cell
            float touchX = event.getX();
            float touchY = event.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            // Strict bounds: a release on the edge or outside the row is not treated as a
            // selection.
            if (touchX > 0 && touchX < width && touchY > 0 && touchY < height) {
                didSelectedWithCellView(view);
            }
        }

        // Consuming ACTION_DOWN is what makes Android deliver the later UP and CANCEL events of
        // the gesture here.
        return true;
    }

}
