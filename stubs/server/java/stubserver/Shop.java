// Stand-in for the app's web service (not the real one): products, product detail and search, adding to the basket, the RollHouse home.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Web methods GetDashProductList, GetProductAdvDetail, GetProductSearch, UpdateProduct (typeID 3 add, 4 change or
 * delete a basket line), and GetTranTabInputs / GetTranTabs as the RollHouse home calls them.
 * Tables (columns in seed.txt): productGroups, products, productFields, productFieldProperties; rollHouseSections,
 * rollHouseItems, rollHouseMenu. The basket lines are rows of table cartItems (owned by the basket area):
 * cartProductID, userID, companyID, productID, npID, name, price, discountedPrice, point, count, options, image (an image name, as in products).
 */
public final class Shop {
    private Shop() { }

    public static void register(StubServer server) {
        server.on("GetDashProductList", Shop::getDashProductList);
        server.on("GetProductAdvDetail", Shop::getProductAdvDetail);
        server.on("GetProductSearch", Shop::getProductSearch);
        server.on("UpdateProduct", Shop::updateProduct);
        // The wizard area answers these for its own transactions: its handlers should first ask
        // tranTabInputs / tranTabs below and use their answer when it is not null.
        server.on("GetTranTabInputs", (r, s) -> orUnknown(r, tranTabInputs(r, s)));
        server.on("GetTranTabs", (r, s) -> orUnknown(r, tranTabs(r, s)));
    }

    // ------------------------------------------------------------------ helpers

    /** Products of a company, in sortID then productID order. */
    static List<Map<String, String>> products(State s, String companyID) {
        List<Map<String, String>> l = s.findAll("products", "companyID", companyID);
        l.sort(Comparator.comparingInt((Map<String, String> p) -> State.i(p, "sortID", 0)).thenComparingInt(p -> State.i(p, "productID", 0)));
        return l;
    }

    static String companyID(Request r, State s) { return State.v(Company.company(s, r.get("companyID")), "companyID"); }

    static String money(double d) { return String.format(Locale.US, "%.2f", d); }

    static double num(Map<String, String> row, String col) {
        try { return Double.parseDouble(State.v(row, col)); } catch (NumberFormatException e) { return 0; }
    }

    static String orUnknown(Request r, String answer) {
        return answer != null ? answer : r.answer(2, "Unknown transaction " + r.get("tranID"));
    }

    // ------------------------------------------------------------------ product groups

    /** GetDashProductList: the company's groups, each with its products. */
    static String getDashProductList(Request r, State s) {
        String companyID = companyID(r, s);
        Map<String, String> company = Company.company(s, companyID);
        List<Map<String, String>> groups = s.findAll("productGroups", "companyID", companyID);
        groups.sort(Comparator.comparingInt(g -> State.i(g, "sortID", 0)));
        StringBuilder b = new StringBuilder();
        for (Map<String, String> g : groups) {
            StringBuilder items = new StringBuilder();
            for (Map<String, String> p : products(s, companyID)) {
                if (!State.v(p, "groupID").equals(g.get("groupID"))) continue;
                items.append(Xml.obj("IDashProduct", "productType", 1, "ID", p.get("productID"), "name", p.get("name"),
                        "details", State.v(p, "details"), "URL", r.image(State.v(p, "image")), "companyName", State.v(company, "name"),
                        "buttonText", "", "reviewTypeID", 0, "themeTypeID", 0, "price", p.get("price"),
                        "discountedPrice", p.get("discountedPrice"), "discount", p.get("discount"), "point", p.get("point"),
                        "stock", p.get("stock"), "groupID", p.get("groupID"), "hasPromotion", 0, "barcode", State.v(p, "barcode"),
                        "crCode", p.get("crCode"), "crUnicode", State.v(p, "crUnicode"), "oCompanyID", p.get("companyID"), "npID", State.v(p, "npID")));
            }
            b.append("<IDashProducts>").append(Xml.el("groupID", g.get("groupID"))).append(Xml.el("groupName", g.get("groupName")))
                    .append(Xml.el("reviewTypeID", State.v(g, "reviewTypeID"))).append(Xml.el("logoURL", r.image(State.v(g, "logo"))))
                    .append(Xml.wrap("products", items.toString())).append("</IDashProducts>");
        }
        return Xml.answer(r.method(), 0, "", Xml.wrap("groups", b.toString()));
    }

    // ------------------------------------------------------------------ product detail

