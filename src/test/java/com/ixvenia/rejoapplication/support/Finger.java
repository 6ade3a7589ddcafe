package com.ixvenia.rejoapplication.support;

import android.view.View;

import standin.start.Screens;

/** Test set-up: a finger tap (down, up) in the middle of a view, for rows that act on touch events. */
public final class Finger {

    private Finger() {
    }

    public static void tap(View view) {
        Ui.tap(view);
        Screens.idle(100);
    }
}
