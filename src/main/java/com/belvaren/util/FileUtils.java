package com.belvaren.util;

import java.io.File;

/**
 * File helpers used by the CM service.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with everything below it. Failures are ignored.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
