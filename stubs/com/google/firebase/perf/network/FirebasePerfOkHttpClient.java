/* Stand-in for Firebase Performance's OkHttp wrapper (not served by any registry here): it runs the call; see README. */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    /** Runs the call and returns its response; no timing is recorded. */
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
