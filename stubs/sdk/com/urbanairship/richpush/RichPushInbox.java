/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): RichPushInbox, the message
   center inbox, held in memory. With no inbox server, a message arrives with a delivered push that
   carries an inbox message id ("_uamid"); its other push data become the message extras. Fetching
   finds nothing new and reports success. Listeners are told of every change on the main thread. */
package com.urbanairship.richpush;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushListener;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {

    private static final String EXTRA_MESSAGE_ID = "_uamid";

    public interface Listener {
        void onInboxUpdated();
    }

    public interface FetchMessagesCallback {
        void onFinished(boolean success);
    }

    private final Map<String, RichPushMessage> messages = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Created by UAirship.takeOff; takes inbox messages from the pushes the push manager delivers. */
    public RichPushInbox(PushManager pushManager) {
        pushManager.addPushListener(new PushListener() {
            @Override
            public void onPushReceived(PushMessage message, boolean notificationPosted) {
                addMessage(message.getPushBundle());
            }
        });
    }

    public void fetchMessages() {
        fetchMessages(null);
    }

    public void fetchMessages(final FetchMessagesCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(true);
                }
            });
        }
    }

    /** Newest first. */
    public synchronized List<RichPushMessage> getMessages() {
        List<RichPushMessage> result = new ArrayList<>(messages.values());
        Collections.sort(result, new Comparator<RichPushMessage>() {
            @Override
            public int compare(RichPushMessage first, RichPushMessage second) {
                return Long.compare(second.getSentDateMS(), first.getSentDateMS());
            }
        });
        return result;
    }

    public synchronized int getCount() {
        return messages.size();
    }

    public synchronized Set<String> getMessageIds() {
        return new HashSet<>(messages.keySet());
    }

    public void deleteMessages(Set<String> messageIds) {
        boolean changed;
        synchronized (this) {
            changed = messages.keySet().removeAll(new HashSet<>(messageIds));
        }
        if (changed) {
            notifyListeners();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void onMessageRead() {
        notifyListeners();
    }

    private void addMessage(Bundle pushBundle) {
        String messageId = pushBundle.getString(EXTRA_MESSAGE_ID);
        if (messageId == null || messageId.isEmpty()) {
            return;
        }
        Bundle extras = new Bundle(pushBundle);
        extras.remove(EXTRA_MESSAGE_ID);
        synchronized (this) {
            if (messages.containsKey(messageId)) {
                return;
            }
            messages.put(messageId, new RichPushMessage(this, messageId, System.currentTimeMillis(), extras));
        }
        notifyListeners();
    }

    private void notifyListeners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onInboxUpdated();
                }
            }
        });
    }
}
