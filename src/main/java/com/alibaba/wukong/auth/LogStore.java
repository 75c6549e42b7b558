/*
 * Keeps usage records in a SQLite table, one text line per record, filled by addLog and drained by
 * the uploader through take and delete. addLog fills in the user fields from LogSender, turns the
 * record into text with AnalyticsBase.buildLogString, inserts it, and asks the uploader to flush
 * once the stored count reaches the upload manager's batch size. take reads the oldest rows and
 * hands back their ids, so the caller can later delete exactly the rows it sent.
 */
package com.alibaba.wukong.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Usage records kept on the device until they are uploaded.
 */
public class LogStore {

    private final SQLiteOpenHelper mHelper;
    private final LogUploader mUploader;

    LogStore(Context context, LogUploader uploader) {
        mUploader = uploader;
        // The schema is at version 1 and onUpgrade does nothing, so a version bump would keep the
        // existing table as it is.
        mHelper = new SQLiteOpenHelper(context, "ut_log.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT ids grow with each insert, which is what lets take return rows
                // oldest first by ordering on _id.
                db.execSQL("CREATE TABLE log(_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Stores a record (with the signed-in user added); a full batch starts an upload. */
    public void addLog(Map<String, String> record) {
        LogSender sender = LogSender.getInstance();
        // Only missing keys are filled, so a record that names its own user keeps it; the values
        // are null until setUserAccount has been called.
        if (!record.containsKey(LogField.USERNICK.toString())) {
            record.put(LogField.USERNICK.toString(), sender.getUserNick());
        }
        if (!record.containsKey(LogField.USERID.toString())) {
            record.put(LogField.USERID.toString(), sender.getUserId());
        }
        ContentValues values = new ContentValues();
        values.put("content", AnalyticsBase.buildLogString(record));
        mHelper.getWritableDatabase().insert("log", null, values);
        // The count is checked after every insert; with a batch size of 50, the 50th stored record
        // queues a flush, and inserts made before that flush drains the table queue more flushes.
        if (count() >= UploadManager.getInstance().batchSize()) {
            mUploader.flush();
        }
    }

    /** Uploads what is stored now. */
    void flushNow() {
        mUploader.flush();
    }

    int count() {
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM log", null);
        try {
            // An empty result yields 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The oldest records, up to limit: ids in ids, texts returned. */
    List<String> take(int limit, List<Long> ids) {
        List<String> logs = new ArrayList<String>();
        // Ordered by _id ascending and capped by the limit, passed as text because that is the
        // form the query's limit argument takes.
        Cursor c = mHelper.getReadableDatabase().query("log", new String[] {"_id", "content"}, null, null, null, null,
                "_id", Integer.toString(limit));
        try {
            while (c.moveToNext()) {
                // ids and logs are filled in step, so index i of each list describes the same row.
                ids.add(c.getLong(0));
                logs.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        return logs;
    }

    void delete(List<Long> ids) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        for (Long id : ids) {
            // One delete per id; an empty list deletes nothing.
            db.delete("log", "_id=?", new String[] {Long.toString(id)});
        }
    }
}
