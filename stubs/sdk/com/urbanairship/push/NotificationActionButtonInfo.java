/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): NotificationActionButtonInfo, the
   button of a notification action. The stand-in posts no notification buttons, so it never makes one. */
package com.urbanairship.push;

public class NotificationActionButtonInfo {

    private final String buttonId;

    NotificationActionButtonInfo(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }
}
