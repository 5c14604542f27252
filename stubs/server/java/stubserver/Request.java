// Stand-in for the app's web service (not the real one): one parsed SOAP request.
package stubserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** A SOAP request: the web method element (first element child of soap:Body) and lookup helpers by local name. */
public final class Request {
    private final Element body;
    private final boolean json;
    private final String baseUrl;

    private Request(Element body, boolean json, String baseUrl) {
        this.body = body; this.json = json; this.baseUrl = baseUrl;
    }

    static Request parse(byte[] xml, boolean json, String baseUrl) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder db = f.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // throw on fatal errors without printing them
        Document d = db.parse(new ByteArrayInputStream(xml));
        Element soapBody = firstChild(d.getDocumentElement(), "Body");
        Element method = soapBody == null ? null : firstChild(soapBody, null);
        if (method == null) throw new IllegalArgumentException("no web method element in soap:Body");
        return new Request(method, json, baseUrl);
    }

    /** The web method name (local name of the method element), e.g. "LoginUser". */
    public String method() { return body.getLocalName(); }
    /** The method element itself. */
    public Element body() { return body; }
    /** True when posted to a "...Json.asmx" path: the answer must be a bare JSON object. */
    public boolean json() { return json; }
    /** "http://127.0.0.1:<port>" of this server. */
    public String baseUrl() { return baseUrl; }
    /** Image URL served by this server: baseUrl()/images/<name>.png (name used as is if it already has a dot). */
    public String image(String name) {
        if (name == null || name.isEmpty()) return "";
        if (name.startsWith("http://") || name.startsWith("https://")) return name;
        return baseUrl + "/images/" + (name.contains(".") ? name : name + ".png");
    }

    /** Text of the first element with this local name anywhere in the method element, "" if absent. */
    public String get(String localName) { return text(body, localName); }
    /** get(localName) as an int, def when absent or not a number. */
    public int getInt(String localName, int def) {
        try { return Integer.parseInt(get(localName).trim()); } catch (NumberFormatException e) { return def; }
    }
    /** All elements with this local name below the method element, in document order. */
    public List<Element> all(String localName) { return all(body, localName); }

    /** An answer carrying only the return code, in this request's flavour (SOAP XML or JSON). */
    public String answer(int messageID, String message) {
        return json ? Json.answer(method(), messageID, message) : Xml.answer(method(), messageID, message, "");
    }

    // ---- static DOM helpers usable on any element (e.g. rows from all(...)) ----

    /** Text of the first descendant of parent with this local name, "" if absent. */
    public static String text(Element parent, String localName) {
        List<Element> l = new ArrayList<>();
        collect(parent, localName, l, true);
        return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
    }

    public static List<Element> all(Element parent, String localName) {
        List<Element> l = new ArrayList<>();
        collect(parent, localName, l, false);
        return l;
    }

    /** First element child of parent with this local name (any name when localName is null). */
    public static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static boolean collect(Element e, String name, List<Element> out, boolean firstOnly) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            if (name.equals(n.getLocalName())) {
                out.add((Element) n);
                if (firstOnly) return true;
            }
            if (collect((Element) n, name, out, firstOnly)) return true;
        }
        return false;
    }
}
