/*
 * Walks an XML string with a pull parser and builds one Pill per item element. Each child
 * element's text is copied by reflection into the public Pill field of the same name. Pills come
 * back in document order.
 */
package com.peldedex.android.med.io;

import android.content.Context;
import android.util.Xml;

import com.peldedex.android.med.io.model.Pill;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the pill database's XML: under the root element, one element per pill whose child
 * elements are the Pill fields of the same name; others are skipped.
 */
public class PillsHandler {

    private final Context mContext;

    public PillsHandler(Context context) {
        mContext = context;
    }

    /**
     * The first tag must be rootTag, or require throws; parse and read errors pass to the caller.
     */
    public List<Pill> parse(String xml, String rootTag, String itemTag) throws XmlPullParserException, IOException {
        List<Pill> pills = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootTag);
        Pill pill = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // An item ends at its closing tag, where the Pill being filled is added to the
                // list and cleared.
                if (parser.getEventType() == XmlPullParser.END_TAG && itemTag.equals(parser.getName())) {
                    pills.add(pill);
                    pill = null;
                }
                continue;
            }
            if (itemTag.equals(parser.getName())) {
                pill = new Pill();
            } else if (pill != null) {
                String name = parser.getName();
                // nextText moves on to the child's end tag, so each child must hold only text.
                String text = parser.nextText();
                try {
                    // getField finds only public fields, so a child that names no public field is
                    // skipped.
                    Pill.class.getField(name).set(pill, text);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // Not a field of Pill.
                }
            }
        }
        return pills;
    }
}
