// Stand-in for the app's web service (not the real one): checkout, card payments, addresses, orders, store transactions.
package stubserver;

import static stubserver.Basket.num;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Web methods CartConfirmation, GetPaymentInstallmentsByCardNo, PlaceAnOrder, GetOrderClientCheckOut4OrderID,
 * GetCartAgreementPolicy (JSON), GetAddress, SetAddress, GetOrders, GetOrderDetails, GetTransactions, GetTranDetails
 * (SOAP XML), and Secure3DConfirm: the card issuer's side of 3-D Secure, posted by the page PlaceAnOrder hands out.
 * Seed tables (seed.txt, "Orders"): orderTypes, orderInputs, orderPaymentTypes, orderPaymentInputs, cardBins, branches,
 * orderStatusTypes, addresses, orders, orderItems, orderValues, storeTransactions, storeTranItems, storeTranValues,
 * tranStatusTypes; settings orderCurrencySymbol, orderAgreeText, orderAgreeLink, secure3dCode. checkouts (written): the
 * total of each user's last CartConfirmation, which the installments are priced from.
 * The basket is table cartItems (basket area): a placed order empties the user's rows. Totals and currency are the
 * basket's own (Basket.amounts, Basket.crCode).
 * A seeded order or transaction may give daysAgo instead of orderDate (turned into a date at start).
 */
public final class Orders {
    private Orders() { }

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static void register(StubServer server) {
        for (String t : new String[]{"orders", "storeTransactions"}) {
            for (Map<String, String> row : server.state().table(t)) {
                if (State.v(row, "orderDate").isEmpty()) {
                    row.put("orderDate", LocalDateTime.now().minusDays(State.i(row, "daysAgo", 0)).withNano(0).format(DATE));
                }
            }
        }
        server.on("CartConfirmation", Orders::cartConfirmation);
        server.on("GetPaymentInstallmentsByCardNo", Orders::installments);
        server.on("PlaceAnOrder", Orders::placeAnOrder);
        server.on("GetOrderClientCheckOut4OrderID", Orders::checkOut);
        server.on("Secure3DConfirm", Orders::secure3DConfirm);
        server.on("GetCartAgreementPolicy", Orders::agreementPolicy);
        server.on("GetAddress", Orders::getAddress);
        server.on("SetAddress", Orders::setAddress);
        server.on("GetOrders", (r, s) -> history(r, s, false));
        server.on("GetTransactions", (r, s) -> history(r, s, true));
        server.on("GetOrderDetails", (r, s) -> details(r, s, false));
        server.on("GetTranDetails", (r, s) -> details(r, s, true));
    }

    // ------------------------------------------------------------------ helpers

    /** One line of what is being ordered. */
    static final class Line {
        String companyID, productID, name;
        double price, point;
        int count;
    }

    static String money(double d) { return String.format(Locale.US, "%.2f", d); }

    static String currency(State s) { return Basket.crCode(s, s.setting("defaultCompanyID", "1")); }

    /** The request element (first child of the method element). */
    static Element req(Request r) {
        Element e = Request.firstChild(r.body(), "request");
        return e == null ? r.body() : e;
    }

    /** Text of a direct child of the request element ("" when absent). */
    static String child(Request r, String name) {
        Element e = Request.firstChild(req(r), name);
        return e == null ? "" : e.getTextContent().trim();
    }

