// Stand-in for the app's web service (not the real one): the scenario wizard's transactions, tabs, inputs, claim data, saved values and uploads.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Web methods GetTranTabs, GetTranTabInputs, GetFrameworkClaimData, AddTranInputValues, UploadImage. Everything is
 * driven by the seed tables (seed.txt, section "Wizard", describes their columns), so any area can seed its own
 * transactions: wizTrans (transactions and what saving does), wizTabs (tabs per transaction and state),
 * wizTabInputs (each tab's fields/outputs), wizRecords (claim data rows by claimID). Saving fills wizSaved (every
 * value sent), feeds / feedComments (posts and comments), wizRecords (list rows), wizReports, wizUploads (upload
 * slots) and files (uploaded files, served under /images/).
 */
public final class Wizard {
    private Wizard() { }

    public static void register(StubServer server) {
        // RollHouse's sections and menu are Shop's; every other transaction is answered here.
        server.on("GetTranTabs", (r, s) -> { String a = Shop.tranTabs(r, s); return a != null ? a : getTranTabs(r, s); });
        server.on("GetTranTabInputs", (r, s) -> { String a = Shop.tranTabInputs(r, s); return a != null ? a : getTranTabInputs(r, s); });
        server.on("GetFrameworkClaimData", Wizard::getFrameworkClaimData);
        server.on("AddTranInputValues", Wizard::addTranInputValues);
        server.on("UploadImage", Wizard::uploadImage);
    }

    // ------------------------------------------------------------------ helpers

    /** Text of a direct child of the request element (not of tranFields/filterParams below it). */
    static String top(Request r, String name) {
        Element request = Request.firstChild(r.body(), "request");
        Element e = request == null ? null : Request.firstChild(request, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** A cell as a JSON number when it is one, else as text (null when empty and nullIfEmpty). */
    static Object val(String s, boolean nullIfEmpty) {
        if (s == null || s.isEmpty()) return nullIfEmpty ? null : "";
        return s.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(s) : s;
    }

    /** The last tran field (ITranField) with this fieldName, "" when none. */
    static String tranField(Request r, String fieldName) {
        String v = "";
        for (Element f : r.all("ITranField")) if (fieldName.equals(Request.text(f, "fieldName"))) v = Request.text(f, "ID");
        return v;
    }

    /** "field=val;field=val" of a record as an ordered map. */
    static Map<String, String> values(Map<String, String> record) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : State.v(record, "values").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return m;
    }

    static void setValues(Map<String, String> record, Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (b.length() > 0) b.append(';');
            b.append(e.getKey()).append('=').append(e.getValue().replace(";", ",").replace("\n", " "));
        }
        record.put("values", b.toString());
    }

    /** A record's field: its name, or one of its values. */
    static String field(Map<String, String> record, String field) {
        return "name".equals(field) ? State.v(record, "name") : values(record).getOrDefault(field, "");
    }

