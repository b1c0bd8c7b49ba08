/*
 * Plain public fields with no accessors: callers read and write them directly, and the two strings
 * start as empty strings, not null.
 */
package com.torrero.nettools;

import android.app.Application;

import java.util.Map;

/**
 * Application state that outlives the activity: the stylesheets the WebViews fetched, and the last
 * lookup's query and page, which onResume restores.
 */
public class MyApplication extends Application {

    public Map<String, byte[]> resourceCache;

    public String lastQuery = "";
    public String lastResultHtml = "";
}
