/*
 * Writes a bitmap to a PNG file and reports whether it succeeded. toFile2 first makes the parent
 * folder and removes any existing file, then calls toFile. Failures return false instead of
 * throwing.
 */
package com.tk.daka0401.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves bitmaps as PNG files. The bitmap is never recycled: callers keep showing or caching it.
 */
public class BitmapUtils {

    /**
     * Writes the bitmap to file and returns true when the whole image was written.
     */
    public static boolean toFile(Bitmap bitmap, File file) {
        // Returns false without creating or touching the file.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect; the result is compress's
            // own success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed even when compress returns false; an error during close does
            // not change the result.
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Like toFile, for files that are rewritten: makes the folder if needed and replaces an older
     * file of the same name.
     */
    public static boolean toFile2(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The results of mkdirs and delete are not checked; a folder that still cannot be
            // written to shows up as toFile returning false.
            dir.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        return toFile(bitmap, file);
    }
}