    static String noSession(Request r) {
        return r.json() ? Json.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE)
                : Xml.answer(r.method(), Account.NO_SESSION, Account.NO_SESSION_MESSAGE, "");
    }

    /**
     * What is ordered: the user's basket rows (cartItems), or for typeID 9 (buy one product directly) the request's
     * products, priced from table products when the shop has it there.
     */
    static List<Line> lines(Request r, State s, Map<String, String> user, int cartType) {
        List<Line> out = new ArrayList<>();
        if (cartType == 9) {
            for (Element p : r.all("ICartProducts")) {
                Map<String, String> prod = s.find("products", "productID", Request.text(p, "productID"));
                Line l = new Line();
                l.productID = Request.text(p, "productID");
                l.count = Math.max(1, (int) num(Request.text(p, "count")));
                l.name = prod == null ? "Product " + l.productID : State.v(prod, "name");
                l.price = prod == null ? 0 : price(prod);
                l.point = prod == null ? 0 : num(State.v(prod, "point"));
                l.companyID = prod == null || State.v(prod, "companyID").isEmpty() ? State.v(Company.company(s, r.get("companyID")), "companyID") : prod.get("companyID");
                out.add(l);
            }
            if (out.size() == 1 && out.get(0).price == 0) out.get(0).price = num(r.get("totalPayment")) / out.get(0).count;
        } else {
            for (Map<String, String> c : s.findAll("cartItems", "userID", user.get("userID"))) {
                Line l = new Line();
                l.companyID = State.v(c, "companyID");
                l.productID = State.v(c, "productID");
                l.name = State.v(c, "name");
                l.price = price(c);
                l.point = num(State.v(c, "point"));
                l.count = State.i(c, "count", 1);
                out.add(l);
            }
        }
        return out;
    }

    static double price(Map<String, String> row) {
        double d = num(State.v(row, "discountedPrice"));
        return d > 0 ? d : num(State.v(row, "price"));
    }

    /**
     * What the checkout charges: a basket order the basket's own total as EngineCart shows it (Basket.amounts of each
     * company: items, cargo, coupons, prepaid); one product (typeID 9) its lines less the prepaid the request uses.
     */
    static double total(Request r, State s, Map<String, String> u, int cartType, List<Line> lines) {
        double t = 0;
        List<String> companies = new ArrayList<>();
        for (Line l : lines) {
            if (cartType == 9) t += l.price * l.count;
            else if (!companies.contains(l.companyID)) companies.add(l.companyID);
        }
        for (String cid : companies) t += Basket.amounts(s, u, cid, "1".equals(r.get("autoPilotMode"))).get("total");
        if (cartType == 9) for (Element p : r.all("ICartPrepaid")) t -= num(Request.text(p, "prepaid"));
        return Math.max(0, Math.round(t * 100) / 100.0);
    }

    static String addressText(Map<String, String> a) {
        return State.v(a, "name") + "\n" + State.v(a, "address") + "\n" + State.v(a, "districtName") + " - " + State.v(a, "cityName");
    }

    static boolean bool(Map<String, String> row, String col) { return State.i(row, col, 0) == 1; }

    static List<Map<String, String>> sorted(State s, String table, String typeID) {
        List<Map<String, String>> l = s.findAll(table, "typeID", typeID);
        l.sort((a, b) -> Integer.compare(State.i(a, "sortID", 0), State.i(b, "sortID", 0)));
        return l;
    }

    /** Installment choices of a card prefix: the bank's list (cardBins.installments), or single payment. */
    static List<Integer> installmentCounts(State s, String cardDigits) {
        List<Integer> out = new ArrayList<>();
        Map<String, String> bank = cardDigits.length() >= 6 ? s.find("cardBins", "bin", cardDigits.substring(0, 6)) : null;
        if (bank != null) for (String n : State.v(bank, "installments").split(",")) if (!n.isBlank()) out.add(Integer.parseInt(n.trim()));
        if (out.isEmpty()) out.add(1);
        return out;
    }

    static String installmentName(State s, int n, double total) {
        return n <= 1 ? "Single payment (" + money(total) + " " + currency(s) + ")"
                : n + " installments x " + money(total / n) + " " + currency(s);
    }

    /** The agreement page for an order type and what is ordered. */
    static String contractHtml(State s, Map<String, String> user, Map<String, String> type, List<Line> lines, double total) {
        StringBuilder b = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-9\"></head><body>");
        b.append("<h3>Distance sales contract</h3><p>Buyer: ").append(Xml.esc(State.v(user, "name") + " " + State.v(user, "lastName")))
                .append(" (").append(Xml.esc(State.v(user, "email"))).append(")</p>");
        if (type != null) b.append("<p>Order type: ").append(Xml.esc(type.get("typeName"))).append("</p>");
        b.append("<ul>");
        for (Line l : lines) b.append("<li>").append(Xml.esc(l.name)).append(" x").append(l.count).append(" ").append(money(l.price * l.count)).append("</li>");
        b.append("</ul><p>Total: ").append(money(total)).append(" ").append(currency(s)).append("</p>");
        b.append("<p>The buyer may withdraw from this contract within 14 days of delivery without giving any reason.</p></body></html>");
        return b.toString();
    }

    // ------------------------------------------------------------------ checkout (JSON)

    /** CartConfirmation: order types with their inputs, payment types, default address and branches, agreement. */
    static String cartConfirmation(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        int cartType = r.getInt("typeID", 1);
        List<Line> lines = lines(r, s, u, cartType);
        if (lines.isEmpty()) return Json.answer(r.method(), 2, "Your basket is empty.");
        double total = total(r, s, u, cartType, lines);
        s.remove("checkouts", "userID", u.get("userID"));
        s.insert("checkouts", "userID", u.get("userID"), "total", money(total));

        List<Object> types = new ArrayList<>();
        for (Map<String, String> t : s.table("orderTypes")) {
            String offered = State.v(t, "cartTypes");
            if (!offered.isEmpty() && !Arrays.asList(offered.split(",")).contains(Integer.toString(cartType))) continue;
            List<Object> inputs = new ArrayList<>();
            for (Map<String, String> in : sorted(s, "orderInputs", t.get("typeID"))) {
                inputs.add(Json.raw(Json.obj("oitID", in.get("oitID"), "claimID", State.i(in, "claimID", 0),
                        "inputTypeID", State.i(in, "inputTypeID", 1), "name", in.get("name"), "min", State.i(in, "min", 0),
                        "max", State.i(in, "max", 0), "mandatory", bool(in, "mandatory"), "format", State.v(in, "format"))));
            }
            types.add(Json.raw(Json.obj("typeID", State.i(t, "typeID", 0), "typeName", t.get("typeName"),
                    "typeDetail", State.v(t, "typeDetail"), "totalPayment", money(total), "hasPayment", bool(t, "hasPayment"),
                    "hasAgreement", bool(t, "hasAgreement"), "orderInputs", inputs)));
        }
        List<Object> payments = new ArrayList<>();
        for (Map<String, String> p : s.table("orderPaymentTypes")) {
            List<Object> inputs = new ArrayList<>();
            for (Map<String, String> in : sorted(s, "orderPaymentInputs", p.get("typeID"))) {
                Object claimData = null;
                if (State.i(in, "inputTypeID", 1) == 4) {
                    List<Object> values = new ArrayList<>();
                    for (String kv : State.v(in, "listValues").split(",")) {
                        String[] x = kv.split(":", 2);
                        if (x.length == 2) values.add(Json.raw(Json.obj("ID", x[0].trim(), "name", x[1].trim())));
                    }
                    claimData = Json.raw(Json.arr(Json.raw(Json.obj("listValue", values))));
                }
                inputs.add(Json.raw(Json.obj("pitID", State.i(in, "pitID", 0), "inputTypeID", State.i(in, "inputTypeID", 1),
                        "name", in.get("name"), "min", State.i(in, "min", 0), "max", State.i(in, "max", 0),
                        "format", State.v(in, "format"), "claimData", claimData)));
            }
            payments.add(Json.raw(Json.obj("typeID", State.i(p, "typeID", 0), "typeName", p.get("typeName"), "paymentInputs", inputs)));
        }
        List<Map<String, String>> addresses = s.findAll("addresses", "userID", u.get("userID"));
        Map<String, String> address = null;
        for (Map<String, String> a : addresses) if (address == null || bool(a, "primaryAddress")) address = a;
        List<Object> branches = new ArrayList<>();
        for (Map<String, String> b : s.table("branches")) branches.add(Json.raw(Json.row(b, "rcCode", "branchName", "companyID")));
        Map<String, Object> claimFields = new LinkedHashMap<>();
        if (address != null) claimFields.put("address", Json.raw(Json.row(address, "uaID", "name", "address", "districtName", "cityName")));
        claimFields.put("branches", branches);

        String text = s.setting("orderAgreeText", "I have read and accept the distance sales contract.");
        String link = s.setting("orderAgreeLink", "distance sales contract");
        String format = s.setting("orderAgreeFormat", text.contains(link) ? text.indexOf(link) + "," + link.length() + ",C62828" : "");
        return Json.answer(r.method(), 0, "", "orderTypes", types, "paymentTypes", payments, "claimFields", claimFields,
                "currency", Json.raw(Json.obj("crCode", currency(s))),
                "confirmationFields", Json.raw(Json.obj("agreeText", text, "agreeHTML", contractHtml(s, u, null, lines, total), "format", format)));
    }

    /** GetPaymentInstallmentsByCardNo: the installment menus of the payment type(s), for the card's first six digits, priced from the checkout's total. */
    static String installments(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        String digits = r.get("cardBin").replaceAll("\\D", "");
        if (digits.length() < 6) return Json.answer(r.method(), 3, "Please enter the first six digits of the card number.");
        Map<String, String> checkout = s.find("checkouts", "userID", u.get("userID"));
        if (checkout == null) return Json.answer(r.method(), 2, "Please confirm your basket first.");
        double total = num(checkout.get("total"));
        int paymentTypeID = r.getInt("paymentTypeID", 0);
        List<Object> values = new ArrayList<>();
        for (int n : installmentCounts(s, digits)) values.add(Json.raw(Json.obj("ID", Integer.toString(n), "name", installmentName(s, n, total))));
        List<Object> inputs = new ArrayList<>();
        for (Map<String, String> in : s.table("orderPaymentInputs")) {
            if (State.i(in, "inputTypeID", 0) != 4 || (paymentTypeID != 0 && State.i(in, "typeID", 0) != paymentTypeID)) continue;
            inputs.add(Json.raw(Json.obj("pitID", State.i(in, "pitID", 0), "inputTypeID", 4,
                    "claimData", Json.raw(Json.arr(Json.raw(Json.obj("listValue", values)))))));
        }
        Map<String, String> bank = s.find("cardBins", "bin", digits.substring(0, 6));
        return Json.answer(r.method(), 0, "", "bankName", State.v(bank, "bankName"), "paymentInputs", inputs);
    }

    /**
     * PlaceAnOrder. A new order (orderID empty) is checked against its order and payment type and stored; a card whose
     * bank asks for 3-D Secure gets 106 with the bank's page, the order waiting for payment. Called again with that
     * orderID once paid, it completes the order. A completed order empties the basket and answers 0.
     */
    static String placeAnOrder(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        String orderID = child(r, "orderID");
        if (!orderID.isEmpty() && !orderID.equals("0")) {
            Map<String, String> o = s.find("orders", "orderID", orderID, "userID", u.get("userID"));
            if (o == null) return Json.answer(r.method(), 2, "The order could not be found.");
            if (State.i(o, "checkout", 0) == 1) return Json.answer(r.method(), 107, "The bank has not approved the payment yet.");
            if (State.i(o, "checkout", 0) != 9) return Json.answer(r.method(), 108, "The bank declined the payment.");
            return complete(r, s, u, o);
        }
        Element cart = Request.firstChild(req(r), "cartRequest");
        int cartType = cart == null ? 1 : (int) num(Request.text(cart, "typeID"));
        List<Line> lines = lines(r, s, u, cartType);
        if (lines.isEmpty()) return Json.answer(r.method(), 2, "Your basket is empty.");
        List<Element> companyTypes = r.all("IOrderCompanyType");
        Element ct = companyTypes.isEmpty() ? null : companyTypes.get(0);
        Map<String, String> type = ct == null ? null : s.find("orderTypes", "typeID", Request.text(ct, "oTypeID"));
        if (type == null) return Json.answer(r.method(), 3, "Please choose an order type.");

        List<String[]> values = new ArrayList<>();
        for (Map<String, String> in : sorted(s, "orderInputs", type.get("typeID"))) {
            String value = "";
            for (Element e : Request.all(ct, "IOrderRInput")) if (Request.text(e, "oitID").equals(in.get("oitID"))) value = Request.text(e, "value");
            int claim = State.i(in, "claimID", 0);
            boolean mandatory = bool(in, "mandatory") || claim == 1;
            String shown = value;
            if (claim == 2 || claim == 4) {
                Map<String, String> a = s.find("addresses", "uaID", value, "userID", u.get("userID"));
                if (a == null && mandatory) return Json.answer(r.method(), 4, "Please choose the " + in.get("name").toLowerCase(Locale.ROOT) + ".");
                shown = a == null ? "" : addressText(a);
            } else if (claim == 3) {
                Map<String, String> b = value.equals("0") ? null : s.find("branches", "companyID", value);
                if (b == null && mandatory) return Json.answer(r.method(), 4, "Please choose a branch.");
                shown = b == null ? "" : b.get("branchName");
            } else if (mandatory && value.isEmpty()) {
                return Json.answer(r.method(), 4, in.get("name") + " is required.");
            } else if (!value.isEmpty() && (value.length() < State.i(in, "min", 0) || value.length() > State.i(in, "max", 1000))) {
                return Json.answer(r.method(), 4, in.get("name") + " must be " + in.get("min") + " to " + in.get("max") + " characters long.");
            }
            if (!shown.isEmpty()) values.add(new String[]{"o", in.get("name"), shown, Integer.toString(claim)});
        }

        double total = total(r, s, u, cartType, lines);
        Map<String, String> payType = null;
        boolean secure = false;
        if (bool(type, "hasPayment")) {
            payType = s.find("orderPaymentTypes", "typeID", Request.text(ct, "pTypeID"));
            if (payType == null) return Json.answer(r.method(), 5, "Please choose a payment type.");
            String card = "";
            for (Map<String, String> in : sorted(s, "orderPaymentInputs", payType.get("typeID"))) {
                String value = "";
                for (Element e : Request.all(ct, "IPaymentRInput")) if (Request.text(e, "pitID").equals(in.get("pitID"))) value = Request.text(e, "value");
                if ("credit".equals(State.v(in, "format"))) card = value.replaceAll("\\D", "");
            }
            for (Map<String, String> in : sorted(s, "orderPaymentInputs", payType.get("typeID"))) {
                String value = "";
                for (Element e : Request.all(ct, "IPaymentRInput")) if (Request.text(e, "pitID").equals(in.get("pitID"))) value = Request.text(e, "value");
                int inputType = State.i(in, "inputTypeID", 1);
                String shown = value;
                if ("credit".equals(State.v(in, "format"))) {
                    if (card.length() != 16) return Json.answer(r.method(), 6, "The card number is not valid.");
                    shown = card.substring(0, 4) + " " + card.substring(4, 6) + "** **** " + card.substring(12);
                } else if (inputType == 7) {
                    YearMonth ym;
                    try {
                        ym = YearMonth.of(Integer.parseInt(value.substring(2)), Integer.parseInt(value.substring(0, 2)));
                    } catch (Exception e) {
                        return Json.answer(r.method(), 6, in.get("name") + " is not valid.");
                    }
                    if (ym.isBefore(YearMonth.now())) return Json.answer(r.method(), 6, "The card has expired.");
                    shown = value.substring(0, 2) + "/" + value.substring(2);
                } else if (inputType == 4) {
                    int n = (int) num(value);
                    if (!installmentCounts(s, card).contains(n)) return Json.answer(r.method(), 6, "This card does not offer " + n + " installments.");
                    shown = installmentName(s, n, total);
                } else if (inputType == 5) {
                    shown = value.equals("1") ? "Yes" : "No";
                } else if (value.length() < State.i(in, "min", 0) || value.length() > State.i(in, "max", 1000)) {
                    return Json.answer(r.method(), 6, in.get("name") + " is not valid.");
                } else if (State.v(in, "name").contains("CVV")) {
                    continue;
                }
                values.add(new String[]{"p", in.get("name"), shown, ""});
            }
            Map<String, String> bank = card.length() >= 6 ? s.find("cardBins", "bin", card.substring(0, 6)) : null;
            secure = bool(bank, "secure3d");
        }

        String id = s.nextId("orders", "orderID");
        Map<String, String> o = s.insert("orders", "orderID", id, "userID", u.get("userID"),
                "orderDate", LocalDateTime.now().withNano(0).format(DATE), "cartTypeID", Integer.toString(cartType),
                "oTypeID", type.get("typeID"), "pTypeID", payType == null ? "0" : payType.get("typeID"),
                "statusTypeID", "1", "checkout", secure ? "1" : "9", "points", "0", "total", money(total));
        double points = 0;
        for (Line l : lines) {
            s.insert("orderItems", "orderID", id, "companyID", l.companyID, "productID", l.productID, "productName", l.name,
                    "price", money(l.price), "count", Integer.toString(l.count));
            points += l.point * l.count;
        }
        o.put("points", Integer.toString((int) points));
        for (String[] v : values) s.insert("orderValues", "orderID", id, "kind", v[0], "field", v[1], "value", v[2], "claimID", v[3]);
        for (Element c : r.all("ICartCoupons")) {
            Map<String, String> red = s.find("redemptions", "redemptionID", Request.text(c, "redemptionID"));
            s.insert("orderCoupons", "orderID", id, "companyID", Request.text(c, "companyID"), "redemptionID", Request.text(c, "redemptionID"),
                    "promName", red == null || State.v(red, "promName").isEmpty() ? "Coupon " + Request.text(c, "redemptionID") : red.get("promName"));
        }
        if (secure) {
            System.out.println("[stub] Secure3D: code for order " + id + " is " + s.setting("secure3dCode", "123456"));
            return Json.answer(r.method(), 106, "Your bank asks you to confirm the payment.", "orderID", id, "orderStateID", "2",
                    "DSecureHTML", secureHtml(r, s, o, total));
        }
        return complete(r, s, u, o);
    }

    /** Marks the order received, empties the basket (not for typeID 9) and answers 0 with the order's activities. */
    static String complete(Request r, State s, Map<String, String> u, Map<String, String> o) {
        if (State.i(o, "statusTypeID", 1) == 1) {
            o.put("statusTypeID", "2");
            if (State.i(o, "cartTypeID", 1) != 9) s.remove("cartItems", "userID", u.get("userID"));
        }
        String id = o.get("orderID");
        List<Object> activities = new ArrayList<>();
        activities.add(Json.raw(Json.obj("message", "Order total", "messageDetail", money(orderTotal(s, id)) + " " + currency(s))));
        for (Map<String, String> v : s.findAll("orderValues", "orderID", id, "kind", "o")) {
            if (!State.v(v, "claimID").equals("0") && !State.v(v, "claimID").equals("1")) {
                activities.add(Json.raw(Json.obj("message", v.get("field"), "messageDetail", v.get("value"))));
            }
        }
        if (State.i(o, "points", 0) > 0) activities.add(Json.raw(Json.obj("message", "Points earned", "messageDetail", o.get("points") + " points")));
        return Json.answer(r.method(), 0, "Thank you, your order has been received.\\nOrder no: " + id, "orderID", id, "activities", activities);
    }

    static double orderTotal(State s, String orderID) {
        return num(State.v(s.find("orders", "orderID", orderID), "total"));
    }

    /** The issuer's 3-D Secure page: asks for the code sent to the card holder and posts it as Secure3DConfirm. */
    static String secureHtml(Request r, State s, Map<String, String> o, double total) {
        String id = o.get("orderID");
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h3>3-D Secure</h3><p>Order " + id + ": " + money(total) + " " + currency(s) + "</p>"
                + "<p>Enter the code we sent to your phone.</p><input id=\"code\" type=\"tel\"> "
                + "<button onclick=\"confirm3d()\">Confirm</button><p id=\"msg\"></p>"
                + "<script>function confirm3d(){var x=new XMLHttpRequest();x.open('POST','" + r.baseUrl() + "/Bank.asmx');"
                + "x.setRequestHeader('Content-Type','text/xml; charset=utf-8');"
                + "x.onload=function(){document.getElementById('msg').innerHTML='Please wait...';};"
                + "x.send('<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><Secure3DConfirm xmlns=\"http://tempuri.org/\"><orderID>" + id + "</orderID><code>'"
                + "+document.getElementById('code').value.replace(/[^0-9]/g,'')+'</code></Secure3DConfirm></soap:Body></soap:Envelope>');}"
                + "</script></body></html>";
    }

    /** Secure3DConfirm (the bank): the right code (settings secure3dCode) approves the payment, a wrong one declines it. */
    static String secure3DConfirm(Request r, State s) {
        Map<String, String> o = s.find("orders", "orderID", r.get("orderID"));
        if (o == null || State.i(o, "checkout", 0) != 1) return r.answer(2, "There is no payment waiting for this order.");
        boolean ok = r.get("code").equals(s.setting("secure3dCode", "123456"));
        o.put("checkout", ok ? "9" : "3");
        return r.answer(0, ok ? "Payment approved." : "Payment declined.");
    }

    /** GetOrderClientCheckOut4OrderID: the payment state of an order (1 waiting, 9 approved, 3 declined). */
    static String checkOut(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        Map<String, String> o = s.find("orders", "orderID", r.get("orderID"), "userID", u.get("userID"));
        if (o == null) return Json.answer(r.method(), 2, "The order could not be found.");
        int st = State.i(o, "checkout", 1);
        String msg = st == 9 ? "Your payment has been approved." : st == 1 ? "Waiting for the bank's approval." : "The bank declined the payment.";
        return Json.answer(r.method(), 0, "", "orderCheckOuts", Json.raw(Json.obj("statusTypeID", st, "statusMessage", msg)));
    }

    /** GetCartAgreementPolicy: the contract page for the chosen order type (orderTypeID) and the cart. */
    static String agreementPolicy(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        Map<String, String> type = s.find("orderTypes", "typeID", child(r, "orderTypeID"));
        if (type == null) return Json.answer(r.method(), 2, "Please choose an order type first.");
        List<Line> lines = lines(r, s, u, 1);
        return Json.answer(r.method(), 0, "", "confirmationFields",
                Json.raw(Json.obj("agreeHTML", contractHtml(s, u, type, lines, total(r, s, u, 1, lines)))));
    }

    // ------------------------------------------------------------------ addresses (XML)

    static final String[] ADDRESS = {"uaID", "subject", "address", "name", "cityID", "districtID", "postalCode", "phone", "identityNo",
            "invoiceType", "companyName", "taxNo", "taxOffice", "countryID", "cityName", "districtName", "primaryAddress"};

    /** GetAddress: the user's address book. */
    static String getAddress(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        StringBuilder b = new StringBuilder();
        for (Map<String, String> a : s.findAll("addresses", "userID", u.get("userID"))) b.append(Xml.row("IAddress", a, ADDRESS));
        return Xml.answer(r.method(), 0, "", Xml.wrap("addresses", b.toString()));
    }

    /** SetAddress: adds (uaID 0) or updates one of the user's addresses. */
    static String setAddress(Request r, State s) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        Element a = Request.firstChild(req(r), "address");
        if (a == null) return r.answer(2, "Please fill in the required fields.");
        Map<String, String> in = new LinkedHashMap<>();
        for (String k : ADDRESS) in.put(k, Request.text(a, k));
        for (String k : new String[]{"cityID", "districtID", "invoiceType", "countryID", "primaryAddress"}) in.put(k, Integer.toString(State.i(in, k, 0)));
        boolean city = in.get("countryID").equals("220") ? !in.get("cityID").equals("0") : !in.get("cityName").isEmpty();
        for (String k : new String[]{"subject", "name", "address", "phone"}) if (in.get(k).isEmpty()) city = false;
        if (!city) return r.answer(2, "Please fill in the required fields.");
        if (in.get("invoiceType").equals("1") && (in.get("companyName").isEmpty() || in.get("taxNo").isEmpty())) {
            return r.answer(2, "A corporate invoice needs the company name and tax number.");
        }
        List<Map<String, String>> mine = s.findAll("addresses", "userID", u.get("userID"));
        Map<String, String> row;
        String message;
        if (State.i(in, "uaID", 0) > 0) {
            row = s.find("addresses", "uaID", in.get("uaID"), "userID", u.get("userID"));
            if (row == null) return r.answer(3, "The address could not be found.");
            message = "Your address has been updated.";
        } else {
            row = s.insert("addresses", "uaID", s.nextId("addresses", "uaID"), "userID", u.get("userID"));
            if (mine.isEmpty()) in.put("primaryAddress", "1");
            message = "Your address has been saved.";
        }
        if (in.get("primaryAddress").equals("1")) for (Map<String, String> m : mine) m.put("primaryAddress", "0");
        in.remove("uaID");
        row.putAll(in);
        return Xml.answer(r.method(), 0, message, Xml.el("uaID", row.get("uaID")));
    }

    // ------------------------------------------------------------------ history (XML)

    /** GetOrders / GetTransactions: the user's rows between startDate and endDate, of StatusTypeID (0 = all). */
    static String history(Request r, State s, boolean store) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        String start = day(child(r, "startDate")), end = day(child(r, "endDate"));
        int status = (int) num(child(r, "StatusTypeID"));
        String statusTable = store ? "tranStatusTypes" : "orderStatusTypes";
        List<Map<String, String>> rows = s.where(store ? "storeTransactions" : "orders", o -> State.v(o, "userID").equals(u.get("userID"))
                && (start.isEmpty() || o.get("orderDate").compareTo(start) >= 0)
                && (end.isEmpty() || o.get("orderDate").compareTo(end) <= 0)
                && (status == 0 || State.i(o, "statusTypeID", 0) == status));
        rows.sort((a, b) -> b.get("orderDate").compareTo(a.get("orderDate")));
        StringBuilder b = new StringBuilder();
        String id = store ? "tranID" : "orderID";
        for (Map<String, String> o : rows) {
            b.append(Xml.obj(store ? "IATrans" : "IAOrders", "oID", o.get(id), id, o.get(id), "orderDate", o.get("orderDate"),
                    "payment", money(total(s, store, o.get(id))), "status", statusName(s, statusTable, o),
                    "statusTypeID", State.v(o, "statusTypeID"), "crCode", currency(s), "crUnicode", s.setting("orderCurrencySymbol", "")));
        }
        StringBuilder st = new StringBuilder();
        for (Map<String, String> t : s.table(statusTable)) st.append(Xml.row(store ? "ITranStatusTypes" : "IOrderStatusTypes", t, "statusTypeID", "typeName"));
        return Xml.answer(r.method(), 0, "", Xml.wrap(store ? "transactions" : "orders", b.toString()) + Xml.wrap("statusTypes", st.toString()));
    }

    /** "yyyy-MM-ddTHH:mm:ss" of a request date ("" when it cannot be read), comparable with stored dates. */
    static String day(String d) {
        try {
            return LocalDateTime.parse(d).format(DATE);
        } catch (Exception e) {
            return "";
        }
    }

    static String statusName(State s, String table, Map<String, String> o) {
        return State.v(s.find(table, "statusTypeID", State.v(o, "statusTypeID")), "typeName");
    }

    static double total(State s, boolean store, String id) {
        if (!store) return orderTotal(s, id);
        double t = 0;
        for (Map<String, String> i : s.findAll("storeTranItems", "tranID", id)) t += num(i.get("price")) * State.i(i, "count", 1);
        return t;
    }

    /** GetOrderDetails / GetTranDetails: the order header, then per company its products, inputs and coupons. */
    static String details(Request r, State s, boolean store) {
        Map<String, String> u = Account.user(r, s);
        if (u == null) return noSession(r);
        String idName = store ? "tranID" : "orderID";
        Map<String, String> o = s.find(store ? "storeTransactions" : "orders", idName, child(r, idName), "userID", u.get("userID"));
        if (o == null) return Xml.answer(r.method(), 2, store ? "The transaction could not be found." : "The order could not be found.", "");
        String id = o.get(idName);
        List<Map<String, String>> items = s.findAll(store ? "storeTranItems" : "orderItems", idName, id);
        List<String> companies = new ArrayList<>();
        if (store) companies.add(State.v(o, "companyID"));
        for (Map<String, String> i : items) if (!store && !companies.contains(State.v(i, "companyID"))) companies.add(State.v(i, "companyID"));
        String oTypeName = store ? State.v(o, "oTypeName") : State.v(s.find("orderTypes", "typeID", State.v(o, "oTypeID")), "typeName");
        String pTypeName = store ? State.v(o, "pTypeName") : State.v(s.find("orderPaymentTypes", "typeID", State.v(o, "pTypeID")), "typeName");
        List<Map<String, String>> values = s.findAll(store ? "storeTranValues" : "orderValues", idName, id);
        StringBuilder b = new StringBuilder();
        for (String c : companies) {
            double ct = 0;
            StringBuilder p = new StringBuilder();
            for (Map<String, String> i : items) {
                if (!store && !State.v(i, "companyID").equals(c)) continue;
                ct += num(i.get("price")) * State.i(i, "count", 1);
                p.append(Xml.obj("IAOrderProducts", "productID", State.v(i, "productID"), "productName", i.get("productName"),
                        "oCompanyID", c, "price", money(num(i.get("price"))), "count", State.v(i, "count")));
            }
            StringBuilder ov = new StringBuilder(), pv = new StringBuilder();
            for (Map<String, String> v : values) {
                (State.v(v, "kind").equals("p") ? pv : ov).append(Xml.obj(State.v(v, "kind").equals("p") ? "IPaymentActInput" : "IOrderActInput",
                        "field", v.get("field"), "value", v.get("value")));
            }
            StringBuilder cp = new StringBuilder();
            for (Map<String, String> k : store ? new ArrayList<Map<String, String>>() : s.findAll("orderCoupons", "orderID", id, "companyID", c)) {
                cp.append(Xml.obj("IAOrderCoupons", "orderID", id, "redemptionID", k.get("redemptionID"), "oCompanyID", c, "promName", k.get("promName")));
            }
            b.append(Xml.wrap(store ? "IATranCompany" : "IAOrderCompany",
                    Xml.obj("companySingle", "oCompanyID", c, "companyName", State.v(Company.company(s, c), "name"), "total", money(ct))
                            + Xml.wrap("products", p.toString())
                            + Xml.wrap("orderPaymentTypes", Xml.el("oTypeName", oTypeName) + Xml.el("pTypeName", pTypeName.isEmpty() ? "-" : pTypeName)
                            + Xml.wrap("orderInputs", ov.toString()) + Xml.wrap("paymentInputs", pv.toString()))
                            + Xml.wrap("coupons", cp.toString())));
        }
        String header = Xml.el(idName, id) + Xml.el("orderDate", o.get("orderDate"))
                + Xml.el("status", statusName(s, store ? "tranStatusTypes" : "orderStatusTypes", o))
                + Xml.el("payment", money(total(s, store, id))) + Xml.el("crCode", currency(s));
        return Xml.answer(r.method(), 0, "", header + Xml.wrap("companies", b.toString()));
    }
}
