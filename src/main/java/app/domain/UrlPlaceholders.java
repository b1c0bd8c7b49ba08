/*
 * Static helper that replaces every ":protocol:" and ":domain:" token in a URL; a null url throws.
 */
package app.domain;

import android.content.ContextWrapper;

public class UrlPlaceholders extends ContextWrapper {

    protected UrlPlaceholders() {
        super(null);
    }

    public static String expandPlaceholders(String url) {
        return url.replace(":protocol:", "https").replace(":domain:", "service.example");
    }

}
