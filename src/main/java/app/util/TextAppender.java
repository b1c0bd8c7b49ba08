/*
 * StringBuilder helpers. newBuilder starts a builder with a message, and appendPosition adds an
 * XML parser's position description, then a message, and returns the whole text.
 */
package app.util;

import org.xmlpull.v1.XmlPullParser;

public class TextAppender {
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
