// Stand-in for the app's web service (not the real one): companies, countries, language texts, menu tabs.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Web methods GetCompanyURL, GetLanguageFields, GetCompanyMenuPermissionTypes.
 * Tables: companies, countries, languages, langFields, menuPermissions (columns in seed.txt); settings keys
 * defaultCompanyID, langVersion, screenFieldVersion.
 */
public final class Company {
    private Company() { }

    public static void register(StubServer server) {
        server.on("GetCompanyURL", (r, s) -> getCompanyURL(r, s, server.serviceUrl()));
        server.on("GetLanguageFields", Company::getLanguageFields);
        server.on("GetCompanyMenuPermissionTypes", Company::getCompanyMenuPermissionTypes);
    }

    // ------------------------------------------------------------------ helpers for every area

    /** The company row with this companyID, else the default company (settings defaultCompanyID, else the first). */
    public static Map<String, String> company(State s, String companyID) {
        Map<String, String> c = s.find("companies", "companyID", companyID == null ? "" : companyID.trim());
        if (c == null) c = s.find("companies", "companyID", s.setting("defaultCompanyID", "1"));
        if (c == null && !s.table("companies").isEmpty()) c = s.table("companies").get(0);
        return c;
    }

    /** The four top-bar flags (1/0) of a company as XML elements; an empty cell counts as 1. */
    static String flagsXml(Map<String, String> c) {
        StringBuilder b = new StringBuilder();
        for (String f : FLAGS) b.append(Xml.el(f, flag(c, f)));
        return b.toString();
    }

    static final String[] FLAGS = {"topBasketActive", "topNotificationActive", "topCompanySearchActive", "showBarcodeInLandscape"};

    static int flag(Map<String, String> c, String f) { return State.i(c, f, 1) == 1 ? 1 : 0; }

    /** A language code known to the languages table: the wanted one, else the company's default, else the first. */
    static String langCode(State s, String wanted, Map<String, String> company) {
        if (s.find("languages", "langCode", wanted) != null) return wanted;
        String d = State.v(company, "defaultLang");
        if (s.find("languages", "langCode", d) != null) return d;
        return s.table("languages").isEmpty() ? "en" : s.table("languages").get(0).get("langCode");
    }

    /** A field's text in a language (falls back to the first language column with text, then the key). */
    static String text(State s, Map<String, String> field, String lang) {
        String v = State.v(field, lang);
        if (!v.isEmpty()) return v;
        for (Map<String, String> l : s.table("languages")) if (!State.v(field, l.get("langCode")).isEmpty()) return field.get(l.get("langCode"));
        return State.v(field, "field");
    }

