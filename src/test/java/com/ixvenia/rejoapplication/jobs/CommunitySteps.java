package com.ixvenia.rejoapplication.jobs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvenia.rejoapplication.AddDeviceActivity;
import com.ixvenia.rejoapplication.R;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Steps a user takes in the community, video and web tests. */
final class CommunitySteps {

    private CommunitySteps() {
    }

    /**
     * The screen tapped last has started AddDeviceActivity: the toy is switched on, shows up in
     * its scan, and its row's connect button is tapped.
     */
    static ToyDevice pairToy(String localName, int deviceId) throws Exception {
        ToyDevice toy = new ToyDevice(localName, deviceId, 80);
        toy.powerOn();
        Activity add = Screens.next();
        if (!(add instanceof AddDeviceActivity)) {
            throw new IllegalStateException("no device screen was started: " + add);
        }
        RecyclerView list = add.findViewById(R.id.recycle_view);
        if (!Screens.waitFor(() -> row(list, 1) != null, 5000)) {
            throw new IllegalStateException("the toy did not show up in the scan");
        }
        row(list, 1).findViewById(R.id.connect_btn).performClick();
        Screens.idle(100);
        return toy;
    }

    /** The list of the community page of this type (the pager builds pages as they come near). */
    static RecyclerView communityList(Activity main, Class<?> pageType) {
        Screens.idle(50);
        ViewGroup pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pageType.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i).findViewById(R.id.recycle_view);
            }
        }
        return null;
    }

    /** The list of the My models page at this index (0 classic, 1 created, 2 downloaded). */
    static RecyclerView myModelsList(Activity myModels, int page) throws Exception {
        Screens.idle(50);
        ViewGroup pager = myModels.findViewById(R.id.viewPager);
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (position.getInt(child.getLayoutParams()) == page) {
                return child.findViewById(R.id.recycle_view);
            }
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String rowText(RecyclerView list, int position, int id) {
        View row = row(list, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The phone runs FileDownloader's download service (which the library declares for a process
     * of its own) in the app's process when the app binds it, as Robolectric brings up no bound
     * service; its storage has room.
     */
    static void downloadService() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        Service service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
    }

    /**
     * The phone's media player: a video from the web (through the app's local proxy or not) plays
     * for durationMs; no decoder runs here, so the length is given.
     */
    static void videoPlayer(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                return String.valueOf(name.get(source)).startsWith("http") ? new ShadowMediaPlayer.MediaInfo(durationMs, 0) : null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The phone gives the screen's video surfaces (SurfaceView, VideoView) their surface, as once they are shown. */
    static void surfacesReady(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfacesReady(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The page in the WebView has loaded (no page runs here: its client hears it as the engine would tell it). */
    static void pageLoaded(WebView web) {
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, page);
        Screens.idle(10);
    }

    /** A finger drawn over the view from one height to another (fractions of its height). */
    static void swipe(View view, float from, float to) {
        float fromY = view.getHeight() * from;
        float toY = view.getHeight() * to;
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            Screens.idle(16);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + i, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 10, toY, 0));
        Screens.idle(500);
    }
}
