/*
 * Starts MainActivity through Robolectric and checks the first screen, the database file and its
 * tables, and tab switching from the drawer. It also checks that a new activity still shows the
 * tab chosen last.
 */
package com.torrero.nettools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The start and the drawer's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared with the other test classes: builds the activity through setup() and drains the work
     * posted during startup.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LookupTest.idle();
        return activity;
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames, so computeScroll is called here. */
    static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsLookupTabAndCreatesTables() {
        MainActivity activity = start();
        // Child 0 of the ViewAnimator is the lookup tab, which a first start shows.
        assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.viewAnimator1)).getDisplayedChild());
        assertEquals("Lookup", activity.getSupportActionBar().getTitle().toString());
        assertEquals("example.com", ((EditText) activity.findViewById(R.id.lookup_input)).getHint().toString());
        assertNotNull(activity.getAppState().resourceCache);
        // The database file sits in the directory getDir("database", 0) gives, not in the default
        // database path.
        File db = new File(activity.getDir("database", 0), "nettools.db");
        assertTrue(db.exists());
        // Counting sqlite_master rows for both names checks that the two tables were created on
        // first open.
        Cursor c = activity.dbHelper.getDb().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('domains', 'recent_lookups')", null);
        assertEquals(2, c.getCount());
    }

    @Test
    public void drawerItemsSwitchTabsAndTheTabIsRestored() {
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ViewAnimator animator = activity.findViewById(R.id.viewAnimator1);
        View fab = activity.findViewById(R.id.webview_watchlist_add);

        // Opened without animation so it is open at once; closing after a selection does animate,
        // hence settle().
        drawer.openDrawer(Gravity.START, false);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_favorites));
        settle(drawer);
        assertEquals(1, animator.getDisplayedChild());
        assertEquals("Watchlist", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(!drawer.isDrawerOpen(Gravity.START));

        // Selecting while the drawer is closed switches the tab at once, with no settling needed.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_recent_lookups));
        assertEquals(2, animator.getDisplayedChild());
        assertEquals("Recent lookups", activity.getSupportActionBar().getTitle().toString());
        // The add button hides again off the watchlist tab.
        assertEquals(View.INVISIBLE, fab.getVisibility());

        drawer.openDrawer(Gravity.START, false);
        // Back with the drawer open closes the drawer rather than leaving the activity.
        activity.onBackPressed();
        settle(drawer);
        assertTrue(!drawer.isDrawerOpen(Gravity.START));

        // A fresh activity opens on tab 2, so the last chosen tab is stored and read back on
        // start.
        MainActivity restarted = start();
        assertEquals(2, ((ViewAnimator) restarted.findViewById(R.id.viewAnimator1)).getDisplayedChild());
    }
}
