// Stand-in for the app's web service (not the real one): users, sessions, password reset, device tokens.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Web methods LoginUser, RegisterUser, PasswordReset, Logout, SetDeviceToken.
 * Tables: users (userID, email, pwHash = lowercase hex md5(md5(password)), name, lastName, gsm, imageURL, facebookID;
 * the seed gives plain "password", turned into pwHash at start), tokens (token, userID),
 * passwordResets (email, code), deviceTokens (userID, deviceToken, deviceType, bundleID, appID, companyID).
 */
public final class Account {
    private Account() { }

    /** messageID for a request whose token is unknown or ended. */
    public static final int NO_SESSION = 401;
    public static final String NO_SESSION_MESSAGE = "Your session has ended. Please log in again.";
    private static final Random RANDOM = new Random();

    public static void register(StubServer server) {
        for (Map<String, String> u : server.state().table("users")) {
            if (!u.containsKey("pwHash") || u.get("pwHash").isEmpty()) {
                String plain = State.v(u, "password");
                u.put("pwHash", plain.isEmpty() ? "" : md5md5(plain));
            }
            u.remove("password");
        }
        server.on("LoginUser", Account::loginUser);
        server.on("RegisterUser", Account::registerUser);
        server.on("PasswordReset", Account::passwordReset);
        server.on("Logout", Account::logout);
        server.on("SetDeviceToken", Account::setDeviceToken);
    }

    // ------------------------------------------------------------------ helpers for every area

    /** The user row of a session token, or null when the token is unknown or logged out. */
    public static Map<String, String> userByToken(State s, String token) {
        if (token == null || token.isEmpty()) return null;
        Map<String, String> t = s.find("tokens", "token", token);
        return t == null ? null : s.find("users", "userID", t.get("userID"));
    }

    /** The user of the request's first {@code <token>}, or null. */
    public static Map<String, String> user(Request r, State s) { return userByToken(s, r.get("token")); }

    /** The user row with this e-mail (case-insensitive), or null. */
    public static Map<String, String> userByEmail(State s, String email) {
        return s.first("users", u -> State.v(u, "email").equalsIgnoreCase(email.trim()));
    }

    /** Starts a session: a new random token stored against the user. */
    public static String newToken(State s, Map<String, String> user) {
        String token = UUID.randomUUID().toString();
        s.insert("tokens", "token", token, "userID", user.get("userID"));
        return token;
    }

    /** The basket badge: sum of "count" over table cartItems rows of this user (the basket area owns that table). */
    public static int badgeCount(State s, Map<String, String> user) {
        int n = 0;
        for (Map<String, String> r : s.findAll("cartItems", "userID", user.get("userID"))) n += State.i(r, "count", 1);
        return n;
    }

    /** The user's basket id (one basket per user: its userID). */
    public static String cartID(Map<String, String> user) { return user.get("userID"); }

    /** Lowercase hex md5 of the UTF-8 text. */
    public static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the app sends as a password: md5(md5(plain)). */
    public static String md5md5(String plain) { return md5(md5(plain)); }

    /** {@code <user>…</user><userToken><token>…</token></userToken>} as LoginUser and RegisterUser answer it. */
    static String userXml(Request r, State s, Map<String, String> u, String token, Map<String, String> company) {
        return Xml.obj("user",
                "userID", u.get("userID"), "userName", u.get("email"), "email", u.get("email"),
                "name", State.v(u, "name"), "lastName", State.v(u, "lastName"), "gsm", State.v(u, "gsm"),
                "companyName", State.v(company, "name"), "imageURL", r.image(State.v(u, "imageURL")))
                + Xml.wrap("userToken", Xml.el("token", token));
    }

    // ------------------------------------------------------------------ web methods