    /** (screenID, fieldID) pairs from the langFields "screens" column (comma-separated screen ids). */
    static List<int[]> screenPairs(State s) {
        List<int[]> out = new ArrayList<>();
        for (Map<String, String> f : s.table("langFields")) {
            for (String sc : State.v(f, "screens").split(",")) {
                if (!sc.isBlank()) out.add(new int[]{Integer.parseInt(sc.trim()), Integer.parseInt(f.get("fieldID"))});
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ web methods

    /**
     * GetCompanyURL (directory): the service URL and type of the company named by companyCode + verificationCode
     * (both empty = the default company), plus the country's languages and the language texts in langCode.
     */
    static String getCompanyURL(Request r, State s, String serviceUrl) {
        String code = r.get("companyCode"), ver = r.get("verificationCode");
        Map<String, String> c;
        if (code.isEmpty() && ver.isEmpty()) {
            c = company(s, null);
        } else {
            c = s.first("companies", x -> State.v(x, "code").equalsIgnoreCase(code) && State.v(x, "verificationCode").equals(ver));
            if (c == null) return r.answer(201, "The company code or verification code is not valid.");
        }
        Map<String, String> country = s.find("countries", "countryID", r.get("countryID"));
        List<String> langs = new ArrayList<>();
        if (country != null) for (String l : State.v(country, "languages").split(",")) if (s.find("languages", "langCode", l.trim()) != null) langs.add(l.trim());
        if (langs.isEmpty()) for (Map<String, String> l : s.table("languages")) langs.add(l.get("langCode"));
        String lang = langCode(s, r.get("langCode"), c);

        StringBuilder b = new StringBuilder();
        b.append(Xml.el("URL", serviceUrl)).append(Xml.el("typeID", State.v(c, "typeID")))
                .append(Xml.el("companyID", State.v(c, "companyID")))
                .append(Xml.el("langVersion", s.setting("langVersion", "1")));
        StringBuilder l = new StringBuilder();
        for (String code2 : langs) l.append(Xml.row("ILang", s.find("languages", "langCode", code2), "langName", "langCode"));
        b.append(Xml.wrap("languages", l.toString()));
        StringBuilder f = new StringBuilder();
        for (Map<String, String> row : s.table("langFields")) f.append(Xml.obj("ILangField", "fieldID", row.get("fieldID"), "field", row.get("field"), "value", text(s, row, lang)));
        b.append(Xml.wrap("langFields", f.toString()));
        StringBuilder sf = new StringBuilder();
        for (int[] p : screenPairs(s)) sf.append(Xml.obj("IScreenField", "screenID", p[0], "fieldID", p[1]));
        b.append(Xml.wrap("screenFields", sf.toString()));
        return Xml.answer(r.method(), 0, State.v(c, "name"), b.toString());
    }

    /**
     * GetLanguageFields: the texts of langCode when the sent langFieldVersion differs from the language's
     * fieldVersion, and the screen map when the sent langFieldiVersion differs from settings screenFieldVersion.
     */
    static String getLanguageFields(Request r, State s) {
        String lang = langCode(s, r.get("langCode"), company(s, r.get("companyID")));
        int fieldVersion = State.i(s.find("languages", "langCode", lang), "fieldVersion", 1);
        int screenVersion = Integer.parseInt(s.setting("screenFieldVersion", "1"));
        boolean sendFields = r.getInt("langFieldVersion", 0) != fieldVersion;
        boolean sendScreens = r.getInt("langFieldiVersion", 0) != screenVersion;
        List<Object> fields = new ArrayList<>();
        StringBuilder fx = new StringBuilder();
        if (sendFields) {
            for (Map<String, String> row : s.table("langFields")) {
                int id = Integer.parseInt(row.get("fieldID"));
                fields.add(Json.raw(Json.obj("fieldID", id, "field", row.get("field"), "value", text(s, row, lang))));
                fx.append(Xml.obj("ILangField", "fieldID", id, "field", row.get("field"), "value", text(s, row, lang)));
            }
        }
        List<Object> screens = new ArrayList<>();
        StringBuilder sx = new StringBuilder();
        if (sendScreens) {
            for (int[] p : screenPairs(s)) {
                screens.add(Json.raw(Json.obj("screenID", p[0], "fieldID", p[1])));
                sx.append(Xml.obj("IScreenField", "screenID", p[0], "fieldID", p[1]));
            }
        }
        String msg = sendFields || sendScreens ? "Language texts downloaded." : "Language texts are up to date.";
        if (r.json()) {
            return Json.answer(r.method(), 0, msg, "langFields", fields, "screenFields", screens,
                    "langFieldiVersion", screenVersion, "langFieldVersion", fieldVersion);
        }
        return Xml.answer(r.method(), 0, msg, Xml.wrap("langFields", fx.toString()) + Xml.wrap("screenFields", sx.toString())
                + Xml.el("langFieldiVersion", screenVersion) + Xml.el("langFieldVersion", fieldVersion));
    }

    static final String[] TAB_KEYS = {"ID", "name", "sortID", "tabID", "imageURL", "imageURLX2", "imageURLX3", "inputTypeID",
            "tabBackgroundColor", "actionTypeID"};

    /** GetCompanyMenuPermissionTypes: the tabs (menuPermissions rows) of the request's companyID, and the top-bar flags. */
    static String getCompanyMenuPermissionTypes(Request r, State s) {
        Map<String, String> c = company(s, r.get("companyID"));
        List<Object> tabs = new ArrayList<>();
        StringBuilder x = new StringBuilder();
        for (Map<String, String> t : s.findAll("menuPermissions", "companyID", State.v(c, "companyID"))) {
            String icon = State.v(t, "icon");
            List<Object> kv = new ArrayList<>(Arrays.asList(
                    "ID", State.v(t, "ID"), "name", State.v(t, "name"), "sortID", State.v(t, "sortID"), "tabID", State.v(t, "tabID"),
                    "imageURL", r.image(icon), "imageURLX2", icon.isEmpty() ? "" : r.image(icon + "@2x"),
                    "imageURLX3", icon.isEmpty() ? "" : r.image(icon + "@3x"), "inputTypeID", State.v(t, "inputTypeID"),
                    "tabBackgroundColor", State.v(t, "tabBackgroundColor").isEmpty() ? null : t.get("tabBackgroundColor"),
                    "actionTypeID", State.v(t, "actionTypeID").isEmpty() ? "0" : t.get("actionTypeID")));
            if (!State.v(t, "tabBackgroundImageURL").isEmpty()) kv.addAll(Arrays.asList("tabBackgroundImageURL", r.image(t.get("tabBackgroundImageURL"))));
            if (!State.v(t, "locationRequestType").isEmpty()) kv.addAll(Arrays.asList("locationRequestType", t.get("locationRequestType")));
            tabs.add(Json.raw(Json.obj(kv.toArray())));
            x.append(Xml.obj("IMenuPermissionType", kv.toArray()));
        }
        String active = State.v(c, "activeTabID").isEmpty() ? "0" : c.get("activeTabID");
        if (r.json()) {
            List<Object> kv = new ArrayList<>(Arrays.asList("menuPermissionTypes", tabs, "activeTabID", active));
            for (String f : FLAGS) kv.addAll(Arrays.asList(f, flag(c, f)));
            return Json.answer(r.method(), 0, State.v(c, "name"), kv.toArray());
        }
        return Xml.answer(r.method(), 0, State.v(c, "name"), Xml.wrap("menuPermissionTypes", x.toString())
                + Xml.el("activeTabID", active) + flagsXml(c));
    }
}
