// Stand-in for the app's web service (not the real one): what the wizard's form tab needs beyond the wizard methods (the places service of SW_Location).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The form tab's server part. Seed: [places]. */
public final class WizardForm {
    private WizardForm() { }

    public static void register(StubServer s) {
        s.onPath("/MapServices/", WizardForm::places);
    }

    /**
     * SW_Location's places search. The body is Base64 of {"latitude", "longitude", "radius", "search", ...}
     * (all strings). With a search text: the stored places whose name or title contains it; without: the
     * places within radius metres of the coordinates (all of them for radius 0 or no fix, 0,0). At most 20,
     * as {"status":{"message":"OK"|"ZERO_RESULTS"},"data":[{latitude, longitude, name, title}]}.
     */
    static String places(String body, State s) {
        String req = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        String search = field(req, "search").toLowerCase();
        double lat = num(field(req, "latitude")), lon = num(field(req, "longitude")), radius = num(field(req, "radius"));
        List<Object> data = new ArrayList<>();
        for (Map<String, String> p : s.table("places")) {
            double pLat = num(State.v(p, "latitude")), pLon = num(State.v(p, "longitude"));
            boolean match = search.isEmpty()
                    ? radius <= 0 || (lat == 0 && lon == 0) || metres(lat, lon, pLat, pLon) <= radius
                    : (State.v(p, "name") + " " + State.v(p, "title")).toLowerCase().contains(search);
            if (match && data.size() < 20) {
                data.add(Json.raw(Json.obj("latitude", pLat, "longitude", pLon, "name", State.v(p, "name"), "title", State.v(p, "title"))));
            }
        }
        return Json.obj("status", Json.raw(Json.obj("message", data.isEmpty() ? "ZERO_RESULTS" : "OK")), "data", data);
    }

    /** A string member of a flat JSON object, unescaped; "" when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        String v = m.group(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c != '\\' || i + 1 >= v.length()) { b.append(c); continue; }
            char n = v.charAt(++i);
            if (n == 'u' && i + 4 < v.length()) { b.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
        }
        return b.toString();
    }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
