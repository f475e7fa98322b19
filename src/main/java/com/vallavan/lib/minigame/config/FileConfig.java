/*
 * Gives the absolute path of a file named name directly under filesDir; the tests pass the MD5 of
 * the download URL.
 */
package com.vallavan.lib.minigame.config;

import android.content.Context;

import java.io.File;

public class FileConfig {
    /**
     * 下载的游戏 zip 保存路径
     */
    public static String getDefaultSaveFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }
}
