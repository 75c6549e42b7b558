package com.alibaba.wukong.im.context;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The IM module's context: its executor, the signed-in user, and that user's local database
 * (one per user on the device).
 */
public class IMContext {

    private static IMContext sInstance = new IMContext();

    private static final List<Class<? extends TableEntry>> sTables = new ArrayList<Class<? extends TableEntry>>();

    private Context mContext;
    private final Map<Long, SQLiteOpenHelper> mHelpers = new HashMap<Long, SQLiteOpenHelper>();
    private SQLiteOpenHelper mHelper;
    private long mDbUid;

    public static IMContext getInstance() {
        return sInstance;
    }

    /** A table each user's database holds; registered by the caches that keep it. */
    public static synchronized void registerTable(Class<? extends TableEntry> table) {
        if (!sTables.contains(table)) {
            sTables.add(table);
        }
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public Executor getExecutor() {
        return WKManager.getExecutor();
    }

    public long getUid() {
        return AuthService.getInstance().getOpenId();
    }

    /**
     * Lets go of the current database; the next use takes the signed-in user's one. Databases are
     * not closed, as a thread may still be finishing work on the previous account's.
     */
    public synchronized void resetDatabase() {
        mHelper = null;
    }

    /** The signed-in user's database; null when nobody is signed in. */
    public synchronized SQLiteDatabase getDatabase() {
        long uid = getUid();
        if (uid == 0 || mContext == null) {
            return null;
        }
        if (mHelper == null || mDbUid != uid) {
            mDbUid = uid;
            mHelper = mHelpers.get(uid);
        }
        if (mHelper == null) {
            mHelper = new SQLiteOpenHelper(mContext, "wk_im_" + uid + ".db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                /** Creates what is missing, so a table registered later is made too. */
                @Override
                public void onOpen(SQLiteDatabase db) {
                    for (Class<? extends TableEntry> table : sTables) {
                        db.execSQL(DatabaseUtils.getCreateTableStatement(table, null));
                        String name = DatabaseUtils.getTableInfo(table).getTableName();
                        for (String index : DatabaseUtils.getCreateIndexStatements(table, name)) {
                            db.execSQL(index);
                        }
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            mHelpers.put(uid, mHelper);
        }
        return mHelper.getWritableDatabase();
    }
}
