// Stand-in for the outside library com.leto.game.base, which no registry serves: only what this library calls.
package com.leto.game.base.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static String readContent(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * @return false 无内容或写入失败
     */
    public static boolean write(File file, String content, String charset) {
        if (content == null) {
            return false;
        }
        try {
            Files.write(file.toPath(), content.getBytes(Charset.forName(charset)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
