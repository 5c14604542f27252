package com.zenlavik.tedxand;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the service's SOAP answers: the whole text as a DOM document, and the text of a child element.
 */
public class XmlParser {

    public Document getDomElement(String xml) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml.trim()));
            doc = db.parse(is);
        } catch (Exception e) {
            Log.e("XmlParser", String.valueOf(e.getMessage()));
        }
        return doc;
    }

    /** Text of the first element named str below item, or "" when there is none. */
    public String getValue(Element item, String str) {
        if (item == null) {
            return "";
        }
        NodeList n = item.getElementsByTagName(str);
        return getElementValue(n.item(0));
    }

    public final String getElementValue(Node elem) {
        return elem == null ? "" : elem.getTextContent();
    }
}
