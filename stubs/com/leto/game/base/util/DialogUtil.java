// Stand-in for the outside library com.leto.game.base, which no registry serves: only what this library calls.
package com.leto.game.base.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DialogUtil {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;

    public static void showDialog(Context context, String message) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * 可在任意线程调用
     */
    public static void dismissDialog() {
        HANDLER.post(DialogUtil::dismiss);
    }

    private static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
