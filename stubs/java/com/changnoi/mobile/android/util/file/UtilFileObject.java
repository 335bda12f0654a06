// Stand-in for changnoi's UtilFileObject: one file read and written as UTF-8 text.
package com.changnoi.mobile.android.util.file;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UtilFileObject {
    private final File file;

    public UtilFileObject(String path) {
        file = new File(path);
    }

    /** The file's text, or null when it cannot be read. */
    public Object read() {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w("UtilFileObject", "cannot read " + file, e);
            return null;
        }
    }

    /** Writes the text, making missing parent folders; true when it was written. */
    public boolean write(String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.w("UtilFileObject", "cannot write " + file, e);
            return false;
        }
    }
}
