// Stand-in for the NetEase IM server's per-account state: profile, relations, histories, recent list,
// system messages, stored notifications, published events and subscriptions.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Account {
    static class Recent {
        boolean shown;
        int unread;
        long time;
    }

    static class Notice {
        final SystemMessage message;
        boolean unread = true;

        Notice(SystemMessage message) {
            this.message = message;
        }
    }

    final String id;
    String token;
    String name;
    String avatar;
    String email;
    ImClient client;

    final Set<String> friends = new LinkedHashSet<>();
    final Set<String> blacklist = new LinkedHashSet<>();
    final Set<String> muted = new LinkedHashSet<>();
    /** Accounts whose friend request waits for this account's answer. */
    final Set<String> pendingRequests = new LinkedHashSet<>();
    /** Per peer, oldest first. */
    final Map<String, List<StandInMessage>> history = new LinkedHashMap<>();
    final Map<String, Recent> recents = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<CustomNotification> storedNotifications = new ArrayList<>();
    /** eventType -> clientType -> config, only while logged in. */
    final Map<Integer, Map<Integer, String>> published = new HashMap<>();
    final Map<Integer, Integer> publishedValue = new HashMap<>();
    /** eventType -> publisher -> expiry time (ms). */
    final Map<Integer, Map<String, Long>> subscriptions = new HashMap<>();

    Account(String id, String token) {
        this.id = id;
        this.token = token;
    }

    List<StandInMessage> session(String peer) {
        List<StandInMessage> list = history.get(peer);
        if (list == null) {
            list = new ArrayList<>();
            history.put(peer, list);
        }
        return list;
    }

    StandInMessage find(String uuid) {
        for (List<StandInMessage> list : history.values()) {
            for (StandInMessage message : list) {
                if (message.uuid.equals(uuid)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** Stores a copy, replacing one with the same uuid, in time order. */
    void store(StandInMessage message) {
        List<StandInMessage> list = session(message.sessionId);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).uuid.equals(message.uuid)) {
                list.remove(i);
                break;
            }
        }
        // Steps back past later messages, so the copy goes after any of equal time; for example,
        // times 1, 3, 5 plus a new 4 gives index 2.
        int at = list.size();
        while (at > 0 && list.get(at - 1).time > message.time) {
            at--;
        }
        list.add(at, message.copy());
        Recent recent = recent(message.sessionId);
        recent.shown = true;
        recent.time = Math.max(recent.time, message.time);
        if (message.direct == MsgDirectionEnum.In && message.countsUnread()) {
            recent.unread++;
        }
    }

    boolean remove(String uuid) {
        for (List<StandInMessage> list : history.values()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).uuid.equals(uuid)) {
                    list.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    Recent recent(String peer) {
        Recent recent = recents.get(peer);
        if (recent == null) {
            recent = new Recent();
            recents.put(peer, recent);
        }
        return recent;
    }

    int unreadSystemMessages() {
        int count = 0;
        for (Notice notice : notices) {
            if (notice.unread) {
                count++;
            }
        }
        return count;
    }

    /** This account and every account it has dealt with. */
    Set<String> known() {
        Set<String> known = new LinkedHashSet<>();
        known.add(id);
        known.addAll(friends);
        known.addAll(blacklist);
        known.addAll(history.keySet());
        for (Notice notice : notices) {
            known.add(notice.message.getFromAccount());
        }
        return known;
    }
}
