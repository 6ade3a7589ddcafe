package com.ixvenia.rejoapplication.support;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Manager.SettingManager;

import org.robolectric.RuntimeEnvironment;

import standin.start.Screens;

/** Test paths from the app's start to a screen, and a finger's tap on a list row. */
public final class Paths {

    private Paths() {
    }

    /** A phone that logged in before and agreed to the privacy terms: the launch routes to Login; returns it. */
    public static Activity login() throws Exception {
        Screens.prepare();
        SettingManager.getInstance().setHasUserLogined(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
                .putBoolean("has-show-privacy", true).commit();
        Screens.launch();
        Screens.idle(3100);
        return Screens.next();
    }

    /** Launches the app as the signed-in user, opens the Me tab and its settings item; returns SettingActivity. */
    public static Activity settings(String user, boolean male) throws Exception {
        Screens.prepare();
        Session.signedIn(user, male);
        Screens.launch();
        Screens.idle(3100);
        Activity main = Screens.next();
        main.findViewById(R.id.tab_item4).performClick();
        Screens.idle(100);
        main.findViewById(R.id.menu_setting).performClick();
        Activity settings = Screens.next();
        Screens.idle(100);
        return settings;
    }

    /** Down and up inside the row at position of the screen's recycle_view, as a finger taps it. */
    public static void tapRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        list.scrollToPosition(position);
        Screens.idle(50);
        Ui.tap(list.getLayoutManager().findViewByPosition(position));
        Screens.idle(50);
    }
}
