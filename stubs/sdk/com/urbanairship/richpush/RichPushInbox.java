/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): RichPushInbox, the message
   center inbox. fetchMessages reads the channel's messages from the Airship device API (the config's
   deviceUrl: GET api/user/messages?channel_id=ID, answered as {"messages": [{"message_id", "title",
   "message_sent" (yyyy-MM-dd HH:mm:ss, UTC), "unread", "extra": {...}}]}) on a background thread and
   reports to its callback on the main thread. Read and deleted messages are remembered on the device, so
   a deleted message does not come back with the next fetch. A push carrying an inbox message id
   ("_uamid") starts a fetch. Listeners are told of every change on the main thread. */
package com.urbanairship.richpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushListener;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RichPushInbox {

    private static final String EXTRA_MESSAGE_ID = "_uamid";
    private static final String PREFERENCES_NAME = "com.urbanairship.richpush";
    private static final String KEY_READ = "read_message_ids";
    private static final String KEY_DELETED = "deleted_message_ids";

    public interface Listener {
        void onInboxUpdated();
    }

    public interface FetchMessagesCallback {
        void onFinished(boolean success);
    }

    private final Map<String, RichPushMessage> messages = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    private final AirshipConfigOptions configOptions;
    private final AirshipChannel channel;
    private final OkHttpClient client = new OkHttpClient();

    /** Created by UAirship.takeOff. */
    public RichPushInbox(Context context, AirshipConfigOptions configOptions, AirshipChannel channel,
            PushManager pushManager) {
        this.configOptions = configOptions;
        this.channel = channel;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        pushManager.addPushListener(new PushListener() {
            @Override
            public void onPushReceived(PushMessage message, boolean notificationPosted) {
                String messageId = message.getPushBundle().getString(EXTRA_MESSAGE_ID);
                if (messageId != null && !messageId.isEmpty()) {
                    fetchMessages();
                }
            }
        });
    }

    public void fetchMessages() {
        fetchMessages(null);
    }

    public void fetchMessages(final FetchMessagesCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = fetch();
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(success);
                        }
                    });
                }
            }
        }, "RichPushInbox fetch").start();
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

    /**
     * Deletion is only recorded in this stub's shared preferences and is never sent to the server,
     * unlike Airship's inbox, which also syncs deleted messages to the server in the background.
     */
    public void deleteMessages(Set<String> messageIds) {
        boolean changed;
        synchronized (this) {
            changed = messages.keySet().removeAll(new HashSet<>(messageIds));
            remember(KEY_DELETED, messageIds);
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

    /**
     * In this stub the read state likewise stays only on the device, whereas Airship's inbox also
     * reports messages marked read to the server.
     */
    void onMessageRead(String messageId) {
        synchronized (this) {
            remember(KEY_READ, Collections.singleton(messageId));
        }
        notifyListeners();
    }

    /** Replaces the messages with the server's, less the deleted ones; tells the listeners when that changes them. */
    private boolean fetch() {
        Map<String, RichPushMessage> fetched = new LinkedHashMap<>();
        Request request = new Request.Builder()
                .url(configOptions.deviceUrl + "api/user/messages?channel_id=" + channel.getId())
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            JSONArray list = new JSONObject(response.body().string()).getJSONArray("messages");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Set<String> read = preferences.getStringSet(KEY_READ, Collections.<String>emptySet());
            Set<String> deleted = preferences.getStringSet(KEY_DELETED, Collections.<String>emptySet());
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String messageId = item.getString("message_id");
                if (deleted.contains(messageId)) {
                    continue;
                }
                Bundle extras = new Bundle();
                JSONObject extra = item.optJSONObject("extra");
                if (extra != null) {
                    for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        extras.putString(key, extra.getString(key));
                    }
                }
                boolean isRead = read.contains(messageId) || !item.optBoolean("unread", true);
                fetched.put(messageId, new RichPushMessage(this, messageId, item.optString("title"),
                        format.parse(item.getString("message_sent")).getTime(), isRead, extras));
            }
        } catch (Exception e) {
            return false;
        }
        boolean changed;
        synchronized (this) {
            changed = !fetched.keySet().equals(messages.keySet());
            for (RichPushMessage message : fetched.values()) {
                RichPushMessage old = messages.get(message.getMessageId());
                changed |= old != null && old.isRead() != message.isRead();
            }
            messages.clear();
            messages.putAll(fetched);
        }
        if (changed) {
            notifyListeners();
        }
        return true;
    }

    private void remember(String key, Set<String> messageIds) {
        Set<String> ids = new HashSet<>(preferences.getStringSet(key, Collections.<String>emptySet()));
        ids.addAll(messageIds);
        preferences.edit().putStringSet(key, ids).apply();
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
