// Stand-in for the app's web service (not the real one): the basket, point redemption, prepaid payments and the card.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;

/**
 * Web methods EngineCart, UpdateProduct (typeID 4: quantity, delete), UpdatePrepaid, UpdateCoupons,
 * GetOnremoPromotions, GetShopPointsByOnremo, DoPromotionRedemption, GetTransactionPayments,
 * DoTransactionPayments, GetOnremoCard.
 * Tables (columns in seed.txt): cartItems (the basket; Shop adds rows, a row gets its cartProductID here when it
 * has none), basketCompanies (currency, point name, cargo, colours), cards (a user's card at a company: points and
 * prepaid balance), cartPrepaid (userID, companyID, amount: prepaid spent on the basket), coupons (redeemed
 * vouchers usable in the basket, ichecked = used), cartActivities (campaigns, on when the company's basket
 * after discounts reaches minTotal), promotions, promotionGroups, redemptions (written), paymentOrderTypes, paymentOrderInputs,
 * paymentTypes, paymentInputs, prepaidPayments (written).
 */
public final class Basket {
    private Basket() { }

    public static void register(StubServer server) {
        server.on("EngineCart", Basket::engineCart);
        server.on("UpdatePrepaid", Basket::updatePrepaid);
        server.on("UpdateCoupons", Basket::updateCoupons);
        server.on("GetOnremoPromotions", Basket::getOnremoPromotions);
        server.on("GetShopPointsByOnremo", Basket::getShopPointsByOnremo);
        server.on("DoPromotionRedemption", Basket::doPromotionRedemption);
        server.on("GetTransactionPayments", Basket::getTransactionPayments);
        server.on("DoTransactionPayments", Basket::doTransactionPayments);
        server.on("GetOnremoCard", Basket::getOnremoCard);
    }

    // ------------------------------------------------------------------ helpers

    static double num(String s) {
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (RuntimeException e) { return 0; }
    }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    /** Text of a direct child of the method's {@code <request>} (requests that carry a field both in publics and flat). */
    static String direct(Request r, String name) {
        Element req = Request.firstChild(r.body(), "request");
        Element e = req == null ? null : Request.firstChild(req, name);
        return e == null ? r.get(name) : e.getTextContent().trim();
    }

    static Map<String, String> settings(State s, String companyID) {
        Map<String, String> b = s.find("basketCompanies", "companyID", companyID);
        return b == null ? new LinkedHashMap<>() : b;
    }

    static String crCode(State s, String companyID) {
        String c = State.v(settings(s, companyID), "crCode");
        return c.isEmpty() ? "TL" : c;
    }

    static String pointName(State s, String companyID) {
        String p = State.v(settings(s, companyID), "pointName");
        return p.isEmpty() ? "Points" : p;
    }

    static Map<String, String> card(State s, Map<String, String> u, String companyID) {
        return s.find("cards", "userID", u.get("userID"), "companyID", companyID);
    }

    /** The user's basket rows; rows added without a cartProductID get one. */
    public static List<Map<String, String>> items(State s, Map<String, String> u) {
        List<Map<String, String>> rows = s.findAll("cartItems", "userID", u.get("userID"));
        for (Map<String, String> row : rows) {
            if (State.v(row, "cartProductID").isEmpty()) row.put("cartProductID", s.nextId("cartItems", "cartProductID"));
        }
        return rows;
    }

    /**
     * The amounts of the user's basket at one company: sale, discount (product and coupon), cargo, prepaid
     * (used), total (due). autoPilot uses every coupon and as much prepaid balance as the basket takes.
     */
    public static Map<String, Double> amounts(State s, Map<String, String> u, String companyID, boolean autoPilot) {
        double sale = 0, disc = 0, coupons = 0;
        for (Map<String, String> row : s.findAll("cartItems", "userID", u.get("userID"), "companyID", companyID)) {
            double price = num(State.v(row, "price")), dp = num(State.v(row, "discountedPrice"));
            int count = State.i(row, "count", 1);
            sale += price * count;
            disc += (dp > 0 && dp < price ? price - dp : 0) * count;
        }
        for (Map<String, String> c : s.findAll("coupons", "userID", u.get("userID"), "companyID", companyID)) {
            if (autoPilot || "1".equals(State.v(c, "ichecked"))) coupons += num(State.v(c, "discount")) * State.i(c, "count", 1);
        }
        coupons = Math.min(coupons, sale - disc);
        Map<String, String> b = settings(s, companyID);
        double free = num(State.v(b, "freeCargoAbove"));
        double cargo = free > 0 && sale - disc - coupons >= free ? 0 : num(State.v(b, "cargoFee"));
        double due = sale - disc - coupons + cargo;
        double balance = num(State.v(card(s, u, companyID), "prepaid"));
        double wanted = autoPilot ? balance : num(State.v(s.find("cartPrepaid", "userID", u.get("userID"), "companyID", companyID), "amount"));
        double prepaid = Math.max(0, Math.min(Math.min(wanted, balance), due));
        Map<String, Double> m = new LinkedHashMap<>();
        m.put("sale", r2(sale));
        m.put("discount", r2(disc + coupons));
        m.put("cargo", r2(cargo));
        m.put("prepaid", r2(prepaid));
        m.put("total", r2(due - prepaid));
        return m;
    }

