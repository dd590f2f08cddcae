/*
 * Reads configtcpip.xml from the Config folder of external storage with a namespace-aware pull
 * parser and logs the text of each config, version, last_modified_datetime and url element it
 * meets. parse() walks the event stream once and closes the file whether or not parsing succeeds.
 * It sets the parsed flag only after a full pass with no exception, and isParsed() reports that
 * flag. Nothing from the document is kept apart from the log output.
 */
package com.belvaren;

import android.os.Environment;

import com.obvavik.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigXmlReader {

    private static final String LOG_TAG = null;
    private static final String TAG_CONFIG = "config";
    private static final String TAG_VERSION = "version";
    private static final String TAG_LAST_MODIFIED = "last_modified_datetime";
    private static final String TAG_URL = "url";

    private int version = -1;

    private boolean parsed = false;

    public void parse() throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        factory.setNamespaceAware(true);

        XmlPullParser xpp = factory.newPullParser();

        // The path is fixed. A missing file throws FileNotFoundException from the stream
        // constructor before the try block, so parsed stays false.
        File file = new File(Environment.getExternalStorageDirectory() + "/Config/configtcpip.xml");
        FileInputStream instream = new FileInputStream(file);
        try {
        // The reader decodes with the platform default charset.
        xpp.setInput(new InputStreamReader(instream));
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                System.out.println("Start document");
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                System.out.println("End document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String t = xpp.getName();
                if (t.contentEquals(ConfigXmlReader.TAG_CONFIG)) {
                    // nextText() consumes the element's text and leaves the parser on its END_TAG,
                    // so the next() call below steps past the element. It throws if the element
                    // contains child tags.
                    Logger.debug(LOG_TAG, "text is " + xpp.nextText());
                }
                if (t.contentEquals(ConfigXmlReader.TAG_VERSION)) {
                    Logger.debug(LOG_TAG, "text is " + xpp.nextText());
                }
                if (t.contentEquals(ConfigXmlReader.TAG_LAST_MODIFIED)) {
                    Logger.debug(LOG_TAG, "text is " + xpp.nextText());
                }
                if (t.contentEquals(ConfigXmlReader.TAG_URL)) {
                    Logger.debug(LOG_TAG, "text is " + xpp.nextText());
                }
            }
            eventType = xpp.next();
        }
        } finally {
            instream.close();
        }

        parsed = true;
    }

    public boolean isParsed() {
        return parsed;
    }
}