    /**
     * GetProductAdvDetail: the product (IProduct first, as the app reads the first name/price/... of the document),
     * whether the user has it in the basket (hasCart, cCount), its images, and its option fields with their prices.
     */
    static String getProductAdvDetail(Request r, State s) {
        Map<String, String> p = s.find("products", "productID", r.get("productID"));
        if (p == null) return r.answer(2, "The product was not found.");
        Map<String, String> user = Account.user(r, s);
        int cCount = 0;
        if (user != null) for (Map<String, String> c : s.findAll("cartItems", "userID", user.get("userID"), "productID", p.get("productID"))) cCount += State.i(c, "count", 1);
        StringBuilder images = new StringBuilder();
        List<String> names = new ArrayList<>();
        names.add(State.v(p, "image"));
        for (String n : State.v(p, "images").split(",")) if (!n.trim().isEmpty()) names.add(n.trim());
        for (String n : names) images.append(Xml.wrap("IProductImage", Xml.el("imageURL", r.image(n))));
        StringBuilder fields = new StringBuilder();
        for (Map<String, String> f : fields(s, p)) {
            StringBuilder props = new StringBuilder();
            for (Map<String, String> pp : s.findAll("productFieldProperties", "fieldID", f.get("fieldID"))) {
                props.append(Xml.obj("IProductFieldProperty", "ppID", pp.get("ppID"), "propertyID", pp.get("propertyID"), "name", pp.get("name"),
                        "productID", p.get("productID"), "stock", pp.get("stock"), "price", pp.get("price"), "fieldID", f.get("fieldID"),
                        "rate", pp.get("rate"), "discPrice", pp.get("discPrice"), "singlePrice", pp.get("singlePrice")));
            }
            fields.append("<IProductField>").append(Xml.el("fieldID", f.get("fieldID"))).append(Xml.el("name", f.get("name")))
                    .append(Xml.el("productID", p.get("productID"))).append(Xml.wrap("properties", props.toString())).append("</IProductField>");
        }
        String product = Xml.obj("IProduct", "productID", p.get("productID"), "name", p.get("name"), "barcode", State.v(p, "barcode"),
                "price", p.get("price"), "deliveryTime", State.i(p, "deliveryTime", 0), "deliveryFee", State.v(p, "deliveryFee").isEmpty() ? "0" : p.get("deliveryFee"),
                "details", State.v(p, "details"), "stockCount", p.get("stock"), "discount", p.get("discount"), "point", p.get("point"),
                "discountedPrice", p.get("discountedPrice"), "crCode", p.get("crCode"), "crUnicode", State.v(p, "crUnicode"),
                "disRate", p.get("discount"), "status", 1, "groupID", p.get("groupID"));
        return Xml.answer(r.method(), 0, "", Xml.wrap("product", product) + Xml.el("hasCart", cCount > 0 ? 1 : 0) + Xml.el("cCount", cCount)
                + Xml.wrap("images", images.toString()) + Xml.wrap("fields", fields.toString()));
    }

    static List<Map<String, String>> fields(State s, Map<String, String> p) {
        List<Map<String, String>> l = s.findAll("productFields", "productID", p.get("productID"));
        l.sort(Comparator.comparingInt(f -> State.i(f, "sortID", 0)));
        return l;
    }

    // ------------------------------------------------------------------ search

