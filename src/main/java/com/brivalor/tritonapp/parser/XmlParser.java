package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.brivalor.util.Log;
import com.brivalor.util.XmlPullParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public abstract class XmlParser extends Parser {
    // No namespace processing: any namespace matches, prefixed tags keep their prefix ("media:thumbnail")
    protected static final String sXmlNamespace = null;


    public XmlParser(Context context) {
        super(context);
    }


    /**
     * Put the text of the current element in the bundle, when not empty.
     */
    public static void putStringInBundle(XmlPullParser parser, Bundle bundle, String key) throws XmlPullParserException, IOException {
        final String value = XmlPullParserUtil.readText(parser);
        if (!TextUtils.isEmpty(value)) {
            bundle.putString(key, value);
        }
    }


    /**
     * Put the URL held by the current element in the bundle, when not empty.
     */
    public static void putUrlStringInBundle(XmlPullParser parser, Bundle bundle, String key) throws XmlPullParserException, IOException {
        String url = parser.getAttributeValue(null, "href"); // Atom: <link href="..."/>
        if (TextUtils.isEmpty(url)) {
            url = XmlPullParserUtil.readUrlText(parser);
        }
        else {
            XmlPullParserUtil.skip(parser);
        }
        if (!TextUtils.isEmpty(url)) {
            bundle.putString(key, url);
        }
    }


    public static int getIntAttribute(XmlPullParser parser, String name, int defaultValue) {
        try {
            return Integer.parseInt(parser.getAttributeValue(null, name));
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }



    public static abstract class XmlParserTask extends ParserTask {

        public XmlParserTask(Parser caller) {
            super(caller);
        }


        @Override
        protected Bundle doInBackgroundParse(Object... params) {

            // Error - No data
            if (mContentStr == null) {
                return createEmptyDataBundle(4003);
            }

            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(mContentStr));
                parser.nextTag(); // Root tag

                Bundle xmlParserData = doInBackgroundXmlParse(parser);
                if (xmlParserData == null) {
                    xmlParserData = new Bundle();
                }

                xmlParserData.putInt(KEY_INT_RESULT, 4000);
                return xmlParserData;
            }
            catch (XmlPullParserException | IOException e) {
                Log.e(getTag(), e.toString());
                return createEmptyDataBundle(4003);
            }
        }


        /*
         * Executed on a separate thread, the parser positioned on the root tag. May return null,
         * in which case an empty Bundle is used.
         */
        protected abstract Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException;
    }
}
