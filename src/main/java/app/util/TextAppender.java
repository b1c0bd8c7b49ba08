package app.util;

import a.b.h.g.l1;

import org.xmlpull.v1.XmlPullParser;

public class TextAppender {
    /**
     * Returns the builder's whole content, so any text already in sb comes before the appended
     * value.
     */
    public static String appendValue(l1 xBoolean, StringBuilder sb) {
        sb.append(xBoolean.k());
        return sb.toString();
    }

    /**
     * The position description goes before the message, and both are appended to the caller's
     * builder.
     */
    public static String appendPosition(XmlPullParser xpp, StringBuilder sb, String message) {
        sb.append(xpp.getPositionDescription());
        sb.append(message);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);

        return sb;
    }
}
