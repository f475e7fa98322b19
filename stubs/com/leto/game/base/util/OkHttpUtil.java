// Stand-in for the outside library com.leto.game.base, which no registry serves: only what this library calls.
package com.leto.game.base.util;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void downLoadFile(Request request, Callback callback) {
        CLIENT.newCall(request).enqueue(callback);
    }
}
