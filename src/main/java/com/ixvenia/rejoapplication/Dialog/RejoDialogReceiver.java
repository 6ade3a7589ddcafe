/*
 * Keeps a lazily created, shared registry from tag to RejoDialogListener, so a dialog can report
 * which button was pressed to whoever registered that tag. Callers register with addInterface.
 * RejoDialogActivity dispatches through didTriggerAction and then removes the entry. Registering a
 * tag again replaces the earlier listener.
 */
package com.ixvenia.rejoapplication.Dialog;

import java.util.HashMap;
import java.util.Map;

public class RejoDialogReceiver {


    public static final String kHandleControlRequestTag = "kHandleControlRequestTag";
    public static final String kCommonRequestTag = "kCommonRequestTag";

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance.
     */
    private static volatile RejoDialogReceiver singleton;
    private Map itemsMap;

    public static RejoDialogReceiver getInstance() {
        if (singleton == null) {
            synchronized (RejoDialogReceiver.class) {
                if (singleton == null) {
                    singleton = new RejoDialogReceiver();
                }
            }
        }
        return singleton;
    }

    public RejoDialogReceiver() {
        this.itemsMap = new HashMap();
    }

    public void addInterface(RejoDialogListener listener, String tag) {
        this.itemsMap.put(tag, listener);
    }

    public void didTriggerAction(String action, String tag) {
        RejoDialogListener item = (RejoDialogListener) this.itemsMap.get(tag);
        // An unknown or already removed tag makes the dispatch a no-op.
        if (item != null) {
            RejoDialogReceiver.RejoDialogListener receiver = item;
            if (receiver != null) {
                receiver.didTriggerAction(action);
            }
        }
    }

    public void removeInterfaceByTag(String tag) {
        this.itemsMap.remove(tag);
    }

    public interface RejoDialogListener {
        public void didTriggerAction(String option);
    }
}
