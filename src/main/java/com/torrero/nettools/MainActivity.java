/*
 * Runs the single screen of a domain lookup tool, where a navigation drawer switches a
 * ViewAnimator between lookup, watchlist and recent-lookups panes. onCreate builds the views,
 * listeners, SQLite helper and DAOs, then restores the last selected tab from shared preferences.
 * onResume creates a loader WebView and a result WebView, and onPause destroys them, so both
 * fields are null while paused. startLookup hides the old result and triggers the loader page's
 * script. The watchlist and recent lists are re-queried into their cursor adapters whenever a tab
 * opens or a watch action runs. The last query, the last result HTML and a stylesheet byte cache
 * live on the application object, so they outlive the activity.
 */
package com.torrero.nettools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewAnimator;

import app.domain.AppDatabaseHelper;
import app.domain.ClearLookupListener;
import app.domain.CrashExitHandler;
import app.domain.DomainDao;
import app.domain.DomainInputFilter;
import app.domain.DomainListAdapter;
import app.domain.HttpHelper;
import app.domain.JsBridge;
import app.domain.LookupClickListener;
import app.domain.LookupEditorActionListener;
import app.domain.LookupFocusListener;
import app.domain.LookupHintAnimator;
import app.domain.LookupTextWatcher;
import app.domain.RecentLookupsDao;
import app.domain.SyncThread;
import app.domain.ThemeSwitchListener;
import app.domain.UrlPlaceholders;
import app.domain.WatchToggleListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own drawer item listener. onNavigationItemSelected forwards to selectTab and
 * closes the drawer only when selectTab returns true.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public String privateKey;
    public String nettoolsCookie, sessionId;
    /**
     * Assigned in onCreate. selectTab and styleMenuItem look up menu items through it, so neither
     * may run before that assignment.
     */
    public NavigationView navigationView;

    /**
     * Action bar title that selectTab picks from the selected item id.
     */
    public CharSequence title;

    // UI variables
    public RelativeLayout lookupActionPad;
    /**
     * Both are recreated in onResume and set to null through destroyWebView in onPause and
     * onDestroy. startLookup and setStarState check for null before using them.
     */
    public WebView loaderWebView, contentWebView;
    /**
     * Latest query as stored by startLookup, after apostrophes have been removed.
     */
    public String lookupQuery;

    // Helper class variables
    public JsBridge jsBridge;

    /**
     * A single helper is shared by both DAOs. Code here also reaches the database directly through
     * each DAO's helper field.
     */
    public AppDatabaseHelper dbHelper;
    public DomainDao domainStore;
    public RecentLookupsDao recentLookupStore;

    /**
     * Cursors currently held by the two list adapters. Both are null when onCreate builds the
     * adapters. refreshWatchlist and refreshRecentLookups replace them through changeCursor, which
     * closes the cursor being replaced.
     */
    public Cursor watchlistCursor;
    public Cursor recentCursor;

    public String unusedText, unusedLabel;
    public Integer versionCode;
    /**
     * Theme name that getThemeResId last read from the "theme" preference.
     */
    public String themeName;

    /**
     * Opened at the very start of onCreate, because getThemeResId reads it before the layout is
     * inflated.
     */
    public SharedPreferences prefs;

    public static Snackbar currentSnackbar;

    // Activity state
    public boolean resumed = false;
    /**
     * A Boolean object, not a primitive. It is set to false at the top of onCreate and then tested
     * by the render-process-gone handler, so finish and System.exit run at most once.
     */
    public Boolean exitRequested;
    /**
     * The Settings.Secure ANDROID_ID value. It is substituted for the :device_id: placeholder in
     * the report and feature links.
     */
    public String deviceId;


    /**
     * Applies a watch or unwatch action to one domain, then starts a background sync and
     * re-queries both lists. "unwatch" leaves the row in place and only sets deleted=1 and
     * sync_done=0. "addwatch" inserts through the DAO with a 0 argument. Any other action string
     * skips both branches, but it still starts the sync and refreshes the lists.
     */
    public void showWatchlistResult(String domain, String action) {
        View contentView;

        if (action.equals("unwatch")) {
            // Flag the domain as deleted and not yet synced
            ContentValues values = new ContentValues();
            values.put("sync_done", 0);
            values.put("deleted", 1);
            // The bound argument matches the domain column, so every row holding that exact string
            // is flagged. If no row matches, nothing changes, yet the removed snackbar is still
            // shown.
            this.domainStore.helper.getDb().update("domains", values, "domain = ?", new String[]{domain});
            contentView = findViewById(R.id.content_main);
            Snackbar.make(contentView, getString(R.string.removed_from_watchlist), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        else if(action.equals("addwatch")) {
            this.domainStore.insertDomain(domain, 0);
            contentView = findViewById(R.id.content_main);
            Snackbar.make(contentView, getString(R.string.added_to_watchlist), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        // The sync thread is not awaited. The refreshes below read the local tables at once, so
        // the lists show local state before any sync finishes.
        new SyncThread(new HttpHelper(this)).start();

        refreshWatchlist();
        refreshRecentLookups();
    }


    /**
     * Opens url with a VIEW intent that carries the Custom Tabs extras under their raw string
     * keys. The toolbar takes the current theme's colorPrimary, resolved through
     * resolveThemeColor. It always returns true.
     */
    public boolean openInCustomTab(String url) {
        int color = resolveThemeColor( MainActivity.this, R.attr.colorPrimary);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Bundle extras = new Bundle();
        // Putting the session key, even with a null binder, is what marks the intent as a Custom
        // Tab request.
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras);

        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

        intent.setData(Uri.parse(url));
        ContextCompat.startActivity(MainActivity.this, intent, null);
        return true;
    }


    /**
     * Maps a drawer item id to a child of viewAnimator1: lookup 0, watchlist 1, recent lookups 2.
     * Report and feature open an external page and return true without changing the pane. Dark
     * mode flips its switch and returns false, so the drawer stays open. Any other id falls
     * through with child 0 and the app name as title. The method also returns false when the
     * animator is absent.
     */
    @SuppressLint("RestrictedApi")
    public boolean selectTab(int id) {
        ViewAnimator view = findViewById(R.id.viewAnimator1);
        if (view == null)
            return false;
        int displayed = 0;

        if (id == R.id.nav_lookup) {
            navigationView.getMenu().findItem(R.id.nav_lookup).setChecked(true);
            displayed = 0;
        } else if (id == R.id.nav_favorites) {
            navigationView.getMenu().findItem(R.id.nav_favorites).setChecked(true);
            // Opening the watchlist also starts a sync and re-queries the list.
            new SyncThread(new HttpHelper(this)).start();
            refreshWatchlist();
            displayed = 1;
        } else if (id == R.id.nav_recent_lookups) {
            navigationView.getMenu().findItem(R.id.nav_recent_lookups).setChecked(true);
            refreshRecentLookups();
            displayed = 2;
        } else if (id == R.id.nav_report) {
            // The url_report string carries :protocol:, :domain: and :device_id: placeholders,
            // filled here. deviceId is read in onCreate before the first selectTab call.
            openInCustomTab(getString(R.string.url_report).replace(
                    ":protocol:", "https").replace(
                    ":domain:", "support.vendor.example").replace(
                    ":device_id:", deviceId)
            );
            return true;
        } else if (id == R.id.nav_feature) {
            openInCustomTab(getString(R.string.url_feature).replace(
                    ":protocol:", "https").replace(
                    ":domain:", "support.vendor.example").replace(
                    ":device_id:", deviceId)
            );
            return true;
        } else if (id == R.id.nav_darkmode_switch) {
            Switch swMode = (Switch) navigationView.getMenu().findItem(R.id.nav_darkmode_switch).getActionView();
            // setChecked fires the switch's OnCheckedChangeListener, which is the
            // ThemeSwitchListener attached in onCreate.
            swMode.setChecked( ! swMode.isChecked() );
            return false;
        }

        // The item id, not the pane index, is stored, so onCreate can pass it straight back to
        // selectTab. Report, feature and dark mode return early and are never stored.
        prefs.edit().putInt("tab_position", id).apply();
        // For nav_recent_lookups the title is title_section_recentlookups. Any id other than the
        // three pane ids gets app_name.
        this.title = getString(id == R.id.nav_lookup ? R.string.title_section_lookup :
                (id == R.id.nav_favorites ? R.string.title_section_watchlist :
                (id == R.id.nav_recent_lookups ? R.string.title_section_recentlookups : R.string.app_name)));
        getSupportActionBar().setTitle(this.title);
        FloatingActionButton fab = findViewById(R.id.webview_watchlist_add);
        // The add button is shown only on the watchlist pane. INVISIBLE keeps its layout space.
        fab.setVisibility((displayed == 1) ? View.VISIBLE : View.INVISIBLE);
        if (displayed != view.getDisplayedChild()) {
            view.setDisplayedChild(displayed);
        }
        return true;
    }

    /**
     * Re-reads recent_lookups newest first and hands the cursor to the recent list's adapter. The
     * query column is aliased as _id because a CursorAdapter needs a column of that name. As a
     * result each query string serves as its row id.
     */
    public void refreshRecentLookups() {

        SQLiteDatabase db = this.recentLookupStore.helper.getDb();
        String[] projection = {
                "query as _id",
                "query",
                "query_date"
        };
        // How you want the results sorted in the resulting Cursor
        String sortOrder = "query_date DESC";
        // making SELECT query
        Cursor c = db.query(
                "recent_lookups",        // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,                    // The columns for the WHERE clause
                null,                    // The values for the WHERE clause
                null,                    // don't group the rows
                null,                    // don't filter by row groups
                sortOrder                // The sort order
        );

        // When the table is empty, moveToFirst returns false, the adapter counts zero rows and the
        // list shows its empty view.
        if (c != null)
            c.moveToFirst();
        recentCursor = c;

        // Precondition: onCreate must already have set the DomainListAdapter on this list.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) ((ListView) findViewById(R.id.recent_lookups_list)).getAdapter();
        adapter.changeCursor(recentCursor);
    }

    /**
     * Builds the screen in a fixed order. The preferences come first so the theme is applied
     * before setContentView inflates the layout. Views and listeners follow, then the database
     * helper and DAOs, then the list adapters. The saved tab is restored last, because selecting
     * the watchlist queries the DAOs and adapters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialised here because the render-process-gone handler unboxes this Boolean, and the
        // WebViews are only created later in onResume.
        exitRequested = false;
        super.onCreate(savedInstanceState);

        prefs = getApplicationContext().getSharedPreferences("torrero.NetTools", Context.MODE_PRIVATE);
        // get theme from shared preferences
        setTheme(getThemeResId());
        // The theme set just above must be in place before inflation, so the inflated views pick
        // up that theme's attributes.
        setContentView(R.layout.activity_main);



        // Forces left-to-right layout whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Sets the default uncaught-exception handler for every thread in the process, not just
        // this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExitHandler(this));

        this.lookupActionPad = findViewById(R.id.lookup_action_pad);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.webview_watchlist_add);
        // The add button adds nothing itself. It switches to the lookup pane and shows the
        // add_to_watchlist_invite message.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(R.id.nav_lookup);
                Snackbar.make(view, getString(R.string.add_to_watchlist_invite), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The switch's initial state follows the stored theme. The listener is attached after
        // setChecked, so this initial value does not fire it.
        Switch swMode = (Switch) navigationView.getMenu().findItem(R.id.nav_darkmode_switch).getActionView();
        swMode.setChecked( getThemeResId() == R.style.AppTheme_Dark );
        swMode.setOnCheckedChangeListener( new ThemeSwitchListener(this) );

        // Applies the menuItemTitle text appearance to the two section header items.
        styleMenuItem(R.id.id_title_section_settings);
        styleMenuItem(R.id.id_title_section_communicate);

        // Bridge exposed to the WebViews as "Android"
        jsBridge = new JsBridge(this);

        LinearLayout ll = findViewById(R.id.lookup_input_top);
        // Tag 0 marks the input block as still in its first layout. startLookup compares the tag
        // with 1, moves the block to the top once and then sets the tag to 1.
        ll.setTag(0);
        ll.post(new LookupHintAnimator(this, ll));

        final EditText input = findViewById(R.id.lookup_input);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        input.setFilters(new InputFilter[] { new DomainInputFilter(this) });
        input.setOnEditorActionListener(new LookupEditorActionListener(this));
        input.setImeActionLabel(getString(R.string.keyboard_action_lookup), KeyEvent.KEYCODE_ENTER);
        input.addTextChangedListener(new LookupTextWatcher(this, input));
        input.setOnFocusChangeListener(new LookupFocusListener(this, this));

        LinearLayout lookupAction = findViewById(R.id.lookup_action);
        lookupAction.setOnClickListener(new LookupClickListener(this, input));

        LinearLayout lookupClean = findViewById(R.id.lookup_clean);
        lookupClean.setOnClickListener(new ClearLookupListener(this, input));

        LinearLayout lookupWatch = findViewById(R.id.lookup_watch);
        ImageView lookupWatchBtn = findViewById(R.id.lookup_watch_btn);
        lookupWatch.setOnClickListener(new WatchToggleListener(this, lookupWatchBtn, input));
        // The watch button starts in the off state. setStarState compares against this tag, so the
        // tag must exist before any refreshWatchlist runs.
        lookupWatchBtn.setTag(R.id.STAR_STATUS, R.id.STAR_STATUS_OFF);

        // Passed to AppDatabaseHelper. It is 0 if the package lookup in getVersionCode fails.
        versionCode = getVersionCode();

        // Initialize the local SQLite database helper
        dbHelper = new AppDatabaseHelper(getApplicationContext(), versionCode);

        String sqliteVersionQuery = "select sqlite_version() AS sqlite_version";

        try (Cursor cursor = dbHelper.getDb().rawQuery(sqliteVersionQuery, null)) {
            if (cursor.moveToFirst()) {
                cursor.getString(0);
            }
        }

        domainStore = new DomainDao(dbHelper);
        recentLookupStore = new RecentLookupsDao(dbHelper);


        // Both adapters start with null cursors. Rows appear only once refreshRecentLookups or
        // refreshWatchlist hands them a cursor.
        DomainListAdapter recentAdapter = new DomainListAdapter(this, R.id.recent_lookups_list, R.layout.domainlist_item, recentCursor, new String[] { "query" }, new int[] { R.id.text1 }, 0);
        ListView recentList = findViewById(R.id.recent_lookups_list);
        recentList.setAdapter(recentAdapter);
        recentList.setItemsCanFocus(false);

        DomainListAdapter adapter = new DomainListAdapter(this, R.id.watchlist, R.layout.domainlist_item, watchlistCursor, new String[] { "domain" }, new int[] { R.id.text1 }, 0);
        ListView watchlist = findViewById(R.id.watchlist);
        watchlist.setAdapter(adapter);
        watchlist.setItemsCanFocus(false);

        // Each list shows its own placeholder view whenever its adapter has no rows.
        watchlist.setEmptyView(findViewById(R.id.empty_watchlist));

        recentList.setEmptyView(findViewById(R.id.empty_recentlookups));

        // Cache for resources fetched by the WebViews
        if(getAppState().resourceCache == null) {
            // Created once per process on the application object, so it survives activity
            // recreation. It is synchronized because shouldInterceptRequest runs off the UI
            // thread.
            getAppState().resourceCache = Collections.synchronizedMap(new HashMap<String, byte[]>());
        }

        // Load the private key
        this.privateKey =  getSharedPreferences("torrero.NetTools", Context.MODE_PRIVATE).getString("priv_key", "");
        // Read before the initial selectTab. The report and feature links insert it when those
        // items are tapped.
        this.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Restores the last stored pane id, or the lookup pane on first run. It runs last because
        // selecting the watchlist calls refreshWatchlist, which needs the DAOs and adapters.
        this.selectTab(prefs.getInt("tab_position", R.id.nav_lookup));
    }

    /**
     * Rebuilds both WebViews on every resume, because onPause destroys them. Both are added full
     * size to webview_wrapper, loader first, and configureWebView leaves them hidden. The loader
     * page starts loading at once. If a non-empty result HTML is stored, the content view shows it
     * again and the input gets the last query back.
     */
    @Override
    public void onResume() {

        super.onResume();
        loaderWebView = new WebView(this);
        LinearLayout layout = findViewById(R.id.webview_wrapper);

        AbsoluteLayout.LayoutParams params =
                new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
                        AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
        layout.addView(loaderWebView, params);
        // configureWebView returns the same instance it was given.
        loaderWebView = configureWebView(loaderWebView);
        loaderWebView.loadUrl("file:///android_asset/templates/loader.html");

        contentWebView = new WebView(this);
        AbsoluteLayout.LayoutParams params2 =
                new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,
                        AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
        layout.addView(contentWebView, params2);
        contentWebView = configureWebView(contentWebView);

        // startLookup blanks both stored fields, so once a lookup begins nothing is restored until
        // they are filled again.
        if( getAppState().lastResultHtml != null && ! getAppState().lastResultHtml.equals("")) {
            ((EditText) findViewById(R.id.lookup_input)).setText( getAppState().lastQuery );
            // With a null base URL the loaded page's origin is about:blank.
            contentWebView.loadDataWithBaseURL(null, getAppState().lastResultHtml, "text/html", "UTF-8", null);
            contentWebView.setVisibility(View.VISIBLE);
        }
        // onPause clears this first, so it is true only between a resume and the next pause.
        resumed = true;
    }

    /**
     * Starts a lookup. It clears the stored result, syncs and refocuses the input, pins the input
     * block to the top the first time, hides the previous result and runs the loader's
     * tryConnectionCheck script, then switches to the lookup pane. Apostrophes are removed only
     * after the input text is set. For example, a query of "''" shows in the box, becomes "" and
     * returns early, just like an empty query.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void startLookup(String query) {

        getAppState().lastQuery = "";
        getAppState().lastResultHtml = "";

        EditText input = findViewById(R.id.lookup_input);
        if(! input.getText().toString().equals(query))
            input.setText(query);
        input.requestFocus();
        input.setSelection(input.getText().length());

        // For a non-empty query, setFocusable(false) clears the focus just requested, and the next
        // two lines make the field focusable again.
        if (! query.equals("")) {
            input.setFocusable(false);
        }
        input.setFocusableInTouchMode(true);
        input.setFocusable(true);
        query = query.replace("'", "");
        if ("".equals(query)) {
            return;
        }

        LinearLayout inputWrapper = findViewById(R.id.lookup_input_top);
        // Only on the first lookup, when the tag is still 0, is the title hidden and the block
        // given TOP gravity.
        if (((int) inputWrapper.getTag()) != 1) {
            inputWrapper.setTag(1);
            TextView inputTitle = findViewById(R.id.lookup_input_title);

            inputTitle.setVisibility(View.GONE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            inputWrapper.setLayoutParams(params);
        }

        // Remember the current query
        lookupQuery = query;

        // Hide the previous result and show the loader
        if (contentWebView != null && loaderWebView != null) {

            // The argument 0 is passed as-is to the tryConnectionCheck function defined by the
            // loader page.
            final String preloaderCode = "tryConnectionCheck(0);";

            contentWebView.setVisibility(View.GONE);
            // Clean contentWebView
            contentWebView.loadUrl("about:blank");

            lookupActionPad.setVisibility(View.GONE);
            loaderWebView.setVisibility(View.VISIBLE);
            // evaluateJavascript needs API level 19, hence the KITKAT TargetApi annotation on this
            // method.
            loaderWebView.evaluateJavascript(preloaderCode, null);
        }
        // Always ends on the lookup pane, which also stores it as tab_position.
        selectTab(R.id.nav_lookup);
    }

    /**
     * Resolves attr against the given context's theme, following references (the true flag), and
     * returns the raw data word. For colorPrimary that word is the ARGB color used for the Custom
     * Tab toolbar.
     */
    public int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }


    /**
     * Hides the view, detaches it from its parent, which must be a LinearLayout such as
     * webview_wrapper, and destroys it. It always returns null, so callers write field =
     * destroyWebView(field). A null argument returns at once, so onDestroy after onPause does
     * nothing further.
     */
    public final WebView destroyWebView(WebView instance) {
        if (instance == null) {
            return null;
        }
        instance.setVisibility(View.GONE);
        ((LinearLayout)instance.getParent()).removeView(instance);
        instance.removeAllViews();
        instance.destroy();
        return null;
    }

    /**
     * Matches the watch button's icon and STAR_STATUS tag to found, and tells the result page
     * through __inFavList(1) or __inFavList(0). A call with the state already shown returns early,
     * so the page is not told twice. While paused, contentWebView is null and only the button
     * changes.
     */
    public void setStarState(Boolean found) {
        ImageView top_star_btn = findViewById(R.id.lookup_watch_btn);

        // For example, with the tag at STAR_STATUS_OFF and found false, false == false holds and
        // the method returns at once.
        if( found == ( (int) top_star_btn.getTag(R.id.STAR_STATUS)==R.id.STAR_STATUS_ON ) )
            return;

        if( found ) {
            top_star_btn.setImageResource(R.drawable.ic_star_black2);
            top_star_btn.setTag(R.id.STAR_STATUS, R.id.STAR_STATUS_ON);
            if(contentWebView == null)
                return;
            contentWebView.evaluateJavascript("__inFavList( 1 );", null);
        }
        else {
            top_star_btn.setImageResource(R.drawable.ic_star_border2);
            top_star_btn.setTag(R.id.STAR_STATUS, R.id.STAR_STATUS_OFF);
            if(contentWebView == null)
                return;
            contentWebView.evaluateJavascript("__inFavList( 0 );", null);
        }
    }


    /**
     * Always returns true so the item shows as selected. It closes the drawer only when selectTab
     * returns true, which keeps the drawer open after the dark-mode toggle.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item){

        int id = item.getItemId();

        if(selectTab(id))
            ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Applies the shared settings to a WebView and returns the same instance. The view is hidden
     * and transparent, runs JavaScript with jsBridge exposed as window.Android, and is zoomed out
     * to fit wide pages. Its client serves requests under the url_design prefix from the
     * process-wide resourceCache, fetching and caching on a miss. When the renderer dies, the
     * client ends the process.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final WebView configureWebView(WebView instance) {

        instance.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The renderer keeps important priority even while the view is hidden, because
            // waivedWhenNotVisible is false.
            instance.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        instance.setBackgroundColor(Color.TRANSPARENT);
        instance.setInitialScale(1);
        instance.getSettings().setJavaScriptEnabled(true);
        instance.getSettings().setLoadWithOverviewMode(true);
        instance.getSettings().setUseWideViewPort(true);
        instance.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        instance.setScrollbarFadingEnabled(false);
        // jsBridge is created in onCreate, which runs before onResume calls this method.
        instance.addJavascriptInterface(jsBridge, "Android");

        instance.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                /*
                 * This section of the code handles CSS caching.
                 */
                if(! url.startsWith( UrlPlaceholders.expandPlaceholders(getString(R.string.url_design)) ))
                    return null;

                // Only URLs starting with the expanded url_design address reach this point. Every
                // other request returned null above and loads normally.
                Uri uri = Uri.parse(url);

                String path = uri.getPath();
                String queryString = uri.getQuery();

                if (path == null)
                    path = "//";
                if (queryString == null)
                    queryString = "";

                // The key is path plus query, without scheme or host. For example,
                // .../css/main.css?v=3 becomes "/css/main.css?v=3", and a URL with no path becomes
                // "//?" followed by its query.
                String uniqueKey = path + "?" + queryString;
                byte[] buffer = getAppState().resourceCache.get(uniqueKey);

                // A missing or empty entry counts as a miss. Empty results are never stored, so a
                // failed fetch is tried again on the next request.
                if (buffer == null || buffer.length == 0) {
                    buffer = new byte[0];
                    HttpURLConnection httpCon = null;
                    try {
                        URL urlCon = new URL(url);
                        httpCon = (HttpURLConnection) urlCon.openConnection();
                        // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
                        httpCon.setReadTimeout(10000);
                        httpCon.setConnectTimeout(15000);
                        httpCon.setRequestMethod("GET");
                        httpCon.setDoInput(true);
                        httpCon.setDoOutput(false);
                        httpCon.connect();
                        InputStream is = httpCon.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buff = new byte[1024];
                        int n;
                        while ((n = is.read(buff)) != -1) {
                            bos.write(buff, 0, n);
                        }
                        buffer = bos.toByteArray();
                        is.close();
                    } catch (Exception ignored) {
                    } finally {
                        if (httpCon != null)
                            httpCon.disconnect();
                    }
                    // Any exception during the fetch leaves buffer empty. The page then gets an
                    // empty body with status 200 instead of an error.
                    if (buffer.length > 0) {
                        getAppState().resourceCache.put(uniqueKey, buffer);
                    }
                }
                WebResourceResponse response;
                // On Lollipop and later, the response carries status 200 and an
                // Access-Control-Allow-Origin wildcard header. Older versions use the constructor
                // without headers. Either way, every intercepted response is labelled text/css in
                // UTF-8, whatever the server sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "*");
                    response = new WebResourceResponse( "text/css", "UTF-8" , 200, "OK", headers, new ByteArrayInputStream(buffer));
                }
                else
                {
                    response = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(buffer));
                }
                return response;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Intentionally empty: the request is not allowed to proceed
            }

            // Returning true tells WebView the renderer loss was handled, so the default behaviour
            // of killing the app does not apply. Instead, finish and System.exit(0) run on the UI
            // thread, ending the whole process. exitRequested makes sure this happens only once,
            // even if several WebViews report the loss.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.d("myTag", "onRenderProcessGone [int2] !!!!");

                // The extra thread only posts back to the UI thread, so the exit runs after this
                // callback has returned.
                new Thread(){
                    @Override
                    public void run(){
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!exitRequested) {
                                    exitRequested = true;
                                    finish();
                                    System.exit(0);
                                }
                            }
                        });
                    }
                }.start();
                return true;
            }
        });

        instance.requestFocusFromTouch();
        instance.requestFocus(View.FOCUS_DOWN);

        return instance;
    }


    /**
     * Replaces the item's title with a SpannableString that carries the menuItemTitle appearance
     * over its full length. It also registers this activity as the item listener again, the same
     * listener onCreate set.
     */
    public final void styleMenuItem(int itemId) {
        MenuItem tools= navigationView.getMenu().findItem(itemId);
        SpannableString s = new SpannableString(tools.getTitle());

        s.setSpan(new TextAppearanceSpan(this, R.style.menuItemTitle), 0, s.length(), 0);
        tools.setTitle(s);
        navigationView.setNavigationItemSelectedListener(this);
    }

    // Helper method to get app version code
    public Integer getVersionCode() {
        PackageInfo pInfo;
        // Stays 0 if getPackageInfo throws NameNotFoundException. The value is boxed on return.
        int versionCode = 0;
        PackageManager manager = this.getPackageManager();
        try {
            pInfo = manager.getPackageInfo(
                    this.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Casts the application context, so the application class must be MyApplication. It holds
     * lastQuery, lastResultHtml and resourceCache across activity instances.
     */
    public MyApplication getAppState() {
        return (MyApplication) getApplicationContext();
    }


    /**
     * Reads the "theme" preference. A missing or empty value becomes "LIGHT" and is written back,
     * so later reads find it. Only the exact text "DARK" selects the dark style; anything else,
     * such as "dark" in lower case, gets the light style. prefs must already be set.
     */
    public final int getThemeResId() {
        String theme = prefs.getString("theme", "");
        if(theme.equals(""))
        {
            theme = "LIGHT";
            prefs.edit().putString("theme", theme).apply();
        }
        themeName = theme;
        return theme.equals("DARK") ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }


    /**
     * Re-queries the watchlist inside runOnUiThread, so it may be called from any thread; on the
     * UI thread the body runs at once. It then counts rows matching the text in the lookup box and
     * sets the star to match. That count cursor is closed here, while the list cursor stays with
     * the adapter.
     */
    public void refreshWatchlist(){
        runOnUiThread ( new Runnable () {
            @Override
            public void run () {
                watchlistCursor = domainStore.queryAllDomains();
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) ((ListView) findViewById(R.id.watchlist)).getAdapter();
                adapter.changeCursor(watchlistCursor);
                EditText lookupInput = findViewById(R.id.lookup_input);

                // For example, with "example.org" in the box and one matching row, the count is 1
                // and the star turns on.
                Cursor domains = domainStore.queryDomain(lookupInput.getText().toString());
                int domaincount = domains.getCount();
                domains.close();
                setStarState(domaincount > 0);
            }
        });
    }



    /**
     * Back first closes an open drawer. Only when the drawer is closed does the default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The WebViews are usually already null after onPause, so these calls return at once. The
     * catch drops any exception from detaching or destroying them, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            loaderWebView = destroyWebView(loaderWebView);
            contentWebView = destroyWebView(contentWebView);
        }catch(Exception ignored){}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Destroys both WebViews on every pause, so page state is lost and onResume must rebuild them.
     * The last result survives only through the application object.
     */
    @Override
    public void onPause() {
        resumed = false;
        loaderWebView = destroyWebView(loaderWebView);
        contentWebView = destroyWebView(contentWebView);
        super.onPause();
    }
}
