package com.raldero.appfinder.helper;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    /** The text of an asset file, or an empty string when it cannot be read. */
    public static String readAsset(Context context, String fileName) {
        // Try-with-resources closes the stream on both paths; a read failure is logged and yields
        // an empty string, never null.
        try (InputStream in = context.getAssets().open(fileName)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
