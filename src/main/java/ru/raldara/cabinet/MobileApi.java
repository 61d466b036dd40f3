/*
 * Wraps every call to a JSON server under one base address. All requests go through the layered
 * open overloads. These add the session cookie and the account, idempotency and version headers,
 * write an optional JSON body, and turn any non-2xx status into an Error carrying the server's
 * message. login is the one call made without a session, and the session string it returns is what
 * every later call passes in. The helpers then read the body in different ways: json and toolJson
 * buffer one object, toolPhoto and toolReportCsv wrap bytes as Base64, and toolPractice,
 * toolMessage and snapshot stream with JsonReader to keep only chosen fields. Every helper
 * disconnects in finally.
 */
package ru.raldara.cabinet;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileApi {
    /**
     * Each path is appended to this string as it is, so "api/login" lands directly under it; paths
     * are written without a leading slash.
     */
    private static final String RELEASE = "https://cabinet.example/clients/";

    /**
     * A build for the tests or the start command points every call at BuildConfig.TEST_BASE_URL.
     */
    static String base() { return BuildConfig.TEST_BASE_URL.isEmpty() ? RELEASE : BuildConfig.TEST_BASE_URL; }
    /**
     * The method follows the body: a null body means GET, any other body means POST.
     */
    private static HttpURLConnection open(String path, String session, String account, JSONObject body) throws Exception {
        return open(path, session, account, body, body == null ? "GET" : "POST");
    }

    private static HttpURLConnection open(String path, String session, String account, JSONObject body, String method) throws Exception {
        // Empty strings mean "no header" in the full overload, so this sends neither an
        // idempotency key nor a record version.
        return open(path, session, account, body, method, "", "");
    }

    private static HttpURLConnection open(
            String path,
            String session,
            String account,
            JSONObject body,
            String method,
            String idempotency,
            String version) throws Exception {
        // With toolRead false, X-Beauty-Request is sent only when a body is present.
        return open(path, session, account, body, method, idempotency, version, false);
    }

    /**
     * Sends the request and returns a connection whose status is already known to be 2xx; the
     * caller owns it and must read the body and disconnect. session, account, idempotency and
     * version must be non-null, since isEmpty is called on each.
     */
    private static HttpURLConnection open(
            String path,
            String session,
            String account,
            JSONObject body,
            String method,
            String idempotency,
            String version,
            boolean toolRead) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        c.setUseCaches(false);
        // With redirects off, a 3xx reply falls into the non-2xx branch below and becomes an Error
        // rather than a request to another location.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12_000);
        c.setReadTimeout(35_000);
        c.setRequestProperty("Accept", "application/json");
        if (!session.isEmpty())
            c.setRequestProperty("Cookie", "beauty_session=" + session);
        // URLEncoder turns spaces into "+", which is then replaced with %20, so an account "a b"
        // is sent as "a%20b".
        if (!account.isEmpty())
            c.setRequestProperty("X-Beauty-Account",
                    URLEncoder.encode(account, "UTF-8").replace("+", "%20"));
        if (!idempotency.isEmpty())
            c.setRequestProperty("X-Beauty-Idempotency-Key", idempotency);
        if (!version.isEmpty())
            c.setRequestProperty("X-Beauty-Record-Version", version);
        // The marker header goes with every request that has a body and with all tool reads, but
        // not with other body-less requests.
        if (body != null || toolRead)
            c.setRequestProperty("X-Beauty-Request", "1");
        try {
            if (body != null) {
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // The announced length is the UTF-8 byte count, not the character count; Cyrillic
                // letters take two bytes each, so the string length would be too short.
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            // This sends the request if it has not gone yet and blocks until the status arrives,
            // bounded by the 12 s connect and 35 s read timeouts.
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                JSONObject error = new JSONObject();
                try (InputStream err = c.getErrorStream()) {
                    // The error body is capped at 8 MiB. If it is absent, too large or not a JSON
                    // object, the exception is dropped and the empty object stays, so Error falls
                    // back to its generic text.
                    if (err != null) error = new JSONObject(new String(read(err, 8 * 1024 * 1024),
                            StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
                // This is the nested Error class below, not java.lang.Error, so the catch just
                // after also catches it and disconnects before rethrowing.
                throw new Error(code, error);
            }
            return c;
        } catch (Exception e) {
            // Any failure, including the Error thrown above, closes the connection here; on
            // success the caller must do this.
            c.disconnect();
            throw e;
        }
    }

    /** Reads the whole stream, failing once it would exceed {@code maximum} bytes. */
    static byte[] read(InputStream input, int maximum) throws IOException {
        if (input == null) throw new IOException("Не удалось открыть файл");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16_384];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Written as maximum - read rather than size + read so the sum cannot overflow int.
            // With maximum 16384, 10000 bytes held and 8000 just read, 10000 > 8384 throws. A
            // total of exactly maximum is accepted.
            if (out.size() > maximum - read)
                throw new IOException("Превышен допустимый размер файла");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Non-2xx server response with its message and optional current record. */
    static final class Error extends Exception {
        final int status; final JSONObject record;
        /**
         * record is null unless the body holds a "record" object; with the empty object from open,
         * both message and record fall back.
         */
        Error(int status, JSONObject body) { super(detail(status, body)); this.status = status; this.record = body.optJSONObject("record"); }
        private static String detail(int status, JSONObject body) {
            // "detail" wins whenever that key exists, even if "error" is also present.
            Object value = body.opt(body.has("detail") ? "detail" : "error");
            if (value instanceof String s && s.length() < 500) return s;
            // Only a String under 500 characters is used verbatim. Any other value gives the
            // fallback: 422 gets the field-check text, while for example 500 gets the generic text
            // ending in 500.
            return status == 422 ? "Проверьте значения полей записи" : "Сервер вернул ошибку " + status;
        }
    }
    /**
     * session is the 64-character hex value taken from the cookie; access may be null when the
     * response lacks it.
     */
    static final class Login {
        final String session; final JSONObject user; final JSONObject access;
        Login(String session, JSONObject user, JSONObject access) { this.session = session; this.user = user; this.access = access; }
    }

    /**
     * Posts the credentials with no session or account, then takes the session from the Set-Cookie
     * headers rather than from the JSON body.
     */
    static Login login(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        HttpURLConnection connection = open("api/login", "", "", body);
        try (InputStream stream = connection.getInputStream()) {
            // The login response is capped at 16 KiB and must be a JSON object.
            JSONObject response = new JSONObject(new String(read(stream, 16 * 1024), StandardCharsets.UTF_8));
            String session = "";
            for (Map.Entry<String, List<String>> header
                    : connection.getHeaderFields().entrySet()) {
                // Header names are compared ignoring case; the null key that HttpURLConnection
                // uses for the status line never matches.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    // Only the name=value part before the first ";" is kept, so attributes such as
                    // Path or HttpOnly are dropped.
                    String cookie = value.split(";", 2)[0].trim();
                    // Only exactly 64 lowercase hex characters are accepted, and if several
                    // cookies match, the last one wins.
                    if (cookie.matches("beauty_session=[a-f0-9]{64}"))
                        session = cookie.substring("beauty_session=".length());
                }
            }
            // A 2xx reply without a matching cookie still counts as a failed login.
            if (session.isEmpty()) throw new IOException("Сервер не подтвердил сессию");
            // user is required, since getJSONObject throws if it is missing, while access is
            // optional.
            return new Login(session, response.getJSONObject("user"),
                    response.optJSONObject("access"));
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject post(String path, String session, String account, JSONObject body) throws Exception {
        return json("POST", path, session, account, body);
    }

    static JSONObject json(String method, String path, String session, String account, JSONObject body) throws Exception {
        return json(method, path, session, account, body, "", "");
    }

    static JSONObject json(
            String method,
            String path,
            String session,
            String account,
            JSONObject body,
            String idempotency,
            String version) throws Exception {
        // The method is used as given, so POST with a null body sends no body and no
        // X-Beauty-Request header.
        HttpURLConnection connection = open(path, session, account, body, method,
                idempotency, version);
        try (InputStream stream = connection.getInputStream()) {
            // Capped at 9 MiB; the body must be a JSON object, because a top-level array makes the
            // JSONObject constructor throw.
            return new JSONObject(new String(read(stream, 9 * 1024 * 1024), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject toolJson(
            String method,
            String path,
            String session,
            String account,
            JSONObject body,
            String idempotency,
            String version) throws Exception {
        // Same as json except that toolRead is true, which adds X-Beauty-Request even to GET
        // requests.
        HttpURLConnection connection = open(path, session, account, body, method,
                idempotency, version, true);
        try (InputStream stream = connection.getInputStream()) {
            return new JSONObject(new String(read(stream, 9 * 1024 * 1024), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject toolPhoto(String path, String session, String account) throws Exception {
        HttpURLConnection connection = open(path, session, account, null, "GET", "",
                "", true);
        try (InputStream stream = connection.getInputStream()) {
            // The comparison is exact, so a type with parameters such as "image/png; charset=..."
            // is rejected, unlike the CSV check below.
            String mime = connection.getContentType();
            if (!"image/jpeg".equals(mime) && !"image/png".equals(mime)
                    && !"image/webp".equals(mime))
                throw Cabinet.problem("Формат фотографии не поддерживается.");
            // Capped at 5 MiB; NO_WRAP keeps the Base64 text on one line with no line breaks.
            byte[] content = read(stream, Cabinet.PHOTO_LIMIT);
            return new JSONObject()
                    .put("ok", true)
                    .put("mime", mime)
                    .put("content", Base64.encodeToString(content, Base64.NO_WRAP));
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject toolReportCsv(
            String path,
            String session,
            String account,
            String filename) throws Exception {
        HttpURLConnection connection = open(path, session, account, null, "GET", "",
                "", true);
        try (InputStream stream = connection.getInputStream()) {
            String declared = connection.getContentType();
            // Parameters after ";" are stripped and case is ignored, so "Text/CSV; charset=utf-8"
            // passes.
            if (declared == null || !"text/csv".equalsIgnoreCase(
                    declared.split(";", 2)[0].trim()))
                throw Cabinet.problem("Сервер не вернул таблицу CSV.");
            byte[] content = read(stream, ToolApi.FILE_LIMIT);
            return new JSONObject()
                    .put("filename", filename)
                    .put("content",
                            Base64.encodeToString(content, Base64.NO_WRAP));
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject toolPractice(String path, String session, String account) throws Exception {
        HttpURLConnection connection = open(path, session, account, null, "GET", "",
                "", true);
        // Streaming keeps only the listed fields in memory, and no byte cap applies on this path.
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
            JSONArray allTasks = new JSONArray();
            JSONObject practice = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if ("tasks".equals(field)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        JSONObject task = new JSONObject();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            // Only these five task keys are copied; every other value is skipped
                            // without being built.
                            if ("id".equals(key) || "title".equals(key)
                                    || "status".equals(key) || "due_at".equals(key)
                                    || "_version".equals(key))
                                task.put(key, value(reader));
                            else reader.skipValue();
                        }
                        reader.endObject();
                        // Filtering has to wait until the whole document is read, because "tasks"
                        // may come before or after "practice_materials".
                        allTasks.put(task);
                    }
                    reader.endArray();
                } else if ("practice_materials".equals(field)) {
                    practice = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        switch (key) {
                            case "weekly_stats", "monthly_stats",
                                    "confirmations", "actions", "rehearsals",
                                    "reflections", "monthly_reflections", "notes",
                                    "handouts", "transfers",
                                    "certificate_versions", "certificate_transfers",
                                    "catalog", "certificate_state_events",
                                    "sync_note" -> practice.put(key, value(reader));
                            default -> reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else reader.skipValue();
            }
            reader.endObject();
            // A missing practice object is an error, but a missing "tasks" field only leaves
            // allTasks empty.
            if (practice == null) throw new IOException("Сервер не вернул данные практики.");
            // Keep only tasks referenced by practice actions.
            JSONArray actions = practice.getJSONArray("actions");
            // getJSONArray throws if practice has no "actions", and every action must carry a
            // numeric task_id.
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < actions.length(); i++)
                ids.add(actions.getJSONObject(i).getLong("task_id"));
            JSONArray tasks = new JSONArray();
            for (int i = 0; i < allTasks.length(); i++) {
                JSONObject task = allTasks.getJSONObject(i);
                // With actions naming task_id 3 and 7 and tasks 3, 5 and 7, only 3 and 7 are kept,
                // in their original order. A task without an id throws here.
                if (ids.contains(task.getLong("id"))) tasks.put(task);
            }
            return new JSONObject().put("practice_materials", practice).put("tasks", tasks);
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject toolMessage(String path, String session, String account,
            String requestedId) throws Exception {
        HttpURLConnection connection = open(path, session, account, null, "GET", "",
                "", true);
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Fields before "records" are skipped, and only the first "records" field is ever
            // scanned.
            reader.beginObject();
            while (reader.hasNext()) {
                if (!"records".equals(reader.nextName())) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // The cast throws ClassCastException if an array element is not an object.
                    JSONObject record = (JSONObject) value(reader);
                    // The first record whose id text equals requestedId and whose kind is
                    // "message" is returned at once, and the rest of the stream is left unread.
                    if (requestedId.equals(record.optString("id"))
                            && "message".equals(record.optString("kind")))
                        return new JSONObject().put("item", record);
                }
                reader.endArray();
                // When nothing matches, item is JSON null, unlike a missing records field, which
                // throws below.
                return new JSONObject().put("item", JSONObject.NULL);
            }
            // Reached only when the top-level object ends without a "records" field.
            throw new IOException("Сервер не вернул список записей.");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Recursively consumes the value at the reader's position and returns it as org.json types.
     * Integer text becomes Long and anything else Double, so "42" gives 42L and "1.5" and "1e3"
     * give 1.5 and 1000.0. The default branch catches the name and end tokens, which are not
     * values.
     */
    private static Object value(JsonReader reader) throws Exception {
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), value(reader));
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(value(reader));
                reader.endArray();
                yield array;
            }
            case STRING -> reader.nextString();
            case NUMBER -> {
                // nextString on a NUMBER token returns the literal text, so nothing is rounded
                // before choosing between Long and Double; integers beyond the long range fall
                // through to Double.
                String raw = reader.nextString();
                try { yield Long.valueOf(raw); }
                catch (NumberFormatException ignored) { yield Double.valueOf(raw); }
            }
            case BOOLEAN -> reader.nextBoolean();
            case NULL -> { reader.nextNull(); yield JSONObject.NULL; }
            default -> throw new IOException("Некорректный ответ сервера");
        };
    }

    static JSONObject offlineToolsSnapshot(String path, String session,
            String account) throws Exception {
        // A plain GET, so no X-Beauty-Request header is sent.
        HttpURLConnection connection = open(path, session, account, null);
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
            Object value = value(reader);
            // The body must be exactly one object with nothing after it; trailing content is
            // rejected.
            if (!(value instanceof JSONObject object)
                    || reader.peek() != JsonToken.END_DOCUMENT)
                throw new IOException("Некорректный ответ сервера");
            return object;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Records are handed to sink one at a time instead of being collected, and only the four
     * listed top-level fields are returned. If sink.put throws, the read stops and the exception
     * propagates, leaving the sink with the records it already received.
     */
    static JSONObject snapshot(String session, String account, RecordSink sink) throws Exception {
        HttpURLConnection connection = open("mobile-api/state?features=review144",
                session, account, null);
        try (JsonReader r = new JsonReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            JSONObject out = new JSONObject();
            r.beginObject();
            boolean recordsSeen = false;
            while (r.hasNext()) {
                String field = r.nextName();
                if ("records".equals(field)) {
                    // A second "records" field is rejected, so no record can reach the sink twice
                    // through it.
                    if (recordsSeen)
                        throw new IOException("Сервер повторил список записей");
                    recordsSeen = true;
                    r.beginArray();
                    while (r.hasNext()) sink.put((JSONObject) value(r));
                    r.endArray();
                } else if ("user".equals(field) || "backupAt".equals(field)
                        || "orderQuantityEdits".equals(field)
                        || "contactState".equals(field))
                    out.put(field, value(r));
                else r.skipValue();
            }
            r.endObject();
            // "records" must be present, even if empty, and nothing may follow the object. Records
            // already passed to sink stay there when this throws.
            if (!recordsSeen || r.peek() != JsonToken.END_DOCUMENT)
                throw new IOException("Неполный ответ сервера");
            return out;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An implementation may throw any exception, which aborts the snapshot that is feeding it.
     */
    interface RecordSink { void put(JSONObject record) throws Exception; }
}
