/*
 * DiskCache stores each Entry as a Gson JSON file named by its key, in a "xianyuoverseas" folder
 * under the app cache directory. put writes at most once per key. get scans the folder for file
 * names that contain the key minus its last 10 characters, and decodes each match into a map from
 * file name to Entry. remove deletes one file and clear deletes them all. Only put and get are
 * synchronized on the instance.
 */
package com.dormefen.sdk.abroadlib.event.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据存储到磁盘
 */

public class DiskCache implements Cache {
    private Map<String, Entry> mCacheRequests = new LinkedHashMap<>();
    private File mRootDir;


    public DiskCache(Context context) {
        // The folder is created here so that put can open files inside it without checking again.
        mRootDir = new File(context.getCacheDir().getAbsolutePath(), "xianyuoverseas");
        if (!mRootDir.exists()) {
            mRootDir.mkdir();
        }
    }

    @Override
    public synchronized void put(String key, Entry newEntry) {
        File file = getFileForKey(key);
        // An existing file means the key is already stored, so the first entry written for a key
        // is kept and later ones are dropped.
        if (file.exists()) {
            return;
        }
        Gson gson = new Gson();
        String value = gson.toJson(newEntry);

        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            // getBytes() and the later os.toString() both use the platform default charset, so
            // writing and reading agree.
            os.write(value.getBytes());
            os.close();
        } catch (IOException e) {
            // Deleting a partly written file stops the exists check above from blocking a retry
            // with the same key.
            file.delete();
            return;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public synchronized Map<String, Entry> get(String key) {
        Map<String, Entry> map = new LinkedHashMap<>();
        File[] fileList = mRootDir.listFiles();
        // An empty or unlistable folder gives null, not an empty map, so callers must handle null.
        if (fileList == null || fileList.length == 0) {
            return null;
        }
        // The prefix is the key without its last 10 characters, for example "purchase_0123456789"
        // (19 characters) gives "purchase_". Keys of 10 characters or fewer give "" and so null.
        String keyPrefix = getFileNameForKey(key);
        if (TextUtils.isEmpty(keyPrefix)) {
            return null;
        }
        for (File file : fileList) {
            // contains, not startsWith, so the prefix may match anywhere in a name. The full file
            // name is the map key, so it can be passed straight to remove.
            if (file.getName().contains(keyPrefix)) {
                Entry entry = getEntryForKey(file.getName());
                map.put(file.getName(), entry);
            }
        }
        return map;
    }

    private Entry getEntryForKey(String key) {
        File file = getFileForKey(key);
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream os = null;
        BufferedInputStream is = null;
        try {
            os = new ByteArrayOutputStream();
            is = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[1024];
            int offset;
            while ((offset = is.read(buf)) != -1) {
                os.write(buf, 0, offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
        // If reading failed partway, whatever bytes were read are still parsed.
        String data = os.toString();
        return new Gson().fromJson(data, Entry.class);
    }


    @Override
    public void remove(String key) {
        File file = getFileForKey(key);
        // delete returns false when the file is missing or cannot be removed; either case is only
        // logged.
        if (!file.delete()) {
            Log.d("dormefen", "clean up failed " + key);
        }
    }

    @Override
    public void clear() {
        File[] fileList = mRootDir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                file.delete();
            }
        }
    }

    private File getFileForKey(String key) {
        // The key is used directly as the file name, so it must be a valid single file name.
        return new File(mRootDir, key);
    }

    private String getFileNameForKey(String key) {
        int len = key.length();
        if (len <= 10) {
            return "";
        }
        return key.substring(0, key.length() - 10);
    }
}
