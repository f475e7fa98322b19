/*
 * Builds the unpack folder for a game, <filesDir>/minigame/<gameId>, without creating it.
 */
package com.vallavan.lib.leto.utils;

import android.content.Context;

import java.io.File;

public class StorageUtil {
    /**
     * 游戏解压后的目录
     */
    public static File getMiniAppSourceDir(Context context, String gameId) {
        return new File(new File(context.getFilesDir(), "minigame"), gameId);
    }
}