    /** GetProductSearch (JSON): the company's products whose name has the letters and, with groupID > 0, of that group; 20 (range) a page after lastID. */
    static String getProductSearch(Request r, State s) {
        String letters = r.get("letters").toLowerCase(Locale.ROOT);
        int groupID = r.getInt("groupID", 0);
        int lastID = r.getInt("lastID", 0);
        int range = Math.max(1, r.getInt("range", 20));
        String companyID = companyID(r, s);
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> p : s.findAll("products", "companyID", companyID)) {
            if (State.i(p, "productID", 0) <= lastID) continue;
            if (groupID > 0 && State.i(p, "groupID", 0) != groupID) continue;
            if (!letters.isEmpty() && !State.v(p, "name").toLowerCase(Locale.ROOT).contains(letters)) continue;
            hits.add(p);
        }
        hits.sort(Comparator.comparingInt(p -> State.i(p, "productID", 0)));
        List<Object> page = new ArrayList<>();
        String companyName = State.v(Company.company(s, companyID), "name");
        for (Map<String, String> p : hits.subList(0, Math.min(range, hits.size()))) {
            String image = State.v(p, "image");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("productID", State.i(p, "productID", 0));
            row.put("name", p.get("name"));
            row.put("companyName", companyName);
            row.put("price", num(p, "price"));
            row.put("discPrice", num(p, "discountedPrice"));
            row.put("rate", num(p, "discount"));
            row.put("point", State.i(p, "point", 0));
            row.put("crCode", p.get("crCode"));
            row.put("imageURL", image.isEmpty() || image.contains(".") ? image : image + ".png");
            row.put("oCompanyID", p.get("companyID"));
            row.put("npID", State.v(p, "npID").isEmpty() ? "0" : p.get("npID"));
            page.add(row);
            lastID = State.i(p, "productID", lastID);
        }
        return Json.answer(r.method(), 0, "", "lastID", lastID, "products", page);
    }

    // ------------------------------------------------------------------ basket

    /**
     * UpdateProduct. typeID 3 adds the product with the chosen options (same options = same line, counts add up);
     * typeID 4 changes a line's count by cartProductID (stateCode 3 or a count of 0 deletes it). Answers the new badgeCount.
     */
    static String updateProduct(Request r, State s) {
        Map<String, String> user = Account.user(r, s);
        if (user == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        int typeID = r.getInt("typeID", 0);
        String message;
        if (typeID == 3) {
            Element line = r.all("ICartProducts").isEmpty() ? r.body() : r.all("ICartProducts").get(0);
            Map<String, String> p = s.find("products", "productID", Request.text(line, "productID"));
            if (p == null) return r.answer(2, "The product was not found.");
            int count = Math.max(1, parse(Request.text(line, "count"), 1));
            int stock = State.i(p, "stock", -1);
            if (stock == 0) return r.answer(3, "This product is out of stock.");
            double[] prices = optionPrices(s, p, Request.all(line, "ICartProductProperty"));
            String options = optionText(s, p, Request.all(line, "ICartProductProperty"));
            String npID = Request.text(line, "npID");
            Map<String, String> same = s.find("cartItems", "userID", user.get("userID"), "productID", p.get("productID"), "options", options);
            if (same != null) {
                same.put("count", Integer.toString(State.i(same, "count", 1) + count));
            } else {
                s.insert("cartItems", "cartProductID", s.nextId("cartItems", "cartProductID"), "userID", user.get("userID"),
                        "companyID", p.get("companyID"), "productID", p.get("productID"), "npID", npID.isEmpty() || npID.equals("null") ? "0" : npID,
                        "name", p.get("name"), "price", money(prices[0]), "discountedPrice", money(prices[1]), "point", State.v(p, "point"),
                        "count", Integer.toString(count), "options", options, "image", State.v(p, "image"));
            }
            message = "The product was added to your basket.";
        } else if (typeID == 4) {
            Map<String, String> line = s.find("cartItems", "userID", user.get("userID"), "cartProductID", r.get("cartProductID"));
            if (line == null) return r.answer(2, "This product is not in your basket.");
            int count = parse(r.get("count"), 0);
            if (r.getInt("stateCode", 2) == 3 || count <= 0) {
                s.remove("cartItems", "userID", user.get("userID"), "cartProductID", r.get("cartProductID"));
                message = "The product was removed from your basket.";
            } else {
                line.put("count", Integer.toString(count));
                message = "Your basket was updated.";
            }
        } else {
            return r.answer(2, "Unknown typeID " + typeID);
        }
        return Xml.answer(r.method(), 0, message, Xml.el("badgeCount", Account.badgeCount(s, user)) + Xml.el("cartID", Account.cartID(user)));
    }

    static int parse(String v, int def) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** The chosen option rows (productFieldProperties) of the request's properties, one per field of the product. */
    static List<Map<String, String>> chosen(State s, Map<String, String> p, List<Element> props) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> f : fields(s, p)) {
            for (Element e : props) {
                if (!Request.text(e, "fieldID").equals(f.get("fieldID"))) continue;
                Map<String, String> pp = s.find("productFieldProperties", "fieldID", f.get("fieldID"), "propertyID", Request.text(e, "propertyID"));
                if (pp != null) out.add(pp);
            }
        }
        return out;
    }

    /**
     * Unit price and discounted price with the chosen options, by the app's own rule: the option with the highest
     * discPrice sets both (the product's own when none is above 0), and every positive singlePrice is added to both.
     */
    static double[] optionPrices(State s, Map<String, String> p, List<Element> props) {
        double price = 0, disc = 0, extra = 0;
        for (Map<String, String> pp : chosen(s, p, props)) {
            if (num(pp, "discPrice") > disc) {
                price = num(pp, "price");
                disc = num(pp, "discPrice");
            }
            if (num(pp, "singlePrice") > 0) extra += num(pp, "singlePrice");
        }
        if (disc <= 0) {
            price = num(p, "price");
            disc = num(p, "discountedPrice");
        }
        return new double[]{price + extra, disc + extra};
    }

    /** "Size: Large, Milk: Oat" from the chosen options ("" for none). */
    static String optionText(State s, Map<String, String> p, List<Element> props) {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> pp : chosen(s, p, props)) {
            Map<String, String> f = s.find("productFields", "fieldID", pp.get("fieldID"));
            if (b.length() > 0) b.append(", ");
            b.append(State.v(f, "name")).append(": ").append(pp.get("name"));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ RollHouse home

    /**
     * GetTranTabInputs (JSON) for a RollHouse home tab (tranID 0, the tab's tabID has rows in rollHouseSections):
     * one tabOutputs row per section (33 label, 38 button grid, 43 slider, 50 announcements, 51 discount banner).
     * Null when the request is not one of these (the wizard answers it then).
     */
    public static String tranTabInputs(Request r, State s) {
        if (r.getInt("tranID", -1) != 0) return null;
        List<Map<String, String>> sections = s.findAll("rollHouseSections", "tabID", r.get("tabID"));
        if (sections.isEmpty()) return null;
        sections.sort(Comparator.comparingInt(x -> State.i(x, "sortID", 0)));
        List<Object> outputs = new ArrayList<>();
        for (Map<String, String> x : sections) {
            Map<String, Object> params = new LinkedHashMap<>();
            for (String k : new String[]{"backgroundColor", "textColor", "textAlignment", "animationTimer"}) {
                if (!State.v(x, k).isEmpty()) params.put(k, x.get(k));
            }
            List<Object> claimData = new ArrayList<>();
            for (Map<String, String> item : s.findAll("rollHouseItems", "tabID", x.get("tabID"), "inputTypeID", x.get("inputTypeID"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("ID", item.get("ID"));
                row.put("name", item.get("name"));
                row.put("imageURL", r.image(State.v(item, "image")));
                row.put("backgroundRGBColor", State.v(item, "backgroundRGBColor"));
                row.put("textRGBColor", State.v(item, "textRGBColor"));
                claimData.add(row);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("inputTypeID", State.i(x, "inputTypeID", 0));
            out.put("name", State.v(x, "name"));
            out.put("parameters", params.isEmpty() ? "" : Json.value(params));
            out.put("max", State.i(x, "max", 0));
            out.put("actionTranID", State.v(x, "actionTranID"));
            out.put("tableID", State.v(x, "tableID"));
            out.put("prmInput", State.v(x, "prmInput"));
            out.put("format", State.v(x, "format"));
            out.put("multipleValues", State.v(x, "value").isEmpty() ? null
                    : Json.raw(Json.arr(Json.raw(Json.obj("outputValues", Json.raw(Json.arr(Json.raw(Json.obj("value", x.get("value"))))))))));
            out.put("frameworkClaimData", claimData.isEmpty() ? null : Json.raw(Json.arr(Json.raw(Json.obj("claimData", claimData)))));
            outputs.add(out);
        }
        return Json.answer(r.method(), 0, "", "tabOutputs", outputs);
    }

    /**
     * GetTranTabs (JSON) for a transaction listed in rollHouseMenu (the RollHouse menu, tran 435): its tabs.
     * Null for any other transaction (the wizard answers it then).
     */
    public static String tranTabs(Request r, State s) {
        List<Map<String, String>> tabs = s.findAll("rollHouseMenu", "tranID", r.get("tranID"));
        if (tabs.isEmpty()) return null;
        tabs.sort(Comparator.comparingInt(t -> State.i(t, "sortID", 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, String> t : tabs) {
            String icon = State.v(t, "icon");
            out.add(Json.raw(Json.obj("tabID", t.get("tabID"), "tabName", t.get("tabName"), "imageURL", r.image(icon),
                    "imageURLX2", r.image(icon.isEmpty() ? "" : icon + "@2x"), "imageURLX3", r.image(icon.isEmpty() ? "" : icon + "@3x"),
                    "detailTabCount", "0", "inputTypeID", State.v(t, "inputTypeID"), "sortID", State.v(t, "sortID"))));
        }
        return Json.answer(r.method(), 0, "", "tabs", out);
    }
}
