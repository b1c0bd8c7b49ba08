/*
 * Each test starts MainActivity with a fixed ANDROID_ID and plays the pages' side by calling
 * JsBridge methods directly, then checks what the activity loaded or evaluated through the WebView
 * shadows. playLoader and playLookupPage replay the auth request and the lookup page's WHOIS call
 * against the live server. Bridge work posts to the main looper or runs on other threads, so each
 * step is followed by idle().
 */
package com.torrero.nettools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.domain.JsBridge;

/** Lookups, WHOIS answers, the saved result, clearing, connection errors, the bridge and the stylesheet cache, against the running stand-ins; the pages' part is played here. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    JsBridge page;

    @Before
    public void startApp() {
        // getDeviceId and the auth request read this value, and bridgeTellsTheAppsFacts expects
        // exactly it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = activity.jsBridge;
        idle();
    }

    /**
     * Advances the paused main looper's clock by 600 ms and runs every task due in that span;
     * tasks posted for later stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST carrying the body, and the Cookie header is
     * added only when one is given. The response is read whole as UTF-8, and an error status makes
     * getInputStream throw.
     */
    static String post(String url, String body, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What loader.html does after tryConnectionCheck: ask the auth URL, hand the answer to authDone. */
    static JSONObject playLoader(JsBridge page) throws Exception {
        // The values go into the form body as they are, with no URL encoding.
        JSONObject answer = new JSONObject(post(page.getAuthPath(), "priv_key=" + page.getPrivKey()
                + "&device_id=" + page.getDeviceId() + "&app_version=" + page.getAppVersion(), null));
        // domain_list is handed on as its JSON text, the form authDone takes from the page.
        page.authDone(answer.getString("cookie"), answer.getString("session_id"), answer.getString("priv_key"),
                answer.getJSONArray("domain_list").toString());
        idle();
        return answer;
    }

    /** What the lookup page does on load: its clientWhois call. Returns queryDomainResult's argument. */
    static String playLookupPage(MainActivity activity) throws Exception {
        // The page is not run: its HTML is fetched from the URL the content WebView last loaded,
        // and the call is found in that source.
        String url = shadowOf(activity.contentWebView).getLastLoadedUrl();
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The capture is greedy up to the last matching ");". The captured literal is passed as
        // the JSON that JSON.stringify would produce, so the page must write it in JSON syntax.
        Matcher call = Pattern.compile("Android\\.clientWhois\\(JSON\\.stringify\\((.*)\\)\\);").matcher(html);
        assertTrue(call.find());
        // Remembered so that only a script evaluated after this call counts as the answer.
        String before = shadowOf(activity.contentWebView).getLastEvaluatedJavascript();
        activity.jsBridge.clientWhois(call.group(1));
        // clientWhois answers from another thread, so each round both drains the looper and sleeps
        // 50 ms of real time; 200 rounds give the lookup about ten seconds.
        for (int i = 0; i < 200; i++) {
            idle();
            String script = shadowOf(activity.contentWebView).getLastEvaluatedJavascript();
            // != compares references, so any newly evaluated script counts, even one whose text
            // matches the earlier one.
            if (script != before && script.startsWith("queryDomainResult(")) {
                return script;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * setText passes through the input's filter, and the click posts work that idle() then runs.
     */
    void lookUp(String text) {
        ((EditText) activity.findViewById(R.id.lookup_input)).setText(text);
        activity.findViewById(R.id.lookup_action).performClick();
        idle();
    }

    @Test
    public void lookupStartsLoaderAndAuthLoadsTheLookupPage() throws Exception {
        lookUp("example.com");
        LinearLayout top = activity.findViewById(R.id.lookup_input_top);
        // The tag and the TOP gravity show that the input bar moved to the top for a running
        // lookup; emptyOrQuotesOnlyQueryStartsNothing expects tag 0 when nothing starts.
        assertEquals(1, top.getTag());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) top.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, activity.loaderWebView.getVisibility());
        assertEquals("tryConnectionCheck(0);", shadowOf(activity.loaderWebView).getLastEvaluatedJavascript());
        assertEquals("file:///android_asset/templates/loader.html", shadowOf(activity.loaderWebView).getLastLoadedUrl());

        JSONObject answer = playLoader(page);
        // Auth stores the returned key in preferences and the session id as a SESSID cookie, then
        // loads the lookup page with the query.
        assertEquals(answer.getString("priv_key"),
                activity.getSharedPreferences("torrero.NetTools", 0).getString("priv_key", ""));
        assertTrue(CookieManager.getInstance().getCookie("nettools.example/")
                .contains("SESSID=" + answer.getString("session_id")));
        assertEquals("https://service.example/app/lookup?q=example.com",
                shadowOf(activity.contentWebView).getLastLoadedUrl());
    }

    @Test
    public void emptyOrQuotesOnlyQueryStartsNothing() {
        lookUp("");
        // A query of just two single quotes counts as empty, so neither the loader nor any script
        // is started.
        activity.startLookup("''");
        idle();
        assertEquals(View.GONE, activity.loaderWebView.getVisibility());
        assertNull(shadowOf(activity.loaderWebView).getLastEvaluatedJavascript());
        assertEquals(0, activity.findViewById(R.id.lookup_input_top).getTag());
    }

    @Test
    public void whoisAnswersReachTheLookupPage() throws Exception {
        lookUp("example.com");
        playLoader(page);
        String result = playLookupPage(activity);
        // Strips the 18-character "queryDomainResult(" prefix and the closing ");" (2 characters),
        // leaving the JSON object.
        JSONObject data = new JSONObject(result.substring("queryDomainResult(".length(), result.length() - 2));
        assertEquals("example.com", data.getString("domain"));
        assertEquals("whois.nic.com.example", data.getString("whoisServer"));
        assertTrue(data.getString("whoisResult").startsWith("Domain Name: EXAMPLE.COM\n"));

        lookUp("unregistered-name.org");
        playLoader(page);
        // Inside the script the quotes in the answer are backslash-escaped, so the expected text
        // has a backslash before each quote.
        assertTrue(playLookupPage(activity).contains("No match for \\\"UNREGISTERED-NAME.ORG\\\"."));
    }

    @Test
    public void badJsonInClientWhoisIsIgnored() throws Exception {
        // The first call carries only a domain and the second is not JSON; neither may make the
        // activity evaluate any script in the page.
        page.clientWhois("{\"domain\": \"example.com\"}");
        page.clientWhois("not json");
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(activity.contentWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void finishedLookupIsSavedAndComesBackAfterPauseResume() throws Exception {
        lookUp("example.com");
        page.loadDone("lookup");
        page.saveToRecent("example.com");
        page.lookupComplete();
        idle();
        assertEquals(View.GONE, activity.loaderWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.contentWebView.getVisibility());
        // On completion the activity shows the content view and asks the page to hand its HTML
        // back through saveHTML.
        assertTrue(shadowOf(activity.contentWebView).getLastEvaluatedJavascript().contains("window.Android.saveHTML("));
        Cursor recent = activity.dbHelper.getDb().rawQuery("SELECT query_date FROM recent_lookups WHERE query = ?",
                new String[] {"example.com"});
        assertTrue(recent.moveToFirst());
        assertTrue(recent.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The "#" and "%" in the saved HTML must survive the round trip unchanged.
        page.saveHTML("<body><pre>Domain Name: EXAMPLE.COM #1 100%</pre></body>");
        idle();
        assertEquals("example.com", activity.getAppState().lastQuery);
        assertEquals(View.VISIBLE, activity.lookupActionPad.getVisibility());

        // onResume restores the saved query into the input and loads the saved HTML with
        // loadDataWithBaseURL; restoreHTML returns the same text.
        controller.pause().resume();
        idle();
        assertEquals("example.com", ((EditText) activity.findViewById(R.id.lookup_input)).getText().toString());
        assertEquals(View.VISIBLE, activity.contentWebView.getVisibility());
        assertEquals("<body><pre>Domain Name: EXAMPLE.COM #1 100%</pre></body>",
                shadowOf(activity.contentWebView).getLastLoadDataWithBaseURL().data);
        assertEquals("<body><pre>Domain Name: EXAMPLE.COM #1 100%</pre></body>", page.restoreHTML());
    }

    @Test
    public void cleanIconClearsTheLookup() {
        lookUp("example.com");
        page.saveHTML("<body>kept</body>");
        page.showWatchButton();
        idle();
        // One click must undo the lookup in three places: the input and star, the Application's
        // saved query and HTML, and the page itself.
        activity.findViewById(R.id.lookup_clean).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.lookup_input)).getText().toString());
        assertTrue(activity.findViewById(R.id.lookup_input).hasFocus());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lookup_watch).getVisibility());
        assertEquals("", activity.getAppState().lastQuery);
        assertEquals("", activity.getAppState().lastResultHtml);
        assertEquals("clear_lookup();", shadowOf(activity.contentWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void connectionErrorShowsOneSnackbarThatCloses() {
        lookUp("example.com");
        // An auth failure hides both WebViews and brings the action pad back.
        page.authError();
        idle();
        assertEquals(View.GONE, activity.loaderWebView.getVisibility());
        assertEquals(View.GONE, activity.contentWebView.getVisibility());
        assertEquals(View.VISIBLE, activity.lookupActionPad.getVisibility());
        // currentSnackbar is static, so every MainActivity instance in the process shares it.
        Snackbar first = MainActivity.currentSnackbar;
        assertNotNull(first);
        assertTrue(first.isShownOrQueued());
        assertEquals(Snackbar.LENGTH_INDEFINITE, first.getDuration());

        // A repeated failure while the bar is shown keeps the same instance instead of stacking a
        // second one.
        page.authError();
        idle();
        assertSame(first, MainActivity.currentSnackbar);

        // The bar's action button closes it and clears currentSnackbar, so the next failure builds
        // a new one.
        first.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertNull(MainActivity.currentSnackbar);
        page.authError();
        idle();
        assertNotNull(MainActivity.currentSnackbar);
        assertNotSame(first, MainActivity.currentSnackbar);
        MainActivity.currentSnackbar.dismiss();
        idle();
    }

    @Test
    public void bridgeTellsTheAppsFacts() throws Exception {
        assertEquals(Locale.getDefault().getLanguage(), page.getAppLanguage());
        assertEquals(35, page.getAppAPI());
        assertEquals(204, page.getAppVersion());
        assertEquals("device-1", page.getDeviceId());
        assertEquals("https://service.example/app/auth", page.getAuthPath());
        assertEquals("https://service.example/app/watchlist", page.getWatchListUrl());
        assertEquals("https://service.example/app/watchlist/add", page.getWatchListAddUrl());
        assertTrue(page.isDevice());
        assertEquals("{\"domain_list\":[]}", page.getStoredWatchList());
        page.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        page.consoleLog("logged");

        activity.sessionId = "session-1";
        // authUpdate only replaces the key: it stores the key in preferences and in the priv_key
        // cookie, keeps the session and loads no page.
        page.authUpdate("key-2");
        assertEquals("session-1", activity.sessionId);
        assertEquals("key-2", activity.getSharedPreferences("torrero.NetTools", 0).getString("priv_key", ""));
        assertTrue(CookieManager.getInstance().getCookie("nettools.example/").contains("priv_key=key-2"));
        assertNull(shadowOf(activity.contentWebView).getLastLoadedUrl());
    }

    @Test
    public void stylesheetsAreFetchedOnceAndServedFromTheCache() throws Exception {
        WebViewClient client = shadowOf(activity.contentWebView).getWebViewClient();
        String css = "https://service.example/design/lookup.css";
        WebResourceResponse first = client.shouldInterceptRequest(activity.contentWebView, css);
        assertEquals("text/css", first.getMimeType());
        // Served stylesheets carry the CSS type and an open CORS header, so pages from other
        // origins can use them.
        assertEquals("*", first.getResponseHeaders().get("Access-Control-Allow-Origin"));
        String body = new String(first.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body.contains("font-family"));

        // A second request is answered from the cache, not fetched again.
        activity.getAppState().resourceCache.put("/design/lookup.css?", "cached".getBytes(StandardCharsets.UTF_8));
        WebResourceResponse second = client.shouldInterceptRequest(activity.contentWebView, css);
        assertEquals("cached", new String(second.getData().readAllBytes(), StandardCharsets.UTF_8));

        assertNull(client.shouldInterceptRequest(activity.contentWebView, "https://service.example/app/lookup?q=a.com"));
    }

    @Test
    public void failedStylesheetFetchIsNotCached() throws Exception {
        WebViewClient client = shadowOf(activity.contentWebView).getWebViewClient();
        // A failed fetch still yields a response, status 200 with an empty body, so the page sees
        // no error; nothing is stored under its key.
        WebResourceResponse missing = client.shouldInterceptRequest(activity.contentWebView,
                "https://service.example/design/missing.css");
        assertEquals(200, missing.getStatusCode());
        assertEquals(0, missing.getData().readAllBytes().length);
        assertFalse(activity.getAppState().resourceCache.containsKey("/design/missing.css?"));
    }
}
