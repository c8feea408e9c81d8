/*
 * Stand-in for the app's own server, for running and testing on this machine. A small HTTP server
 * (HttpLoop, plain JDK sockets) on 127.0.0.1 and a free port, with its data in memory (ServerStore),
 * speaking the wire format of misc/HttpHelperAzureStorage and of the callers of HttpFactory:
 *
 *   String url = GnomServer.start();            // e.g. "http://127.0.0.1:41234/"
 *   SettingsServices.set("server", url);        // what GnomApi.getEndPoint() reads
 *   ...
 *   GnomServer.stop();                          // drops all its data
 *
 * Paths are taken after an optional "API/" and an optional two-letter locale ("en/Account/..."),
 * without case, with or without a trailing "/". Form fields come in the query string (the Map
 * calls) or as a form body (the login calls); JSON calls post a JSON body. Every reply is
 * application/json (pure ASCII, \\u escapes), HTTP 200 unless said.
 *
 * Account (form fields):
 *   Account/RegisterCompanyMobile  email, password, aguid, device, token, locale
 *       -> {result:0, userId, rt, nu:1, c, pv, av, st} + Set-Cookie; -3 e-mail registered; -4 bad e-mail;
 *          -2 no password
 *   Account/LoginCompanyMobile     Email, Password, device, token, rt
 *       -> {result:0, userId, rt, nu:0, c, pv, av, st} + Set-Cookie;
 *          unknown e-mail HTTP 602, wrong password HTTP 400 (body {result, errorText, server:""}),
 *          which the helper turns into GGAuthException -> "Wrong login or password"
 *   Account/ExternalSignIn         email, id_token, provider, register, device, token, aguid
 *       -> as login, nu:1 when the account was made now; unknown e-mail and register=false: HTTP 602
 *   Account/LogOffMobile           (session) -> {result:0}, the session ends
 *   Account/ForgotPasswordMobile   Email -> {result:0}: a new password is set and "mailed"
 *                                  (getMails); unknown e-mail {result:-1, errorText}
 *   Account/ChangePasswordMobile   old, new (session) -> 0; -1 wrong old; -2 new shorter than 6
 *   Account/AddEmployee            Name, Email, Password, EmployeeId (owner's session)
 *       -> 0; -2 e-mail used by another company; -3 used by another employee here; -4 bad e-mail.
 *          The employee signs in with it; userId = ownerId + "_" + EmployeeId, same company data.
 *   Account/DeleteEmployee         Email, EmployeeId -> 0; -2 no such employee; -3 the owner
 *   Account/ChangeEmployeePassword eGuid (= ownerId_EmployeeId), newPassword -> 0; -2 unknown
 * Sync (JSON, session; "deviceId" header names the device):
 *   Company/GetTableData2  {table, ctoken?} -> {result:0, data:[rows], ctoken:{o:next}?}; table
 *       "sync_data" gives [{id:table, version}]. Pages of 500 rows, every writer's rows.
 *   Company/ReadChanges1   {versions:{table:v}, readonly} -> {result:0, time, v:[{t,v}],
 *       data:[{t, d:[rows]}]}: rows stamped after v written by other devices.
 *   Company/WriteChanges1  {device, versions, app_version, data:{table:[rows]}} -> {result:0, time,
 *       v:[{t,v}]}: rows stored by "id", "rv" = server stamp (ms); pushes queued for other devices.
 * Company: Company/GetUnprocessedOrders {} -> {result:0, list:{v, ids:[{id, v}]}} (orders with s=0 or 1);
 *   Company/SendSms {phone, text} -> queued (getSms); Company/SetWAPhoneConfirmationData {phone, code};
 *   Company/SetGCMId2 id, deviceId (push token); Company/PushNote1 {note:"{d:[devices], t, text}"}
 *   (pushes queued, takePushes); Company/ExportReport {h, v} -> an .xlsx stream;
 *   Company/CreateInvoice/<template> {b, c, d, i, dc, cf} (BookingSynchEntity.getInvoiceData) -> a .pdf stream.
 * Support: SendError, SendActions (JSON arrays), SaveDump {companyId, deviceId, dump} (no session),
 *   SetReferrer guid, refString.
 * Without a known session cookie an authenticated call gets HTTP 302 (text/html), on which the
 * helper clears its cookie and signs in again with the stored user and password.
 */
package gnomserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class GnomServer {

    static final String COOKIE_NAME = "GNOMAUTH";

    private static GnomServer instance;

    private final HttpLoop http;
    private final ServerStore store = new ServerStore();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String baseUrl;

    private GnomServer(int port) throws IOException {
        http = new HttpLoop(port, this::handle);
        baseUrl = "http://127.0.0.1:" + http.getPort() + "/";
    }

    // ------------------------------------------------------------------ life cycle

    /**
     * Starts the server on a free loopback port, or returns the running one's base URL.
     */
    public static synchronized String start() {
        return start(0);
    }

    public static synchronized String start(int port) {
        if (instance == null) {
            try {
                instance = new GnomServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("gnomserver: " + e.getMessage(), e);
            }
        }
        return instance.baseUrl;
    }

    /** Stops the server; its data is gone with it. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.close();
            instance = null;
        }
    }

    /** The running server's base URL, or null. */
    public static synchronized String getBaseUrl() {
        return instance == null ? null : instance.baseUrl;
    }

    /** Runs the server on its own: port as the first argument (default: a free one). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println(start(port));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ what tests may look at

    /** The mails "sent" to this address (new passwords), oldest first: subject + "\n" + text. */
    public static List<String> getMails(String email) {
        GnomServer s = running();
        List<String> out = new ArrayList<>();
        synchronized (s.store) {
            for (ServerStore.Mail m : s.store.outbox) {
                if (ServerStore.key(m.to).equals(ServerStore.key(email))) out.add(m.subject + "\n" + m.text);
            }
        }
        return out;
    }

    /** The rows the server holds for the account's company in one table, as JSON texts. */
    public static List<String> getRows(String email, String table) {
        GnomServer s = running();
        List<String> out = new ArrayList<>();
        synchronized (s.store) {
            ServerStore.Company c = s.companyOf(email);
            if (c != null) {
                for (ServerStore.Row r : c.sortedRows(table)) out.add(s.gson.toJson(r.data));
            }
        }
        return out;
    }

    /** The SMS queued by Company/SendSms for the account's company, as JSON texts. */
    public static List<String> getSms(String email) {
        GnomServer s = running();
        List<String> out = new ArrayList<>();
        synchronized (s.store) {
            ServerStore.Company c = s.companyOf(email);
            if (c != null) {
                for (JsonObject o : c.smsQueue) out.add(s.gson.toJson(o));
            }
        }
        return out;
    }

    /**
     * Takes the pushes queued for a device (each the data map that PushMessagingService.processGcmMessage
     * reads); the queue is emptied.
     */
    public static List<Map<String, String>> takePushes(String deviceId) {
        GnomServer s = running();
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (s.store) {
            for (ServerStore.Company c : s.store.companies.values()) {
                List<Map<String, String>> q = c.pushQueue.remove(deviceId);
                if (q != null) out.addAll(q);
            }
        }
        return out;
    }

    /**
     * What a customer's booking on the company's web page makes: a new online order (status 0)
     * in the orders table, which the app turns into a pending booking and an unprocessed order (1).
     * orderJson holds the order's fields as the app reads them
     * (n name, p phone, d date, t time, r services, c comment, y employee, u duration); an id is
     * made when it has none. Returns the order id.
     */
    public static String placeOnlineOrder(String email, String orderJson) {
        GnomServer s = running();
        synchronized (s.store) {
            ServerStore.Company c = s.companyOf(email);
            if (c == null) throw new IllegalArgumentException("no account " + email);
            JsonObject order = JsonParser.parseString(orderJson).getAsJsonObject();
            if (!order.has("id")) order.addProperty("id", s.store.newUserId());
            order.addProperty("s", 0);
            JsonArray rows = new JsonArray();
            rows.add(order);
            s.store.writeRows(c, ServerStore.SERVER_DEVICE, "orders", rows);
            return order.get("id").getAsString();
        }
    }

    private static GnomServer running() {
        GnomServer s;
        synchronized (GnomServer.class) {
            s = instance;
        }
        if (s == null) throw new IllegalStateException("gnomserver is not running");
        return s;
    }

    private ServerStore.Company companyOf(String email) {
        ServerStore.Login l = store.findLogin(email);
        return l == null ? null : store.company(l);
    }

    // ------------------------------------------------------------------ HTTP

    static class Request {
        String method;
        String route;                  // "account/logincompanymobile"
        String arg = "";               // the path segment after the route ("Company/CreateInvoice/<arg>")
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String body = "";
        JsonElement json;
        String device = "";
        String cookie;
        ServerStore.Session session;

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        JsonObject jsonObject() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    static class Response {
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private Response handle(HttpLoop.RawRequest raw) {
        try {
            Request req = parse(raw);
            synchronized (store) {
                return route(req);
            }
        } catch (Exception e) {
            return json(500, error(-1, "Server exception: " + e));
        }
    }

    private Request parse(HttpLoop.RawRequest raw) {
        Request req = new Request();
        req.method = raw.method;
        List<String> segments = new ArrayList<>();
        for (String s : raw.path.split("/")) {
            if (!s.isEmpty()) segments.add(decode(s));
        }
        if (!segments.isEmpty() && segments.get(0).equalsIgnoreCase("api")) segments.remove(0);
        if (segments.size() > 2 && segments.get(0).length() == 2) segments.remove(0);   // locale
        if (segments.size() >= 2) {
            req.route = (segments.get(0) + "/" + segments.get(1)).toLowerCase(Locale.ROOT);
            if (segments.size() > 2) req.arg = segments.get(2);
        } else {
            req.route = String.join("/", segments).toLowerCase(Locale.ROOT);
        }
        parseForm(raw.rawQuery, req.params);

        req.body = new String(raw.body, StandardCharsets.UTF_8);
        String contentType = raw.header("Content-Type");
        String trimmed = req.body.trim();
        if (contentType != null && contentType.contains("x-www-form-urlencoded") && !trimmed.startsWith("{")
                && !trimmed.startsWith("[")) {
            parseForm(req.body, req.params);
        } else if (!trimmed.isEmpty()) {
            try {
                req.json = JsonParser.parseString(trimmed);
            } catch (Exception e) {
                req.json = null;
            }
        }
        String device = raw.header("deviceId");
        req.device = device == null ? "" : device;
        req.cookie = readCookie(raw.headers.get("Cookie"));
        return req;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String readCookie(List<String> headers) {
        if (headers == null) return null;
        for (String h : headers) {
            for (String part : h.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith(COOKIE_NAME + "=")) {
                    String v = p.substring(COOKIE_NAME.length() + 1).trim();
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    private Response route(Request req) {
        switch (req.route) {
            case "account/registercompanymobile":
                return register(req);
            case "account/logincompanymobile":
                return login(req);
            case "account/externalsignin":
                return externalSignIn(req);
            case "account/forgotpasswordmobile":
                return forgotPassword(req);
            case "account/logoffmobile":
                return logOff(req);
            case "support/savedump":
                return saveDump(req);
            default:
                break;
        }
        req.session = req.cookie == null ? null : store.sessions.get(req.cookie);
        if (req.session == null || store.findLogin(req.session.login.email) != req.session.login) {
            Response r = new Response();
            r.code = 302;
            r.contentType = "text/html; charset=utf-8";
            r.body = "<html><body>Sign in first</body></html>".getBytes(StandardCharsets.UTF_8);
            return r;
        }
        if (req.device.isEmpty()) req.device = req.session.device;
        ServerStore.Company c = store.company(req.session.login);
        switch (req.route) {
            case "account/changepasswordmobile":
                return changePassword(req);
            case "account/addemployee":
                return addEmployee(req, c);
            case "account/deleteemployee":
                return deleteEmployee(req, c);
            case "account/changeemployeepassword":
                return changeEmployeePassword(req, c);
            case "company/gettabledata2":
                return getTableData(req, c);
            case "company/readchanges1":
                return readChanges(req, c);
            case "company/writechanges1":
                return writeChanges(req, c);
            case "company/getunprocessedorders":
                return unprocessedOrders(c);
            case "company/sendsms":
                return sendSms(req, c);
            case "company/setwaphoneconfirmationdata":
                return waConfirmation(req, c);
            case "company/setgcmid2":
                return setPushToken(req, c);
            case "company/pushnote1":
                return pushNote(req, c);
            case "company/exportreport":
                return exportReport(req);
            case "company/createinvoice":
                return createInvoice(req);
            case "support/senderror":
                return appendReports(req, c.errors);
            case "support/sendactions":
                return appendReports(req, c.actions);
            case "support/setreferrer":
                c.refString = req.param("refString");
                return ok();
            default:
                return json(404, error(-1, "Unknown method " + req.route));
        }
    }

    // ------------------------------------------------------------------ account

    private Response register(Request req) {
        String email = req.param("email").trim();
        String password = req.param("password");
        if (!ServerStore.isValidEmail(email)) return json(200, error(-4, "Invalid e-mail"));
        if (store.findLogin(email) != null) return json(200, error(-3, "This e-mail is already registered"));
        if (password.isEmpty()) return json(200, error(-2, "No password"));
        ServerStore.Login login = store.createOwner(email, password, "", req.param("aguid"), req.param("locale"),
                req.param("refString"));
        return signedIn(req, login, true);
    }

    private Response login(Request req) {
        ServerStore.Login login = store.findLogin(req.param("Email"));
        if (login == null) {
            return json(602, error(-2, "No account with this e-mail"));
        }
        String password = req.param("Password");
        if (login.password == null || !login.password.equals(password)) {
            return json(400, error(-1, "Wrong login or password"));
        }
        return signedIn(req, login, false);
    }

    private Response externalSignIn(Request req) {
        String email = req.param("email").trim();
        if (req.param("id_token").isEmpty() || !ServerStore.isValidEmail(email)) {
            return json(200, error(-1, "Sign-in was not confirmed"));
        }
        ServerStore.Login login = store.findLogin(email);
        boolean isNew = false;
        if (login == null) {
            if (!"true".equalsIgnoreCase(req.param("register"))) {
                return json(602, error(-2, "No account with this e-mail"));
            }
            login = store.createOwner(email, null, req.param("provider"), req.param("aguid"), req.param("locale"), "");
            isNew = true;
        }
        return signedIn(req, login, isNew);
    }

    /**
     * The sign-in reply: a session cookie, and the fields HttpHelperAzureStorage reads (result,
     * userId, rt, c, pv, av, st, nu).
     */
    private Response signedIn(Request req, ServerStore.Login login, boolean isNew) {
        String device = req.param("device");
        if (device.isEmpty()) device = req.device;
        ServerStore.Session session = store.openSession(login, device);
        String pushToken = req.param("token");
        ServerStore.Company c = store.company(login);
        if (!pushToken.isEmpty() && !device.isEmpty()) c.pushTokens.put(device, pushToken);

        JsonObject o = new JsonObject();
        o.addProperty("result", 0);
        o.addProperty("userId", login.userId);
        o.addProperty("rt", store.refreshToken(login, device));
        o.addProperty("nu", isNew ? 1 : 0);
        o.addProperty("c", login.emailConfirmed ? 1 : 0);
        o.addProperty("pv", 0);
        o.addProperty("av", 0);
        o.addProperty("st", login.created);
        Response r = json(200, o);
        r.headers.put("Set-Cookie", COOKIE_NAME + "=" + session.token + "; Path=/; HttpOnly");
        return r;
    }

    private Response logOff(Request req) {
        if (req.cookie != null) store.sessions.remove(req.cookie);
        return ok();
    }

    private Response forgotPassword(Request req) {
        String email = req.param("Email").trim();
        ServerStore.Login login = store.findLogin(email);
        if (login == null) return json(200, error(-1, "No account with this e-mail"));
        String password = store.newPassword();
        login.password = password;
        store.outbox.add(new ServerStore.Mail(login.email, "New password",
                "Your new password: " + password));
        return ok();
    }

    private Response changePassword(Request req) {
        ServerStore.Login login = req.session.login;
        String oldPass = req.param("old");
        String newPass = req.param("new");
        if (login.password != null && !login.password.equals(oldPass)) {
            return json(200, error(-1, "The old password is wrong"));
        }
        if (newPass.length() < 6) return json(200, error(-2, "The password is too short"));
        login.password = newPass;
        return ok();
    }

    private Response addEmployee(Request req, ServerStore.Company c) {
        if (req.session.login.employeeId != 0) return json(200, error(-1, "Only the account owner manages employees"));
        String email = req.param("Email").trim();
        int employeeId;
        try {
            employeeId = Integer.parseInt(req.param("EmployeeId").trim());
        } catch (NumberFormatException e) {
            return json(200, error(-1, "No employee id"));
        }
        if (employeeId <= 0) return json(200, error(-1, "No employee id"));
        if (!ServerStore.isValidEmail(email)) return json(200, error(-4, "Invalid e-mail"));
        String password = req.param("Password");
        if (password.isEmpty()) return json(200, error(-1, "No password"));
        ServerStore.Login existing = store.findLogin(email);
        if (existing != null && !existing.companyId.equals(c.id)) return json(200, error(-2, "This e-mail is already registered"));
        if (existing != null && existing.employeeId != employeeId) return json(200, error(-3, "This e-mail is already registered"));
        // one sign-in per employee: a new e-mail replaces the old one
        ServerStore.Login previous = findEmployee(c, employeeId);
        if (previous != null && previous != existing) {
            store.logins.remove(ServerStore.key(previous.email));
            store.closeSessions(previous);
        }
        ServerStore.Login login = existing != null ? existing : new ServerStore.Login();
        login.email = email;
        login.password = password;
        login.companyId = c.id;
        login.employeeId = employeeId;
        login.userId = c.id + "_" + employeeId;
        login.name = req.param("Name");
        login.provider = "";
        if (login.created == 0) login.created = System.currentTimeMillis();
        store.logins.put(ServerStore.key(email), login);
        return ok();
    }

    private ServerStore.Login findEmployee(ServerStore.Company c, int employeeId) {
        for (ServerStore.Login l : store.logins.values()) {
            if (l.companyId.equals(c.id) && l.employeeId == employeeId) return l;
        }
        return null;
    }

    private Response deleteEmployee(Request req, ServerStore.Company c) {
        if (req.session.login.employeeId != 0) return json(200, error(-1, "Only the account owner manages employees"));
        int employeeId;
        try {
            employeeId = Integer.parseInt(req.param("EmployeeId").trim());
        } catch (NumberFormatException e) {
            employeeId = -1;
        }
        if (employeeId == 0) return json(200, error(-3, "The owner's account cannot be deleted"));
        ServerStore.Login login = findEmployee(c, employeeId);
        if (login == null) {
            ServerStore.Login byMail = store.findLogin(req.param("Email"));
            if (byMail != null && byMail.companyId.equals(c.id) && byMail.employeeId != 0) login = byMail;
        }
        if (login == null) return json(200, error(-2, "No such employee"));
        store.logins.remove(ServerStore.key(login.email));
        store.closeSessions(login);
        return ok();
    }

    private Response changeEmployeePassword(Request req, ServerStore.Company c) {
        if (req.session.login.employeeId != 0) return json(200, error(-1, "Only the account owner manages employees"));
        String eGuid = req.param("eGuid");
        ServerStore.Login target = null;
        for (ServerStore.Login l : store.logins.values()) {
            if (l.userId.equals(eGuid) && l.companyId.equals(c.id) && l.employeeId != 0) target = l;
        }
        if (target == null) return json(200, error(-2, "No such employee"));
        String password = req.param("newPassword");
        if (password.isEmpty()) return json(200, error(-1, "No password"));
        target.password = password;
        store.closeSessions(target);
        return ok();
    }

    // ------------------------------------------------------------------ sync

    private Response getTableData(Request req, ServerStore.Company c) {
        JsonObject in = req.jsonObject();
        String table = in.has("table") ? in.get("table").getAsString() : "";
        JsonObject out = new JsonObject();
        out.addProperty("result", 0);
        JsonArray data = new JsonArray();
        if ("sync_data".equals(table)) {
            for (String t : store.knownTables(c)) {
                long v = c.tableVersion(t);
                JsonObject row = new JsonObject();
                row.addProperty("id", t);
                row.addProperty("version", v);
                data.add(row);
                c.setLastRead(req.device, t, v);
            }
            out.add("data", data);
            return json(200, out);
        }
        if (table.isEmpty()) return json(200, error(-1, "No table"));
        int offset = 0;
        if (in.has("ctoken") && in.get("ctoken").isJsonObject()) {
            JsonObject ct = in.getAsJsonObject("ctoken");
            if (ct.has("o")) offset = ct.get("o").getAsInt();
        }
        List<ServerStore.Row> rows = c.sortedRows(table);
        int end = Math.min(rows.size(), offset + ServerStore.PAGE_SIZE);
        for (int i = offset; i < end; i++) {
            data.add(rows.get(i).data.deepCopy());
        }
        out.add("data", data);
        if (end < rows.size()) {
            JsonObject ct = new JsonObject();
            ct.addProperty("o", end);
            out.add("ctoken", ct);
        }
        return json(200, out);
    }

    private Response readChanges(Request req, ServerStore.Company c) {
        JsonObject in = req.jsonObject();
        JsonObject versions = in.has("versions") && in.get("versions").isJsonObject()
                ? in.getAsJsonObject("versions") : new JsonObject();
        JsonArray v = new JsonArray();
        JsonArray data = new JsonArray();
        for (String table : versions.keySet()) {
            long since = ServerStore.parseVersion(versions.get(table));
            JsonArray rows = store.changesSince(c, table, since, req.device);
            if (rows.size() > 0) {
                JsonObject t = new JsonObject();
                t.addProperty("t", table);
                t.add("d", rows);
                data.add(t);
            }
            long now = c.tableVersion(table);
            v.add(ServerStore.tableVersion(table, now));
            c.setLastRead(req.device, table, now);
        }
        JsonObject out = new JsonObject();
        out.addProperty("result", 0);
        out.addProperty("time", System.currentTimeMillis());
        out.add("v", v);
        out.add("data", data);
        return json(200, out);
    }

    /**
     * Stores the rows; the versions answered are those the device last read (its own rows are
     * never read back), so rows other devices wrote meanwhile still reach it on its next read.
     */
    private Response writeChanges(Request req, ServerStore.Company c) {
        JsonObject in = req.jsonObject();
        String device = in.has("device") ? in.get("device").getAsString() : req.device;
        JsonObject versions = in.has("versions") && in.get("versions").isJsonObject()
                ? in.getAsJsonObject("versions") : new JsonObject();
        JsonObject data = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();

        JsonArray v0 = new JsonArray();
        JsonArray vNew = new JsonArray();
        JsonArray pushData = new JsonArray();
        for (String table : data.keySet()) {
            if (!data.get(table).isJsonArray()) continue;
            JsonArray rows = data.getAsJsonArray(table);
            v0.add(ServerStore.tableVersion(table, c.tableVersion(table)));
            store.writeRows(c, device, table, rows);
            vNew.add(ServerStore.tableVersion(table, c.tableVersion(table)));
            JsonObject t = new JsonObject();
            t.addProperty("t", table);
            JsonArray stored = new JsonArray();
            for (JsonElement el : rows) {
                if (!el.isJsonObject() || !el.getAsJsonObject().has("id")) continue;
                ServerStore.Row r = c.table(table).get(el.getAsJsonObject().get("id").getAsString());
                if (r != null) stored.add(r.data.deepCopy());
            }
            t.add("d", stored);
            pushData.add(t);
        }
        if (pushData.size() > 0) store.queueDataPush(c, device, v0, vNew, pushData);

        List<String> tables = new ArrayList<>(versions.keySet());
        for (String t : data.keySet()) {
            if (!tables.contains(t)) tables.add(t);
        }
        JsonArray v = new JsonArray();
        for (String table : tables) {
            Long read = c.getLastRead(device, table);
            long version = read != null ? read : ServerStore.parseVersion(versions.get(table));
            v.add(ServerStore.tableVersion(table, version));
        }
        JsonObject out = new JsonObject();
        out.addProperty("result", 0);
        out.addProperty("time", System.currentTimeMillis());
        out.add("v", v);
        return json(200, out);
    }

    // ------------------------------------------------------------------ company

    private Response unprocessedOrders(ServerStore.Company c) {
        JsonArray ids = new JsonArray();
        for (ServerStore.Row r : c.sortedRows("orders")) {
            JsonElement s = r.data.get("s");
            int status = 0;
            try {
                status = s == null ? 0 : s.getAsInt();
            } catch (Exception ignored) {
            }
            if (status == 0 || status == 1) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.data.get("id").getAsString());
                o.addProperty("v", r.stamp);
                ids.add(o);
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("v", c.tableVersion("orders"));
        list.add("ids", ids);
        JsonObject out = new JsonObject();
        out.addProperty("result", 0);
        out.add("list", list);
        return json(200, out);
    }

    private Response sendSms(Request req, ServerStore.Company c) {
        JsonObject in = req.jsonObject();
        String phone = in.has("phone") ? in.get("phone").getAsString().trim() : "";
        String text = in.has("text") ? in.get("text").getAsString() : "";
        if (phone.isEmpty() || text.isEmpty()) return json(200, error(-1, "Phone and text are needed"));
        JsonObject sms = new JsonObject();
        sms.addProperty("phone", phone);
        sms.addProperty("text", text);
        sms.addProperty("device", req.device);
        sms.addProperty("time", System.currentTimeMillis());
        sms.addProperty("status", "queued");
        c.smsQueue.add(sms);
        return ok();
    }

    private Response waConfirmation(Request req, ServerStore.Company c) {
        JsonObject in = req.jsonObject();
        if (!in.has("phone") || !in.has("code")) return json(200, error(-1, "Phone and code are needed"));
        JsonObject o = in.deepCopy();
        o.addProperty("time", System.currentTimeMillis());
        c.waConfirmations.add(o);
        return ok();
    }

    private Response setPushToken(Request req, ServerStore.Company c) {
        String token = req.param("id");
        String device = req.param("deviceId");
        if (device.isEmpty()) device = req.device;
        if (token.isEmpty() || device.isEmpty()) return json(200, error(-1, "Token and device are needed"));
        c.pushTokens.put(device, token);
        return ok();
    }

    private Response pushNote(Request req, ServerStore.Company c) {
        JsonObject in = req.jsonObject();
        JsonObject note;
        try {
            JsonElement n = in.get("note");
            note = n.isJsonObject() ? n.getAsJsonObject() : JsonParser.parseString(n.getAsString()).getAsJsonObject();
        } catch (Exception e) {
            return json(200, error(-1, "No note"));
        }
        List<String> targets = new ArrayList<>();
        if (note.has("d") && note.get("d").isJsonArray()) {
            for (JsonElement d : note.getAsJsonArray("d")) targets.add(d.getAsString());
        } else {
            targets.addAll(c.pushTokens.keySet());
        }
        for (String device : targets) {
            Map<String, String> push = new LinkedHashMap<>();
            for (String k : note.keySet()) {
                if ("d".equals(k)) continue;
                JsonElement e = note.get(k);
                push.put(k, e.isJsonPrimitive() ? e.getAsString() : e.toString());
            }
            push.put("d", device);
            c.pushQueue.computeIfAbsent(device, k -> new ArrayList<>()).add(push);
        }
        return ok();
    }

    private Response exportReport(Request req) {
        JsonObject in = req.jsonObject();
        List<List<String>> table = new ArrayList<>();
        List<String> header = new ArrayList<>();
        if (in.has("h") && in.get("h").isJsonArray()) {
            for (JsonElement cell : in.getAsJsonArray("h")) header.add(cellValue(cell));
        }
        table.add(header);
        if (in.has("v") && in.get("v").isJsonArray()) {
            for (JsonElement line : in.getAsJsonArray("v")) {
                List<String> row = new ArrayList<>();
                if (line.isJsonArray()) {
                    for (JsonElement cell : line.getAsJsonArray()) row.add(cellValue(cell));
                }
                table.add(row);
            }
        }
        Response r = new Response();
        r.contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        try {
            r.body = XlsxWriter.write(table);
        } catch (IOException e) {
            return json(500, error(-1, "Export failed: " + e.getMessage()));
        }
        return r;
    }

    private Response createInvoice(Request req) {
        Response r = new Response();
        r.contentType = "application/pdf";
        r.body = PdfWriter.write(req.arg, req.jsonObject());
        return r;
    }

    private static String cellValue(JsonElement cell) {
        if (cell != null && cell.isJsonObject() && cell.getAsJsonObject().has("v")) {
            return cell.getAsJsonObject().get("v").getAsString();
        }
        return "";
    }

    private Response appendReports(Request req, List<JsonElement> into) {
        if (req.json == null) return json(200, error(-1, "No data"));
        if (req.json.isJsonArray()) {
            for (JsonElement e : req.json.getAsJsonArray()) into.add(e);
        } else {
            into.add(req.json);
        }
        return ok();
    }

    private Response saveDump(Request req) {
        JsonObject in = req.jsonObject();
        if (!in.has("dump")) return json(200, error(-1, "No dump"));
        JsonObject o = in.deepCopy();
        o.addProperty("time", System.currentTimeMillis());
        store.dumps.add(o);
        return ok();
    }

    // ------------------------------------------------------------------ replies

    private Response ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", 0);
        return json(200, o);
    }

    private static JsonObject error(int result, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("errorText", text);
        o.addProperty("server", "");
        return o;
    }

    private Response json(int code, JsonElement body) {
        Response r = new Response();
        r.code = code;
        r.body = asciiJson(gson.toJson(body)).getBytes(StandardCharsets.US_ASCII);
        return r;
    }

    /**
     * Non-ASCII characters (only ever inside JSON strings) as \\u escapes, so the reply reads the
     * same whatever charset the reader's default is.
     */
    static String asciiJson(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch > 0x7e) {
                if (sb == null) {
                    sb = new StringBuilder(s.length() + 16);
                    sb.append(s, 0, i);
                }
                sb.append(String.format("\\u%04x", (int) ch));
            } else if (sb != null) {
                sb.append(ch);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
