package com.ixvenia.rejoapplication.support;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;

import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * Test set-up: the user pairs a (female) toy from Main's Home tab as a user does: the connect
 * button opens AddDeviceActivity, the toy shows up in its scan, its row's connect button is tapped.
 */
public final class PairedToy {

    private PairedToy() {
    }

    public static ToyDevice pair(Activity main, String name, int deviceId) throws Exception {
        ToyDevice toy = new ToyDevice(name, deviceId, 80);
        toy.powerOn();
        main.findViewById(R.id.quit_connect).performClick();
        Activity add = Screens.next();
        RecyclerView list = add.findViewById(R.id.recycle_view);
        if (!Screens.waitFor(() -> list.getAdapter().getItemCount() > 1, 5000)) {
            throw new IllegalStateException("the toy did not show up in the scan");
        }
        Screens.idle(100);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.connect_btn).performClick();
        Screens.idle(100);
        Screens.closeFinished();
        return toy;
    }
}
