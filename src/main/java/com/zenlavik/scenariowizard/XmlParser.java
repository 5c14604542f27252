package com.zenlavik.scenariowizard;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wizard's XML helper: the app's parser (com.zenlavik.tedxand.XmlParser), except that the text
 * of a missing child element is null here, and a body can be posted to a URL.
 */
public class XmlParser extends com.zenlavik.tedxand.XmlParser {

    /** Text of the first element named tag below item, or null when there is none. */
    @Override
    public String getValue(Element item, String tag) {
        if (item == null) {
            return null;
        }
        NodeList n = item.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent();
    }

    /** Posts body to url; the answer text, or "Null" on failure. */
    public String getXmlFromUrl(String url, String action, String body) {
        return new Soap().GetSoap(url, action, body);
    }
}
