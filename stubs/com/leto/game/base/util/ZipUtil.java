// Stand-in for the outside library com.leto.game.base, which no registry serves: only what this library calls.
package com.leto.game.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip entries into a destination folder and returns false on an I/O error or when the
 * stream holds no entries.
 */
public class ZipUtil {
    public static boolean unzipFile(String zipFilePath, String destDir) {
        try {
            return unzipFile(new FileInputStream(zipFilePath), destDir);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return false 不是 zip、没有内容或写入失败
     */
    public static boolean unzipFile(InputStream inputStream, String destDir) {
        boolean found = false;
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                found = true;
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return found;
    }
}
