package com.zenlavik.scenariowizard;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The wizard's XML helper: parses a service answer into a DOM document, reads the text of a child
 * element, and posts a body to a URL.
 */
public class XmlParser {

    public Document getDomElement(String xml) {
        Document doc = null;
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml.trim()));
            doc = db.parse(is);
        } catch (Exception e) {
            Log.e("XmlParser", String.valueOf(e.getMessage()));
        }
        return doc;
    }

    /** Text of the first element named tag below item, or null when there is none. */
    public String getValue(Element item, String tag) {
        if (item == null) {
            return null;
        }
        NodeList n = item.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent();
    }

    /** Posts body to url (action, when given, as the SOAPAction header); the answer text, or "Null" on failure. */
    public String getXmlFromUrl(String url, String action, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (action != null && !action.equals("")) {
                connection.setRequestProperty("SOAPAction", action);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Null";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Log.v("XmlParser", String.valueOf(e.getMessage()));
            return "Null";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
