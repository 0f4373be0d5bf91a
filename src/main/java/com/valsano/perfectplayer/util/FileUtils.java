/*
 * Accepts a path only when it is non-null, non-empty and absolute, without checking that it
 * exists.
 */
package com.valsano.perfectplayer.util;

import java.io.File;

public class FileUtils {
    public static boolean isValidPath(String path) {
        return path != null && path.length() > 0 && new File(path).isAbsolute();
    }
}
