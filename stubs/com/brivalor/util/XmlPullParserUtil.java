// Stand-in for the maker's com.brivalor.util.XmlPullParserUtil (not available): XmlPullParser helpers.
package com.brivalor.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class XmlPullParserUtil {

    /**
     * Skip the current start tag and all its children; ends on its end tag.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:   depth--; break;
                case XmlPullParser.START_TAG: depth++; break;
            }
        }
    }


    /**
     * Trimmed text of the current element, children included; ends on its end tag.
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        final StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF: sb.append(parser.getText()); break;
                case XmlPullParser.END_TAG:    depth--; break;
                case XmlPullParser.START_TAG:  depth++; break;
            }
        }
        return sb.toString().trim();
    }


    public static String readUrlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        final String text = readText(parser);
        return text.isEmpty() ? null : text.replace(" ", "%20");
    }


    public static int readInt(XmlPullParser parser, int defaultValue) throws XmlPullParserException, IOException {
        try {
            return Integer.parseInt(readText(parser));
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
