/*
 * Opens the app's SQLite database "nettools" through DatabaseContext, which decides where the file
 * lives, and uses the app version code as the schema version. No tables are created here; the DAOs
 * create them. The helper only adds missing columns to a domains table from an older install.
 * onCreate checks for such a table, and onUpgrade runs ALTER statements based on the old version.
 */
package app.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Same as getWritableDatabase(); the DAOs reach the database through this method.
     */
    public SQLiteDatabase getDb() {
        return super.getWritableDatabase();
    }

    public AppDatabaseHelper(Context context, Integer appVersionCode) {
        // SQLiteOpenHelper rejects versions below 1, and a null appVersionCode fails on unboxing,
        // so callers must pass a positive code.
        super(new DatabaseContext(context), "nettools", null, appVersionCode);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Only a version of 0 is handled; any other value falls through without changes.
        int existingDbVersionCode = db.getVersion();
        Log.d("myTag","## DB Helper : onCreate [" + existingDbVersionCode + "]");

        // If a domains table already exists, upgrade it
        if (existingDbVersionCode == 0) {
            try {
                // Probe query: if no domains table exists it throws, the empty catch swallows the
                // error, and the upgrade is skipped.
                Cursor cursor_exTable = db.query("domains", new String[] {"domain"}, null, null, null, null, null, "1");
                cursor_exTable.moveToFirst();
                cursor_exTable.close();
                Log.d("myTag","## DB Helper : force onUpgrade 0 = [ 103 -> 204 ]");
                // Runs as an upgrade from 103, which is below 104, so an existing table gets the
                // sync_done and deleted columns.
                onUpgrade(db, 103, 204);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldDbVersionCode, int newDbVersionCode) {
        Log.d("myTag", "## DB Helper : onUpgrade");

        Log.w(AppDatabaseHelper.class.getName(), "Upgrading database from version " + oldDbVersionCode + " to " + newDbVersionCode);

        // Nothing to migrate when both versions match.
        if (newDbVersionCode == oldDbVersionCode) {
            return;
        }

        // Add 'sync_done' and 'deleted' columns if not exists
        if (oldDbVersionCode < 104) {
            // Each ALTER sits in its own try, so a column that already exists only logs a warning
            // and does not stop the other from being added.
            try {
                db.execSQL("ALTER TABLE domains ADD COLUMN sync_done tinyint unsigned DEFAULT 0");
            } catch (Exception e) {
                Log.w("myTag", e.toString());
            }
            try {
                db.execSQL("ALTER TABLE domains ADD COLUMN deleted tinyint unsigned DEFAULT 0");
            } catch (Exception e) {
                Log.w("myTag", e.toString());
            }
        }
    }
}
