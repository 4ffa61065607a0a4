/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): AirshipChannel. The channel id
   and the tags are kept in SharedPreferences on the device; nothing is sent to a server. */
package com.urbanairship.channel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AirshipChannel {

    private static final String PREFERENCES_NAME = "com.urbanairship.channel";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_TAGS = "channel_tags";

    private final SharedPreferences preferences;
    private final List<AirshipChannelListener> listeners = new CopyOnWriteArrayList<>();

    /** Created by UAirship.takeOff. */
    public AirshipChannel(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The channel id is a random UUID made here on first construction and kept, unlike
        // Airship, whose id comes from its server at registration (getId is null until then);
        // onChannelCreated is never called.
        if (preferences.getString(KEY_CHANNEL_ID, null) == null) {
            preferences.edit().putString(KEY_CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public String getId() {
        return preferences.getString(KEY_CHANNEL_ID, null);
    }

    public synchronized Set<String> getTags() {
        return new HashSet<>(preferences.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    public void addChannelListener(AirshipChannelListener listener) {
        listeners.add(listener);
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    synchronized void applyTagChanges(List<String> tagsToAdd, List<String> tagsToRemove) {
        Set<String> tags = getTags();
        tags.removeAll(tagsToRemove);
        tags.addAll(tagsToAdd);
        preferences.edit().putStringSet(KEY_TAGS, tags).apply();
        for (AirshipChannelListener listener : listeners) {
            listener.onChannelUpdated(getId());
        }
    }
}
