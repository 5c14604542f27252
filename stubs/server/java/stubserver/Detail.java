// Stand-in for the app's web service (not the real one): feed detail, comments, likes, hints, about, contact, notifications.
package stubserver;

import static stubserver.Feed.getLong;
import static stubserver.Feed.id;
import static stubserver.Feed.noSession;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Web methods GetFeedsByID, GetFeedRecentData (JSON), GetFeedComments, DeleteComment, GetFeedLikes, GetHints,
 * GetAboutUs, ContactRequest, GetNotifications.
 * Tables (shared with the feed area): feeds (feedID, feedTypeID, actionID, themeTypeID, userID, text, feedDate, totalLike,
 * totalComment; read here too when present: attributes = comma-separated attrIDs, latitude, longitude, feedInfoHeader,
 * feedInfo, totalShare), feedLikes (feedID, userID), feedComments (commentID, feedID, userID, text, date).
 * Like and comment counts are counted from feedLikes / feedComments rows.
 * Tables of this area: feedImages (feedID, imageURL, thumbImageURL, width, height), feedProducts (feedID, ID, URL, name,
 * point, discount, price, discountedPrice, crCode, buttonText, oCompanyID, npID, processTypeID, fieldID, tranID),
 * feedRates (feedID, userID, rate), hints (hID, companyID, imageType, imageURL, tranType), companyLocations (companyID,
 * address, latitude, longitude), contactRequests (userID, companyID, mobile, message, date), notifications (actnID,
 * userID = receiver, senderName, imageURL, actMessage, message, actionTypeName, actionID, nDate, jsonPrm).
 */
public final class Detail {
    private Detail() { }

    static final String[] PRODUCT_KEYS = {"ID", "URL", "name", "point", "discount", "price", "discountedPrice", "crCode",
            "buttonText", "oCompanyID", "npID", "processTypeID", "fieldID", "tranID"};

    public static void register(StubServer server) {
        server.on("GetFeedsByID", Detail::getFeedsByID);
        server.on("GetFeedRecentData", Detail::getFeedRecentData);
        server.on("GetFeedComments", Detail::getFeedComments);
        server.on("DeleteComment", Detail::deleteComment);
        server.on("GetFeedLikes", Detail::getFeedLikes);
        server.on("GetHints", Detail::getHints);
        server.on("GetAboutUs", Detail::getAboutUs);
        server.on("ContactRequest", Detail::contactRequest);
        server.on("GetNotifications", Detail::getNotifications);
    }

    // ------------------------------------------------------------------ helpers

    /** An image name as the app wants a relative image path (it prefixes the server image path). */
    static String relativeImage(String name) {
        return name.isEmpty() || name.contains(".") ? name : name + ".png";
    }

    static String fullName(Map<String, String> user) {
        return (State.v(user, "name") + " " + State.v(user, "lastName")).trim();
    }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")); }

    /** Comments of a feed with commentID above afterID, oldest first, at most range of them. */
    static List<Map<String, String>> commentPage(State s, String feedID, long afterID, int range) {
        List<Map<String, String>> all = s.where("feedComments", c -> State.v(c, "feedID").equals(feedID) && id(c, "commentID") > afterID);
        all.sort(Comparator.comparingLong(c -> id(c, "commentID")));
        return all.size() > range ? all.subList(0, range) : all;
    }

