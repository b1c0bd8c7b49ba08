/*
 * Most tests start MainActivity through MainActivityTest.start and act on its views directly. The
 * theme tests keep the ActivityController so they can read the activity a recreate builds, and the
 * database tests write the old file before the activity opens it.
 */
package com.torrero.nettools;

import static com.torrero.nettools.LookupTest.idle;
import static com.torrero.nettools.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Typing a domain, dark mode, outside links and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Returns the drawable resource the view's background was inflated from, so focus styling can
     * be compared by resource id.
     */
    static int backgroundRes(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void typingFiltersTheDomainAndStylesTheInput() {
        MainActivity activity = start();
        EditText input = activity.findViewById(R.id.lookup_input);
        View pad = activity.findViewById(R.id.lookup_input_pad);
        // The star is shown first so that the test can see typing hide it.
        activity.jsBridge.showWatchButton();
        idle();
        // Text runs through the filter before it is stored: "a b/c" becomes "abc".
        input.setText("a b/c");
        assertEquals("abc", input.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lookup_clean).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lookup_watch).getVisibility());
        assertTrue(input.hasFocus());
        // While the input is focused and not empty, the pad uses the focused background and the
        // text is left-aligned.
        assertEquals(R.drawable.input_focused, backgroundRes(pad));
        assertEquals(Gravity.LEFT, input.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        input.setText("");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lookup_clean).getVisibility());
        // Moving focus elsewhere restores the default background, and with empty text the hint
        // shows centred.
        activity.findViewById(R.id.content_main).requestFocus();
        assertEquals(R.drawable.input_default, backgroundRes(pad));
        assertEquals("example.com", input.getHint().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, input.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void filterKeepsDomainCharactersAndDropsTheRest() {
        EditText input = start().findViewById(R.id.lookup_input);
        // Letters, digits, ".", "-", "_" and ":" pass; whitespace and every other mark here are
        // removed, giving "Ab9.-_:xyz".
        input.setText("Ab9.-_:x y/\\|+(),'`\"[]{}~!@#$%^&*<>?;=\tz");
        assertEquals("Ab9.-_:xyz", input.getText().toString());
    }

    @Test
    public void keyboardActionLooksUpOnlyWhileTheActionPadShows() {
        MainActivity activity = start();
        EditText input = activity.findViewById(R.id.lookup_input);
        input.setText("example.com");
        // The GO action starts a lookup only while the action pad is visible; while the pad is
        // hidden, the action does nothing.
        activity.lookupActionPad.setVisibility(View.GONE);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(View.GONE, activity.loaderWebView.getVisibility());

        activity.lookupActionPad.setVisibility(View.VISIBLE);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(View.VISIBLE, activity.loaderWebView.getVisibility());
    }

    @Test
    public void darkModeSwitchStoresTheThemeAndRecreates() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no theme chosen yet, the bridge reports LIGHT.
        assertEquals("LIGHT", activity.jsBridge.getUITheme());
        // Selecting the switch's item flips the theme, stores it under "theme" and recreates the
        // activity.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_darkmode_switch));
        idle();
        assertEquals("DARK", activity.prefs.getString("theme", ""));

        // After the recreate the controller hands out the new instance, which must read DARK from
        // preferences when it is created.
        MainActivity recreated = controller.get();
        assertEquals("DARK", recreated.jsBridge.getUITheme());
        // The list background attribute resolves to the dark theme's colour, and the switch shows
        // checked.
        assertEquals(0xFF212121, recreated.resolveThemeColor(recreated, R.attr.listViewItemBgColor));
        Switch darkMode = (Switch) recreated.navigationView.getMenu().findItem(R.id.nav_darkmode_switch).getActionView();
        assertTrue(darkMode.isChecked());
    }

    @Test
    public void switchToggledDuringSetupStoresNothing() {
        // Only create() runs, and the switch changes before setup finishes; the stored theme stays
        // LIGHT, so that change is not taken as the user's.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ((Switch) activity.navigationView.getMenu().findItem(R.id.nav_darkmode_switch).getActionView()).setChecked(true);
        assertEquals("LIGHT", activity.prefs.getString("theme", ""));
    }

    @Test
    public void linksOpenInCustomTabs() {
        // The support links append this id as the device parameter.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        MainActivity activity = start();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_report));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals(Uri.parse("https://support.vendor.example/report?device=device-1"), report.getData());
        // The session extra and toolbar colour mark the intent as one built for a custom tab.
        assertTrue(report.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        assertEquals(0xFF1565C0, report.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_feature));
        assertEquals(Uri.parse("https://support.vendor.example/feature?device=device-1"),
                shadowOf(activity).getNextStartedActivity().getData());
        // Bridge calls are followed by idle() so that any work they post has run before the intent
        // is read.
        activity.jsBridge.openRating();
        idle();
        // The rating link is a market URI for the app's package.
        assertEquals(Uri.parse("market://details?id=com.torrero.nettools"), shadowOf(activity).getNextStartedActivity().getData());
        activity.jsBridge.openURL("https://example.com/page");
        idle();
        assertEquals(Uri.parse("https://example.com/page"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** A database as an older version left it: domains without sync_done and deleted. */
    static void oldDatabase(int version, boolean withDomains) {
        // Writes at the path the app's helper opens, before any activity starts, so the helper
        // meets this file on its first open.
        File file = new File(RuntimeEnvironment.getApplication().getDir("database", 0), "nettools.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (withDomains) {
            db.execSQL("CREATE TABLE domains (domain varchar(255) NOT NULL, PRIMARY KEY (domain))");
            db.execSQL("INSERT INTO domains (domain) VALUES ('example.com'), ('torrero.net')");
        }
        // setVersion writes SQLite's user_version, which lets these files pose as ones left by
        // older versions.
        db.setVersion(version);
        db.close();
    }

    static void assertUpgraded(MainActivity activity, int rows) {
        Cursor columns = activity.dbHelper.getDb().rawQuery("SELECT name FROM pragma_table_info('domains') "
                + "WHERE name IN ('sync_done', 'deleted')", null);
        assertEquals(2, columns.getCount());
        // Opening the watchlist tab shows whether the old rows survived and read back through the
        // new columns.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_favorites));
        idle();
        assertEquals(rows, ((ListView) activity.findViewById(R.id.watchlist)).getAdapter().getCount());
    }

    @Test
    public void olderDatabaseGetsTheNewColumnsAndKeepsItsRows() {
        // A nonzero version with the old domains table is upgraded in place: the new columns are
        // added and both rows are kept.
        oldDatabase(103, true);
        assertUpgraded(start(), 2);
    }

    @Test
    public void versionZeroDatabaseWithDomainsIsUpgraded() {
        // Version 0 with a domains table already present is also upgraded rather than recreated,
        // so its rows remain.
        oldDatabase(0, true);
        assertUpgraded(start(), 2);
    }

    @Test
    public void versionZeroDatabaseWithoutDomainsGetsNewTables() {
        // Version 0 with no tables: both tables are created fresh and start empty.
        oldDatabase(0, false);
        MainActivity activity = start();
        assertUpgraded(activity, 0);
        assertFalse(activity.dbHelper.getDb().rawQuery("SELECT * FROM recent_lookups", null).moveToFirst());
    }
}
