/*
 * Context wrapper that SQLiteOpenHelper uses to resolve and open its database. It sends every
 * database name to a single file, nettools.db, in the app's private "database" directory.
 */
package app.domain;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name)
    {
        // The name argument is ignored, so every name maps to the same file.
        String dbfile = super.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath() + File.separator + "nettools.db";

        File result = new File(dbfile);

        // Creates the directory if it is missing, so the open below does not fail on a missing
        // parent.
        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();
        }

        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode and factory are dropped; the database is opened or created at the fixed path
        // with the default cursor factory.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