    static List<Map<String, String>> records(State s, String claimID) {
        List<Map<String, String>> rows = s.findAll("wizRecords", "claimID", claimID);
        rows.sort(Comparator.comparingInt(x -> State.i(x, "ID", 0)));
        return rows;
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()); }

    // ------------------------------------------------------------------ GetTranTabs

    /** The tabs of a transaction shown in the requested state (wizTabs.states empty = every state), by sortID. */
    static String getTranTabs(Request r, State s) {
        String tranID = top(r, "tranID");
        String state = top(r, "stateID");
        Map<String, String> tran = s.find("wizTrans", "tranID", tranID);
        List<Map<String, String>> rows = s.where("wizTabs", t -> State.v(t, "tranID").equals(tranID)
                && (State.v(t, "states").isEmpty() || ("," + State.v(t, "states") + ",").contains("," + state + ",")));
        rows.sort(Comparator.comparingInt(x -> State.i(x, "sortID", 0)));
        if (tran == null || rows.isEmpty()) return Json.answer(r.method(), 1, "This transaction has no tabs.", "tabs", new ArrayList<>());
        boolean absolute = "1".equals(State.v(tran, "absoluteImages"));
        List<Object> tabs = new ArrayList<>();
        for (Map<String, String> t : rows) {
            String name = State.v(t, "imageURL");
            String image = name.isEmpty() ? "" : absolute ? r.image(name) : name.contains(".") ? name : name + ".png";
            Map<String, Object> tab = new LinkedHashMap<>();
            tab.put("tabID", val(t.get("tabID"), false));
            tab.put("tabName", State.v(t, "tabName"));
            tab.put("imageURL", image);
            tab.put("imageURLX2", image);
            tab.put("imageURLX3", image);
            tab.put("detailTabCount", 0);
            tab.put("inputTypeID", val(t.get("inputTypeID"), false));
            tab.put("sortID", val(t.get("sortID"), false));
            tab.put("tabBackgroundColor", val(State.v(t, "tabBackgroundColor"), true));
            tab.put("locationRequestType", val(State.v(t, "locationRequestType"), true));
            tabs.add(tab);
        }
        return Json.answer(r.method(), 0, "", "tabs", tabs);
    }

    // ------------------------------------------------------------------ GetTranTabInputs

    /**
     * The outputs (fields) of one tab. claimData is the seeded text, or, when a record is opened (ID > 0) of a
     * transaction that saves records or posts, that record's current value of the field.
     */
    static String getTranTabInputs(Request r, State s) {
        String tranID = top(r, "tranID");
        String tabID = top(r, "tabID");
        int editID = num(top(r, "ID"), 0);
        Map<String, String> tran = s.find("wizTrans", "tranID", tranID);
        List<Object> outputs = new ArrayList<>();
        for (Map<String, String> in : s.findAll("wizTabInputs", "tranID", tranID, "tabID", tabID)) {
            String claimData = State.v(in, "claimData");
            String field = State.v(in, "field");
            if (editID > 0 && tran != null && !field.isEmpty()) {
                if ("record".equals(tran.get("action"))) {
                    Map<String, String> rec = s.find("wizRecords", "claimID", tran.get("claimID"), "ID", Integer.toString(editID));
                    if (rec != null) claimData = field(rec, field);
                } else if ("feed".equals(tran.get("action")) && "text".equals(field)) {
                    claimData = State.v(s.find("feeds", "feedID", Integer.toString(editID)), "text");
                }
            }
            Map<String, Object> o = new LinkedHashMap<>();
            for (String k : new String[]{"claimID", "inputTypeID", "actionTranID", "tableID", "tiID", "fieldActionID", "insertTranID", "filterTranID", "min", "max", "mandatory"}) {
                o.put(k, val(State.v(in, k).isEmpty() ? "0" : State.v(in, k), false));
            }
            o.put("name", State.v(in, "name"));
            o.put("format", State.v(in, "format"));
            o.put("prmInput", State.v(in, "prmInput"));
            o.put("claimData", claimData);
            o.put("tabID", val(tabID, false));
            if (!State.v(in, "extra").contains("\"parameters\"")) o.put("parameters", "");
            if ("1".equals(State.v(in, "embedClaim"))) {
                o.put("frameworkClaimData", List.of(Map.of("claimData", claimRowsJson(r, records(s, State.v(in, "claimID"))))));
            }
            String extra = State.v(in, "extra");
            Map<String, Object> all = new LinkedHashMap<>(o);
            if (!extra.isEmpty()) {
                // extra: members of a JSON object, inserted as they are (they replace members of the same name)
                String json = Json.value(all);
                outputs.add(Json.raw(json.substring(0, json.length() - 1) + "," + extra + "}"));
            } else {
                outputs.add(all);
            }
        }
        return Json.answer(r.method(), 0, "", "tabOutputs", outputs);
    }

    // ------------------------------------------------------------------ GetFrameworkClaimData

    /**
     * One page of a claim's records: those with ID above lastID, at most range of them, whose name or values contain
     * the search letters and match the filter values sent in tabInputs (by the fields of the filter transaction's
     * inputs). JSON from the ...Json.asmx endpoint, SOAP XML (IPublicClaimData/IVal) from the plain one.
     */
    static String getFrameworkClaimData(Request r, State s) {
        Element fp = Request.firstChild(Request.firstChild(r.body(), "request"), "filterParams");
        String claimID = fp == null ? "" : Request.text(fp, "claimID");
        int lastID = fp == null ? 0 : num(Request.text(fp, "lastID"), 0);
        int range = fp == null ? 20 : num(Request.text(fp, "range"), 20);
        String letters = fp == null ? "" : Request.text(fp, "letters").toLowerCase(Locale.ROOT);
        if (range <= 0) range = 20;
        List<String[]> filters = new ArrayList<>();
        for (Element v : r.all("IInputValue")) {
            Map<String, String> in = s.first("wizTabInputs", x -> State.v(x, "tiID").equals(Request.text(v, "tiID")));
            String value = Request.text(v, "value");
            if (in != null && !State.v(in, "field").isEmpty() && !value.isEmpty()) filters.add(new String[]{in.get("field"), value.toLowerCase(Locale.ROOT)});
        }
        List<Map<String, String>> page = new ArrayList<>();
        for (Map<String, String> rec : records(s, claimID)) {
            if (State.i(rec, "ID", 0) <= lastID || page.size() >= range) continue;
            String all = (State.v(rec, "name") + " " + String.join(" ", values(rec).values())).toLowerCase(Locale.ROOT);
            if (!letters.isEmpty() && !all.contains(letters)) continue;
            boolean ok = true;
            for (String[] f : filters) ok &= field(rec, f[0]).toLowerCase(Locale.ROOT).contains(f[1]);
            if (ok) page.add(rec);
        }
        int next = page.isEmpty() ? lastID : State.i(page.get(page.size() - 1), "ID", lastID);
        if (r.json()) return Json.answer(r.method(), 0, "", "lastID", next, "claimData", claimRowsJson(r, page));
        StringBuilder b = new StringBuilder(Xml.el("lastID", next)).append("<claimData>");
        for (Map<String, String> rec : page) {
            b.append("<IPublicClaimData>").append(Xml.el("ID", rec.get("ID"))).append(Xml.el("name", State.v(rec, "name")))
                    .append(Xml.el("checkVal", State.v(rec, "checkVal"))).append(Xml.el("imageURL", r.image(State.v(rec, "imageURL"))));
            if (!State.v(rec, "collected").isEmpty()) b.append(Xml.el("collected", rec.get("collected")));
            b.append("<values>");
            for (Map.Entry<String, String> e : values(rec).entrySet()) {
                String v = e.getKey().equals("imageURL") || e.getKey().equals("backgroundImage") ? r.image(e.getValue()) : e.getValue();
                b.append("<IVal>").append(Xml.el("field", e.getKey())).append(Xml.el("val", v)).append("</IVal>");
            }
            b.append("</values></IPublicClaimData>");
        }
        return Xml.answer(r.method(), 0, "", b.append("</claimData>").toString());
    }

    /** Claim records as the JSON claimData rows the list, timer and home screens read. */
    static List<Object> claimRowsJson(Request r, List<Map<String, String>> page) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> rec : page) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ID", val(rec.get("ID"), false));
            row.put("name", State.v(rec, "name"));
            row.put("checkVal", State.v(rec, "checkVal"));
            List<Object> vals = new ArrayList<>();
            for (Map.Entry<String, String> e : values(rec).entrySet()) vals.add(Map.of("field", e.getKey(), "val", e.getValue()));
            row.put("values", vals);
            row.put("imageURL", State.v(rec, "imageURL").isEmpty() ? null : r.image(rec.get("imageURL")));
            row.put("collected", val(State.v(rec, "collected"), true));
            row.put("groupID", val(State.v(rec, "groupID"), true));
            row.put("claimDataType", val(State.v(rec, "claimDataType"), true));
            for (String k : new String[]{"leftView", "rightView", "stickyRightTop", "customClaimData"}) {
                row.put(k, State.v(rec, k).isEmpty() ? null : Json.raw(rec.get(k)));
            }
            if (State.v(rec, "claimDataType").equals("2")) {
                row.put("fontName", "");
                row.put("textSize", 14);
                row.put("textRGBColor", values(rec).getOrDefault("textRGBColor", "333333"));
                row.put("backgroundRGBColor", values(rec).getOrDefault("backgroundRGBColor", "EEEEEE"));
                row.put("imageURL", State.v(rec, "imageURL").isEmpty() ? "" : r.image(rec.get("imageURL")));
            }
            String extra = State.v(rec, "extra");
            if (extra.isEmpty()) {
                rows.add(row);
            } else {
                String json = Json.value(row);
                rows.add(Json.raw(json.substring(0, json.length() - 1) + "," + extra + "}"));
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------ AddTranInputValues

    /**
     * Keeps every value sent (wizSaved), then does what the transaction's action says: a wall post (feed), a
     * comment on the feedID tran field (comment), a list row of claimID (record), a report (report). State 1 adds,
     * 2 changes the record ID, 3 deletes it. Each image input sent with value "1"/"2" gets an upload slot (a video
     * two: the video and its thumbnail), answered in images[] in the order sent.
     */
    static String addTranInputValues(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return Json.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        String tranID = top(r, "tranID");
        Map<String, String> tran = s.find("wizTrans", "tranID", tranID);
        if (tran == null) return Json.answer(r.method(), 1, "Unknown transaction " + tranID + ".");
        int state = num(top(r, "stateID"), 0);
        String editID = Integer.toString(num(top(r, "ID"), 0));
        if (state == 0 && editID.equals("0")) state = 1; // no state and no ID (a wizard opened from the More tab): a new entry
        String action = State.v(tran, "action");

        // The values by field (the first value of a field wins) and the upload slots.
        Map<String, String> byField = new LinkedHashMap<>();
        List<String[]> uploads = new ArrayList<>();
        for (Element v : r.all("IInputValue")) {
            String tiID = Request.text(v, "tiID"), value = Request.text(v, "value");
            s.insert("wizSaved", "saveID", s.nextId("wizSaved", "saveID"), "tranID", tranID, "stateID", Integer.toString(state),
                    "ID", editID, "tiID", tiID, "tableID", Request.text(v, "tableID"), "value", value, "userID", user.get("userID"));
            Map<String, String> in = s.find("wizTabInputs", "tranID", tranID, "tiID", tiID);
            String field = State.v(in, "field");
            if ((field.equals("image") || field.equals("video")) && (value.equals("1") || value.equals("2"))) {
                uploads.add(new String[]{tiID, field.equals("image") ? "1" : "2"});
                if (field.equals("video")) uploads.add(new String[]{tiID, "3"});
            } else if (!field.isEmpty() && !byField.containsKey(field)) {
                byField.put(field, value);
            }
        }
        if (state == 1 || state == 2) {
            for (Map<String, String> in : s.findAll("wizTabInputs", "tranID", tranID, "mandatory", "1")) {
                if (byField.getOrDefault(State.v(in, "field"), "").trim().isEmpty() && !in.get("field").matches("image|video")) {
                    return Json.answer(r.method(), 3, State.v(in, "name") + " is required.");
                }
            }
        }

        String recordID = editID;
        String text = byField.getOrDefault("text", "");
        switch (action) {
            case "feed": {
                Map<String, String> feed = s.find("feeds", "feedID", editID);
                if (state == 1) {
                    recordID = s.nextId("feeds", "feedID");
                    s.insert("feeds", "feedID", recordID, "feedTypeID", "2", "actionID", recordID, "themeTypeID", "11",
                            "userID", user.get("userID"), "text", text, "feedDate", now(), "totalLike", "0", "totalComment", "0");
                } else if (state == 2 || state == 3) {
                    if (feed == null) return Json.answer(r.method(), 1, "The post was not found.");
                    if (!user.get("userID").equals(feed.get("userID"))) return Json.answer(r.method(), 2, "You can only change your own posts.");
                    if (state == 2) feed.put("text", text); else s.remove("feeds", "feedID", editID);
                }
                break;
            }
            case "comment": {
                String feedID = tranField(r, "feedID");
                Map<String, String> feed = s.find("feeds", "feedID", feedID);
                if (feed == null) return Json.answer(r.method(), 1, "The post was not found.");
                if (state == 1) {
                    recordID = s.nextId("feedComments", "commentID");
                    s.insert("feedComments", "commentID", recordID, "feedID", feedID, "userID", user.get("userID"), "text", text, "date", now());
                    feed.put("totalComment", Integer.toString(State.i(feed, "totalComment", 0) + 1));
                }
                break;
            }
            case "record": {
                String claimID = State.v(tran, "claimID");
                Map<String, String> rec = s.find("wizRecords", "claimID", claimID, "ID", editID);
                if (state != 1 && rec == null) return Json.answer(r.method(), 1, "The record was not found.");
                if (state == 3) {
                    s.remove("wizRecords", "claimID", claimID, "ID", editID);
                    break;
                }
                if (state == 1) {
                    recordID = s.nextId("wizRecords", "ID");
                    rec = s.insert("wizRecords", "claimID", claimID, "ID", recordID, "name", State.v(tran, "name") + " " + recordID, "checkVal", "0", "values", "");
                }
                if (state == 1 || state == 2) {
                    Map<String, String> vals = values(rec);
                    for (Map.Entry<String, String> e : byField.entrySet()) {
                        if (e.getKey().equals("name")) rec.put("name", e.getValue()); else vals.put(e.getKey(), e.getValue());
                    }
                    setValues(rec, vals);
                }
                break;
            }
            case "report":
                recordID = s.nextId("wizReports", "reportID");
                s.insert("wizReports", "reportID", recordID, "tranID", tranID, "userID", user.get("userID"),
                        "feedID", tranField(r, "feedID"), "fcID", tranField(r, "fcID"), "text", text);
                break;
            default:
                break;
        }

        List<Object> images = new ArrayList<>();
        for (String[] u : uploads) {
            String imageID = s.nextId("wizUploads", "imageID");
            String name = "upload_" + imageID + (u[1].equals("2") ? ".mp4" : ".jpg");
            s.insert("wizUploads", "imageID", imageID, "tranID", tranID, "recordID", recordID, "tiID", u[0], "imageTypeID", u[1],
                    "imageURL", r.image(name), "uploaded", "0");
            Map<String, Object> img = new LinkedHashMap<>();
            img.put("imageServerURL", r.baseUrl() + "/Service.asmx");
            img.put("imagePath", name);
            img.put("imageFormat", "640,480");
            img.put("imageURL", name);
            img.put("tiID", u[0]);
            img.put("imageID", imageID);
            img.put("uploaderURL", "");
            img.put("actionTypeID", tranID);
            img.put("imageTypeID", u[1]);
            images.add(img);
        }
        int autoRun = num(State.v(tran, "autoRunTranID"), 0);
        return Json.answer(r.method(), 0, "Saved", "ID", val(recordID, false), "autoRunTranID", autoRun > 0 ? autoRun : null, "images", images);
    }

    // ------------------------------------------------------------------ UploadImage

    /** Stores the Base64 file of an upload slot; it is then served at the slot's imageURL. A post's image becomes its feedImages row. */
    static String uploadImage(Request r, State s) {
        Map<String, String> slot = s.find("wizUploads", "imageID", r.get("imageID"));
        if (slot == null) return Xml.answer(r.method(), 1, "Unknown image.", "");
        Element image = Request.firstChild(Request.firstChild(r.body(), "request"), "image");
        Element file = image == null ? null : Request.firstChild(image, "image");
        String data = file == null ? "" : file.getTextContent().replaceAll("\\s", "");
        try {
            Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return Xml.answer(r.method(), 2, "The file could not be read.", "");
        }
        String path = slot.get("imageURL").substring(r.baseUrl().length());
        s.remove("files", "path", path);
        s.insert("files", "path", path, "data", data);
        if ("feed".equals(State.v(s.find("wizTrans", "tranID", slot.get("tranID")), "action")) && "1".equals(slot.get("imageTypeID"))
                && !"1".equals(slot.get("uploaded"))) {
            s.insert("feedImages", "feedID", slot.get("recordID"), "imageURL", slot.get("imageURL"), "thumbImageURL", slot.get("imageURL"),
                    "width", Request.text(image, "width"), "height", Request.text(image, "height"));
        }
        slot.put("uploaded", "1");
        return Xml.answer(r.method(), 0, "Uploaded", "");
    }
}
