/*
 * Sends form-encoded POST requests over a connection the caller has already configured, and moves
 * cookies between such connections and the WebView CookieManager under one fixed host key. Callers
 * call attachCookies before post, because request headers must be set before the body is written.
 * After the reply arrives, they call storeCookies on the same connection.
 */
package app.domain;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHelper {

    public Context context;

    public HttpHelper(Context c) {
        context = c;
    }

    /**
     * getResponseCode sends the request and waits for the reply. Only status 200 yields a body:
     * its lines are joined with their line breaks dropped, so "ALL_OK" plus a newline becomes
     * exactly "ALL_OK". Any other status, or an exception before reading starts, gives an empty
     * string.
     */
    public String post(HttpURLConnection conn, HashMap<String, String> postDataParams) {

        String response = "";
        try {
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    response+=line;
                }
                br.close();
            }
            else {
                response="";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Pairs follow the HashMap's iteration order, not insertion order. For key a with value "x y"
     * the result is a=x+y, and an empty map gives an empty string.
     */
    public final String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Each Set-Cookie value is parsed separately. Values that fail to parse are skipped, and only
     * the first cookie parsed from each value is stored.
     */
    public static void storeCookies(HttpURLConnection connection) {

        if (connection == null)
            return;

        List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");

        if (cookiesHeader != null) {
            for(String cookie: cookiesHeader) {

                List<HttpCookie> cookies;
                try {
                    cookies = HttpCookie.parse(cookie);
                }
                catch(NullPointerException | IllegalArgumentException ex) { continue; }

                if (cookies != null && cookies.size() > 0) {
                    CookieManager.getInstance().setCookie("nettools.example/", cookies.get(0).toString());
                }
            }
        }
    }

    /**
     * A null or empty cookie string leaves the request without a Cookie header.
     */
    public void attachCookies(HttpURLConnection connection) {

        String cookieString = CookieManager.getInstance().getCookie("nettools.example/");

        if (cookieString == null)
            return;

        if (!cookieString.equals("")) {
            Log.d("myTag", "### Filling cookies");
            connection.setRequestProperty("Cookie", cookieString);
        }
    }
}
