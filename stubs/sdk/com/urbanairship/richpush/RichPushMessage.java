/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): RichPushMessage, one message of
   the inbox, as fetched from the Airship device API. */
package com.urbanairship.richpush;

import android.os.Bundle;

public class RichPushMessage {

    private final RichPushInbox inbox;
    private final String messageId;
    private final String title;
    private final long sentDateMS;
    private final Bundle extras;
    private volatile boolean read;

    RichPushMessage(RichPushInbox inbox, String messageId, String title, long sentDateMS, boolean read,
            Bundle extras) {
        this.inbox = inbox;
        this.messageId = messageId;
        this.title = title;
        this.sentDateMS = sentDateMS;
        this.read = read;
        this.extras = extras;
    }

    public long getSentDateMS() {
        return sentDateMS;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        if (!read) {
            read = true;
            inbox.onMessageRead(messageId);
        }
    }

    public Bundle getExtras() {
        return new Bundle(extras);
    }
}