    // ------------------------------------------------------------------ basket

    /** EngineCart (JSON): the user's basket by company with totals, prepaid, points, coupons and activities. */
    static String engineCart(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return Json.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        boolean auto = "1".equals(r.get("autoPilotMode"));
        List<String> companies = new ArrayList<>();
        for (Map<String, String> row : items(s, u)) if (!companies.contains(row.get("companyID"))) companies.add(row.get("companyID"));
        double sale = 0, disc = 0, cargo = 0, total = 0;
        String crCode = companies.isEmpty() ? crCode(s, r.get("companyID")) : crCode(s, companies.get(0));
        List<Object> out = new ArrayList<>();
        for (String cid : companies) {
            Map<String, Double> a = amounts(s, u, cid, auto);
            sale += a.get("sale"); disc += a.get("discount"); cargo += a.get("cargo"); total += a.get("total");
            Map<String, String> b = settings(s, cid), card = card(s, u, cid);
            String cr = crCode(s, cid);
            List<Object> activities = new ArrayList<>();
            for (Map<String, String> ac : s.findAll("cartActivities", "companyID", cid)) {
                activities.add(Json.raw(Json.obj("ID", State.v(ac, "ID"), "name", State.v(ac, "name"), "details", State.v(ac, "details"),
                        "expireDate", State.v(ac, "expireDate"), "processTypeID", State.v(ac, "processTypeID"),
                        "RGBColor", State.v(ac, "RGBColor"), "labelTextColor", State.v(ac, "labelTextColor"), "URL", State.v(ac, "URL"),
                        "cartCompanyID", cid, "ichecked", a.get("sale") - a.get("discount") >= num(State.v(ac, "minTotal")) ? 1 : 0)));
            }
            List<Object> promotions = new ArrayList<>();
            for (Map<String, String> c : s.findAll("coupons", "userID", u.get("userID"), "companyID", cid)) {
                promotions.add(Json.raw(Json.obj("cartCompanyID", cid, "priID", State.v(c, "priID"), "count", State.v(c, "count"),
                        "scenarioID", State.v(c, "scenarioID"), "redemptionID", State.v(c, "redemptionID"),
                        "ichecked", auto || "1".equals(State.v(c, "ichecked")) ? 1 : 0, "promName", State.v(c, "promName"),
                        "promID", State.v(c, "promID"), "details", State.v(c, "details"), "collectionTypeID", State.v(c, "collectionTypeID"))));
            }
            List<Object> products = new ArrayList<>();
            for (Map<String, String> p : s.findAll("cartItems", "userID", u.get("userID"), "companyID", cid)) {
                double price = num(State.v(p, "price")), dp = num(State.v(p, "discountedPrice"));
                products.add(Json.raw(Json.obj("productID", State.i(p, "productID", 0), "cartProductID", State.i(p, "cartProductID", 0),
                        "count", State.v(p, "count"), "name", State.v(p, "name"), "point", State.v(p, "point").isEmpty() ? "0" : p.get("point"),
                        "price", price, "discPrice", dp > 0 ? dp : price, "crCode", cr, "imageURL", r.image("product_" + p.get("productID")),
                        "cartCompanyID", cid, "npID", State.v(p, "npID").isEmpty() ? "0" : p.get("npID"), "icons", new ArrayList<>())));
            }
            out.add(Json.raw(Json.obj(
                    "companySingle", Json.raw(Json.obj("companyID", Integer.parseInt(cid), "companyName", State.v(Company.company(s, cid), "name"),
                            "cPrepaid", num(State.v(card, "prepaid")), "cPoints", State.i(card, "point", 0), "pointName", pointName(s, cid),
                            "crCode", cr, "total", a.get("total"), "cargoPayment", a.get("cargo"), "cargoName", State.v(b, "cargoName"),
                            "RGBColor", State.v(b, "RGBColor"), "RGBTextColor", State.v(b, "RGBTextColor"))),
                    "used", Json.raw(Json.obj("uPrepaid", a.get("prepaid"), "uPoints", 0)),
                    "activities", activities, "promotions", promotions, "products", products)));
        }
        return Json.answer(r.method(), 0, companies.isEmpty() ? "Your basket is empty." : "OK",
                "cartTotals", Json.raw(Json.obj("totalSale", r2(sale), "totalDiscount", r2(disc), "cargoPayment", r2(cargo),
                        "totalPayment", r2(total), "crCode", crCode)),
                "cartCompany", out);
    }

