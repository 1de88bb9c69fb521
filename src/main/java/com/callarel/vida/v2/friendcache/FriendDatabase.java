/*
 * Caches friend lists from several sources in one SQLite table "friends", with each row tagged by
 * from_site. A caller constructs it, calls open to get a writable handle, uses the replace and
 * query methods, then calls close. Every data method uses the handle set by open, so calling one
 * before open throws a NullPointerException. replaceBySite swaps a site's rows inside a
 * transaction, and the queries build Friend objects from cursors ordered by sort_key and then
 * name.
 */
package com.callarel.vida.v2.friendcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.model.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendDatabase {

    private DbHelper helper;
    /**
     * Null until open is called; still refers to the closed handle after close.
     */
    private SQLiteDatabase database;

    /**
     * Database "vida_europa" at schema version 5; on an upgrade the table is dropped and rebuilt
     * instead of migrated, so all cached friends are lost.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // NOTE: increment version to drop and re-create the tables
            super(context, "vida_europa", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY is SQLite's rowid alias and is assigned automatically, since
            // insertRow never sets it. SQLite does not enforce the CHAR lengths.
            db.execSQL("CREATE TABLE friends (_id INTEGER PRIMARY KEY,"
                    + "name CHAR(40),"
                    + "user_id CHAR(40),"
                    + "avatar CHAR(255),"
                    + "from_site CHAR(10),"
                    + "sort_key CHAR(40)"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS friends");
            onCreate(db);
        }
    }

    public FriendDatabase() {
        // Only builds the helper; the database file is not opened or created until open.
        helper = new DbHelper(VidaApp.getInstance());
    }

    public void open() {
        // The first getWritableDatabase call creates or upgrades the schema, so onCreate or
        // onUpgrade runs here.
        database = helper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes the handle obtained in open.
        helper.close();
    }

    public void clearAll() {
        // No where clause, so this deletes the rows of every site, outside any transaction.
        database.delete("friends", null, null);
    }
    public void deleteBySite(String site) {
        database.beginTransaction();
        try {
            database.delete("friends", "from_site = ?", new String[] { site });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void replaceBySite(List<Friend> friends, String site) {
        database.beginTransaction();
        try {
            // The delete and all inserts share one transaction. If anything throws first,
            // setTransactionSuccessful is skipped, endTransaction rolls back, and the site's old
            // rows remain.
            database.delete("friends", "from_site = ?", new String[] { site });
            for (Friend friend : friends) {
                insertFriend(friend);    
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public List<Friend> queryBySite(String site) {
        // Friend.fromCursor reads from this projection, so keep the column list in step with it.
        // Returns an empty list when the site has no rows.
        Cursor cursor = database.query("friends",
                new String[] { "_id", "name", "user_id", "avatar", "from_site", "sort_key" },
                "from_site = ?",
                new String[] { site },
                null,
                null,
                "sort_key,name");
        List<Friend> friends = new ArrayList<Friend>();
        while (cursor.moveToNext()) {
            Friend f = Friend.fromCursor(cursor);
            friends.add(f);
        }
        // The cursor is closed once all rows are copied into Friend objects.
        cursor.close();
        return friends;
    }

    public List<Friend> queryAll() {
        // Same projection and order with no site filter, so rows from different sites are
        // interleaved by sort_key.
        Cursor cursor = database.query("friends",
                new String[] { "_id", "name", "user_id", "avatar", "from_site", "sort_key" },
                null,
                null,
                null,
                null,
                "sort_key,name");
        List<Friend> friends = new ArrayList<Friend>();
        while (cursor.moveToNext()) {
            Friend f = Friend.fromCursor(cursor);
            friends.add(f);
        }
        cursor.close();
        return friends;
    }

    private void insertFriend(Friend friend) {
        // Each row takes its from_site from the Friend's own source field, not from the site
        // argument of replaceBySite. The pinyin field becomes sort_key.
        insertRow(friend.name, friend.userId, friend.avatarUrl, friend.source, friend.pinyin);
    }

    private void insertRow(String name, String userId, String avatar, String site, String sortKey) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("user_id", userId);
        values.put("avatar", avatar);
        values.put("from_site", site);
        values.put("sort_key", sortKey);
        // insert reports failure through its return value instead of throwing, so one failed row
        // does not roll back the surrounding transaction.
        database.insert("friends", null, values);
    }

}
