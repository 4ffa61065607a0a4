/* Stand-in for comScore Analytics, 5.x API (audience measurement; only the 6.x line is served, and
 * the app calls the 5.x API): the entry point, all static. It holds one Configuration; start() is
 * accepted and sends nothing (no network). */
package com.comscore;

import android.content.Context;

public class Analytics {
    private static final Configuration configuration = new Configuration();

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
    }
}