    /**
     * UpdateProduct typeID 4: stateCode 2 sets a basket row's count, 3 deletes it (row by cartProductID, else
     * productID). Answers the basket badge. Shop.updateProduct hands typeID 4 here.
     */
    public static String updateQuantity(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        if (r.getInt("typeID", 0) != 4) return r.answer(5, "UpdateProduct typeID " + r.get("typeID") + " is not handled here.");
        for (Element p : r.all("ICartProducts")) {
            String cpid = Request.text(p, "cartProductID"), pid = Request.text(p, "productID");
            Map<String, String> row = null;
            for (Map<String, String> x : items(s, u)) {
                if (x.get("cartProductID").equals(cpid) || (row == null && State.v(x, "productID").equals(pid))) row = x;
            }
            if (row == null) return r.answer(3, "This product is no longer in your basket.");
            if ("3".equals(Request.text(p, "stateCode"))) {
                s.table("cartItems").remove(row);
                if (s.findAll("cartItems", "userID", u.get("userID"), "companyID", row.get("companyID")).isEmpty()) {
                    s.remove("cartPrepaid", "userID", u.get("userID"), "companyID", row.get("companyID"));
                }
            } else {
                int count;
                try { count = Integer.parseInt(Request.text(p, "count")); } catch (NumberFormatException e) { count = 0; }
                if (count < 1) return r.answer(2, "The quantity must be at least 1.");
                row.put("count", Integer.toString(count));
            }
        }
        return Xml.answer(r.method(), 0, "Your basket has been updated.", Xml.el("badgeCount", Account.badgeCount(s, u)));
    }

    /** UpdatePrepaid: the prepaid amount to spend on each company's basket, at most the card's prepaid balance. */
    static String updatePrepaid(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        List<String[]> wanted = new ArrayList<>();
        for (Element e : r.all("ICartPrepaid")) {
            String cid = Request.text(e, "companyID"), amount = Request.text(e, "prepaid");
            double v = num(amount);
            if (v < 0 || (!amount.isEmpty() && !amount.replace(',', '.').matches("\\d+(\\.\\d+)?"))) {
                return r.answer(2, "Please enter a valid amount.");
            }
            double balance = num(State.v(card(s, u, cid), "prepaid"));
            if (v > balance) {
                return Xml.answer(r.method(), 1120020001, "The amount is more than your prepaid balance (" + money(balance) + " "
                        + crCode(s, cid) + ").", Xml.obj("companyPrepaid", "companyID", cid, "cPrepaid", money(balance)));
            }
            wanted.add(new String[]{cid, money(v)});
        }
        for (String[] w : wanted) {
            s.remove("cartPrepaid", "userID", u.get("userID"), "companyID", w[0]);
            if (num(w[1]) > 0) s.insert("cartPrepaid", "userID", u.get("userID"), "companyID", w[0], "amount", w[1]);
        }
        return r.answer(0, "Your prepaid amount has been applied to the basket.");
    }

    /** UpdateCoupons: the coupons sent are the ones used in the basket; the user's other coupons are not used. */
    static String updateCoupons(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        Set<String> used = new HashSet<>();
        for (Element e : r.all("ICartCoupons")) {
            String id = Request.text(e, "redemptionID");
            if (s.find("coupons", "userID", u.get("userID"), "redemptionID", id) == null) return r.answer(2, "This coupon is not yours.");
            used.add(id);
        }
        for (Map<String, String> c : s.findAll("coupons", "userID", u.get("userID"))) c.put("ichecked", used.contains(c.get("redemptionID")) ? "1" : "0");
        return r.answer(0, used.isEmpty() ? "No coupon is used." : used.size() + " coupon(s) applied to your basket.");
    }

    // ------------------------------------------------------------------ points

