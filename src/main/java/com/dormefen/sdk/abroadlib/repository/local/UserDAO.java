/*
 * Singleton access to stored users, keyed by package name. Every call fetches the writable
 * database from SqliteHelper, so SqliteHelper.setup must have run first or getDatabase fails on a
 * null helper. Writes map a UserBean to ContentValues through toValues, and reads map cursor rows
 * back through the private query. The single-row lookups return the first matching row, or null.
 */
package com.dormefen.sdk.abroadlib.repository.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormefen.sdk.abroadlib.repository.local.core.SqliteHelper;
import com.dormefen.sdk.abroadlib.repository.local.entity.UserBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The user table (see res/raw/dbscript) in the database opened by SqliteHelper.setup. bind_info is
 * stored as JSON text.
 */
public class UserDAO {
    private static final String TABLE = "user";
    private static UserDAO sInstance;
    /**
     * One Gson is reused both ways for bind_info. A null list is written as the text null and read
     * back as null.
     */
    private final Gson mGson = new Gson();

    private UserDAO() {
    }

    public static synchronized UserDAO getInstance() {
        if (sInstance == null) {
            sInstance = new UserDAO();
        }
        return sInstance;
    }

    private SQLiteDatabase db() {
        return SqliteHelper.getDatabase();
    }

    public void insert(UserBean user) {
        // SQLiteDatabase.insert reports failure by returning -1, which is dropped here; no check
        // for an existing pkg_name is made.
        db().insert(TABLE, null, toValues(user));
    }

    public void insertList(List<UserBean> users) {
        // Each user is a separate insert, outside any transaction.
        for (UserBean user : users) {
            insert(user);
        }
    }

    /**
     * Updates the row of user.pkg_name.
     */
    public void update(UserBean user) {
        // A pkg_name with no row changes nothing, and no row is added.
        db().update(TABLE, toValues(user), "pkg_name = ?", new String[]{user.pkg_name});
    }

    public boolean isExist(String pkgName) {
        return query(pkgName) != null;
    }

    public UserBean query(String pkgName) {
        List<UserBean> users = query("pkg_name = ?", new String[]{pkgName});
        // When several rows share one package, the first in cursor order is returned.
        return users.isEmpty() ? null : users.get(0);
    }

    public UserBean queryByUid(String uid) {
        List<UserBean> users = query("member_id = ?", new String[]{uid});
        return users.isEmpty() ? null : users.get(0);
    }

    public List<UserBean> queryAll() {
        return query(null, null);
    }

    /**
     * True when a row was deleted.
     */
    public boolean delete(String pkgName) {
        return db().delete(TABLE, "pkg_name = ?", new String[]{pkgName}) > 0;
    }

    private List<UserBean> query(String selection, String[] args) {
        List<UserBean> users = new ArrayList<>();
        // A null column list selects every column; a null selection, as from queryAll, matches all
        // rows.
        Cursor c = db().query(TABLE, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                UserBean user = new UserBean();
                user.soft_device_id = c.getString(c.getColumnIndex("soft_device_id"));
                user.app_token = c.getString(c.getColumnIndex("app_token"));
                user.sdk_token = c.getString(c.getColumnIndex("sdk_token"));
                user.member_id = c.getString(c.getColumnIndex("member_id"));
                user.pkg_name = c.getString(c.getColumnIndex("pkg_name"));
                // Example: the stored text ["google","facebook"] becomes a two-element list.
                user.bind_info = mGson.fromJson(c.getString(c.getColumnIndex("bind_info")),
                        new TypeToken<List<String>>() {
                        }.getType());
                users.add(user);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when parsing a row throws.
            c.close();
        }
        return users;
    }

    private ContentValues toValues(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("soft_device_id", user.soft_device_id);
        values.put("app_token", user.app_token);
        values.put("sdk_token", user.sdk_token);
        values.put("member_id", user.member_id);
        values.put("pkg_name", user.pkg_name);
        values.put("bind_info", mGson.toJson(user.bind_info));
        return values;
    }
}
