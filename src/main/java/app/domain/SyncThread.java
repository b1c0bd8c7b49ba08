/*
 * Pushes unsynced watchlist changes to the server on its own thread. It reads the rows with
 * sync_done = 0, posts them through HttpHelper as indexed form fields with the stored cookies
 * attached, and only on the exact reply ALL_OK saves any returned cookies and marks those rows
 * synced. Start it with start(), not run(), because it does blocking network I/O.
 */
package app.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SyncThread extends Thread {

    public final HttpHelper helper;

    public SyncThread(HttpHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {

        try {
            MainActivity activity = (MainActivity)helper.context;
            String extURLBase = activity.getString(R.string.url_watchlist_sync);
            String extURL = UrlPlaceholders.expandPlaceholders(extURLBase);
            URL syncURL = new URL(extURL);
            HttpURLConnection conn = (HttpURLConnection) syncURL.openConnection();

            try {
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Origin", "https://nettools.example");

                // Cookies must be on the connection before post opens its output stream.
                this.helper.attachCookies(conn);

                // Add sync parameters
                SQLiteDatabase db = activity.domainStore.helper.getWritableDatabase();
                Cursor c = db.query(
                    "domains",
                    new String[] {
                            "domain",
                            "sync_done",
                            "deleted"
                    },
                    "sync_done = 0",
                    null, null, null,
                    "domain"
                );
                if (c != null) {
                    c.moveToFirst();
                }

                if (c.getCount() > 0) {

                    int index = c.getColumnIndex("domain");
                    int indexStatus = c.getColumnIndex("deleted");
                    int serialCounter = 0;

                    do {

                        String domainName = c.getString(index);
                        int domainStatus = c.getInt(indexStatus);

                        // Rows come in domain order. For example, one.test with deleted 0 and
                        // two.test with deleted 1 give domains[0]=one.test, domain_statuses[0]=Y,
                        // domains[1]=two.test, domain_statuses[1]=N.
                        postDataParams.put("domains[" + serialCounter + "]", domainName);
                        postDataParams.put("domain_statuses[" + serialCounter + "]", domainStatus == 1 ? "N" : "Y");

                        serialCounter++;
                    }
                    while (c.moveToNext());

                    // Post the list since there's something to sync
                    if (serialCounter > 0) {
                        String result = this.helper.post(conn, postDataParams);
                        if (result.equals("ALL_OK")) {
                            HttpHelper.storeCookies(conn);

                            // Sync is fine, mark every entry as synced
                            c.moveToFirst();
                            do {
                                String domainName = c.getString(index);
                                ContentValues values = new ContentValues();
                                values.put("sync_done", 1);
                                activity.domainStore.helper.getWritableDatabase()
                                    .update("domains", values, "domain = ?", new String[] {domainName});
                            }
                            while (c.moveToNext());
                        }
                    }
                }
                c.close();
            }
            finally {
                // The watchlist refresh runs from this thread after both success and failure of
                // the post. An IOException from building the URL or opening the connection skips
                // this block, so no refresh happens then.
                conn.disconnect();
                activity.refreshWatchlist();
            }

        } catch (IOException e) {
        }
    }
}
