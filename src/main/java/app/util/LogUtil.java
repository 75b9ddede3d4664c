/*
 * Two static helpers: one wraps text in a new StringBuilder, and the other builds a path in the
 * temporary directory from unique + "_" + name.
 */
package app.util;

import java.io.File;

/** Log text and file path helpers. */
public class LogUtil {

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /** A path for a new file in the temporary directory (the app's cache directory on Android). */
    public static String filePath(String name, String unique) {
        // For example, name "fw.bin" and unique "42" give <tmpdir>/42_fw.bin; the file itself is
        // not created.
        return new File(System.getProperty("java.io.tmpdir"), unique + "_" + name).getPath();
    }
}