    /** GetOnremoPromotions: a company's promotions and groups, the user's points there (after the promotions), card count. */
    static String getOnremoPromotions(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        Map<String, String> company = Company.company(s, r.get("companyID"));
        String cid = State.v(company, "companyID"), pn = pointName(s, cid);
        StringBuilder b = new StringBuilder();
        for (Map<String, String> p : s.findAll("promotions", "companyID", cid)) {
            b.append(Xml.obj("IPromotions", "promName", p.get("promName"), "promID", p.get("promID"), "promTypeID", p.get("promTypeID"),
                    "point", p.get("point"), "pointName", pn, "promGroupID", p.get("promGroupID"), "promImageURL", r.image(State.v(p, "image")),
                    "stockCount", p.get("stockCount"), "typeName", p.get("typeName")));
        }
        for (Map<String, String> g : s.findAll("promotionGroups", "companyID", cid)) {
            b.append(Xml.obj("IPromotionGroups", "promGroupID", g.get("promGroupID"), "parentID", g.get("parentID"),
                    "groupName", g.get("groupName"), "imageURL", r.image(State.v(g, "image"))));
        }
        b.append(Xml.el("companyName", State.v(company, "name")))
                .append(Xml.el("badgeCount", s.findAll("cards", "userID", u.get("userID")).size()))
                .append(Xml.el("pointName", pn))
                .append(Xml.el("point", State.i(card(s, u, cid), "point", 0)));
        return Xml.answer(r.method(), 0, "OK", b.toString());
    }

    /** GetShopPointsByOnremo: the user's cards, one IShopPoints per company. */
    static String getShopPointsByOnremo(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        StringBuilder b = new StringBuilder();
        for (Map<String, String> c : s.findAll("cards", "userID", u.get("userID"))) {
            String cid = c.get("companyID");
            b.append(Xml.obj("IShopPoints", "companyID", cid, "companyName", State.v(Company.company(s, cid), "name"),
                    "point", State.i(c, "point", 0), "pointName", pointName(s, cid), "prepaid", money(num(State.v(c, "prepaid"))),
                    "crCode", crCode(s, cid)));
        }
        return Xml.answer(r.method(), 0, "OK", b.toString());
    }

    /**
     * DoPromotionRedemption: spends the user's points at the company on the promotions sent (points and stock from
     * the server's promotions), keeps a redemption, gives its QR code text; vouchers (discount > 0) become coupons
     * usable in the basket.
     */
    static String doPromotionRedemption(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        String cid = State.v(Company.company(s, r.get("companyID")), "companyID");
        Map<String, String> card = card(s, u, cid);
        List<Element> sent = r.all("IPromotion");
        if (sent.isEmpty()) return r.answer(2, "Your redemption basket is empty.");
        if (card == null) return r.answer(3, "You have no card at " + State.v(Company.company(s, cid), "name") + ".");
        int points = 0;
        List<Object[]> lines = new ArrayList<>();
        for (Element e : sent) {
            Map<String, String> p = s.find("promotions", "companyID", cid, "promID", Request.text(e, "promID"));
            int count;
            try { count = Integer.parseInt(Request.text(e, "count")); } catch (NumberFormatException x) { count = 0; }
            if (p == null || count < 1) return r.answer(4, "This promotion is not available: " + Request.text(e, "name"));
            if (count > State.i(p, "stockCount", 0)) return r.answer(5, p.get("promName") + " is out of stock.");
            points += count * State.i(p, "point", 0);
            lines.add(new Object[]{p, count});
        }
        int balance = State.i(card, "point", 0);
        if (points > balance) return r.answer(6, "Your points are not enough: " + points + " needed, " + balance + " left.");
        card.put("point", Integer.toString(balance - points));
        String rid = s.nextId("redemptions", "redemptionID");
        String qr = "RDM-" + rid + "-" + u.get("userID") + "-" + cid;
        s.insert("redemptions", "redemptionID", rid, "userID", u.get("userID"), "companyID", cid, "points", Integer.toString(points), "QRCode", qr);
        StringBuilder names = new StringBuilder();
        for (Object[] l : lines) {
            @SuppressWarnings("unchecked") Map<String, String> p = (Map<String, String>) l[0];
            int count = (Integer) l[1];
            p.put("stockCount", Integer.toString(State.i(p, "stockCount", 0) - count));
            names.append(names.length() == 0 ? "" : ", ").append(count).append(" x ").append(p.get("promName"));
            if (num(State.v(p, "discount")) > 0) {
                s.insert("coupons", "userID", u.get("userID"), "companyID", cid, "redemptionID", s.nextId("coupons", "redemptionID"),
                        "priID", rid, "promID", p.get("promID"), "promName", p.get("promName"),
                        "details", money(num(p.get("discount"))) + " " + crCode(s, cid) + " off your basket", "count", Integer.toString(count),
                        "scenarioID", "0", "collectionTypeID", "1", "discount", p.get("discount"), "ichecked", "0");
            }
        }
        String msg = "Redeemed " + names + " for " + points + " " + pointName(s, cid) + ".\\nPoints left: " + (balance - points)
                + "\\nShow this code at the counter.";
        return Xml.answer(r.method(), 0, msg, Xml.el("redemptionID", rid) + Xml.el("QRCode", qr));
    }

