/*
 * Exposes native methods to JavaScript in the app's WebViews. These calls arrive on a background
 * thread owned by the WebView, so any method that touches views posts a Runnable through
 * runOnUiThread, while the getters read activity fields and return at once. Sign-in results enter
 * through authDone, which stores session data, rebuilds the cookie store and may reload the lookup
 * page. A finished lookup goes from lookupComplete through a script call back into saveHTML.
 * clientWhois runs a raw whois query on a separate thread and reports the result to the page.
 */
package app.domain;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.util.TextAppender;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    /**
     * Every method casts this to MainActivity without checking, so the bridge only works when
     * built with that activity.
     */
    public Context context;

    public JsBridge(Context c) {
        context = c;
    }

    /**
     * Only the "lookup" state swaps the loader view for the content view, and only when both views
     * are non-null. Every other state does nothing.
     */
    @JavascriptInterface
    public void loadDone(final String state) {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) context;
                if (activity.loaderWebView != null && activity.contentWebView != null) {
                    if (state.equals("lookup")) {
                        activity.loaderWebView.setVisibility(View.GONE);
                        activity.contentWebView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void loaderInitDone() {
    }

    /**
     * The URL is opened on the UI thread, so the call returns to JavaScript before the tab opens.
     */
    @JavascriptInterface
    public void openURL(final String url) {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) context;
                activity.openInCustomTab(url);
            }
        });
    }

    /**
     * Hands the domain to the activity on the UI thread. The JavaScript caller gets control back
     * before the lookup has started.
     */
    @JavascriptInterface
    public void lookupDomain(final String domain) {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) context;
                activity.startLookup(domain);
            }
        });
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns only the language part of the default locale, for example "en" for an en_US locale,
     * with no country.
     */
    @JavascriptInterface
    public String getAppLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    @JavascriptInterface
    public int getAppAPI() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * These three getters read a string resource and pass it through
     * UrlPlaceholders.expandPlaceholders, the same expansion that SyncThread and authDone use for
     * their own URLs.
     */
    @JavascriptInterface
    public String getAuthPath() {
        String extURLBase = ((MainActivity) context).getString(R.string.url_auth);
        return UrlPlaceholders.expandPlaceholders(extURLBase);
    }

    @JavascriptInterface
    public String getWatchListUrl() {
        String extURLBase = ((MainActivity) context).getString(R.string.url_watchlist);
        return UrlPlaceholders.expandPlaceholders(extURLBase);
    }

    @JavascriptInterface
    public String getWatchListAddUrl() {
        String extURLBase = ((MainActivity) context).getString(R.string.url_watchlist_add);
        return UrlPlaceholders.expandPlaceholders(extURLBase);
    }

    @JavascriptInterface
    public void watchListUpdated() {
        Log.d("MyTag", "watchListUpdated");
    }

    /**
     * Makes the content page send the inner markup of its html element back through saveHTML.
     * evaluateJavascript must run on the UI thread, hence the Runnable. The round trip depends on
     * the page exposing this bridge as window.Android.
     */
    @JavascriptInterface
    public void lookupComplete() {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WebView contentWebView = ((MainActivity) context).contentWebView;
                if (contentWebView != null) {
                    contentWebView.evaluateJavascript("(function() { window.Android.saveHTML(document.getElementsByTagName('html')[0].innerHTML);})();", null);
                }
            }
        });
    }

    @JavascriptInterface
    public void showWatchButton() {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout watch = ((MainActivity) context).findViewById(R.id.lookup_watch);
                watch.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * INVISIBLE, unlike GONE, keeps the button's layout space, so neighbouring views do not move
     * when it is hidden.
     */
    @JavascriptInterface
    public void hideWatchButton() {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout watch = ((MainActivity) context).findViewById(R.id.lookup_watch);
                watch.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Only the exact string "1" counts as a favourite. Any other value, such as "true" or "0",
     * clears the star.
     */
    @JavascriptInterface
    public void inFavList(String favStatus) {
        final boolean isFavourite = favStatus.equals("1");
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.setStarState(isFavourite);
            }
        });
    }

    @JavascriptInterface
    public boolean isDevice() {
        return true;
    }

    @JavascriptInterface
    public String getUITheme() {
        MainActivity activity = (MainActivity) context;
        return activity.themeName;
    }

    /**
     * Returns whatever saveHTML last stored in the activity's app state.
     */
    @JavascriptInterface
    public String restoreHTML() {
        MainActivity activity = (MainActivity) context;
        return activity.getAppState().lastResultHtml;
    }

    @JavascriptInterface
    public void consoleLog(String logLine) {
        Log.d("myTag [js console]", logLine);
    }

    /**
     * The markup is stored at once on the bridge thread. The query is copied from the input field
     * later, on the UI thread, so it records what the field holds at that moment.
     */
    @JavascriptInterface
    public void saveHTML(String html) {
        MainActivity activity = (MainActivity) context;
        activity.getAppState().lastResultHtml = html;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) context;
                EditText lookupInput = activity.findViewById(R.id.lookup_input);
                activity.getAppState().lastQuery = lookupInput.getText().toString();
                activity.lookupActionPad.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Expects a JSON object with string fields domain, whois_server and whois_server_argument; if
     * any is missing or the text is malformed, the call returns without a reply. WhoisClient does
     * its blocking network work in its constructor, so it runs on a new thread. The result reaches
     * the page on the UI thread as a call to queryDomainResult with an object holding domain,
     * whoisServer and whoisResult.
     */
    @JavascriptInterface
    public void clientWhois(String JSONData) {

        String domain;
        String whois_server;
        String whois_server_argument;

        try {
            JSONObject inputArgs = new JSONObject(JSONData);
            domain = inputArgs.getString("domain");
            whois_server = inputArgs.getString("whois_server");
            whois_server_argument = inputArgs.getString("whois_server_argument");
        } catch (JSONException ex) { return; }

        new Thread() {
            public void run() {
                WhoisClient whoisClient = new WhoisClient(whois_server, domain, whois_server_argument);
                String lookupDomain = whoisClient.query;
                String lookupResult = whoisClient.response;
                String lookupServer = whoisClient.server;

                MainActivity mainActivity = (MainActivity) context;
                if (mainActivity == null)
                    return;
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity activity = (MainActivity) context;
                        if (activity == null)
                            return;

                        WebView contentWebView = activity.contentWebView;
                        if (contentWebView != null) {

                            JSONObject whoisData = new JSONObject();
                            try {
                                whoisData.put("domain", lookupDomain);
                                whoisData.put("whoisServer", lookupServer);
                                whoisData.put("whoisResult", lookupResult);
                            } catch (JSONException ex) {
                                // Do nothing
                            }

                            // The JSON text becomes the argument itself, so the page function
                            // receives an object rather than a string.
                            String jsonArg = whoisData.toString();
                            contentWebView.evaluateJavascript("queryDomainResult("+jsonArg+");", null);
                        }
                    }
                });
            }
        }.start();
    }

    @JavascriptInterface
    public void openRating() {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity mainActivity = (MainActivity) context;
                // Builds an app-store details URI from this app's package name and opens it
                // through the same custom-tab path as openURL.
                mainActivity.openInCustomTab("market://details?id="+mainActivity.getPackageName());
            }
        });
    }

    @JavascriptInterface
    public int getAppVersion() {
        MainActivity mainActivity = (MainActivity) context;
        return mainActivity.getVersionCode();
    }

    @JavascriptInterface
    public String getPrivKey() {
        MainActivity activity = (MainActivity) context;
        return activity.privateKey;
    }

    @JavascriptInterface
    public String getDeviceId() {
        MainActivity activity = (MainActivity) context;
        return activity.deviceId;
    }

    /**
     * Returns {"domain_list":[{"domain":...},...]} built from the rows of queryAllDomains. If a
     * JSON error occurs, it returns the same shape with an empty list instead.
     */
    @JavascriptInterface
    public String getStoredWatchList() {
        MainActivity activity = (MainActivity) context;

        try {
            JSONObject root = new JSONObject();
            JSONArray domainArray = new JSONArray();

            Cursor c = activity.domainStore.queryAllDomains();
            int index = c.getColumnIndex("domain");

            // When the cursor has no rows, the loop body is skipped and the list stays empty.
            if (c.getCount() > 0) do {
                JSONObject domain = new JSONObject();
                domain.put("domain", c.getString(index));
                domainArray.put(domain);
            } while (c.moveToNext());
            c.close();

            root.put("domain_list", domainArray);
            return root.toString();
        } catch (JSONException ex) { }
        return "{\"domain_list\":[]}";
    }

    /**
     * Calls showWatchlistResult directly on the bridge thread and returns the string "true"
     * whatever the outcome.
     */
    @JavascriptInterface
    public String actionDomain(String domain, String routine) {
        MainActivity activity = (MainActivity) context;
        activity.showWatchlistResult(domain, routine);
        return "true";
    }

    /**
     * Refreshes only the key. It stores the fixed value AUTHDONE as the cookie field and keeps the
     * current session id. The empty domain list leaves the watchlist untouched, and skipLoad true
     * stops the lookup page from reloading.
     */
    @JavascriptInterface
    public void authUpdate(final String updatedKey) {
        this.authDone("AUTHDONE", ((MainActivity) context).sessionId, updatedKey, "", true);
    }

    /**
     * Hides both WebViews and shows the action pad. A snackbar is created only while the shared
     * static field is null, so repeated errors do not stack snackbars. The dismiss listener and
     * callback both receive the activity.
     */
    @JavascriptInterface
    public void authError() {
        MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity activity = (MainActivity) context;
                WebView loaderWebView = activity.loaderWebView;
                WebView contentWebView = activity.contentWebView;
                if (loaderWebView != null && contentWebView != null) {

                    loaderWebView.setVisibility(View.GONE);
                    contentWebView.setVisibility(View.GONE);
                    activity.lookupActionPad.setVisibility(View.VISIBLE);

                    if (MainActivity.currentSnackbar == null) {
                        MainActivity.currentSnackbar = Snackbar.make(activity.findViewById(R.id.content_main), R.string.ineterr_snackbar_text, Snackbar.LENGTH_INDEFINITE);

                        MainActivity.currentSnackbar.setAction(
                                MainActivity.currentSnackbar.getContext().getText(R.string.ineterr_snackbar_close),
                                new SnackbarDismissClickListener(activity)
                        );

                        MainActivity.currentSnackbar.addCallback(new SnackbarCallback(activity));
                        MainActivity.currentSnackbar.show();
                    }
                }
            }
        });
    }

    /**
     * This overload always lets the lookup page reload after sign-in.
     */
    @JavascriptInterface
    public void authDone(
            String nettools_cookie,
            String session_id,
            String priv_key,
            String domain_list
        ) {
        this.authDone(nettools_cookie, session_id, priv_key, domain_list, false);
    }

    /**
     * The session fields are set first because the cookies below read them back from the activity.
     * priv_key and skipLoad must be non-null, since trim and unboxing are applied to them. Every
     * cookie for the host key is cleared, then one name=value pair is added per setCookie call;
     * attachCookies later sends them together as a single header.
     */
    @JavascriptInterface
    public void authDone(
        final String nettools_cookie,
        final String session_id,
        String priv_key,
        final String domain_list,
        final Boolean skipLoad) {

        // Store session data
        MainActivity activity = (MainActivity)this.context;
        activity.nettoolsCookie = nettools_cookie;
        activity.sessionId = session_id;

        // Store the private key (if new/updated)
        String newKey = priv_key.trim();
        // An empty key keeps the old one. For example, a stored "abc" and an incoming " abc " trim
        // to equal values, so nothing is written. Only a real change is committed to preferences.
        if (!newKey.isEmpty() && !newKey.equals(activity.privateKey)) {

            activity.privateKey = newKey;

            SharedPreferences sharedPreferences = activity.getSharedPreferences("torrero.NetTools",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("priv_key", newKey);
            editor.commit();
        }

        Log.d("myTag", "[js] onAuthDone");

        // From API 21 the plural removal methods are used; older devices fall back to the singular
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
        }
        else {
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
        }

        // PHPSESSID and SESSID carry the same session id value.
        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("PHPSESSID=").append(activity.sessionId).toString()
        );

        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("SESSID=").append(activity.sessionId).toString()
        );

        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("priv_key=").append(activity.privateKey).toString()
        );

        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("deviceID=").append(activity.deviceId).toString()
        );

        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("app_version=").append(activity.versionCode).toString()
        );

        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("app_language=")
                .append(Locale.getDefault().getLanguage())
                .toString()
        );

        CookieManager.getInstance().setCookie(
            "nettools.example/",
            TextAppender.newBuilder("app_api=").append(Build.VERSION.SDK_INT).toString()
        );

        // A JSON error partway through stops the loop. The watchlist is then left truncated,
        // holding only the entries inserted before the failure.
        if (!domain_list.trim().isEmpty()) {
            try {
                // Drop the already synced entries of the watchlist, then add the received ones
                activity.domainStore.truncateDomainList(true);

                JSONArray domains = new JSONArray(domain_list);
                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domainData = domains.getJSONObject(i);
                    activity.domainStore.insertDomain(domainData.getString("domain"), 1);
                }
            } catch (JSONException ex) {}
        }

        if (!skipLoad) {
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    MainActivity activity = (MainActivity) context;
                    // Nothing loads when lookupQuery is empty. The :querydomain: marker is
                    // replaced with the raw query after the other placeholders are expanded, with
                    // no URL encoding.
                    if (!activity.lookupQuery.equals("")) {
                        // Load the lookup
                        if (activity.contentWebView != null) {
                            activity.contentWebView.loadUrl("about:blank");

                            // Load the lookup HTML with the current domain name as query
                            String extURLBase = activity.getString(R.string.url_lookup);
                            String lookupUrl = UrlPlaceholders
                                .expandPlaceholders(extURLBase)
                                .replace(":querydomain:", activity.lookupQuery);

                            activity.contentWebView.loadUrl(lookupUrl);
                        }
                    }
                }
            });
        }
    }

    /**
     * The date uses the device's local time in yyyy-MM-dd HH:mm:ss form. With CONFLICT_REPLACE, if
     * the row breaks a unique constraint of the table, the existing row is replaced instead of the
     * insert failing.
     */
    @JavascriptInterface
    public void saveToRecent(final String query) {
        MainActivity activity = (MainActivity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RecentLookupsDao recentLookupsDao = ((MainActivity) context).recentLookupStore;

                Date today = Calendar.getInstance().getTime();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = formatter.format(today);

                ContentValues values = new ContentValues();
                values.put("query", query);
                values.put("query_date", date);

                SQLiteDatabase db = recentLookupsDao.helper.getWritableDatabase();
                db.insertWithOnConflict("recent_lookups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }
}
