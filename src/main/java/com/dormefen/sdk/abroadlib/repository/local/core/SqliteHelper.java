package com.dormefen.sdk.abroadlib.repository.local.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Scanner;

/**
 * Holds the SDK's one SQLite database, whose schema comes from a raw SQL script.
 */
public class SqliteHelper extends SQLiteOpenHelper {
    private static final String DEFAULT_NAME = "xianyu_sdk.db";
    private static SqliteHelper sHelper;

    private final Context mContext;
    private final boolean mRunScript;
    private final int mRawScriptId;

    private SqliteHelper(Context context, String name, boolean runScript, int rawScriptId, int version) {
        super(context, name, null, version);
        mContext = context;
        mRunScript = runScript;
        mRawScriptId = rawScriptId;
    }

    /**
     * Opens the database once; later calls keep the first one. A null name uses "xianyu_sdk.db".
     * flag: when true, the raw script rawScriptId creates the schema when the database is created.
     */
    public static synchronized void setup(Context context, String name, boolean flag, int rawScriptId, int version) {
        if (sHelper == null) {
            sHelper = new SqliteHelper(context.getApplicationContext(), name == null ? DEFAULT_NAME : name,
                    flag, rawScriptId, version);
        }
    }

    /**
     * The writable database opened by setup.
     */
    public static SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!mRunScript) {
            return;
        }
        for (String sql : readScript().split(";")) {
            if (sql.trim().length() > 0) {
                db.execSQL(sql.trim());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    private String readScript() {
        Scanner scanner = new Scanner(mContext.getResources().openRawResource(mRawScriptId), "UTF-8");
        try {
            return scanner.useDelimiter("\\A").next();
        } finally {
            scanner.close();
        }
    }
}
