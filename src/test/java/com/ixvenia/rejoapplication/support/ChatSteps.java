package com.ixvenia.rejoapplication.support;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.Adapters.ConversationListAdapter;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;
import standin.nos.NosServer;
import standin.start.Screens;

/**
 * What the chat tests do as the user (touches, pulls, long presses, screens brought up, answered and
 * closed) and the parts of the phone they need (the IM file store over HTTP, the download service).
 */
public final class ChatSteps {

    private ChatSteps() {
    }

    /** The partner of the backend stand-in's seed users, logged in on its own phone. */
    public static StandInPeer partner() {
        String id = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(id, BackendServer.tokenOf(id), "partner");
        Screens.idle(10);
        return partner;
    }

    /**
     * The phone runs FileDownloader's download service (which the library declares for a process of
     * its own) in the app's process when the app binds it, as Robolectric brings up no bound service.
     */
    private static void downloadService() {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        Service service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
    }

    /**
     * MainActivity up and logged in to IM (the app's account must be signed in), with the IM file
     * store reachable over HTTP and the download service bound in.
     */
    public static MainActivity main() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NosServer.start();
        downloadService();
        MainActivity main = (MainActivity) Screens.show(new Intent(app, MainActivity.class));
        if (!Screens.waitFor(() -> ImServer.get().appClient().account() != null, 3000)) {
            throw new AssertionError("no IM login");
        }
        Screens.idle(10);
        return main;
    }

    /** The next activity the app started, brought up; close() runs its end of life as Back does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next() throws ClassNotFoundException {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A chat with peer opened as the contacts tab opens it. */
    public static ActivityController<ConversationActivity> chat(String peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("sessionId", peer);
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        Screens.idle(10);
        return chat;
    }

    /** The screen's answer (setResult before it finished) handed back to the screen that asked for it. */
    public static void answer(Activity caller, ActivityController<?> asked) {
        Activity done = asked.get();
        if (!done.isFinishing()) {
            throw new AssertionError(done.getClass().getSimpleName() + " did not finish");
        }
        Shadows.shadowOf(caller).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
        close(asked);
    }

    /** The navigation bar's right item (ok, send, ...). */
    public static void navRight(Activity activity) {
        activity.findViewById(com.ixvenia.rejoapplication.R.id.navi_right_text_item).performClick();
        Screens.idle(10);
    }

    /** The list row at this adapter position, scrolled into view. */
    public static View at(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Screens.idle(10);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position);
        }
        return holder.itemView;
    }

    public static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        Screens.idle(10);
    }

    public static List<IMMessage> messages(ConversationActivity chat) {
        return ((ConversationListAdapter) chat.getRecyclerView().getAdapter()).getMessages();
    }

    public static List<String> texts(ConversationActivity chat) {
        List<String> out = new ArrayList<>();
        for (IMMessage message : messages(chat)) {
            out.add(message.getContent());
        }
        return out;
    }

    /** The row (list item) of the message with this uuid: each message is a group of time, message, footer. */
    public static View row(ConversationActivity chat, String uuid) {
        List<IMMessage> shown = messages(chat);
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getUuid().equals(uuid)) {
                return at(chat.getRecyclerView(), i * 3 + 1);
            }
        }
        throw new AssertionError("no row for " + uuid);
    }

    /** The message's bubble (msg_container), which takes the long press. */
    public static View bubble(ConversationActivity chat, String uuid) {
        return findTagged(row(chat, uuid), uuid);
    }

    private static View findTagged(View view, String tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page a user sees: the one laid out at the pager's scroll position. */
    public static View shownPage(View pager) {
        for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
            if (((ViewGroup) pager).getChildAt(i).getLeft() == pager.getScrollX()) {
                return ((ViewGroup) pager).getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A long press on the view, then the item with this id in the menu that pops up. */
    public static void choose(View view, int itemId) {
        view.performLongClick();
        Screens.idle(10);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("no menu popped up");
        }
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                Screens.idle(10);
                return;
            }
        }
        throw new AssertionError("the menu has no such item");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row showing this text. */
    public static View withText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return out.toString();
    }

    public static void tap(View view) {
        Ui.tap(view);
        Screens.idle(10);
    }

    /** A finger pulling the view down from near its top. */
    public static void pull(View layout) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 500; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 101, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 101, 500, 0));
        Screens.idle(10);
    }
}
