/*
 * Stand-in for the app's own server, for running and testing on this machine: the data that the
 * loopback server (GnomServer) keeps in memory. Accounts and their sign-ins, sessions, and per
 * company the synchronised tables (rows stamped by a server clock), push tokens, queued pushes,
 * SMS queue and reports. Nothing here marks an account paid: the trial is the app's own
 * (PaymentLogic counts it from the "account_start" company setting), and the paid state and trial
 * end settings are the server's, never taken from a device.
 */
package gnomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class ServerStore {

    /**
     * Tables that the SynchService family knows (SynchService.getService). sync_data lists these
     * even while they are empty.
     */
    static final String[] KNOWN_TABLES = {
            "company_settings", "company_extras", "clients", "services", "materials", "materials_history",
            "bookings", "rrules", "dates", "client_balance", "messages", "client_dates", "changeslog",
            "notes", "bonuses", "online_dates", "orders"
    };

    /** Rows of one table that one GetTableData2 page carries. */
    static final int PAGE_SIZE = 500;

    /** The company setting the app counts its trial from; the earliest value stored is kept. */
    static final String USAGE_START = "account_start";

    /** Company settings of the paid state and the trial end: a device's write of them is not taken. */
    static final List<String> SERVER_SETTINGS = List.of("_payStatus", "_trialExp");

    /** Writer of rows the server itself made or corrected; no device has this id. */
    static final String SERVER_DEVICE = "#server";

    private final SecureRandom random = new SecureRandom();

    /** Sign-ins by lower-case e-mail: company owners and employees. */
    final Map<String, Login> logins = new HashMap<>();
    /** Companies by owner user id. */
    final Map<String, Company> companies = new HashMap<>();
    /** Sessions by cookie value. */
    final Map<String, Session> sessions = new HashMap<>();
    /** Mails the server "sent" (new passwords), oldest first. */
    final List<Mail> outbox = new ArrayList<>();
    /** Dumps posted by Support/SaveDump (sent without a session). */
    final List<JsonObject> dumps = new ArrayList<>();

    static class Login {
        String email;
        String password;        // null for an account made by a platform sign-in
        String userId;          // owner: the company id; employee: companyId + "_" + employeeId
        String companyId;
        int employeeId;         // 0 for the owner
        String name;
        String provider;        // "" for e-mail accounts
        boolean emailConfirmed;
        long created;
        final Map<String, String> refreshTokens = new HashMap<>();   // by device
    }

    static class Session {
        String token;
        Login login;
        String device;
        long created;
    }

    static class Row {
        JsonObject data;
        long stamp;
        String device;
    }

    static class Mail {
        final String to;
        final String subject;
        final String text;
        final long time;

        Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.time = System.currentTimeMillis();
        }
    }

    static class Company {
        String id;
        long created;
        String locale = "";
        String refString = "";
        long lastStamp;
        final Map<String, Map<String, Row>> tables = new HashMap<>();
        /** Version each device last read, by device and table. */
        final Map<String, Map<String, Long>> lastRead = new HashMap<>();
        /** Push tokens by device. */
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        /** Pushes waiting for delivery, by target device; each is the push's data map. */
        final Map<String, List<Map<String, String>>> pushQueue = new HashMap<>();
        final List<JsonObject> smsQueue = new ArrayList<>();
        final List<JsonObject> waConfirmations = new ArrayList<>();
        final List<JsonElement> errors = new ArrayList<>();
        final List<JsonElement> actions = new ArrayList<>();

        /** Server clock: milliseconds, strictly rising within the company. */
        long nextStamp() {
            lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
            return lastStamp;
        }

        Map<String, Row> table(String name) {
            return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        long tableVersion(String name) {
            long v = 0;
            Map<String, Row> rows = tables.get(name);
            if (rows != null) {
                for (Row r : rows.values()) {
                    v = Math.max(v, r.stamp);
                }
            }
            return v;
        }

        void setLastRead(String device, String table, long version) {
            lastRead.computeIfAbsent(device == null ? "" : device, k -> new HashMap<>()).put(table, version);
        }

        Long getLastRead(String device, String table) {
            Map<String, Long> m = lastRead.get(device == null ? "" : device);
            return m == null ? null : m.get(table);
        }

        List<Row> sortedRows(String name) {
            List<Row> list = new ArrayList<>(table(name).values());
            list.sort(Comparator.comparingLong(r -> r.stamp));
            return list;
        }
    }

    // ------------------------------------------------------------------ accounts

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static boolean isValidEmail(String email) {
        if (email == null) return false;
        String e = email.trim();
        int at = e.indexOf('@');
        return at > 0 && at == e.lastIndexOf('@') && e.indexOf('.', at) > at + 1 && !e.endsWith(".")
                && !e.contains(" ");
    }

    Login findLogin(String email) {
        return logins.get(key(email));
    }

    /**
     * A new company with its owner's sign-in. The user id is the device's own id (aguid) when it
     * looks like one and is free, so the device keeps the id it already uses.
     */
    Login createOwner(String email, String password, String provider, String aguid, String locale, String refString) {
        String id = aguid == null ? "" : aguid.trim();
        if (id.length() < 16 || !id.matches("[A-Za-z0-9_=-]+") || companies.containsKey(id) || isUserIdUsed(id)) {
            id = newUserId();
        }
        Company company = new Company();
        company.id = id;
        company.created = System.currentTimeMillis();
        company.locale = locale == null ? "" : locale;
        company.refString = refString == null ? "" : refString;
        companies.put(id, company);

        Login login = new Login();
        login.email = email.trim();
        login.password = password;
        login.userId = id;
        login.companyId = id;
        login.employeeId = 0;
        login.provider = provider == null ? "" : provider;
        // a platform sign-in comes with an e-mail the platform has checked
        login.emailConfirmed = !login.provider.isEmpty();
        login.created = company.created;
        logins.put(key(email), login);
        return login;
    }

    private boolean isUserIdUsed(String id) {
        for (Login l : logins.values()) {
            if (l.userId.equals(id)) return true;
        }
        return false;
    }

    /** 22 characters of URL-safe base64, the form the app gives its own ids. */
    String newUserId() {
        UUID uuid = UUID.randomUUID();
        byte[] b = ByteBuffer.wrap(new byte[16]).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    Session openSession(Login login, String device) {
        Session s = new Session();
        s.token = newToken();
        s.login = login;
        s.device = device == null ? "" : device;
        s.created = System.currentTimeMillis();
        sessions.put(s.token, s);
        return s;
    }

    void closeSessions(Login login) {
        sessions.values().removeIf(s -> s.login == login);
    }

    String refreshToken(Login login, String device) {
        String d = device == null ? "" : device;
        return login.refreshTokens.computeIfAbsent(d, k -> newToken());
    }

    Company company(Login login) {
        return companies.get(login.companyId);
    }

    // ------------------------------------------------------------------ sync

    /**
     * Stores rows sent by a device. Each row gets the next server stamp as its "rv". A later
     * "account_start" than the one stored is not taken: the stored row is stamped again as the
     * server's, so the writer reads it back. SERVER_SETTINGS are neither stored nor handed on.
     */
    void writeRows(Company c, String device, String tableName, JsonArray rows) {
        Map<String, Row> table = c.table(tableName);
        for (JsonElement el : rows) {
            if (!el.isJsonObject()) continue;
            JsonObject data = el.getAsJsonObject().deepCopy();
            JsonElement idEl = data.get("id");
            if (idEl == null || idEl.isJsonNull()) continue;
            String id = idEl.getAsString();
            if ("company_settings".equals(tableName) && SERVER_SETTINGS.contains(id)) continue;
            long stamp = c.nextStamp();
            Row existing = table.get(id);
            if ("company_settings".equals(tableName) && USAGE_START.equals(id) && existing != null
                    && isLaterNumber(data, existing.data, "v")) {
                existing.stamp = stamp;
                existing.device = SERVER_DEVICE;
                existing.data.addProperty("rv", stamp);
                continue;
            }
            Row row = new Row();
            data.addProperty("rv", stamp);
            row.data = data;
            row.stamp = stamp;
            row.device = device == null ? "" : device;
            table.put(id, row);
        }
    }

    private static boolean isLaterNumber(JsonObject newData, JsonObject oldData, String field) {
        try {
            long n = Long.parseLong(newData.get(field).getAsString().trim());
            long o = Long.parseLong(oldData.get(field).getAsString().trim());
            return n > o;
        } catch (Exception e) {
            return false;
        }
    }

    /** Rows of the table newer than since, written by any writer but device. */
    JsonArray changesSince(Company c, String tableName, long since, String device) {
        JsonArray out = new JsonArray();
        for (Row r : c.sortedRows(tableName)) {
            if (r.stamp > since && !r.device.equals(device == null ? "" : device)) {
                out.add(r.data.deepCopy());
            }
        }
        return out;
    }

    /**
     * Queues a data push (type 7, what PushMessagingService.processGcmMessage reads) for every other
     * device of the company that registered a push token.
     */
    void queueDataPush(Company c, String fromDevice, JsonArray v0, JsonArray v, JsonArray data) {
        for (String device : c.pushTokens.keySet()) {
            if (device.equals(fromDevice)) continue;
            Map<String, String> push = new LinkedHashMap<>();
            push.put("t", "7");
            push.put("d", device);
            push.put("v0", v0.toString());
            push.put("v", v.toString());
            push.put("data", data.toString());
            c.pushQueue.computeIfAbsent(device, k -> new ArrayList<>()).add(push);
        }
    }

    static JsonObject tableVersion(String table, long version) {
        JsonObject o = new JsonObject();
        o.addProperty("t", table);
        o.add("v", new JsonPrimitive(String.valueOf(version)));
        return o;
    }

    static long parseVersion(JsonElement el) {
        if (el == null || el.isJsonNull()) return 0;
        try {
            return Long.parseLong(el.getAsString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    List<String> knownTables(Company c) {
        List<String> names = new ArrayList<>();
        Collections.addAll(names, KNOWN_TABLES);
        for (String t : c.tables.keySet()) {
            if (!names.contains(t)) names.add(t);
        }
        return names;
    }
}
