/* Stand-in for Firebase Performance Monitoring (firebase-perf, not served by any registry):
   FirebasePerfOkHttpClient. Runs the OkHttp call; no timing is recorded. */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
