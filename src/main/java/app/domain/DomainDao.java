/*
 * Data access for the domains table, working through AppDatabaseHelper's writable database. Its
 * constructor creates the table if it is missing. The query methods return cursors already moved
 * to their first row, which callers must close. Inserts replace rows with the same domain, and
 * deletes are either full or limited to synced rows.
 */
package app.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DomainDao {

    public AppDatabaseHelper helper = null;

    public DomainDao(AppDatabaseHelper helper) {
        this.helper = helper;
        // A fresh table already has the sync_done and deleted columns, which AppDatabaseHelper
        // adds only to older tables.
        this.helper.getDb().execSQL("CREATE TABLE IF NOT EXISTS `domains` ( `domain` varchar(255) NOT NULL, `expiration_date` datetime DEFAULT '0000-00-00 00:00:00', `available` tinyint unsigned DEFAULT 0, `deleted` tinyint unsigned DEFAULT 0, `sync_done` tinyint unsigned DEFAULT 0, " +
                "        PRIMARY KEY (`domain`) )");
    }

    public Cursor queryAllDomains() {
        // CursorAdapter needs an _id column, so domain is aliased to it; rows marked deleted are
        // hidden, and the rest are sorted by domain.
        Cursor cursor = this.helper.getDb().query("domains", new String[]{"domain as _id", "domain", "sync_done"}, "deleted = 0", null, null, null, "domain");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryDomain(String domain) {
        // The limit of "1" plus the domain primary key give a count of 0 or 1, which callers use
        // as an "is watched" test.
        Cursor cursor = this.helper.getDb().query("domains", new String[]{"domain", "sync_done"}, "domain=? AND deleted=?", new String[]{domain, "0"}, null, null, null, "1");
        cursor.moveToFirst();
        return cursor;
    }

    public void insertDomain(String domain, Integer sync_done) {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("sync_done", sync_done);
        values.put("deleted", 0);
        // CONFLICT_REPLACE swaps out the whole row for an existing domain, so re-adding one clears
        // deleted and resets expiration_date and available to their defaults.
        this.helper.getDb().insertWithOnConflict("domains", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Drops the synced rows (sync_done = 1) when onlySynced is true, else every row.
     */
    public void truncateDomainList(boolean onlySynced) {
        this.helper.getDb().delete("domains", onlySynced ? "sync_done = ?" : null, onlySynced ? new String[]{"1"} : null);
    }
}
