// Stand-in for changnoi's CacheObj: a key -> entry map of the HTTP cache, saved to a file in the app's files
// folder so that it outlives the run.
package com.changnoi.mobile.android.util.file;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class CacheObj {
    private final File file;
    private final HashMap<String, HashMap<String, String>> entries;

    public CacheObj(Context context, String name) {
        file = new File(context.getFilesDir(), name);
        entries = load(file);
    }

    public synchronized Object get(String key) {
        return entries.get(key);
    }

    /** Keeps the entry; with save set the whole cache is written to its file at once. */
    public synchronized void put(String key, HashMap<String, String> value, boolean save) {
        entries.put(key, value);
        if (!save) return;
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(entries);
        } catch (Exception e) {
            Log.w("CacheObj", "cache not saved: " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, HashMap<String, String>> load(File file) {
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (HashMap<String, HashMap<String, String>>) in.readObject();
            } catch (Exception e) {
                Log.w("CacheObj", "cache unreadable, starting empty: " + file, e);
            }
        }
        return new HashMap<String, HashMap<String, String>>();
    }
}
