/*
 * Stand-in for the cabinet server, which can't be had here: a small working replacement on
 * loopback that serves exactly the routes the app calls. It keeps the accounts of accounts.json
 * (passwords, recovery codes, access states) and, per account, the records, offline tools, plans,
 * tool data and reports, all in memory. Sessions are cookies of 64 hex digits; every call but
 * login and recover needs its cookie and the X-Beauty-Account header, else 401. Releases are
 * served from a folder the run names: latest.json and raldara-<version>.apk, and for the owner
 * (user id "4") the same names under owner/.
 */
package ru.raldara.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CabinetServer {
    private static final Set<String> KINDS = new HashSet<>(Arrays.asList("client", "task", "reminder",
            "meeting", "order", "payment", "sample", "draft", "photo", "receipt", "handout", "outcome",
            "adjustment"));
    private static final String TOOL_DISABLED = "Этот модуль выключен в вашем кабинете.";
    private static CabinetServer running;
    private final SecureRandom random = new SecureRandom();
    private final File accountsFile;
    private final File releases;
    private final String prefix;
    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();

    /** One account's data. */
    private static final class Account {
        JSONObject user;
        String password;
        String recovery;
        JSONObject access;
        final Map<String, JSONObject> records = new LinkedHashMap<>();
        final Map<String, Integer> counters = new HashMap<>();
        final Map<String, Reply> applied = new HashMap<>();
        final Map<String, Reply> idempotent = new HashMap<>();
        final Map<String, Object> store = new HashMap<>();
        final Set<String> modules = new HashSet<>();
        final List<JSONObject> plans = new ArrayList<>();
        final List<JSONObject> classes = new ArrayList<>();
        final List<JSONObject> waitlist = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final List<JSONObject> reports = new ArrayList<>();
        String backupAt = "";
        String changedAt = Instant.now().toString();

        int next(String kind) {
            int value = counters.getOrDefault(kind, 0) + 1;
            counters.put(kind, value);
            return value;
        }
    }

    /** A status with a JSON body, or with raw bytes and their type. */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, JSONObject body) {
            this(status, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final class Failure extends Exception {
        final Reply reply;

        Failure(int status, String message, JSONObject record) throws Exception {
            reply = new Reply(status, new JSONObject().put("error", message).putOpt("record", record));
        }
    }

    private CabinetServer(URI base, File accountsFile, File releases) throws Exception {
        this.accountsFile = accountsFile;
        this.releases = releases;
        prefix = base.getPath();
        http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        reset();
        http.start();
    }

    /** Starts the server for this base address once per JVM and returns it. */
    public static synchronized CabinetServer start(URI base, File accounts, File releases) throws Exception {
        if (running == null) running = new CabinetServer(base, accounts, releases);
        return running;
    }

    /** Forgets every session and change, going back to the accounts file. */
    public synchronized void reset() throws Exception {
        accounts.clear();
        sessions.clear();
        JSONArray list = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Account account = new Account();
            account.user = new JSONObject().put("id", item.getString("id"))
                    .put("email", item.getString("email")).put("name", item.getString("name"));
            account.password = item.getString("password");
            account.recovery = item.getString("recovery");
            account.access = item.getJSONObject("access");
            accounts.put(item.getString("email"), account);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (!path.startsWith(prefix)) throw new Failure(404, "Не найдено", null);
            String route = path.substring(prefix.length()) + (query == null ? "" : "?" + query);
            byte[] input = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod(), route, input);
            }
        } catch (Failure failure) {
            reply = failure.reply;
        } catch (Exception error) {
            try {
                reply = new Reply(400, new JSONObject().put("error", "Некорректный запрос: " + error.getMessage()));
            } catch (Exception ignored) {
                reply = new Reply(500, null);
            }
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.body);
            }
        }
        exchange.close();
    }

    private String hex() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    private static String cookie(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        String session = "";
        if (cookies != null) for (String cookie : cookies.split(";")) {
            String value = cookie.trim();
            if (value.startsWith("beauty_session=")) session = value.substring(15);
        }
        return session;
    }

    private Account session(HttpExchange exchange, boolean accountHeader) throws Exception {
        Account account = sessions.get(cookie(exchange));
        String header = exchange.getRequestHeaders().getFirst("X-Beauty-Account");
        if (account == null || accountHeader && (header == null || !URLDecoder.decode(header,
                StandardCharsets.UTF_8).equalsIgnoreCase(account.user.getString("email"))))
            throw new Failure(401, "Войдите в кабинет снова.", null);
        return account;
    }

    private Reply route(HttpExchange exchange, String method, String route, byte[] input) throws Exception {
        JSONObject body = input.length == 0 ? new JSONObject() : new JSONObject(new String(input, StandardCharsets.UTF_8));
        if ("POST".equals(method) && "api/login".equals(route)) return login(body);
        if ("POST".equals(method) && "api/recover".equals(route)) return recover(body);
        if (route.startsWith("workspace/android/") || route.startsWith("workspace/owner-download/"))
            return release(exchange, route);
        if (route.startsWith("workspace/modules/") || route.startsWith("workspace/forms")) {
            session(exchange, false);
            return new Reply(200, ("<!doctype html><html lang=\"ru\"><meta charset=\"utf-8\"><title>Кабинет</title>"
                    + "<p>" + route.replace("<", "&lt;") + "</p></html>").getBytes(StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
        }
        Account account = session(exchange, true);
        String key = exchange.getRequestHeaders().getFirst("X-Beauty-Idempotency-Key");
        if (key != null && account.idempotent.containsKey(method + " " + route + " " + key))
            return account.idempotent.get(method + " " + route + " " + key);
        Reply reply;
        try {
            reply = serve(exchange, account, method, route, body);
        } catch (Failure failure) {
            reply = failure.reply;
        }
        if (key != null) account.idempotent.put(method + " " + route + " " + key, reply);
        return reply;
    }

    private Reply serve(HttpExchange exchange, Account account, String method, String route, JSONObject body) throws Exception {
        if ("POST".equals(method) && "api/logout".equals(route)) {
            sessions.remove(cookie(exchange));
            return ok(new JSONObject().put("ok", true));
        }
        if ("GET".equals(method) && route.startsWith("mobile-api/state")) return state(account);
        if ("POST".equals(method) && "mobile-api/apply".equals(route)) {
            String id = body.getString("id");
            Reply reply = account.applied.get(id);
            if (reply == null) {
                try {
                    reply = apply(account, body);
                } catch (Failure failure) {
                    reply = failure.reply;
                }
                account.applied.put(id, reply);
            }
            return reply;
        }
        if ("POST".equals(method) && "mobile-api/backup".equals(route)) {
            account.backupAt = Instant.now().toString();
            return ok(new JSONObject().put("ok", true).put("backupAt", account.backupAt));
        }
        if ("mobile-api/offline-tools".equals(route))
            return "GET".equals(method) ? ok(offlineSnapshot(account)) : offlineItem(account, body);
        if ("POST".equals(method) && "mobile-api/assistant-report".equals(route)) {
            account.reports.add(body);
            return ok(new JSONObject().put("ok", true).put("received", body.getJSONArray("events").length()));
        }
        if ("DELETE".equals(method) && route.startsWith("mobile-api/photo/")) {
            String id = route.substring("mobile-api/photo/".length());
            if (account.records.remove(id) == null) throw new Failure(404, "Фотография не найдена", null);
            return ok(new JSONObject().put("ok", true).put("deleted", id));
        }
        if (route.equals("api/workspace") || route.startsWith("api/workspace/plans")) {
            Reply plans = plans(exchange, account, method, route, body);
            if (plans != null) return plans;
        }
        if ("GET".equals(method) && "workspace/api/identity".equals(route))
            return ok(new JSONObject().put("who", new JSONObject().put("id", account.user.getString("id"))
                    .put("email", account.user.getString("email"))));
        if ("PUT".equals(method) && route.matches("workspace/api/modules/[a-z_]+")) {
            String module = route.substring("workspace/api/modules/".length());
            if (!body.optBoolean("enabled")) throw new Failure(422, "Инструмент можно только подключить", null);
            account.modules.add(module);
            return ok(new JSONObject().put("ok", true).put("module", module).put("enabled", true));
        }
        if ("GET".equals(method) && "api/snapshot".equals(route)) return ok(practice(account));
        if ("GET".equals(method) && route.startsWith("api/course/report")) return report(account, route);
        if ("PUT".equals(method) && route.startsWith("workspace/api/record/")) {
            String id = route.substring("workspace/api/record/".length());
            JSONObject message = new JSONObject(body.toString()).put("id", id);
            account.messages.removeIf(item -> item.optString("id").equals(id));
            account.messages.add(message);
            return ok(new JSONObject().put("ok", true).put("item", message));
        }
        if ("GET".equals(method) && "workspace/api/snapshot".equals(route))
            return ok(new JSONObject().put("records", new JSONArray(account.messages)));
        if ("GET".equals(method) && route.startsWith("workspace/api/file/kd-gallery-")) return gallery(account, route);
        return store(account, method, route, body);
    }

    private Reply login(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("email").trim().toLowerCase());
        if (account == null || !account.password.equals(body.optString("password")))
            throw new Failure(401, "Неверная почта или пароль", null);
        String session = hex();
        sessions.put(session, account);
        Reply reply = ok(new JSONObject().put("ok", true).put("user", account.user).put("access", account.access));
        reply.headers.put("Set-Cookie", "beauty_session=" + session + "; Path=" + prefix + "; HttpOnly; SameSite=Strict");
        return reply;
    }

    private Reply recover(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("email"));
        String password = body.optString("new_password");
        if (account == null || !account.recovery.equals(body.optString("recovery_code")))
            throw new Failure(400, "Неверный код восстановления", null);
        if (password.length() < 8) throw new Failure(422, "Пароль должен быть не короче 8 символов", null);
        account.password = password;
        sessions.values().removeIf(value -> value == account);
        return ok(new JSONObject().put("ok", true));
    }

    private Reply state(Account account) throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject record : account.records.values()) records.put(record);
        return ok(new JSONObject().put("user", account.user).put("records", records)
                .put("backupAt", account.backupAt).put("orderQuantityEdits", true)
                .put("contactState", new JSONObject().put("updatedAt", account.changedAt)));
    }

    private static long cents(String text) {
        return new BigDecimal(text.trim().replace(',', '.')).movePointRight(2).longValueExact();
    }

    private static String rubles(long value) {
        return BigDecimal.valueOf(value, 2).toPlainString();
    }

    private static String number(String id) {
        return id.substring(id.lastIndexOf(':') + 1);
    }

    private String newId(Account account, String kind, JSONObject data) throws Exception {
        if ("photo".equals(kind)) {
            String purpose = data.optString("purpose", "portrait");
            if (!purpose.matches("portrait|profile|gallery"))
                throw new Failure(422, "Неизвестное назначение фото", null);
            String owner = data.optString("clientId");
            return "photo:" + purpose + ":" + (owner.isEmpty() ? account.next("photo") : number(owner))
                    + ":" + data.optInt("slot", 0);
        }
        if ("receipt".equals(kind)) return "receipt:" + number(data.getString("orderId"));
        return kind + ":" + account.next(kind);
    }

    private Reply apply(Account account, JSONObject operation) throws Exception {
        String kind = operation.getString("kind");
        String target = operation.getString("target");
        String base = operation.optString("baseVersion");
        JSONObject data = operation.getJSONObject("data");
        if (!KINDS.contains(kind)) throw new Failure(422, "Неизвестный вид записи", null);
        JSONObject current = target.startsWith("local:") ? null : account.records.get(target);
        if (!target.startsWith("local:") && current == null) throw new Failure(404, "Запись не найдена в кабинете", null);
        if (current != null && !current.getString("version").equals(base))
            throw new Failure(409, "Запись изменилась в кабинете", current);
        if (current != null && !kind.equals(current.getString("kind")))
            throw new Failure(422, "Вид записи не совпадает", null);
        account.changedAt = Instant.now().toString();
        if (data.optBoolean("deleteDraft") || data.optBoolean("deletePhoto")) {
            if (current == null) throw new Failure(404, "Запись не найдена в кабинете", null);
            account.records.remove(target);
            return ok(new JSONObject().put("ok", true).put("deleted", target));
        }
        for (String reference : new String[]{"clientId", "orderId", "meetingId"}) {
            String linked = data.optString(reference);
            if (!linked.isEmpty() && !account.records.containsKey(linked))
                throw new Failure(422, "Связанная запись не найдена", null);
        }
        JSONObject next = current == null ? new JSONObject() : new JSONObject(current.getJSONObject("data").toString());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            next.put(key, data.get(key));
        }
        boolean preserve = next.optBoolean("preserveReceived");
        next.remove("preserveReceived");
        if (next.has("appendNotes")) {
            String old = current == null ? "" : current.getJSONObject("data").optString("notes");
            next.put("notes", old.isEmpty() ? next.getString("appendNotes") : old + "\n\n" + next.getString("appendNotes"));
            next.remove("appendNotes");
        }
        String id = current != null ? target : newId(account, kind, data);
        JSONObject record = new JSONObject().put("id", id).put("kind", kind).put("version", hex()).put("data", next);
        if ("meeting".equals(kind)) meeting(current, record, next);
        account.records.put(id, record);
        JSONObject reply = new JSONObject().put("ok", true).put("record", record);
        if ("payment".equals(kind) || "order".equals(kind)) paid(account, next.optString("orderId", id));
        if ("adjustment".equals(kind)) reply.put("related", adjust(account, record));
        if ("order".equals(kind) && preserve) reply.put("related", new JSONArray().put(keepReceipt(account, record)));
        return ok(reply);
    }

    /** A meeting with a time gets a new appointment; without one it keeps the current one. */
    private void meeting(JSONObject current, JSONObject record, JSONObject data) throws Exception {
        String version = current == null ? "" : current.optString("appointmentVersion");
        if (data.has("time")) {
            if (current != null && !version.isEmpty() && !version.equals(data.optString("appointmentVersion")))
                throw new Failure(409, "Время встречи изменилось в кабинете", current);
            record.put("appointment", new JSONObject().put("date", data.getString("date"))
                    .put("time", data.getString("time")).put("timezone", data.optString("timezone", "Europe/Moscow")))
                    .put("appointmentVersion", hex()).put("durationMinutes", 60);
        } else if (current != null && current.has("appointment")) {
            record.put("appointment", current.get("appointment")).put("appointmentVersion", version)
                    .put("durationMinutes", current.optInt("durationMinutes", 60));
        }
        for (String key : new String[]{"time", "timezone", "appointmentVersion", "requireFreeSlot"}) data.remove(key);
        if (current != null) for (String key : new String[]{"guestIds", "confirmedGuestIds"})
            if (current.has(key)) record.put(key, current.get(key));
    }

    /** Sets an order's paid and remaining from its payments and adjustment refunds. */
    private void paid(Account account, String orderId) throws Exception {
        JSONObject order = account.records.get(orderId);
        if (order == null || !"order".equals(order.getString("kind"))) return;
        long paid = 0;
        for (JSONObject record : account.records.values()) {
            JSONObject data = record.getJSONObject("data");
            if (!orderId.equals(data.optString("orderId"))) continue;
            if ("payment".equals(record.getString("kind"))) paid += cents(data.getString("amount"));
            if ("adjustment".equals(record.getString("kind"))) paid -= data.optLong("refundCents");
        }
        JSONObject data = order.getJSONObject("data");
        data.put("paid", rubles(paid)).put("remaining", rubles(Math.max(0, cents(data.optString("amount", "0")) - paid)));
        order.put("version", hex());
    }

    /** Applies a return or exchange to its order and the order's receipt. */
    private JSONArray adjust(Account account, JSONObject record) throws Exception {
        JSONObject data = record.getJSONObject("data");
        JSONObject basis = data.getJSONObject("basis");
        String orderId = data.getString("orderId");
        JSONArray lines = basis.getJSONArray("items");
        int line = data.getInt("line"), returned = data.getInt("quantity");
        JSONObject removed = lines.getJSONObject(line);
        JSONObject added = data.optJSONObject("replacement");
        long gross = 0;
        for (int i = 0; i < lines.length(); i++)
            gross += lines.getJSONObject(i).getLong("priceCents") * lines.getJSONObject(i).getInt("quantity");
        long credit = returned * removed.getLong("priceCents");
        long discount = basis.getLong("discountCents");
        long discountCredit = gross == 0 ? 0 : BigDecimal.valueOf(credit * discount)
                .divide(BigDecimal.valueOf(gross), 0, RoundingMode.HALF_UP).longValueExact();
        long amount = basis.getLong("amountCents") - credit + discountCredit;
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject source = lines.getJSONObject(i);
            int quantity = source.getInt("quantity") - (i == line ? returned : 0);
            if (quantity > 0) items.put(new JSONObject().put("name", source.getString("name"))
                    .put("quantity", quantity).put("price", rubles(source.getLong("priceCents"))));
        }
        if (added != null) {
            amount += added.getInt("quantity") * added.getLong("priceCents");
            items.put(new JSONObject().put("name", added.getString("name")).put("quantity", added.getInt("quantity"))
                    .put("price", rubles(added.getLong("priceCents"))));
        }
        data.put("refundCents", Math.max(0, basis.getLong("paidCents") - amount));
        JSONObject order = account.records.get(orderId);
        order.getJSONObject("data").put("amount", rubles(amount)).put("discount", rubles(discount - discountCredit))
                .put("items", items);
        paid(account, orderId);
        JSONArray related = new JSONArray().put(order);
        JSONObject receipt = account.records.get("receipt:" + number(orderId));
        if (receipt != null) {
            JSONArray stored = receipt.getJSONObject("data").getJSONArray("items");
            JSONObject item = stored.optJSONObject(line);
            if (item != null && removed.getString("name").equals(item.optString("name"))) {
                int left = item.getInt("quantity") - returned;
                if (left == 0) stored.remove(line);
                else item.put("quantity", left).put("receivedQuantity", Math.max(0, item.optInt("receivedQuantity") - returned));
            }
            if (added != null) stored.put(new JSONObject().put("key", "exchange-" + number(record.getString("id")))
                    .put("name", added.getString("name")).put("quantity", added.getInt("quantity")).put("receivedQuantity", 0));
            receipt.put("version", hex());
            related.put(receipt);
        }
        return related;
    }

    /** An order edit that keeps what was received resizes, or opens, the order's receipt. */
    private JSONObject keepReceipt(Account account, JSONObject order) throws Exception {
        String id = "receipt:" + number(order.getString("id"));
        JSONArray items = order.getJSONObject("data").optJSONArray("items");
        JSONObject receipt = account.records.get(id);
        if (receipt == null) {
            JSONArray lines = new JSONArray();
            for (int i = 0; items != null && i < items.length(); i++)
                lines.put(new JSONObject().put("key", "line-" + (i + 1)).put("name", items.getJSONObject(i).getString("name"))
                        .put("quantity", items.getJSONObject(i).getInt("quantity")).put("receivedQuantity", 0));
            receipt = new JSONObject().put("id", id).put("kind", "receipt").put("data", new JSONObject()
                    .put("orderId", order.getString("id")).put("date", order.getJSONObject("data").optString("date"))
                    .put("items", lines));
            account.records.put(id, receipt);
        } else {
            JSONArray lines = receipt.getJSONObject("data").getJSONArray("items");
            for (int i = 0; items != null && i < Math.min(items.length(), lines.length()); i++)
                lines.getJSONObject(i).put("quantity", items.getJSONObject(i).getInt("quantity"));
        }
        return receipt.put("version", hex());
    }

    private JSONObject offlineSnapshot(Account account) throws Exception {
        JSONObject meetings = new JSONObject();
        for (JSONObject record : account.records.values()) {
            if (!"meeting".equals(record.getString("kind"))) continue;
            JSONObject data = record.getJSONObject("data");
            JSONArray guests = new JSONArray();
            if (!data.optString("clientId").isEmpty()) guests.put(data.getString("clientId"));
            JSONArray more = record.optJSONArray("guestIds");
            for (int i = 0; more != null && i < more.length(); i++)
                if (!more.getString(i).equals(data.optString("clientId"))) guests.put(more.getString(i));
            meetings.put(record.getString("id"), new JSONObject().put("guests", guests)
                    .put("cancelled", "cancelled".equals(data.optString("status"))));
        }
        return new JSONObject().put("meetings", meetings).put("classes", new JSONArray(account.classes))
                .put("waitlist", new JSONArray(account.waitlist));
    }

    private Reply offlineItem(Account account, JSONObject item) throws Exception {
        boolean classRun = "class".equals(item.getString("kind"));
        if (!account.modules.contains(classRun ? "class_session" : "product_waitlist"))
            throw new Failure(403, TOOL_DISABLED, null);
        JSONObject saved;
        if (classRun) {
            JSONObject reaction = item.getJSONObject("reaction");
            String meeting = "meeting:" + item.getLong("meeting_id"), client = "client:" + reaction.getLong("client_id");
            if (!account.records.containsKey(meeting) || !account.records.containsKey(client))
                throw new Failure(422, "Встреча или участница не найдены", null);
            long version = 0;
            for (JSONObject old : account.classes)
                if (same(old, meeting, client, item.getString("name"), item.getString("shade"))) version = old.getLong("version");
            if (reaction.getLong("version") != version) throw new Failure(409, "Отметка уже изменена", null);
            account.classes.removeIf(old -> same(old, meeting, client, item.optString("name"), item.optString("shade")));
            saved = new JSONObject().put("meetingId", meeting).put("clientId", client).put("product", item.getString("name"))
                    .put("shade", item.getString("shade")).put("choice", reaction.getString("choice"))
                    .put("note", reaction.getString("note")).put("version", version + 1);
            account.classes.add(saved);
        } else {
            String client = "client:" + item.getLong("client_id");
            if (!account.records.containsKey(client)) throw new Failure(422, "Клиент не найден", null);
            saved = new JSONObject().put("id", "waitlist:" + account.next("waitlist")).put("clientId", client)
                    .put("product", item.getString("product")).put("shade", item.getString("shade"))
                    .put("note", item.getString("note")).put("status", "waiting");
            account.waitlist.add(saved);
        }
        return ok(new JSONObject().put("ok", true).put("id", item.getString("id")).put("item", saved));
    }

    private static boolean same(JSONObject item, String meeting, String client, String product, String shade) {
        return meeting.equals(item.optString("meetingId")) && client.equals(item.optString("clientId"))
                && product.trim().equalsIgnoreCase(item.optString("product").trim())
                && shade.trim().equalsIgnoreCase(item.optString("shade").trim());
    }

    private Reply plans(HttpExchange exchange, Account account, String method, String route, JSONObject body) throws Exception {
        if ("GET".equals(method) && "api/workspace".equals(route))
            return ok(new JSONObject().put("plans", new JSONArray(account.plans)));
        JSONObject item = null;
        if ("POST".equals(method) && "api/workspace/plans".equals(route)) {
            item = new JSONObject().put("id", (long) account.next("plan")).put("period", "week")
                    .put("start_day", LocalDate.now().toString()).put("title", "").put("body", "")
                    .put("status", "active").put("client_id", JSONObject.NULL);
            account.plans.add(item);
        } else if (route.matches("api/workspace/plans/[0-9]+")) {
            long id = Long.parseLong(number(route.replace('/', ':')));
            for (JSONObject plan : account.plans) if (plan.getLong("id") == id) item = plan;
            if (item == null) throw new Failure(404, "План не найден", null);
            if ("DELETE".equals(method)) {
                account.plans.remove(item);
                return ok(new JSONObject().put("ok", true));
            }
            if (!"PUT".equals(method)) return null;
            if (!item.getString("_version").equals(exchange.getRequestHeaders().getFirst("X-Beauty-Record-Version")))
                throw new Failure(409, "План изменился в кабинете. Откройте его снова.", null);
        } else return null;
        for (String field : new String[]{"period", "start_day", "title", "body", "status", "client_id"})
            if (body.has(field)) item.put(field, body.get(field));
        item.put("_version", hex());
        return ok(new JSONObject().put("ok", true).put("item", item));
    }

    private Object stored(Account account, String route) {
        Object value = account.store.get(route);
        return value == null ? new JSONArray() : value;
    }

    private JSONObject practice(Account account) throws Exception {
        JSONArray tasks = new JSONArray();
        for (JSONObject record : account.records.values()) {
            if (!"task".equals(record.getString("kind"))) continue;
            JSONObject data = record.getJSONObject("data");
            tasks.put(new JSONObject().put("id", Long.parseLong(number(record.getString("id"))))
                    .put("title", data.optString("title")).put("status", data.optString("status"))
                    .put("due_at", data.optString("date")).put("_version", record.getString("version"))
                    .put("notes", data.optString("notes")));
        }
        JSONObject materials = new JSONObject();
        for (String name : new String[]{"confirmations", "actions", "rehearsals", "reflections", "notes"})
            materials.put(name, stored(account, "api/practice/" + name));
        materials.put("monthly_reflections", stored(account, "api/practice/monthly-reflections"));
        return new JSONObject().put("tasks", tasks).put("practice_materials", materials);
    }

    private Reply report(Account account, String route) throws Exception {
        String from = route.replaceAll(".*from_day=([0-9-]{10}).*", "$1");
        String to = route.replaceAll(".*to_day=([0-9-]{10}).*", "$1");
        JSONArray rows = new JSONArray();
        StringBuilder csv = new StringBuilder("date,kind,title\r\n");
        for (JSONObject record : account.records.values()) {
            JSONObject data = record.getJSONObject("data");
            String date = data.optString("date");
            if (date.compareTo(from) < 0 || date.compareTo(to) > 0) continue;
            String title = data.optString("title", data.optString("name"));
            rows.put(new JSONObject().put("date", date).put("kind", record.getString("kind")).put("title", title));
            csv.append(date).append(',').append(record.getString("kind")).append(",\"")
                    .append(title.replace("\"", "\"\"")).append("\"\r\n");
        }
        if (route.startsWith("api/course/report/export"))
            return new Reply(200, csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv; charset=utf-8");
        return ok(new JSONObject().put("from", from).put("to", to).put("rows", rows));
    }

    private Reply gallery(Account account, String route) throws Exception {
        String[] parts = route.substring("workspace/api/file/kd-gallery-".length()).split("-");
        if (parts.length != 3 || !parts[0].equals(account.user.getString("id"))) throw new Failure(404, "Файл не найден", null);
        JSONObject photo = account.records.get("photo:gallery:" + parts[1] + ":" + parts[2]);
        if (photo == null) throw new Failure(404, "Файл не найден", null);
        byte[] content = Base64.getMimeDecoder().decode(photo.getJSONObject("data").getString("content"));
        boolean png = content.length > 3 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G';
        return new Reply(200, content, png ? "image/png" : "image/jpeg");
    }

    /** The other tool routes keep their JSON by route: POST adds to a list, PUT replaces, DELETE drops. */
    private Reply store(Account account, String method, String route, JSONObject body) throws Exception {
        switch (method) {
            case "GET":
                Object value = stored(account, route);
                return ok(value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("items", value));
            case "POST":
                Object list = stored(account, route);
                JSONArray items = list instanceof JSONArray ? (JSONArray) list : new JSONArray();
                JSONObject item = new JSONObject(body.toString());
                if (!item.has("id")) item.put("id", (long) account.next(route));
                account.store.put(route, items.put(item));
                return ok(new JSONObject().put("ok", true).put("item", item));
            case "PUT":
                account.store.put(route, body);
                return ok(new JSONObject().put("ok", true).put("item", body));
            case "DELETE":
                account.store.remove(route);
                return ok(new JSONObject().put("ok", true));
            default:
                throw new Failure(405, "Метод не поддерживается", null);
        }
    }

    private Reply release(HttpExchange exchange, String route) throws Exception {
        boolean owner = route.startsWith("workspace/owner-download/");
        String name = route.substring(route.lastIndexOf('/') + 1);
        if (owner && !"4".equals(session(exchange, true).user.getString("id")))
            throw new Failure(403, "Личные версии доступны только владельцу", null);
        if (!name.matches("latest\\.json|raldara-[0-9.]+\\.apk")) throw new Failure(404, "Файл не найден", null);
        File file = new File(owner ? new File(releases, "owner") : releases, name);
        if (!file.isFile()) {
            if (owner) return new Reply(204, null);
            throw new Failure(404, "Файл не найден", null);
        }
        return new Reply(200, Files.readAllBytes(file.toPath()), name.endsWith(".json")
                ? "application/json" : "application/vnd.android.package-archive");
    }
}
