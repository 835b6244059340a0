/*
 * Small static helpers for file existence, creation, whole-file UTF-8 read and overwrite, and Java
 * serialization to a single-line Base64 string and back. Read and write swallow failures,
 * returning "" or only logging, and share the private close helper, while the serialization pair
 * passes its errors to the caller.
 */
package com.dormefen.sdk.abroadlib.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileUtil {

    public static boolean isExist(String path) {
        return new File(path).exists();
    }

    /**
     * Creates the file and any missing parent folders. True when the file exists afterwards.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // createNewFile returns false when the file already exists, so its result is ignored
            // and exists() decides. A failed mkdirs shows up here as an IOException, which is
            // logged.
            file.createNewFile();
        } catch (IOException e) {
            LogUtils.e("FileUtil createFile " + e);
        }
        return file.exists();
    }

    /**
     * The whole file as UTF-8 text, or "" when it is missing or unreadable.
     */
    public static String readFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Decoding once, after all chunks are collected, keeps a multi-byte character split
            // across two 1024-byte reads intact. An empty file also gives "", just like a missing
            // one.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content with content (UTF-8).
     */
    public static void writeFile(String content, String path) {
        OutputStream out = null;
        try {
            // Opening the stream truncates the file. If encoding then fails, for example on a null
            // content, the file is left empty and the error is only logged.
            out = new FileOutputStream(path);
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtils.e("FileUtil writeFile " + e);
        } finally {
            close(out);
        }
    }

    /**
     * Java-serializes a Serializable object and returns the bytes as Base64 text.
     */
    public static String serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffered block data into bytes, so toByteArray is
        // called only after it.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverse of serialize.
     */
    public static Object deSerialization(String str) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
