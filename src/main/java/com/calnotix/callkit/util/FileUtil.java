/*
 * Writes and reads whole UTF-8 text files by name in the app's private files directory;
 * try-with-resources closes each stream.
 */
package com.calnotix.callkit.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Small text files in the app's private files dir.
 */
public class FileUtil {
    public static void writePrivateFile(Context context, String name, String text) {
        // MODE_PRIVATE replaces any earlier content; a write error is only logged, so the caller
        // can't tell that the write failed.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or can't be read.
     */
    public static String readPrivateFile(Context context, String name) {
        // A missing file throws FileNotFoundException, which is an IOException and so ends in the
        // null below.
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
