/*
 * Walks folders recursively: sizeOf sums file lengths for computeSize, which prints the total in
 * 1024-based units, and deleteContents empties the internal cache folder but keeps the folder
 * itself.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/** Clears the app cache and reports folder sizes as text. */
public class CacheUtil {

    /** Deletes everything inside the app's cache folder. */
    public static void clear(Context context) {
        deleteContents(context.getCacheDir());
    }

    /** The combined size of both folders, e.g. "0.0KB", "1.2MB" or "1.0GB". */
    public static String computeSize(File first, File second) {
        return formatSize(sizeOf(first) + sizeOf(second));
    }

    private static long sizeOf(File file) {
        // A null or missing folder counts as 0, so a null getExternalCacheDir() result can be
        // passed in.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null on an I/O error or when access is denied, and such a folder
        // counts as empty.
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Children are emptied first, because File.delete fails on a folder that isn't
                // empty.
                deleteContents(child);
            }
            child.delete();
        }
    }

    private static String formatSize(long bytes) {
        // Worked example: 1,572,864 bytes is 1536 KB, which goes past the KB branch and prints
        // "1.5MB". Locale.US keeps a dot as the decimal mark on every device.
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024.0);
    }
}
