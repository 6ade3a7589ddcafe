/*
 * Shows a battery icon chosen from a running average of reported levels, with at most one icon
 * refresh every five seconds. Both update methods add the level to items, average everything
 * stored, and clear the list once it holds ten readings, so the average covers at most ten
 * readings. While isLock is set, readings still count toward the average but the icon does not
 * change; a delayed task on the main handler clears the lock. The two methods differ only in the
 * icon table used.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

public class BatteryView extends FrameLayout {

    private ImageView batteryLogo;
    private boolean isLock;
    /**
     * Holds levels as decimal strings that getAverage parses back, so only values added by the
     * update methods belong here.
     */
    private List items;

    public BatteryView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BatteryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BatteryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View replaceView = View.inflate(context, R.layout.view_battery, null);
        addView(replaceView);

        batteryLogo = (ImageView)replaceView.findViewById(R.id.battery_logo);
    }

    /**
     * Integer mean that truncates, so readings 45 and 46 sum to 91 and give 45; an empty list
     * gives 0.
     */
    private int getAverage() {
        int total = 0;
        for(int index = 0, count = items.size(); index < count; ++index) {
            total += Integer.parseInt((String)items.get(index));
        }
        return items.size() > 0 ? total / items.size() : 0;
    }

    public void updateBattery(int level) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add("" + level);
        // The average is taken before the clear, so the tenth reading still counts, and the next
        // call starts over with one reading.
        int average = getAverage();
        if (items.size() >= 10) {
            items.clear();
        }

        // Refresh the icon at most once every 5 seconds
        if (isLock == false) {
            isLock = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetLock();
                }
            }, 5000);

            int rid = getImageIdByBattery(average);
            if (rid > 0) {
                batteryLogo.setImageResource(rid);
                batteryLogo.setVisibility(VISIBLE);
            } else {
                batteryLogo.setVisibility(INVISIBLE);
            }
        }
    }

    public void updateBatteryWhite(int level) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add("" + level);
        int average = getAverage();
        if (items.size() >= 10) {
            items.clear();
        }

        if (isLock == false) {
            isLock = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetLock();
                }
            }, 5000);

            int rid = getImageIdByBatteryWhite(average);
            if (rid > 0) {
                batteryLogo.setImageResource(rid);
                batteryLogo.setVisibility(VISIBLE);
            } else {
                batteryLogo.setVisibility(INVISIBLE);
            }
        }
    }



    private void resetLock() {
        isLock = false;
    }

    /**
     * Maps 1–29 to battery1, 30–49 to battery2, 50–79 to battery3 and 80–94 to battery4; 0,
     * negative values and 95 or more all fall to battery5.
     */
    private int getImageIdByBattery(int power) {
        if (power > 0 && power < 30) {
            return R.mipmap.battery1;
        } else if (power >= 30 && power < 50) {
            return R.mipmap.battery2;
        } else if (power >= 50 && power < 80) {
            return R.mipmap.battery3;
        } else if (power >= 80 && power < 95) {
            return R.mipmap.battery4;
        }
        return R.mipmap.battery5;
    }

    /**
     * Uses the same bands as getImageIdByBattery, but only the two lowest bands use white icons.
     */
    private int getImageIdByBatteryWhite(int power) {
        if (power > 0 && power < 30) {
            return R.mipmap.battery1_white;
        } else if (power >= 30 && power < 50) {
            return R.mipmap.battery2_white;
        } else if (power >= 50 && power < 80) {
            return R.mipmap.battery3;
        } else if (power >= 80 && power < 95) {
            return R.mipmap.battery4;
        }
        return R.mipmap.battery5;
    }
}
