/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): RichPushMessage, one message of
   the in-memory inbox. */
package com.urbanairship.richpush;

import android.os.Bundle;

public class RichPushMessage {

    private final RichPushInbox inbox;
    private final String messageId;
    private final long sentDateMS;
    private final Bundle extras;
    private volatile boolean read;

    RichPushMessage(RichPushInbox inbox, String messageId, long sentDateMS, Bundle extras) {
        this.inbox = inbox;
        this.messageId = messageId;
        this.sentDateMS = sentDateMS;
        this.extras = extras;
    }

    public long getSentDateMS() {
        return sentDateMS;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        if (!read) {
            read = true;
            inbox.onMessageRead();
        }
    }

    public Bundle getExtras() {
        return new Bundle(extras);
    }
}