    // ------------------------------------------------------------------ prepaid payments

    /** GetTransactionPayments (JSON): the order types of a transaction type (typeID, 4 = prepaid), payment types, branches. */
    static String getTransactionPayments(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return Json.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        String typeID = r.get("typeID");
        List<Object> orderTypes = new ArrayList<>();
        for (Map<String, String> t : s.findAll("paymentOrderTypes", "typeID", typeID)) {
            List<Object> inputs = new ArrayList<>();
            for (Map<String, String> i : s.findAll("paymentOrderInputs", "oTypeID", t.get("oTypeID"))) {
                inputs.add(Json.raw(Json.obj("claimID", State.i(i, "claimID", 0), "inputTypeID", State.i(i, "inputTypeID", 1),
                        "oitID", i.get("oitID"), "name", i.get("name"))));
            }
            orderTypes.add(Json.raw(Json.obj("typeID", State.i(t, "oTypeID", 0), "typeName", t.get("typeName"), "typeDetail", t.get("typeDetail"),
                    "hasPayment", "1".equals(State.v(t, "hasPayment")), "orderInputs", inputs)));
        }
        List<Object> paymentTypes = new ArrayList<>();
        for (Map<String, String> p : s.findAll("paymentTypes", "typeID", typeID)) {
            List<Object> inputs = new ArrayList<>();
            for (Map<String, String> i : s.findAll("paymentInputs", "pTypeID", p.get("pTypeID"))) {
                inputs.add(Json.raw(Json.obj("inputTypeID", State.i(i, "inputTypeID", 1), "pitID", i.get("pitID"), "name", i.get("name"))));
            }
            paymentTypes.add(Json.raw(Json.obj("typeID", State.i(p, "pTypeID", 0), "typeName", p.get("typeName"), "paymentInputs", inputs)));
        }
        List<Object> branches = new ArrayList<>();
        for (Map<String, String> b : s.table("basketCompanies")) {
            branches.add(Json.raw(Json.obj("rcCode", "BR" + b.get("companyID"), "branchName", State.v(Company.company(s, b.get("companyID")), "name"),
                    "companyID", b.get("companyID"))));
        }
        Map<String, String> a = s.first("addresses", x -> State.v(x, "userID").equals(u.get("userID")));
        String address = Json.obj("uaID", State.v(a, "uaID").isEmpty() ? "0" : a.get("uaID"), "name", State.v(a, "name"),
                "address", State.v(a, "address"), "districtName", State.v(a, "districtName"), "cityName", State.v(a, "cityName"));
        if (orderTypes.isEmpty()) return Json.answer(r.method(), 2, "There is nothing to pay for here.");
        return Json.answer(r.method(), 0, "OK", "orderTypes", orderTypes, "paymentTypes", paymentTypes,
                "claimFields", Json.raw(Json.obj("address", Json.raw(address), "branches", branches)));
    }

