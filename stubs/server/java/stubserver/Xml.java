// Stand-in for the app's web service (not the real one): builds SOAP XML answers.
package stubserver;

import java.util.Map;

/** SOAP answer builders. The return code always comes first in the result (the app reads the first messageID/message). */
public final class Xml {
    private Xml() { }

    static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";
    static final String TAIL = "</soap:Body></soap:Envelope>";

    /** Escapes text for element content and attribute values. */
    public static String esc(Object v) {
        if (v == null) return "";
        String s = v.toString();
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** {@code <name>escaped value</name>}. */
    public static String el(String name, Object value) { return "<" + name + ">" + esc(value) + "</" + name + ">"; }

    /** Wraps already-built XML: {@code <name>inner</name>}. */
    public static String wrap(String name, String inner) { return "<" + name + ">" + (inner == null ? "" : inner) + "</" + name + ">"; }

    /** {@code <name><k1>v1</k1>...</name>} with the given keys of a row (missing keys give empty elements). */
    public static String row(String name, Map<String, String> row, String... keys) {
        StringBuilder b = new StringBuilder("<").append(name).append('>');
        for (String k : keys) b.append(el(k, row.get(k)));
        return b.append("</").append(name).append('>').toString();
    }

    /** {@code <name><k1>v1</k1>...</name>} from alternating key, value arguments. */
    public static String obj(String name, Object... kv) {
        StringBuilder b = new StringBuilder("<").append(name).append('>');
        for (int i = 0; i + 1 < kv.length; i += 2) b.append(el(String.valueOf(kv[i]), kv[i + 1]));
        return b.append("</").append(name).append('>').toString();
    }

    /** The returnCode element. */
    public static String returnCode(int messageID, String message) {
        return "<returnCode>" + el("messageID", messageID) + el("message", message) + "</returnCode>";
    }

    /**
     * The whole answer: {@code <MResponse xmlns="http://tempuri.org/"><MResult><returnCode>…</returnCode>inner</MResult></MResponse>}
     * in a SOAP envelope. inner is already-built XML (use el/obj/row/wrap).
     */
    public static String answer(String method, int messageID, String message, String inner) {
        return HEAD + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                + returnCode(messageID, message) + (inner == null ? "" : inner)
                + "</" + method + "Result></" + method + "Response>" + TAIL;
    }

    /** A SOAP fault envelope (faultcode e.g. "soap:Client" or "soap:Server"). */
    public static String fault(String faultcode, String faultstring) {
        return HEAD + "<soap:Fault>" + el("faultcode", faultcode) + el("faultstring", faultstring) + "</soap:Fault>" + TAIL;
    }
}
