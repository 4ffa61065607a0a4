/* Stand-in for the Chartbeat Android SDK (reader analytics; not served by any registry): the
 * tracker, all static. It sends nothing (no network). setupTracker sets it up; didInit() throws
 * IllegalStateException until then, which the app relies on. The tracking calls are accepted and
 * dropped. */
package com.chartbeat.androidsdk;

import android.content.Context;

public class Tracker {
    private static boolean setUp;

    public static void setupTracker(String accountId, String domain, Context context) {
        setUp = true;
    }

    public static void didInit() {
        if (!setUp) {
            throw new IllegalStateException("Chartbeat tracker is not set up: call setupTracker first");
        }
    }

    public static void trackView(Context context, String viewId, String viewTitle) {
    }

    public static void setSections(String sections) {
    }

    public static void setAuthors(String authors) {
    }

    public static void setPushReferrer(String pushReferrer) {
    }

    public static void userInteracted() {
    }

    public static void userLeftView(String viewId) {
    }
}