    static String commentsXml(State s, List<Map<String, String>> page) {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> c : page) {
            Map<String, String> u = s.find("users", "userID", State.v(c, "userID"));
            b.append(Xml.obj("IFeedComment", "fcID", c.get("commentID"), "userID", State.v(c, "userID"),
                    "userImage", relativeImage(State.v(u, "imageURL")), "userName", fullName(u), "text", State.v(c, "text"),
                    "date", State.v(c, "date")));
        }
        return b.toString();
    }

    static int range(Request r, int def) {
        int n = r.getInt("range", def);
        return n > 0 ? n : def;
    }

    // ------------------------------------------------------------------ web methods

    /** GetFeedsByID: one feed with author, counts, like state, media, products, rating and its first comment page. */
    static String getFeedsByID(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        String feedID = r.get("feedID");
        Map<String, String> f = s.find("feeds", "feedID", feedID);
        if (f == null) return r.answer(2, "This post is no longer available.");
        Map<String, String> author = s.find("users", "userID", State.v(f, "userID"));
        boolean liked = s.find("feedLikes", "feedID", feedID, "userID", user.get("userID")) != null;

        StringBuilder b = new StringBuilder();
        b.append(Xml.el("feedID", feedID)).append(Xml.el("feedTypeID", State.v(f, "feedTypeID")));
        b.append(Xml.obj("socialMedia", "userName", fullName(author), "text", State.v(f, "text"),
                "userImage", r.image(State.v(author, "imageURL")), "actionTypeID", liked ? 1 : 0));
        b.append(Xml.el("feedDate", State.v(f, "feedDate")));
        b.append(Xml.el("totalLike", s.findAll("feedLikes", "feedID", feedID).size()));
        b.append(Xml.el("totalComment", s.findAll("feedComments", "feedID", feedID).size()));
        b.append(Xml.el("feedInfoHeader", State.v(f, "feedInfoHeader"))).append(Xml.el("feedInfo", State.v(f, "feedInfo")));
        StringBuilder a = new StringBuilder();
        for (String attr : State.v(f, "attributes").split(",")) if (!attr.isBlank()) a.append(Xml.obj("IAttribute", "attrID", attr.trim()));
        b.append(Xml.wrap("attributes", a.toString()));
        StringBuilder im = new StringBuilder();
        for (Map<String, String> i : s.findAll("feedImages", "feedID", feedID)) {
            im.append(Xml.obj("IFeedImage", "imageURL", r.image(State.v(i, "imageURL")), "thumbImageURL", r.image(State.v(i, "thumbImageURL")),
                    "width", State.v(i, "width"), "height", State.v(i, "height")));
        }
        b.append(Xml.wrap("images", im.toString()));
        if (!State.v(f, "latitude").isEmpty()) {
            b.append(Xml.obj("coordinates", "latitude", f.get("latitude"), "longitude", State.v(f, "longitude")));
        }
        StringBuilder p = new StringBuilder();
        for (Map<String, String> row : s.findAll("feedProducts", "feedID", feedID)) {
            Map<String, String> pr = new LinkedHashMap<>(row);
            pr.put("URL", r.image(State.v(row, "URL")));
            p.append(Xml.row("IFeedProduct", pr, PRODUCT_KEYS));
        }
        b.append(Xml.wrap("feedProducts", p.toString()));
        List<Map<String, String>> rates = s.findAll("feedRates", "feedID", feedID);
        double sum = 0;
        for (Map<String, String> x : rates) sum += Double.parseDouble(State.v(x, "rate"));
        Map<String, String> own = s.find("feedRates", "feedID", feedID, "userID", user.get("userID"));
        b.append(Xml.el("totalRate", rates.isEmpty() ? "0" : String.valueOf(Math.round(sum / rates.size() * 10) / 10.0)));
        b.append(Xml.el("totalRateCount", rates.size()));
        b.append(Xml.el("feedUserRate", own == null ? "0" : State.v(own, "rate")));
        List<Map<String, String>> page = commentPage(s, feedID, 0, range(r, 15));
        b.append(Xml.wrap("comments", Xml.el("firstID", page.isEmpty() ? 0 : id(page.get(0), "commentID"))
                + Xml.el("lastID", page.isEmpty() ? 0 : id(page.get(page.size() - 1), "commentID")) + commentsXml(s, page)));
        return Xml.answer(r.method(), 0, "", Xml.wrap("feedDetails", b.toString()));
    }

    /** GetFeedRecentData (JSON): the current like, comment and share counts of a feed. */
    static String getFeedRecentData(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        String feedID = r.get("feedID");
        Map<String, String> f = s.find("feeds", "feedID", feedID);
        if (f == null) return r.answer(2, "This post is no longer available.");
        return Json.answer(r.method(), 0, "", "recentData", Json.raw(Json.obj(
                "totalLike", s.findAll("feedLikes", "feedID", feedID).size(),
                "totalComment", s.findAll("feedComments", "feedID", feedID).size(),
                "totalShare", State.i(f, "totalShare", 0))));
    }

    /** GetFeedComments: the next page (range, default 15) of comments after lastID, oldest first. */
    static String getFeedComments(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        long first = getLong(r, "firstID"), last = getLong(r, "lastID");
        List<Map<String, String>> page = commentPage(s, r.get("feedID"), last, range(r, 15));
        if (!page.isEmpty()) {
            if (first == 0) first = id(page.get(0), "commentID");
            last = id(page.get(page.size() - 1), "commentID");
        }
        return Xml.answer(r.method(), 0, "", Xml.el("firstID", first) + Xml.el("lastID", last)
                + Xml.wrap("feedComments", commentsXml(s, page)));
    }

    /** DeleteComment: removes a comment (fcID) of the session's user; others' comments stay. */
    static String deleteComment(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        Map<String, String> c = s.find("feedComments", "commentID", r.get("fcID"));
        if (c == null) return r.answer(2, "This comment is no longer available.");
        if (!State.v(c, "userID").equals(user.get("userID"))) return r.answer(3, "You can only delete your own comments.");
        s.remove("feedComments", "commentID", r.get("fcID"));
        return r.answer(0, "The comment has been deleted.");
    }

    /** GetFeedLikes: the next page (range, default 10) of the users who liked a feed, by userID after lastID. */
    static String getFeedLikes(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        long first = getLong(r, "firstID"), last = getLong(r, "lastID");
        List<Map<String, String>> likes = s.where("feedLikes", l -> State.v(l, "feedID").equals(r.get("feedID")) && id(l, "userID") > last);
        likes.sort(Comparator.comparingLong(l -> id(l, "userID")));
        if (likes.size() > range(r, 10)) likes = likes.subList(0, range(r, 10));
        StringBuilder b = new StringBuilder();
        for (Map<String, String> l : likes) {
            Map<String, String> u = s.find("users", "userID", State.v(l, "userID"));
            b.append(Xml.obj("IFeedLike", "fcID", l.get("userID"), "userID", l.get("userID"),
                    "userImage", relativeImage(State.v(u, "imageURL")), "userName", fullName(u)));
        }
        long newFirst = first == 0 && !likes.isEmpty() ? id(likes.get(0), "userID") : first;
        long newLast = likes.isEmpty() ? last : id(likes.get(likes.size() - 1), "userID");
        return Xml.answer(r.method(), 0, "", Xml.el("firstID", newFirst) + Xml.el("lastID", newLast)
                + Xml.wrap("feedLikes", b.toString()));
    }

    /** GetHints: the hint images of the request's company. */
    static String getHints(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        Map<String, String> c = Company.company(s, r.get("companyID"));
        StringBuilder b = new StringBuilder();
        for (Map<String, String> h : s.findAll("hints", "companyID", State.v(c, "companyID"))) {
            b.append(Xml.obj("IHint", "hID", h.get("hID"), "imageType", State.v(h, "imageType"),
                    "imageURL", r.image(State.v(h, "imageURL")), "tranType", State.v(h, "tranType")));
        }
        return Xml.answer(r.method(), 0, "", Xml.wrap("hints", b.toString()));
    }

    /** GetAboutUs: name, address and position of the request's company. */
    static String getAboutUs(Request r, State s) {
        if (Account.user(r, s) == null) return noSession(r);
        Map<String, String> c = Company.company(s, r.get("companyID"));
        Map<String, String> l = s.find("companyLocations", "companyID", State.v(c, "companyID"));
        if (l == null) return r.answer(2, "There is no company information yet.");
        return Xml.answer(r.method(), 0, "", Xml.wrap("locations", Xml.obj("ILocations", "companyName", State.v(c, "name"),
                "address", State.v(l, "address"), "latitude", State.v(l, "latitude"), "longitude", State.v(l, "longitude"))));
    }

    /** ContactRequest: keeps the user's message and phone number for the company. */
    static String contactRequest(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        String message = r.get("message"), mobile = r.get("mobile");
        if (message.isEmpty() || mobile.isEmpty()) return r.answer(2, "Please fill in all fields.");
        s.insert("contactRequests", "userID", user.get("userID"), "companyID", r.get("companyID"), "mobile", mobile,
                "message", message, "date", now());
        return r.answer(0, "Thank you. We will get back to you soon.");
    }

    /**
     * GetNotifications: the session user's notifications, newest first. actionType 6 = the newest page, 5 = the page
     * older than lastID, 4 = all newer than firstID (the first page when firstID is 0). firstID/lastID answered are the
     * newest and oldest actnID the app holds afterwards.
     */
    static String getNotifications(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return noSession(r);
        int action = r.getInt("actionType", 6), range = range(r, 10);
        long first = getLong(r, "firstID"), last = getLong(r, "lastID");
        List<Map<String, String>> rows = s.findAll("notifications", "userID", user.get("userID"));
        rows.sort(Comparator.comparingLong((Map<String, String> n) -> id(n, "actnID")).reversed());
        List<Map<String, String>> page = new ArrayList<>();
        long newFirst, newLast;
        if (action == 4 && first > 0) {
            for (Map<String, String> n : rows) if (id(n, "actnID") > first) page.add(n);
            newFirst = page.isEmpty() ? first : id(page.get(0), "actnID");
            newLast = last;
        } else if (action == 5 && last > 0) {
            for (Map<String, String> n : rows) if (id(n, "actnID") < last && page.size() < range) page.add(n);
            newFirst = first;
            newLast = page.isEmpty() ? last : id(page.get(page.size() - 1), "actnID");
        } else {
            for (Map<String, String> n : rows) if (page.size() < range) page.add(n);
            newFirst = page.isEmpty() ? 0 : id(page.get(0), "actnID");
            newLast = page.isEmpty() ? 0 : id(page.get(page.size() - 1), "actnID");
        }
        StringBuilder b = new StringBuilder();
        for (Map<String, String> n : page) {
            b.append(Xml.obj("IActNotification", "actnID", n.get("actnID"), "imageURL", relativeImage(State.v(n, "imageURL")),
                    "actMessage", State.v(n, "actMessage"), "message", State.v(n, "message"), "senderName", State.v(n, "senderName"),
                    "actionTypeName", State.v(n, "actionTypeName"), "actionID", State.v(n, "actionID"), "userID", n.get("userID"),
                    "nDate", State.v(n, "nDate"), "jsonPrm", State.v(n, "jsonPrm")));
        }
        return Xml.answer(r.method(), 0, "", Xml.el("firstID", newFirst) + Xml.el("lastID", newLast)
                + Xml.wrap("notifications", b.toString()));
    }
}