    /**
     * DoTransactionPayments (JSON): runs a prepaid order type: "topup" loads the amount onto the user's card at the
     * chosen branch (its payment inputs all given), "card" gives the user a card there (no payment).
     */
    static String doTransactionPayments(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return Json.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        Map<String, String> type = s.find("paymentOrderTypes", "typeID", r.get("typeID"), "oTypeID", r.get("oTypeID"));
        if (type == null) return Json.answer(r.method(), 2, "Please choose an order type.");
        Map<String, String> given = new LinkedHashMap<>();
        for (Element e : r.all("IOrderRInput")) given.put(Request.text(e, "oitID"), Request.text(e, "value"));
        Map<String, String> byRole = new LinkedHashMap<>();
        for (Map<String, String> i : s.findAll("paymentOrderInputs", "oTypeID", type.get("oTypeID"))) {
            String v = given.getOrDefault(i.get("oitID"), "").trim();
            if (v.isEmpty()) return Json.answer(r.method(), 3, i.get("name") + " is required.");
            byRole.put(State.v(i, "role"), v);
        }
        String cid = byRole.getOrDefault("company", r.get("oCompanyID"));
        if (s.find("basketCompanies", "companyID", cid) == null) return Json.answer(r.method(), 3, "Please choose a branch.");
        String companyName = State.v(Company.company(s, cid), "name");
        Map<String, String> card = card(s, u, cid);
        String pTypeID = "";
        if ("1".equals(State.v(type, "hasPayment"))) {
            Map<String, String> pt = s.find("paymentTypes", "typeID", r.get("typeID"), "pTypeID", r.get("pTypeID"));
            if (pt == null) return Json.answer(r.method(), 4, "Please choose a payment type.");
            Map<String, String> paid = new LinkedHashMap<>();
            for (Element e : r.all("IPaymentRInput")) paid.put(Request.text(e, "pitID"), Request.text(e, "value"));
            for (Map<String, String> i : s.findAll("paymentInputs", "pTypeID", pt.get("pTypeID"))) {
                if (paid.getOrDefault(i.get("pitID"), "").trim().isEmpty()) return Json.answer(r.method(), 4, i.get("name") + " is required.");
            }
            pTypeID = pt.get("pTypeID");
        }
        String message;
        if ("card".equals(State.v(type, "action"))) {
            if (card != null) return Json.answer(r.method(), 5, "You already have a card at " + companyName + ".");
            s.insert("cards", "userID", u.get("userID"), "companyID", cid,
                    "cardNumber", "6034" + String.format("%09d%09d", Integer.parseInt(u.get("userID")), Integer.parseInt(cid)),
                    "expireDate", "12 / 30", "point", "0", "prepaid", "0");
            message = "Your " + companyName + " card is ready. It is in your cards now.";
        } else {
            double amount = num(byRole.getOrDefault("amount", "0"));
            if (amount <= 0) return Json.answer(r.method(), 3, "Please enter an amount above zero.");
            if (card == null) return Json.answer(r.method(), 5, "You have no card at " + companyName + ". Please order a member card first.");
            double balance = r2(num(State.v(card, "prepaid")) + amount);
            card.put("prepaid", money(balance));
            message = money(amount) + " " + crCode(s, cid) + " has been loaded onto your " + companyName + " card. Prepaid balance: "
                    + money(balance) + " " + crCode(s, cid) + ".";
        }
        s.insert("prepaidPayments", "userID", u.get("userID"), "companyID", cid, "oTypeID", type.get("oTypeID"), "pTypeID", pTypeID,
                "amount", byRole.getOrDefault("amount", "0"), "email", byRole.getOrDefault("email", ""));
        return Json.answer(r.method(), 0, message);
    }

    // ------------------------------------------------------------------ card

    /** GetOnremoCard: the user's card at the request's companyID (the flat one: the company picked for points). */
    static String getOnremoCard(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return r.answer(Account.NO_SESSION, Account.NO_SESSION_MESSAGE);
        Map<String, String> company = Company.company(s, direct(r, "companyID"));
        String cid = State.v(company, "companyID");
        Map<String, String> card = card(s, u, cid);
        if (card == null) return r.answer(2, "You have no card at " + State.v(company, "name") + ".");
        int refresh = State.i(settings(s, cid), "cardRefreshTimer", 60);
        long slot = System.currentTimeMillis() / 1000 / Math.max(refresh, 1);
        String qrNum = String.format("%06d", Math.floorMod((card.get("cardNumber") + slot).hashCode(), 1000000));
        return Xml.answer(r.method(), 0, "OK", Xml.el("onremoCardNumber", card.get("cardNumber"))
                + Xml.el("onremoCardExpireDate", State.v(card, "expireDate")) + Xml.el("companyName", State.v(company, "name"))
                + Xml.el("point", State.i(card, "point", 0)) + Xml.el("pointName", pointName(s, cid))
                + Xml.el("prepaid", money(num(State.v(card, "prepaid")))) + Xml.el("crCode", crCode(s, cid))
                + Xml.el("badgeCount", s.findAll("cards", "userID", u.get("userID")).size())
                + Xml.el("cardRefreshTimer", refresh)
                + Xml.el("cardQR", "CARD-" + card.get("cardNumber") + "-" + qrNum) + Xml.el("cardQRNum", qrNum));
    }
}
