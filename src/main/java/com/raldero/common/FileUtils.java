package com.raldero.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /** Copies a file; false when the source is missing or the copy fails. */
    public static boolean copyFile(File source, File target) {
        try {
            org.apache.commons.io.FileUtils.copyFile(source, target);
            return true;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteRecursive(File file) {
        // Deletes a file, or a directory with its contents; failures and a null file are ignored.
        org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /** A named folder in the app's cache dir, created when missing. */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