    /** LoginUser: e-mail + md5md5 password; guest (empty stored password); Facebook (facebookID, empty password). */
    static String loginUser(Request r, State s) {
        String email = r.get("userName");
        String pass = r.get("password").toLowerCase();
        String fbId = r.get("facebookID");
        boolean facebook = !fbId.isEmpty() && !fbId.equals("0") && pass.isEmpty();
        if (email.isEmpty()) return r.answer(1, "Incorrect e-mail or password");
        Map<String, String> u = userByEmail(s, email);
        if (facebook) {
            if (u == null) {
                u = s.insert("users", "userID", s.nextId("users", "userID"), "email", email, "pwHash", "",
                        "name", r.get("name"), "lastName", r.get("surname"), "gsm", r.get("GSM"),
                        "imageURL", "avatar", "facebookID", fbId, "countryID", r.get("countryID"));
            } else if (State.v(u, "facebookID").isEmpty()) {
                u.put("facebookID", fbId);
            }
        } else {
            if (u == null) return r.answer(105, "No account with this e-mail address. Please register.");
            String stored = State.v(u, "pwHash");
            boolean ok = stored.isEmpty()
                    ? State.v(u, "facebookID").isEmpty() && (pass.isEmpty() || pass.equals(md5md5("")))
                    : stored.equalsIgnoreCase(pass);
            if (!ok) return r.answer(1, "Incorrect e-mail or password");
        }
        Map<String, String> company = Company.company(s, r.get("companyID"));
        String token = newToken(s, u);
        String inner = userXml(r, s, u, token, company)
                + Xml.el("cartID", cartID(u))
                + Xml.el("badgeCount", badgeCount(s, u))
                + Xml.el("imagePath", r.baseUrl() + "/images/")
                + Xml.el("activeTabID", State.v(company, "activeTabID").isEmpty() ? "0" : company.get("activeTabID"))
                + Company.flagsXml(company);
        return Xml.answer(r.method(), 0, "Welcome " + State.v(u, "name"), inner);
    }

    /** RegisterUser: a new user from name, lastName, email, gsm, password (md5md5); answers like a login. */
    static String registerUser(Request r, State s) {
        String email = r.get("email").trim();
        String pass = r.get("password").toLowerCase();
        if (email.isEmpty() || pass.isEmpty() || r.get("name").isEmpty()) return r.answer(2, "Please fill in all fields.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return r.answer(3, "The e-mail address is not valid.");
        if (userByEmail(s, email) != null) return r.answer(104, "This e-mail address is already registered.");
        Map<String, String> u = s.insert("users", "userID", s.nextId("users", "userID"), "email", email, "pwHash", pass,
                "name", r.get("name"), "lastName", r.get("lastName"), "gsm", r.get("gsm"),
                "imageURL", "avatar", "facebookID", "", "countryID", r.get("countryID"));
        String token = newToken(s, u);
        if (r.json()) return Json.answer(r.method(), 0, "Registration completed", "userID", u.get("userID"), "token", token);
        return Xml.answer(r.method(), 0, "Registration completed", userXml(r, s, u, token, Company.company(s, r.get("companyID"))));
    }

    /**
     * PasswordReset. Step 1 (email only): makes a reset code, keeps it in table passwordResets and prints it (a real
     * service would e-mail it). Step 2 (email, code, password = md5md5 of the new one): checks the code, sets the password.
     */
    static String passwordReset(Request r, State s) {
        String email = r.get("email").trim();
        String code = r.get("code").trim();
        String pass = r.get("password").toLowerCase();
        Map<String, String> u = email.isEmpty() ? null : userByEmail(s, email);
        if (u == null) return r.answer(105, "No account with this e-mail address.");
        String key = u.get("email");
        if (code.isEmpty() && pass.isEmpty()) {
            String newCode = s.setting("resetCode", String.format("%06d", RANDOM.nextInt(1_000_000)));
            s.remove("passwordResets", "email", key);
            s.insert("passwordResets", "email", key, "code", newCode);
            System.out.println("[stub] PasswordReset: code for " + key + " is " + newCode);
            return r.answer(0, "A reset code has been sent to " + key + ".");
        }
        Map<String, String> pending = s.find("passwordResets", "email", key);
        if (pending == null || !pending.get("code").equals(code)) return r.answer(3, "The reset code is not valid.");
        if (pass.isEmpty()) return r.answer(2, "Please enter a new password.");
        u.put("pwHash", pass);
        s.remove("passwordResets", "email", key);
        return r.answer(0, "Your password has been changed.");
    }

    /** Logout: ends the request's token. */
    static String logout(Request r, State s) {
        s.remove("tokens", "token", r.get("token"));
        return r.answer(0, "You have logged out.");
    }

    /** SetDeviceToken: keeps the push token of the session's user. */
    static String setDeviceToken(Request r, State s) {
        Map<String, String> u = user(r, s);
        if (u == null) return r.answer(NO_SESSION, NO_SESSION_MESSAGE);
        String dt = r.get("deviceToken");
        if (dt.isEmpty()) return r.answer(2, "Device token is empty.");
        s.remove("deviceTokens", "deviceToken", dt);
        s.insert("deviceTokens", "userID", u.get("userID"), "deviceToken", dt, "deviceType", r.get("deviceType"),
                "bundleID", r.get("bundleID"), "appID", r.get("appID"), "companyID", r.get("companyID"));
        return r.answer(0, "Device token saved.");
    }
}
