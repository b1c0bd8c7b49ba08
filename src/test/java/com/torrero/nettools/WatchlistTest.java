/*
 * Drives watching through the star, the bridge's actionDomain and the list rows' popup menus, then
 * checks the domains table. There removal sets deleted = 1, and sync_done marks rows the server
 * has accepted. Sync runs on SyncThread instances, so tests wait for them with awaitSync before
 * reading synced state. Rows and menus are inspected by building row views from the adapters and
 * by finding the newest window's ListView.
 */
package com.torrero.nettools;

import static com.torrero.nettools.LookupTest.idle;
import static com.torrero.nettools.LookupTest.playLoader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.domain.DomainDao;
import app.domain.JsBridge;
import app.domain.SyncThread;

/** Watch and unwatch, the sync with the stand-in, the watchlist and recent lookups. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    MainActivity activity;
    JsBridge page;

    @Before
    public void startApp() {
        // Cookies persist across tests in the process; clearing them keeps an earlier test's
        // priv_key from authenticating this test's syncs.
        CookieManager.getInstance().removeAllCookies(null);
        activity = MainActivityTest.start();
        page = activity.jsBridge;
    }

    /** Waits for the sync threads to end, then runs their refresh. */
    void awaitSync() throws InterruptedException {
        // getAllStackTraces lists every live thread; each SyncThread is joined for up to 5 s, and
        // a thread that has already ended returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SyncThread) {
                thread.join(5000);
            }
        }
        // idle() then runs the list refresh that the finished syncs posted to the main looper.
        idle();
    }

    int count(String where) {
        // The condition is pasted into the SQL as it is, and the cursor is closed before its row
        // count is returned.
        try (Cursor c = activity.dbHelper.getDb().rawQuery("SELECT domain FROM domains WHERE " + where, null)) {
            return c.getCount();
        }
    }

    View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A fresh row view from the adapter, not one on screen, so it reflects the adapter's data
        // at this moment.
        return list.getAdapter().getView(position, null, list);
    }

    /** The list of the popup menu now shown: the newest window. */
    static ListView popupList() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Popups are windows of their own; the last registered root view is the one opened most
        // recently.
        String[] names = windows.getViewRootNames();
        return findList(windows.getRootView(names[names.length - 1]));
    }

    static List<String> popupItems() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popupList().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) popupList().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static void clickPopupItem(String title) {
        popupList().performItemClick(null, popupItems().indexOf(title), 0);
        idle();
    }

    /**
     * Depth-first search of the view tree for the first ListView, returning null if there is none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    String snackbarText() {
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return ((TextView) text).getText().toString();
    }

    @Test
    public void starWatchesAndUnwatchesTheDomainInTheInput() throws Exception {
        ImageView star = activity.findViewById(R.id.lookup_watch_btn);
        ((EditText) activity.findViewById(R.id.lookup_input)).setText("example.com");
        page.showWatchButton();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lookup_watch).getVisibility());

        // The star's tag, not its picture, records its state, so a second click knows to unwatch.
        activity.findViewById(R.id.lookup_watch).performClick();
        idle();
        assertEquals(1, count("domain = 'example.com' AND deleted = 0"));
        assertEquals(R.id.STAR_STATUS_ON, star.getTag(R.id.STAR_STATUS));
        assertEquals("__inFavList( 1 );", shadowOf(activity.contentWebView).getLastEvaluatedJavascript());
        assertEquals("Added to watchlist", snackbarText());
        assertEquals(1, ((ListView) activity.findViewById(R.id.watchlist)).getAdapter().getCount());

        // Unwatching keeps the row with deleted = 1, so the name can still be synced as removed.
        activity.findViewById(R.id.lookup_watch).performClick();
        idle();
        assertEquals(1, count("domain = 'example.com' AND deleted = 1"));
        assertEquals(R.id.STAR_STATUS_OFF, star.getTag(R.id.STAR_STATUS));
        assertEquals("__inFavList( 0 );", shadowOf(activity.contentWebView).getLastEvaluatedJavascript());
        assertEquals("Removed from watchlist", snackbarText());
        assertEquals(0, ((ListView) activity.findViewById(R.id.watchlist)).getAdapter().getCount());

        awaitSync();
        // The page's inFavList report sets the star from its argument, with "1" meaning watched.
        page.inFavList("1");
        idle();
        assertEquals(R.id.STAR_STATUS_ON, star.getTag(R.id.STAR_STATUS));
        page.hideWatchButton();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lookup_watch).getVisibility());
    }

    @Test
    public void syncLeavesTheWatchedNamesInTheAccount() throws Exception {
        // A lookup and an auth first set the priv_key cookie that the sync requests need.
        activity.startLookup("example.com");
        playLoader(page);
        page.actionDomain("example.com", "addwatch");
        page.actionDomain("torrero.net", "addwatch");
        awaitSync();
        // Both names reached the server: each row is marked sync_done = 1, and the stored list
        // holds them in that order.
        assertEquals(2, count("sync_done = 1"));
        assertEquals("{\"domain_list\":[{\"domain\":\"example.com\"},{\"domain\":\"torrero.net\"}]}", page.getStoredWatchList());

        page.actionDomain("torrero.net", "unwatch");
        // Until its sync runs, the unwatch shows as a deleted row that is not yet synced.
        assertEquals(1, count("domain = 'torrero.net' AND deleted = 1 AND sync_done = 0"));
        awaitSync();

        // A new auth returns the account's list, now only example.com, and the local deleted row
        // is gone too, since count("1") counts every row.
        JSONArray held = playLoader(page).getJSONArray("domain_list");
        assertEquals("[{\"domain\":\"example.com\"}]", held.toString());
        assertEquals(1, count("1"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.watchlist)).getAdapter().getCount());
    }

    @Test
    public void failedSyncMarksNothing() throws Exception {
        // The server does not know this key, so the sync fails and the row stays at sync_done = 0.
        CookieManager.getInstance().setCookie("nettools.example/", "priv_key=unknown");
        page.actionDomain("example.com", "addwatch");
        awaitSync();
        assertEquals(1, count("sync_done = 0"));
    }

    @Test
    public void watchlistTabRowsMenuAndFab() {
        ListView list = activity.findViewById(R.id.watchlist);
        // With no rows, the watchlist shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_watchlist).getVisibility());
        for (String domain : new String[] {"a.com", "b.com", "c.com"}) {
            // The rows are written straight through the DAO; selecting the tab reloads the list
            // from them.
            activity.domainStore.insertDomain(domain, 1);
        }
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_favorites));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_watchlist).getVisibility());
        assertEquals(3, list.getAdapter().getCount());

        View first = row(R.id.watchlist, 0), second = row(R.id.watchlist, 1), last = row(R.id.watchlist, 2);
        // Rows alternate background colours; the first row has a top border that the second lacks,
        // and the last has the bottom border and padding.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) first.findViewById(R.id.item_line).getBackground()).getColor());
        assertEquals(0xFFECEFF1, ((ColorDrawable) second.findViewById(R.id.item_line).getBackground()).getColor());
        assertEquals(View.VISIBLE, first.findViewById(R.id.line_item_border_top).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.line_item_border_bottom).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.line_item_border_top).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.line_item_border_bottom).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.line_item_padding_bottom).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.row_click_imageViewWatch).getVisibility());

        // The last row's menu icon opens a popup whose only action here is removal.
        last.findViewById(R.id.row_click_imageView1).performClick();
        idle();
        assertEquals(List.of("Remove from watchlist"), popupItems());
        clickPopupItem("Remove from watchlist");
        assertEquals(1, count("domain = 'c.com' AND deleted = 1"));

        // second was built before the removal, yet its click still looks up b.com: it moves to the
        // lookup tab and starts the loader.
        second.findViewById(R.id.item_line).performClick();
        idle();
        assertEquals("b.com", ((EditText) activity.findViewById(R.id.lookup_input)).getText().toString());
        assertEquals(View.VISIBLE, activity.loaderWebView.getVisibility());
        assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.viewAnimator1)).getDisplayedChild());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_favorites));
        // The add button adds nothing itself: it switches to the lookup tab and explains in a
        // snackbar how to watch a name.
        activity.findViewById(R.id.webview_watchlist_add).performClick();
        idle();
        assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.viewAnimator1)).getDisplayedChild());
        assertEquals("Look up a domain and tap its star to watch it", snackbarText());
    }

    @Test
    public void recentLookupsNewestFirstWithStarAndMenu() {
        // Every cursor the DAO hands out is recorded, so the test can check that the row code
        // closes each one.
        List<Cursor> opened = new ArrayList<>();
        activity.domainStore = new DomainDao(activity.dbHelper) {
            @Override
            public Cursor queryDomain(String domain) {
                Cursor c = super.queryDomain(domain);
                opened.add(c);
                return c;
            }
        };
        // Inserted with an early date, so it sorts after the entry that saveToRecent adds now.
        activity.dbHelper.getDb().execSQL("INSERT INTO recent_lookups (query, query_date) VALUES ('old.com', '2020-01-01 00:00:00')");
        page.saveToRecent("example.com");
        // Watching old.com makes its recent row show a star and makes its menu offer removal
        // instead of adding.
        activity.domainStore.insertDomain("old.com", 1);
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_recent_lookups));
        idle();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.recent_lookups_list)).getAdapter();
        assertEquals(2, adapter.getCount());
        View newest = row(R.id.recent_lookups_list, 0), oldest = row(R.id.recent_lookups_list, 1);
        assertEquals("example.com", ((TextView) newest.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.GONE, newest.findViewById(R.id.row_click_imageViewWatch).getVisibility());
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.row_click_imageViewWatch).getVisibility());
        // The bottom padding seen on the watchlist's last row is absent in this list.
        assertEquals(View.GONE, oldest.findViewById(R.id.line_item_padding_bottom).getVisibility());

        oldest.findViewById(R.id.row_click_imageView1).performClick();
        idle();
        // The menu depends on whether the name is watched: a watched name offers removal and an
        // unwatched one adding, and both offer Delete.
        assertEquals(List.of("Remove from watchlist", "Delete"), popupItems());
        clickPopupItem("Remove from watchlist");
        assertEquals(1, count("domain = 'old.com' AND deleted = 1"));

        newest.findViewById(R.id.row_click_imageView1).performClick();
        idle();
        assertEquals(List.of("Add to watchlist", "Delete"), popupItems());
        clickPopupItem("Add to watchlist");
        assertEquals(1, count("domain = 'example.com' AND deleted = 0"));
        // queryDomain runs while rows and menus are built, and every cursor it returned must be
        // closed by now.
        for (Cursor c : opened) {
            assertTrue(c.isClosed());
        }

        // Delete removes the recent entry itself, so the adapter count drops to one.
        row(R.id.recent_lookups_list, 1).findViewById(R.id.row_click_imageView1).performClick();
        idle();
        clickPopupItem("Delete");
        assertEquals(1, adapter.getCount());

        row(R.id.recent_lookups_list, 0).findViewById(R.id.item_line).performClick();
        idle();
        assertEquals("example.com", ((EditText) activity.findViewById(R.id.lookup_input)).getText().toString());
        assertTrue(activity.loaderWebView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void addingADeletedNameBringsItBack() {
        // Unwatching keeps a deleted row, so a second add revives that row rather than inserting a
        // duplicate, and marks it unsynced again.
        page.actionDomain("example.com", "addwatch");
        page.actionDomain("example.com", "unwatch");
        page.actionDomain("example.com", "addwatch");
        assertEquals(1, count("domain = 'example.com' AND deleted = 0 AND sync_done = 0"));
    }
}
