// Stand-in for the app's web service (not the real one): the feed wall, likes, rates, feed actions, menus, company search.
package stubserver;

import org.w3c.dom.Element;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Web methods GetFeeds (JSON), UpdateLikes, UpdateRates, FeedActions, GetTranTypeCategories, GetCompanySearchByLocation,
 * GetCartSectionIcons.
 * Tables (shared with the detail area): feeds (feedID, feedTypeID, actionID, themeTypeID, userID, text, feedDate
 * yyyy-MM-ddTHH:mm:ss; optional companyID (empty = every company), attributes (comma-separated attrIDs), latitude,
 * longitude, headerText, modelActionTypeID, fabuID, userActionTypeID), feedLikes (feedID, userID), feedRates (feedID,
 * userID, rate), feedComments (feedID, ...), feedImages (feedID, imageURL, thumbImageURL, width, height), feedProducts
 * (feedID, ID, URL, name, point, discount, price, discountedPrice, crCode, buttonText, buttonDesc, oCompanyID, npID,
 * processTypeID, fieldID, tranID), companyLocations (companyID, latitude, longitude).
 * Tables of this area: tranTypeCategories (categoryID, companyID, tranCallerTypeID: 0 = the More tab, 2 = a feed's speed
 * menu, categoryName, color, sortID), tranTypes (tranID, categoryID, name, icon, actionTypeID: 1 = login required, sortID),
 * cartSectionIcons (secTypeID, icon); settings key cartIconVersion.
 */
public final class Feed {
    private Feed() { }

    public static void register(StubServer server) {
        server.on("GetFeeds", Feed::getFeeds);
        server.on("UpdateLikes", Feed::updateLikes);
        server.on("UpdateRates", Feed::updateRates);
        server.on("FeedActions", Feed::feedActions);
        server.on("GetTranTypeCategories", Feed::getTranTypeCategories);
        server.on("GetCompanySearchByLocation", Feed::getCompanySearchByLocation);
        server.on("GetCartSectionIcons", Feed::getCartSectionIcons);
    }

    static String noSession(Request r) { return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE); }

    static long id(Map<String, String> row, String column) {
        try { return Long.parseLong(State.v(row, column).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static long getLong(Request r, String name) {
        try { return Long.parseLong(r.get(name).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double number(String s, double def) {
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return def; }
    }

    /** A JSON number from a cell (0 when empty or not a number), whole numbers without a decimal part. */
    static Json.Raw num(String s) {
        double d = number(s, 0);
        return Json.raw(d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d));
    }

    /** A nullable int column: null when empty. */
    static Object nullableInt(Map<String, String> row, String column) {
        return State.v(row, column).isEmpty() ? null : (Object) Json.raw(Long.toString(id(row, column)));
    }

    /** "/Date(ms)/" of a service date (yyyy-MM-ddTHH:mm:ss, local time), as the app's JSON reader wants it. */
    static String jsonDate(String serviceDate) {
        long ms;
        try {
            ms = LocalDateTime.parse(serviceDate.trim()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            ms = System.currentTimeMillis();
        }
        return "/Date(" + ms + ")/";
    }

    static String fullName(Map<String, String> user) {
        return (State.v(user, "name") + " " + State.v(user, "lastName")).trim();
    }

    // ------------------------------------------------------------------ the wall

    /** The feeds shown to a company's wall (rows without companyID belong to every company), newest first. */
    public static List<Map<String, String>> wall(State s, String companyID, String letters) {
        String l = letters == null ? "" : letters.trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> rows = s.where("feeds", f -> {
            String c = State.v(f, "companyID");
            if (!c.isEmpty() && !c.equals(companyID)) return false;
            if (l.isEmpty()) return true;
            Map<String, String> author = s.find("users", "userID", State.v(f, "userID"));
            return (State.v(f, "text") + " " + fullName(author) + " " + State.v(f, "headerText")).toLowerCase(Locale.ROOT).contains(l);
        });
        rows.sort(Comparator.comparingLong((Map<String, String> f) -> id(f, "feedID")).reversed());
        return rows;
    }

    /**
     * GetFeeds (JSON): filterParams actionType 6 = the newest page (range, default 12) of the wall, filtered by letters;
     * 5 = the page older than lastID; 4 = every feed newer than firstID; the filter menu's keyword narrows it too. firstID / lastID answered are the newest and
     * the oldest feedID the app holds afterwards.
     */
    static String getFeeds(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) {
            return Json.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        }
        String companyID = State.v(Company.company(s, r.get("companyID")), "companyID");
        int action = r.getInt("actionType", 6);
        int range = r.getInt("range", 12);
        if (range <= 0) range = 12;
        long first = getLong(r, "firstID"), last = getLong(r, "lastID");
        List<Map<String, String>> rows = wall(s, companyID, r.get("letters"));
        // The wall's filter menu (tran 131) sends its values in filterInputs: a "keyword" value narrows the wall too.
        for (Element v : r.all("IInputValue")) {
            Map<String, String> in = s.find("wizTabInputs", "tranID", "131", "tiID", Request.text(v, "tiID"));
            String value = Request.text(v, "value");
            if ("keyword".equals(State.v(in, "field")) && !value.isEmpty()) rows.retainAll(wall(s, companyID, value));
        }
        List<Map<String, String>> page = new ArrayList<>();
        long newFirst, newLast;
        if (action == 4) {
            for (Map<String, String> f : rows) if (id(f, "feedID") > first) page.add(f);
            newFirst = page.isEmpty() ? first : id(page.get(0), "feedID");
            newLast = last == 0 && !page.isEmpty() ? id(page.get(page.size() - 1), "feedID") : last;
        } else if (action == 5) {
            for (Map<String, String> f : rows) if (id(f, "feedID") < last && page.size() < range) page.add(f);
            newFirst = first;
            newLast = page.isEmpty() ? last : id(page.get(page.size() - 1), "feedID");
        } else {
            for (Map<String, String> f : rows) if (page.size() < range) page.add(f);
            newFirst = page.isEmpty() ? 0 : id(page.get(0), "feedID");
            newLast = page.isEmpty() ? 0 : id(page.get(page.size() - 1), "feedID");
        }
        List<Object> feeds = new ArrayList<>();
        for (Map<String, String> f : page) feeds.add(Json.raw(feedJson(r, s, f, user)));
        Object lastDate = rows.isEmpty() ? null : jsonDate(State.v(rows.get(0), "feedDate"));
        return Json.answer(r.method(), 0, "", "firstID", newFirst, "lastID", newLast, "lastDate", lastDate, "feeds", feeds);
    }

    /** One feed as the wall reads it. */
    static String feedJson(Request r, State s, Map<String, String> f, Map<String, String> user) {
        String feedID = f.get("feedID");
        Map<String, String> author = s.find("users", "userID", State.v(f, "userID"));
        boolean liked = s.find("feedLikes", "feedID", feedID, "userID", user.get("userID")) != null;
        boolean own = State.v(f, "userID").equals(user.get("userID"));
        List<Map<String, String>> rates = s.findAll("feedRates", "feedID", feedID);
        double sum = 0;
        for (Map<String, String> x : rates) sum += number(State.v(x, "rate"), 0);
        Map<String, String> ownRate = s.find("feedRates", "feedID", feedID, "userID", user.get("userID"));

        List<Object> products = new ArrayList<>();
        for (Map<String, String> p : s.findAll("feedProducts", "feedID", feedID)) {
            products.add(Json.raw(Json.obj("ID", num(State.v(p, "ID")), "URL", r.image(State.v(p, "URL")), "name", State.v(p, "name"),
                    "oCompanyID", num(State.v(p, "oCompanyID")), "npID", num(State.v(p, "npID")), "buttonText", State.v(p, "buttonText"),
                    "buttonDesc", State.v(p, "buttonDesc"), "fieldID", num(State.v(p, "fieldID")),
                    "processTypeID", num(State.v(p, "processTypeID")), "tranID", num(State.v(p, "tranID")),
                    "price", num(State.v(p, "price")), "discountedPrice", num(State.v(p, "discountedPrice")),
                    "discount", num(State.v(p, "discount")), "point", num(State.v(p, "point")), "crCode", State.v(p, "crCode"))));
        }
        List<Object> images = new ArrayList<>();
        for (Map<String, String> i : s.findAll("feedImages", "feedID", feedID)) {
            images.add(Json.raw(Json.obj("imageURL", r.image(State.v(i, "imageURL")), "thumbImageURL", r.image(State.v(i, "thumbImageURL")),
                    "width", State.v(i, "width"), "height", State.v(i, "height"))));
        }
        List<Object> attributes = new ArrayList<>();
        for (String a : State.v(f, "attributes").split(",")) {
            if (!a.isBlank()) attributes.add(Json.raw(Json.obj("attrID", num(a))));
        }
        List<Object> actionTypes = new ArrayList<>();
        if (own) actionTypes.add(Json.raw(Json.obj("actionType", "8")));

        List<Object> kv = new ArrayList<>(List.of(
                "feedID", num(feedID), "feedTypeID", num(State.v(f, "feedTypeID")), "actionID", num(State.v(f, "actionID")),
                "themeTypeID", num(State.v(f, "themeTypeID"))));
        kv.add("modelActionTypeID"); kv.add(nullableInt(f, "modelActionTypeID"));
        kv.add("fabuID"); kv.add(nullableInt(f, "fabuID"));
        kv.add("userActionTypeID"); kv.add(nullableInt(f, "userActionTypeID"));
        kv.addAll(List.of(
                "feedDate", jsonDate(State.v(f, "feedDate")), "userID", State.v(f, "userID"),
                "totalLike", Integer.toString(s.findAll("feedLikes", "feedID", feedID).size()),
                "totalComment", Integer.toString(s.findAll("feedComments", "feedID", feedID).size()),
                "totalRate", Json.raw(rates.isEmpty() ? "0" : Double.toString(Math.round(sum / rates.size() * 10) / 10.0)),
                "totalRateCount", rates.size(),
                "feedUserRate", num(State.v(ownRate, "rate")),
                "feedProducts", products, "images", images, "actionTypes", actionTypes, "attributes", attributes,
                "socialMedia", Json.raw(Json.obj("userImage", r.image(State.v(author, "imageURL")), "userName", fullName(author),
                        "text", State.v(f, "text"), "actionTypeID", liked ? "1" : "0"))));
        if (!State.v(f, "latitude").isEmpty()) {
            kv.add("coordinates");
            kv.add(Json.raw(Json.obj("latitude", State.v(f, "latitude"), "longitude", State.v(f, "longitude"))));
        }
        if (!State.v(f, "headerText").isEmpty()) {
            kv.add("headerText");
            kv.add(State.v(f, "headerText"));
        }
        return Json.obj(kv.toArray());
    }

    // ------------------------------------------------------------------ likes, rates, actions

    /** UpdateLikes: actionTypeID 2 = the session user likes the feed, 3 = takes the like back. */
    static String updateLikes(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        String feedID = r.get("feedID");
        if (s.find("feeds", "feedID", feedID) == null) return r.answer(2, "This post is no longer available.");
        int action = r.getInt("actionTypeID", 0);
        if (action == 2) {
            if (s.find("feedLikes", "feedID", feedID, "userID", user.get("userID")) == null) {
                s.insert("feedLikes", "feedID", feedID, "userID", user.get("userID"));
            }
        } else if (action == 3) {
            s.remove("feedLikes", "feedID", feedID, "userID", user.get("userID"));
        } else {
            return r.answer(3, "Unknown like action.");
        }
        return Xml.answer(r.method(), 0, "", Xml.el("totalLike", s.findAll("feedLikes", "feedID", feedID).size()));
    }

    /** UpdateRates: stores the session user's rate (1-5) of the feed; answers the count and the average. */
    static String updateRates(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        String feedID = r.get("feedID");
        if (s.find("feeds", "feedID", feedID) == null) return r.answer(2, "This post is no longer available.");
        double rate = number(r.get("rate"), -1);
        if (rate < 0 || rate > 5) return r.answer(3, "A rate is between 1 and 5.");
        rate = Math.max(1, Math.round(rate));
        Map<String, String> own = s.find("feedRates", "feedID", feedID, "userID", user.get("userID"));
        if (own == null) {
            s.insert("feedRates", "feedID", feedID, "userID", user.get("userID"), "rate", Long.toString((long) rate));
        } else {
            own.put("rate", Long.toString((long) rate));
        }
        List<Map<String, String>> rates = s.findAll("feedRates", "feedID", feedID);
        double sum = 0;
        for (Map<String, String> x : rates) sum += number(State.v(x, "rate"), 0);
        return Xml.answer(r.method(), 0, "", Xml.el("totalRateCount", rates.size())
                + Xml.el("totalRate", Math.round(sum / rates.size() * 10) / 10.0));
    }

    /** FeedActions: actionTypeID 7 deletes the feed, allowed only to its author (with its likes, rates and comments). */
    static String feedActions(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        String feedID = r.get("feedID");
        Map<String, String> f = s.find("feeds", "feedID", feedID);
        if (f == null) return r.answer(2, "This post is no longer available.");
        if (r.getInt("actionTypeID", 0) != 7) return r.answer(3, "Unknown post action.");
        if (!State.v(f, "userID").equals(user.get("userID"))) return r.answer(4, "You can only delete your own posts.");
        for (String t : new String[]{"feeds", "feedLikes", "feedRates", "feedComments", "feedImages", "feedProducts"}) {
            s.remove(t, "feedID", feedID);
        }
        return r.answer(0, "The post has been deleted.");
    }

    // ------------------------------------------------------------------ menus

    /**
     * GetTranTypeCategories: the transaction menu of the request's company, by category. Without tranCallerTypeID (the
     * More tab) the categories of caller 0 with icons as paths under the image folder; with tranCallerTypeID 2 (a feed's
     * speed menu) those of caller 2 with full icon addresses.
     */
    static String getTranTypeCategories(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        String companyID = State.v(Company.company(s, r.get("companyID")), "companyID");
        String caller = r.get("tranCallerTypeID").isEmpty() ? "0" : r.get("tranCallerTypeID");
        boolean fullUrl = !caller.equals("0");
        List<Map<String, String>> cats = s.findAll("tranTypeCategories", "companyID", companyID, "tranCallerTypeID", caller);
        cats.sort(Comparator.comparingLong(c -> id(c, "sortID")));
        StringBuilder b = new StringBuilder();
        for (Map<String, String> c : cats) {
            List<Map<String, String>> types = s.findAll("tranTypes", "categoryID", c.get("categoryID"));
            types.sort(Comparator.comparingLong(t -> id(t, "sortID")));
            StringBuilder t = new StringBuilder();
            for (Map<String, String> x : types) {
                String icon = State.v(x, "icon");
                String image = icon.isEmpty() ? "" : fullUrl ? r.image(icon) : (icon.contains(".") ? icon : icon + ".png");
                t.append(Xml.obj("ITranType", "tranID", x.get("tranID"), "name", State.v(x, "name"), "imageURL", image,
                        "actionTypeID", State.v(x, "actionTypeID").isEmpty() ? "0" : x.get("actionTypeID")));
            }
            b.append("<ITranTypeCategory>").append(Xml.el("categoryID", c.get("categoryID")))
                    .append(Xml.el("categoryName", State.v(c, "categoryName"))).append(Xml.el("color", State.v(c, "color")))
                    .append(Xml.wrap("tranTypes", t.toString())).append("</ITranTypeCategory>");
        }
        return Xml.answer(r.method(), 0, "", Xml.wrap("tranTypeCategories", b.toString()));
    }

    /** Kilometres between two points (haversine). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * GetCompanySearchByLocation: the companies whose name contains letters, by companyID, range (default 20) after
     * lastID; with typeID 1 (the device has a position) each carries its distance from companyLocations. lastID answered
     * is the last company listed (the one sent when the page is empty).
     */
    static String getCompanySearchByLocation(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        String letters = r.get("letters").toLowerCase(Locale.ROOT);
        long last = getLong(r, "lastID");
        int range = r.getInt("range", 20);
        if (range <= 0) range = 20;
        boolean located = r.get("typeID").equals("1");
        double lat = number(r.get("latitude"), 0), lon = number(r.get("longitude"), 0);
        List<Map<String, String>> rows = s.where("companies", c -> id(c, "companyID") > last
                && State.v(c, "name").toLowerCase(Locale.ROOT).contains(letters));
        rows.sort(Comparator.comparingLong(c -> id(c, "companyID")));
        if (rows.size() > range) rows = rows.subList(0, range);
        StringBuilder b = new StringBuilder();
        for (Map<String, String> c : rows) {
            Map<String, String> loc = s.find("companyLocations", "companyID", c.get("companyID"));
            String distance = "";
            if (located && loc != null && !State.v(loc, "latitude").isEmpty()) {
                distance = String.format(Locale.ROOT, "%.1f km",
                        km(lat, lon, number(State.v(loc, "latitude"), 0), number(State.v(loc, "longitude"), 0)));
            }
            b.append(Xml.obj("ICompany", "ID", c.get("companyID"), "name", State.v(c, "name"), "distance", distance));
        }
        long newLast = rows.isEmpty() ? last : id(rows.get(rows.size() - 1), "companyID");
        return Xml.answer(r.method(), 0, "", Xml.wrap("companies", b.toString()) + Xml.el("lastID", newLast));
    }

    /** GetCartSectionIcons: the basket's section icons and their version (settings cartIconVersion). */
    static String getCartSectionIcons(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        StringBuilder b = new StringBuilder();
        for (Map<String, String> i : s.table("cartSectionIcons")) {
            b.append(Xml.obj("ISectionIcon", "secTypeID", i.get("secTypeID"), "iconURL", r.image(State.v(i, "icon"))));
        }
        return Xml.answer(r.method(), 0, "", Xml.wrap("sectionIcons", b.toString())
                + Xml.el("iconVersion", s.setting("cartIconVersion", "1")));
    }
}
