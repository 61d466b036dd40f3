/*
 * Keeps an on-device store of cabinet records: server copies, plus a numbered queue of local
 * operations that have not been sent yet. Reads go through materialize, which lays the queued
 * operations over the server rows. Writes check the user's input against that merged view, add a
 * queue entry with the next "sequence" number, and call afterWrite. sync then takes a server
 * snapshot and sends the ready operations one at a time through nextOperation and wire. It records
 * each confirmed version as a token and each local id as an alias, keeps rejected operations as
 * conflicts for resolve, and finally confirms a backup. One shared instance and the "meta/profile"
 * row, which holds the user, session, counters and flags, connect all these steps.
 */
package ru.raldara.cabinet;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves the whole application, so every caller shares its db, its flags and its
 * listener.
 */
final class Cabinet {
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. photoBounds rejects empty content and anything larger
     * than this before any decoding.
     */
    static final int PHOTO_LIMIT = 5 * 1024 * 1024;
    /**
     * Each executor runs its tasks one at a time in submission order. autoSync hands sync to NET,
     * so automatic syncs never overlap on that thread.
     */
    static final ExecutorService LOCAL = Executors.newSingleThreadExecutor();
    static final ExecutorService NET = Executors.newSingleThreadExecutor();
    static final ExecutorService PHOTO = Executors.newSingleThreadExecutor();
    /**
     * Whitelist of record kinds. enqueueSave rejects a request of any other kind, and compact
     * rejects a server record of any other kind. Record ids must begin with the kind followed by a
     * colon, for example "client:…".
     */
    static final Set<String> KINDS = new HashSet<>(Arrays.asList(
            "client", "task", "reminder", "meeting", "order", "payment",
            "sample", "draft", "photo", "receipt", "handout", "outcome",
            "adjustment"));
    /**
     * Created lazily under the class lock by instance(Context) and never reset in the shown code.
     */
    private static Cabinet instance;
    final Vault db;
    final Context context;
    /**
     * Set by sync with compareAndSet, so a second call made while one is running returns at once
     * instead of sending the queue twice. state and syncInProgress report it.
     */
    final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * Merges autoSync requests so that at most one sync task waits on NET. The task clears the
     * flag as soon as it starts, so a write made during a running sync can still schedule one more
     * pass.
     */
    final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * Read once into a local variable in changed, so a listener swapped from another thread cannot
     * become null between the check and the call.
     */
    volatile Runnable listener;

    /**
     * The application context is stored rather than the caller's context, so the long-lived
     * instance does not keep an Activity alive. If the Vault constructor throws, instance stays
     * null and the next call tries again.
     */
    static synchronized Cabinet instance(Context context) throws Exception {
        if (instance == null) instance = new Cabinet(context.getApplicationContext());
        return instance;
    }

    /**
     * Reports false before any instance exists, so asking does not create one.
     */
    static synchronized boolean syncInProgress() {
        return instance != null && instance.syncing.get();
    }

    private Cabinet(Context context) throws Exception {
        this.context = context;
        db = new Vault(context);
    }

    static String uuid() { return UUID.randomUUID().toString(); }
    static String now() { return Instant.now().toString(); }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers can compare strings
     * without null checks. Non-string values are converted to text by optString.
     */
    static String str(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    /**
     * Deep copy through a text round trip. It is used wherever a stored row or a request is about
     * to be edited, so the original object is left unchanged.
     */
    static JSONObject cloneJson(JSONObject source) throws Exception {
        return new JSONObject(source.toString());
    }

    static IllegalArgumentException problem(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Maps failures to user-facing text. Connection, timeout and TLS failures give the offline
     * notice. Other IOExceptions give the read-failure text, except ProtocolException, which falls
     * through to the generic text. API errors and problem() messages are shown as they are.
     * SSLException is itself an IOException, so the first check has to come before the IOException
     * check.
     */
    static String message(Exception exception) {
        if (exception instanceof UnknownHostException || exception instanceof ConnectException || exception instanceof SocketTimeoutException || exception instanceof SSLException)
            return "Нет соединения с сервером. Записи сохранены на устройстве.";
        if (exception instanceof IOException && !(exception instanceof ProtocolException))
            return "Не удалось прочитать файл или получить полный ответ сервера";
        if (exception instanceof MobileApi.Error || exception instanceof IllegalArgumentException)
            return exception.getMessage();
        return "Не удалось завершить операцию. Повторите попытку.";
    }

    void changed() {
        Runnable callback = listener;
        if (callback != null) callback.run();
    }

    /**
     * Online means an active network that reports the INTERNET capability. When there is no active
     * network, the capabilities lookup returns null and the result is offline.
     */
    boolean connected() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * A single row, "meta/profile", holds the user, session, sequence counter, sync errors, backup
     * ids and settings. A missing row reads as an empty object, so a fresh install sees defaults:
     * empty strings, false and zero.
     */
    JSONObject meta() throws Exception {
        JSONObject value = db.get("meta", "profile");
        return value == null ? new JSONObject() : value;
    }

    void setMeta(JSONObject meta) throws Exception {
        db.put("meta", "profile", meta);
    }

    static String email(JSONObject meta) {
        return str(meta.optJSONObject("user"), "email");
    }

    /**
     * Signed in means the stored user has a non-empty email. Every profile-bound write calls this
     * first.
     */
    void requireProfile(JSONObject meta) {
        if (email(meta).isEmpty()) throw problem("Сначала войдите в кабинет");
    }

    /**
     * An empty profileId only requires a signed-in user. A non-empty one must also equal the
     * stored user id, so a screen opened under a previous account cannot write into the current
     * one.
     */
    void verifyProfile(JSONObject meta, String profileId) {
        requireProfile(meta);
        if (!profileId.isEmpty() && !profileId.equals(str(meta.optJSONObject("user"), "id")))
            throw problem("Аккаунт изменился");
    }

    /**
     * sync writes an alias once the server has accepted a record created under a "local:" id;
     * after that the local id resolves to the server id, for example "local:…" to "client:42".
     * Non-local ids, and local ids without an alias yet, are returned unchanged.
     */
    String canonical(String target) throws Exception {
        if (target.startsWith("local:")) {
            JSONObject alias = db.get("alias", target);
            if (alias != null) return alias.getString("id");
        }
        return target;
    }

    /**
     * Rewrites the four reference fields of the given object in place to their canonical ids.
     * Empty fields are left alone.
     */
    private void mapRefs(JSONObject data) throws Exception {
        for (String key : new String[]{"clientId", "orderId", "meetingId", "referrerId"}) {
            String target = str(data, key);
            if (!target.isEmpty()) data.put(key, canonical(data.getString(key)));
        }
    }

    /**
     * Queue keys are 19-digit zero-padded sequence numbers, so comparing them as strings matches
     * the order of enqueueing. For example "…009" sorts before "…010", which canMerge relies on
     * when it compares keys.
     */
    private List<JSONObject> queue() throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (String key : db.ids("queue")) result.add(db.get("queue", key));
        return result;
    }

    private Map<String, JSONObject> materialize() throws Exception {
        return materialize(false);
    }

    // Server records with the queued local changes laid over them.
    private Map<String, JSONObject> materialize(boolean resolveAdjustments) throws Exception {
        // Insertion order is kept: server rows first, in the order db.ids gives them, then records
        // that exist only in the queue, appended as their first operation is applied.
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        // Only filled when adjustments are resolved: it holds the clientKey of every adjustment
        // already stored from the server. A queued adjustment whose target is in this set is
        // skipped below, so it is not applied twice.
        Set<String> adjusted = new HashSet<>();
        for (String key : db.ids("server")) {
            JSONObject row = db.get("server", key);
            rows.put(key, row);
            if (resolveAdjustments && "adjustment".equals(str(row, "kind"))) {
                adjusted.add(str(row.optJSONObject("data"), "clientKey"));
            }
        }
        // Operations are applied in queue order. A later operation on the same target replaces the
        // earlier projection, so the view shows the latest local intent.
        for (JSONObject operation : queue()) {
            String target = canonical(operation.getString("target"));
            // A queued delete hides the record, but only while it has not failed. A delete the
            // server rejected leaves the record visible next to its conflict.
            if (operation.optBoolean("deleteDraft") || operation.optBoolean("deletePhoto")) {
                if (!operation.has("error")) rows.remove(target);
                continue;
            }
            JSONObject data = operation.getJSONObject("data");
            mapRefs(data);
            JSONObject current = rows.get(target);
            // The projected row's version is "pending:" followed by the operation id. Writers copy
            // this as their baseVersion, and resolvedVersion turns it into the server's version
            // once a token for that operation exists.
            JSONObject projected = new JSONObject()
                    .put("kind", operation.getString("kind")).put("id", target)
                    .put("version", "pending:" + operation.getString("id")).put("data", data);
            // A failed adjustment, or one the server already has, is dropped from the view. Any
            // other adjustment is passed to OrderAdjustment.project along with the rows built so
            // far.
            if (resolveAdjustments && "adjustment".equals(str(operation, "kind"))) {
                if (operation.has("error") || adjusted.contains(target)) continue;
                OrderAdjustment.project(projected, rows);
            }
            // A client edit that leaves out directoryRole or referrerId inherits them from the row
            // it overrides, so saving a form without those fields does not blank them in the view.
            if (current != null && "client".equals(str(operation, "kind"))) {
                JSONObject currentData = current.getJSONObject("data");
                JSONObject merged = cloneJson(data);
                for (String key : new String[]{"directoryRole", "referrerId"})
                    if (!merged.has(key) && currentData.has(key)) merged.put(key, currentData.get(key));
                projected.put("data", merged);
            }
            // The paid amount shown for an order comes from the prior row: its confirmedPaid if it
            // has one; else nothing if that row is itself pending; else the server's data.paid.
            // Remaining becomes amount minus paid, in cents, floored at zero. Example: 100000
            // amount cents minus 30000 paid cents gives 70000 cents, formatted by rubles(); a paid
            // value above the amount gives rubles(0).
            if ("order".equals(str(operation, "kind")) && current != null) {
                String remembered = current.has("confirmedPaid") ? str(current, "confirmedPaid")
                        : str(current, "version").startsWith("pending:") ? ""
                        : str(current.getJSONObject("data"), "paid");
                if (!remembered.isEmpty()) {
                    projected.put("confirmedPaid", remembered);
                    data.put("paid", remembered);
                    if (!str(data, "amount").isEmpty()) data.put("remaining",
                            AutomationWrites.rubles(Math.max(0L, AutomationWrites.cents(str(data, "amount")) -
                                    AutomationWrites.cents(remembered))));
                }
                // The operation's own openingCents wins. Otherwise the value carries forward from
                // the row being overridden, so it survives later edits in the chain.
                if (operation.has("openingCents")) projected.put("openingCents", operation.getLong("openingCents"));
                else if (current.has("openingCents")) projected.put("openingCents", current.getLong("openingCents"));
                // Only an order edit flagged preserveReceived that has not failed resizes the
                // pending receipt; it uses the new items and the operation id.
                if (operation.optBoolean("preserveReceived") && !operation.has("error"))
                    AutomationWrites.resizePendingReceipt(target, data.getJSONArray("items"),
                            operation.getString("id"), rows);
            }
            // Meeting appointments live beside data, not in it. An operation with a time builds a
            // new appointment from date, time and timezone, gives it a pending appointmentVersion,
            // and removes those keys from data. Without a time, the current appointment and
            // version carry over. requireFreeSlot never appears in the view.
            if ("meeting".equals(str(operation, "kind"))) {
                JSONObject appointment = current == null ? null : current.optJSONObject("appointment");
                String version = str(current, "appointmentVersion");
                boolean schedule = data.has("time");
                data.remove("requireFreeSlot");
                if (schedule) {
                    appointment = new JSONObject().put("date", str(data, "date"))
                            .put("time", str(data, "time")).put("timezone", str(data, "timezone"));
                    version = "pending:" + operation.getString("id");
                    for (String key : new String[]{"time", "timezone", "appointmentVersion"}) data.remove(key);
                }
                // The appointment is shown only while its date equals the meeting's date, so a
                // date changed without a new time drops the stale slot. durationMinutes comes from
                // the prior row, or 60 for a new meeting.
                if (appointment != null && str(appointment, "date").equals(str(data, "date"))) {
                    projected.put("appointment", appointment)
                            .put("durationMinutes", current == null ? 60 : current.optInt("durationMinutes", 60));
                }
                projected.put("appointmentVersion", version);
                // Guest lists carry over only while the meeting keeps the same client. Confirmed
                // guests also need the operation not to reschedule and the date to stay the same.
                if (current != null && str(current.optJSONObject("data"), "clientId")
                        .equals(str(data, "clientId"))) {
                    projected.put("guestIds", current.optJSONArray("guestIds"));
                    if (!schedule && str(current.optJSONObject("data"), "date").equals(str(data, "date")))
                        projected.put("confirmedGuestIds", current.optJSONArray("confirmedGuestIds"));
                }
            }
            rows.put(target, projected);
        }
        return rows;
    }

    /**
     * Hides the internal blob key at the top level of the given object and replaces it with a
     * hasContent flag. Conflict payloads pass an operation's data object here.
     */
    private static JSONObject display(JSONObject row) throws Exception {
        JSONObject copy = cloneJson(row);
        if (copy.remove("_photoKey") != null) copy.put("hasContent", true);
        return copy;
    }

    /**
     * Same hiding, but inside data. When DailyBrief gives a timing that has a time, it also adds
     * the due moment in the device zone. Example: due 10:00 in a UTC+3 zone, on a device set to
     * UTC, gives localTime "07:00", plus the same instant as dueMillis.
     */
    private static JSONObject publicRecord(JSONObject row) throws Exception {
        JSONObject copy = cloneJson(row);
        JSONObject data = copy.getJSONObject("data");
        if (data.remove("_photoKey") != null) data.put("hasContent", true);
        JSONObject timing = DailyBrief.timing(row);
        if (timing != null && !str(timing, "time").isEmpty()) {
            ZonedDateTime due = DailyBrief.due(timing);
            if (due != null) {
                ZonedDateTime local = due.withZoneSameInstant(ZoneId.systemDefault());
                copy.put("localDate", local.toLocalDate().toString())
                        .put("localTime", local.toLocalTime().toString())
                        .put("dueMillis", due.toInstant().toEpochMilli());
            }
        }
        return copy;
    }

    /**
     * Builds everything the UI needs within one db.tx call: the merged records, the failed
     * operations as conflicts, aliases, the editor list, offline-tool status, connectivity, and
     * sync and settings flags. Expired voice drafts for the signed-in owner are cleared first.
     */
    JSONObject state() throws Exception {
        return db.tx(() -> {
            JSONObject meta = meta();
            String owner = str(meta.optJSONObject("user"), "id");
            if (!owner.isEmpty()) GigaVoiceDraft.expire(db, owner);
            JSONArray records = new JSONArray();
            JSONArray conflicts = new JSONArray();
            Map<String, JSONObject> materialized = materialize();
            for (JSONObject row : materialized.values()) records.put(publicRecord(row));
            List<JSONObject> queue = queue();
            for (JSONObject operation : queue) {
                // Only failed operations become conflicts. server is JSON null when no server copy
                // was stored with the failure. fields is added only when canMerge allows a
                // field-by-field merge, which also ensures server is present.
                if (operation.has("error")) {
                    JSONObject conflict = new JSONObject().put("id", operation.getString("id"))
                            .put("target", canonical(operation.getString("target")))
                            .put("kind", operation.getString("kind"))
                            .put("data", display(operation.getJSONObject("data")))
                            .put("error", operation.getString("error"));
                    if (operation.optBoolean("deleteDraft")) conflict.put("deleteDraft", true);
                    if (operation.optBoolean("deletePhoto")) conflict.put("deletePhoto", true);
                    JSONObject server = operation.optJSONObject("server");
                    conflict.put("server", server == null ? JSONObject.NULL : publicRecord(server));
                    if (canMerge(operation, queue))
                        conflict.put("fields", FieldMerge.changes(operation.getJSONObject("baseData"),
                                operation.getJSONObject("data"), server.getJSONObject("data")));
                    conflicts.put(conflict);
                }
            }
            JSONObject aliases = new JSONObject();
            for (String key : db.ids("alias")) aliases.put(key, canonical(key));
            JSONArray editors = editorList(meta);
            JSONObject offline = OfflineTools.status(this);
            return new JSONObject().put("ok", true).put("records", records)
                    .put("user", meta.optJSONObject("user") == null ? JSONObject.NULL : meta.getJSONObject("user"))
                    .put("demo", false)
                    .put("pending", queue.size() + offline.getInt("pending") + offline.getInt("conflicts")).put("offlineTools", offline)
                    .put("conflicts", conflicts).put("online", connected()).put("syncing", syncing.get())
                    .put("voiceInstalled", VoiceNote.installed(context))
                    .put("widgetNames", meta.optBoolean("widgetNames"))
                    .put("authRequired", meta.optBoolean("authRequired"))
                    .put("lastSync", str(meta, "lastSync")).put("backupAt", str(meta, "backupAt"))
                    .put("backupPending", !str(meta, "backupId").isEmpty())
                    .put("lastError", str(meta, "error")).put("aliases", aliases)
                    .put("notifications", Reminders.allowed(context))
                    .put("delivery", Reminders.deliveryStatus(context))
                    .put("briefEnabled", meta.optBoolean("briefEnabled"))
                    .put("briefTime", meta.optString("briefTime", "09:00"))
                    .put("briefRows", DailyBrief.forDay(materialized.values(), LocalDate.now()).ids)
                    .put("editor", editors.length() == 0 ? JSONObject.NULL : editors.getJSONObject(0))
                    .put("editors", editors).put("contactState", meta.optJSONObject("contactState"));
        });
    }

    /**
     * The time must be 24-hour HH:MM with two-digit hours, so "9:00" and "24:00" are rejected
     * before anything is written.
     */
    void setBrief(JSONObject request) throws Exception {
        String time = request.getString("time");
        if (!time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))
            throw problem("Укажите время сводки");
        boolean enabled = request.getBoolean("enabled");
        db.tx(() -> {
            JSONObject meta = meta();
            verifyProfile(meta, request.getString("profileId"));
            // Enabling the brief, or changing its time, sets the first day it applies. Example: at
            // 10:15, "09:00" has already passed today, so it starts tomorrow; "10:15" is not
            // before now, so it starts today.
            if (enabled && (!meta.optBoolean("briefEnabled") || !time.equals(str(meta, "briefTime")))) {
                LocalTime now = LocalTime.now().withSecond(0).withNano(0);
                meta.put("briefFrom", LocalTime.parse(time).isBefore(now)
                        ? LocalDate.now().plusDays(1).toString() : LocalDate.now().toString());
            }
            setMeta(meta.put("briefEnabled", enabled).put("briefTime", time));
            return null;
        });
        // Runs only after the db.tx call has returned, so the reminder update reads the new
        // settings.
        Reminders.updateAsync(this);
        changed();
    }

    // Salted hash, so the same photo is stored as one blob.
    private String photoKey(byte[] content) throws Exception {
        // The salt is created once per device and kept in "meta/salt". The same bytes therefore
        // always give the same key on this device, while the key differs from a plain SHA-256 of
        // the photo.
        JSONObject salt = db.get("meta", "salt");
        if (salt == null) {
            salt = new JSONObject().put("value", uuid());
            db.put("meta", "salt", salt);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt.getString("value").getBytes(StandardCharsets.UTF_8));
        // A 32-byte digest in URL-safe base64 without padding or line breaks gives a 43-character
        // key that can also serve as a storage id.
        return Base64.encodeToString(digest.digest(content), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Reads only the image header. A header that cannot be decoded leaves the dimensions
     * non-positive and is rejected. The pixel count is multiplied as a long so large sides cannot
     * overflow: 4000×4000 = 16,000,000 passes, while 4001×4000 fails. Only JPEG, PNG and WebP are
     * accepted.
     */
    static BitmapFactory.Options photoBounds(byte[] content) {
        if (content.length == 0 || content.length > PHOTO_LIMIT)
            throw problem("Выберите фото размером до 5 МБ");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(content, 0, content.length, options);
        if (options.outWidth < 1 || options.outHeight < 1
                || (long) options.outWidth * options.outHeight > 16_000_000L
                || !("image/jpeg".equals(options.outMimeType)
                || "image/png".equals(options.outMimeType)
                || "image/webp".equals(options.outMimeType)))
            throw problem("Выберите фото JPEG, PNG или WebP до 16 мегапикселей");
        return options;
    }

    /**
     * Checks the image, stores its bytes under the content key only if that key is new, and
     * replaces the inline content with "_photoKey". Two records with the same photo share one
     * blob.
     */
    private JSONObject attach(JSONObject data, byte[] content) throws Exception {
        photoBounds(content);
        String key = photoKey(content);
        if (!db.has("blobs", key)) db.putBytes("blobs", key, content);
        data.remove("content");
        return data.put("_photoKey", key);
    }

    /**
     * Checks a record arriving from the server before it is stored: the kind must be known, the id
     * must start with the kind and be at most 180 characters, and the version must be non-empty.
     * Any "_photoKey" the server sent is discarded. Photo content is decoded into a local blob and
     * replaced by its key. The same object is changed and returned.
     */
    private JSONObject compact(JSONObject source) throws Exception {
        String kind = source.getString("kind");
        if (!KINDS.contains(kind) || source.getString("id").length() > 180
                || !source.getString("id").startsWith(kind + ":")
                || str(source, "version").isEmpty())
            throw problem("Сервер прислал некорректную запись");
        JSONObject data = source.getJSONObject("data");
        data.remove("_photoKey");
        if ("photo".equals(kind)) attach(data, Base64.decode(data.getString("content"), Base64.DEFAULT));
        return source;
    }

    /**
     * Only the lookup and the blob read happen inside db.tx; decoding and resizing run after it.
     * The stored bytes are checked again with photoBounds before use.
     */
    JSONObject showPhoto(String target, boolean maximum) throws Exception {
        byte[] stored = db.tx(() -> {
            JSONObject record = materialize().get(canonical(target));
            if (record == null || !"photo".equals(str(record, "kind")))
                throw problem("Фотография не найдена");
            return db.bytes("blobs", record.getJSONObject("data").getString("_photoKey"));
        });
        if (stored == null) throw problem("Фотография недоступна");
        BitmapFactory.Options bounds = photoBounds(stored);
        String contentType = bounds.outMimeType;
        if (maximum) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int size = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / size > 512) size *= 2;
            options.inSampleSize = size;
            Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length, options);
            if (bitmap == null) throw problem("Не удалось прочитать фотографию");
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)) throw problem("Не удалось прочитать фотографию");
                stored = output.toByteArray();
                contentType = "image/jpeg";
            } finally {
                bitmap.recycle();
            }
        }
        return new JSONObject().put("ok", true).put("mime", contentType)
                .put("content", Base64.encodeToString(stored, Base64.NO_WRAP));
    }

    /**
     * The current editor always comes first. Stored entries follow, except those whose target
     * resolves to the same record, so an entry stored under a local id and one under its server id
     * never both appear. With no current editor, the stored list is returned, or an empty one.
     */
    private JSONArray editorList(JSONObject meta) throws Exception {
        JSONArray original = meta.optJSONArray("editors");
        JSONObject current = meta.optJSONObject("editor");
        if (current == null) return original == null ? new JSONArray() : original;
        JSONArray result = new JSONArray().put(current);
        String currentTarget = canonical(str(current, "target"));
        if (original != null) for (int index = 0; index < original.length(); index++) {
            JSONObject item = original.getJSONObject(index);
            if (!currentTarget.equals(canonical(str(item, "target")))) result.put(item);
        }
        return result;
    }

    /**
     * Puts the given editor first and drops every other entry for the same canonical target. A
     * null editor just removes that target. "editor" becomes the new first entry, or null when the
     * list is empty. Only meta is changed; the caller has to setMeta.
     */
    private JSONArray updateEditors(JSONObject meta, String target, JSONObject editor) throws Exception {
        JSONArray source = editorList(meta), result = new JSONArray();
        String normalized = canonical(target);
        if (editor != null) result.put(editor);
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            if (!normalized.equals(canonical(str(item, "target")))) result.put(item);
        }
        meta.put("editors", result).put("editor", result.optJSONObject(0));
        return result;
    }

    /**
     * Without a target, the target is taken from the request or from the first stored editor. With
     * a request, its own target must resolve to the same record, so one draft's state cannot be
     * filed under another.
     */
    JSONObject saveEditor(JSONObject request, String profileId, String target) throws Exception {
        return db.tx(() -> {
            JSONObject meta = meta();
            verifyProfile(meta, profileId);
            String value = target;
            if (value.isEmpty()) {
                JSONObject current = request == null ? editorList(meta).optJSONObject(0) : request;
                value = str(current, "target");
            }
            if (request != null && (value.isEmpty()
                    || !canonical(value).equals(canonical(str(request, "target")))))
                throw problem("Черновик не выбран");
            JSONArray editors = updateEditors(meta, value, request);
            setMeta(meta);
            return new JSONObject().put("ok", true).put("editors", editors);
        });
    }

    private String resolvedVersion(String expected, String target) throws Exception {
        return resolvedVersion(expected, target, "version");
    }

    // Replaces a pending version with the one the server confirmed for that operation.
    private String resolvedVersion(String expected, String target, String field) throws Exception {
        // Tokens are keyed by operation id, which is the text after the 8-character "pending:"
        // prefix. A token answers for its own target, and for version lookups also for the order
        // or receipt that its adjustment or receipt-preserving save updated. Example: "pending:A"
        // with a token for client:7 at v9 gives v9 for client:7. With no matching token, the
        // pending value is returned and nextOperation keeps waiting.
        if (expected.startsWith("pending:")) {
            JSONObject token = db.get("token", expected.substring(8));
            if (token != null) {
                String canonical = canonical(target);
                if (canonical.equals(token.getString("target")))
                    return str(token, field);
                if ("version".equals(field) && canonical.equals(str(token, "orderTarget")))
                    return str(token, "orderVersion");
                if ("version".equals(field) && canonical.equals(str(token, "receiptTarget")))
                    return str(token, "receiptVersion");
            }
        }
        return expected;
    }

    /**
     * Queues a draft deletion only when the draft is visible, has no failed operation, and the
     * caller saw its current version. The title is kept so a later conflict can name the draft.
     * The draft's editor entry is removed in the same db.tx call.
     */
    void deleteDraft(JSONObject request) throws Exception {
        db.tx(() -> {
            JSONObject meta = meta();
            String profileId = request.getString("profileId");
            if (profileId.isEmpty()) throw problem("Откройте свой кабинет");
            verifyProfile(meta, profileId);
            String target = canonical(request.getString("target"));
            Map<String, JSONObject> records = materialize();
            JSONObject record = records.get(target);
            if (record == null || !"draft".equals(str(record, "kind")))
                throw problem("Черновик больше недоступен");
            for (JSONObject operation : queue()) if (operation.has("error") && target.equals(canonical(operation.getString("target")))) {
                throw problem("Проверьте конфликт этого черновика в разделе «Синхронизация».");
            }
            String baseVersion = resolvedVersion(request.getString("baseVersion"), target);
            if (!baseVersion.equals(record.getString("version"))) throw problem("Черновик изменился. Откройте его ещё раз.");
            // The queue key is the next sequence number padded to 19 digits, and meta's counter is
            // raised within the same db.tx call. Two writes that both commit therefore get
            // distinct, ordered keys.
            String key = String.format(Locale.ROOT, "%019d", meta.optLong("sequence") + 1);
            JSONObject operation = new JSONObject().put("key", key).put("id", uuid())
                    .put("kind", "draft").put("target", target).put("baseVersion", baseVersion)
                    .put("deleteDraft", true).put("data", new JSONObject()
                    .put("title", str(record.getJSONObject("data"), "title")));
            db.put("queue", key, operation);
            meta.put("sequence", meta.optLong("sequence") + 1);
            updateEditors(meta, target, null);
            setMeta(meta);
            return null;
        });
        afterWrite();
    }

    /**
     * A photo deletion needs a well-formed photo id, a 64-hex-digit server version equal to the
     * caller's, and no queued operation at all for that photo. The delete is therefore always
     * based on a settled server copy.
     */
    void deletePhoto(JSONObject request) throws Exception {
        db.tx(() -> {
            JSONObject meta = meta();
            String profileId = request.getString("profileId");
            if (profileId.isEmpty()) throw problem("Откройте свой кабинет");
            verifyProfile(meta, profileId);
            String target = canonical(request.getString("target"));
            JSONObject record = materialize().get(target);
            if (!target.matches("photo:(portrait|profile|gallery):[1-9][0-9]{0,11}:[0-5]")
                    || !"photo".equals(str(record, "kind")))
                throw problem("Фотография уже недоступна.");
            String version = str(record, "version");
            if (!version.matches("[a-f0-9]{64}") || !version.equals(request.getString("baseVersion")))
                throw problem("Фото изменилось. Откройте карточку и выберите снимок заново.");
            for (JSONObject operation : queue()) if (target.equals(canonical(operation.getString("target")))) {
                throw problem("Проверьте изменения этого фото в разделе «Синхронизация».");
            }
            String key = String.format(Locale.ROOT, "%019d", meta.optLong("sequence") + 1);
            JSONObject operation = new JSONObject().put("key", key).put("id", uuid())
                    .put("kind", "photo").put("target", target)
                    .put("baseVersion", version).put("deletePhoto", true)
                    .put("data", new JSONObject().put("title", "Удаление фото"));
            db.put("queue", key, operation);
            setMeta(meta.put("sequence", meta.optLong("sequence") + 1));
            return null;
        });
        afterWrite();
    }

    /**
     * automationId is removed so a plain save never takes the automation branches of enqueueSave;
     * those are reserved for automationSave.
     */
    String save(JSONObject request, byte[] content) throws Exception {
        request.remove("automationId");
        String target = db.tx(() -> enqueueSave(request, content, "", ""));
        afterWrite();
        return target;
    }

    /**
     * Shared validation and enqueue step for every record write. It runs inside the caller's db.tx
     * call and returns the canonical target. appendedNotes and requiresMeeting are only passed by
     * the voice-outcome path, where they become appendNotes and requiresMeeting on the operation.
     */
    private String enqueueSave(JSONObject request, byte[] content,
                               String appendedNotes, String requiresMeeting) throws Exception {
        JSONObject meta = meta();
        verifyProfile(meta, str(request, "profileId"));
        String kind = request.getString("kind");
        if (!KINDS.contains(kind)) throw problem("Неизвестный вид записи");
        String target = str(request, "target").trim();
        String baseVersion;
        // A blank target gets a fresh "local:" UUID. A target is valid either as a well-formed
        // local UUID or as an id that starts with this kind and has at most 180 characters.
        target = canonical(target.isEmpty() ? "local:" + uuid() : target);
        if (!target.matches("local:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                && (!target.startsWith(kind + ":") || target.length() > 180))
            throw problem("Некорректный номер записи");
        Map<String, JSONObject> records = materialize(request.has("automationId"));
        JSONObject current = records.get(target);
        // This is an optimistic check. The caller's baseVersion, pending or confirmed, has to
        // match what the view shows now, otherwise the edit is refused as stale. A record missing
        // from the view can only be created, which means an empty base version and a local target.
        baseVersion = resolvedVersion(str(request, "baseVersion"), target);
        if (current != null && (!kind.equals(current.getString("kind"))
                || !baseVersion.equals(current.getString("version"))))
            throw problem("Запись изменилась. Откройте её ещё раз, чтобы сохранить правки.");
        if (current == null && (!baseVersion.isEmpty() || !target.startsWith("local:")))
            throw problem("Запись больше недоступна");
        JSONObject data = cloneJson(request.getJSONObject("data"));
        data.remove("_photoKey");
        data.remove("hasContent");
        mapRefs(data);
        // Rescheduling requires the caller's appointmentVersion, once resolved, to match the
        // current one. The timezone falls back to the current appointment's zone, and
        // confirmedZone then defaults to Europe/Moscow. A missing time makes confirmedZone throw.
        if ("meeting".equals(kind) && (data.has("time") || data.has("timezone") || data.has("appointmentVersion"))) {
            String currentAppointment = str(current, "appointmentVersion");
            if (data.has("appointmentVersion") && !currentAppointment.equals(
                    resolvedVersion(str(data, "appointmentVersion"), target, "appointmentVersion")))
                throw problem("Время встречи изменилось. Откройте её ещё раз, чтобы перенести.");
            String day = requiredDay(str(data, "date"));
            String time = str(data, "time");
            String timezone = str(data, "timezone");
            if (timezone.isEmpty()) timezone = str(current == null ? null
                    : current.optJSONObject("appointment"), "timezone");
            data.put("timezone", confirmedZone(day, time, timezone));
            // The current appointmentVersion is stored, not the caller's. wire resolves it when
            // sending and refuses to send while it is still pending.
            data.put("appointmentVersion", currentAppointment);
        }
        // A new photo needs content. Edits without new content keep the existing blob key, so
        // metadata can change without re-uploading.
        if ("photo".equals(kind)) {
            if (content != null) attach(data, content);
            else if (current != null) data.put("_photoKey",
                    current.getJSONObject("data").getString("_photoKey"));
            else throw problem("Выберите фотографию");
        }
        // Checked after mapRefs, so a reference to a local record that has since been synced still
        // resolves through its alias.
        for (String key : new String[]{"clientId", "orderId"}) {
            String linked = str(data, key);
            if (!linked.isEmpty() && !records.containsKey(linked))
                throw problem("Связанная запись больше недоступна");
        }
        if ("client".equals(kind) && !str(data, "referrerId").isEmpty()) {
            String referrerId = str(data, "referrerId");
            if (referrerId.equals(target)) throw problem("Клиент не может рекомендовать самого себя");
            // An unchanged referrer is accepted even if it has left the view. A new referrer must
            // be visible in the view.
            if ((current == null || !referrerId.equals(str(current.getJSONObject("data"), "referrerId")))
                    && !records.containsKey(referrerId)) throw problem("Выберите рекомендателя из своей базы");
        }
        // An automation write reuses its own id as the operation id. Tokens and the
        // "automation-results" entry then line up with it, and replays map back to the same
        // pending version.
        String automationId = request.optString("automationId", uuid());
        String key = String.format(Locale.ROOT, "%019d", meta.optLong("sequence") + 1);
        JSONObject operation = new JSONObject().put("key", key)
                .put("id", automationId)
                .put("target", target).put("kind", kind).put("baseVersion", baseVersion).put("data", data);
        // For automation edits of orders and clients, only the fields whose values differ from the
        // current row are listed, and wire sends just those. Example: old {name:A, phone:1} and
        // new {name:A, phone:2} give ["phone"].
        if (request.has("automationId") && current != null
                && ("order".equals(kind) || "client".equals(kind))) {
            JSONArray changed = new JSONArray();
            JSONObject old = current.getJSONObject("data");
            Iterator<String> fields = data.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                if (!AutomationWrites.sameValue(old.opt(field), data.opt(field))) changed.put(field);
            }
            operation.put("wireFields", changed);
        }
        if (request.optBoolean("preserveReceived")) operation.put("preserveReceived", true);
        if (request.has("openingCents")) operation.put("openingCents", request.getLong("openingCents"));
        if (!appendedNotes.isEmpty()) operation.put("appendNotes", appendedNotes);
        if (!requiresMeeting.isEmpty()) operation.put("requiresMeeting", requiresMeeting);
        // Client edits keep the data they were based on. A 409 conflict can then offer a field
        // merge, and rebaseChildren can carry follow-up edits forward.
        if (current != null && "client".equals(kind)) operation.put("baseData", current.getJSONObject("data"));
        db.put("queue", key, operation);
        meta.put("sequence", meta.optLong("sequence") + 1);
        updateEditors(meta, target, null);
        setMeta(meta);
        return target;
    }

    private void automationProfile(JSONObject request) throws Exception {
        String profileId = str(request, "profileId");
        if (profileId.isEmpty()) throw problem("Откройте свой кабинет");
        verifyProfile(meta(), profileId);
    }

    /**
     * Same merged view as state, with adjustments resolved and photos left out, plus today's date
     * and the device zone id.
     */
    JSONObject automationState(JSONObject request) throws Exception {
        return db.tx(() -> {
            automationProfile(request);
            JSONArray records = new JSONArray();
            for (JSONObject row : materialize(true).values())
                if (!"photo".equals(str(row, "kind"))) records.put(publicRecord(row));
            JSONObject aliases = new JSONObject();
            for (String key : db.ids("alias")) aliases.put(key, canonical(key));
            return new JSONObject().put("ok", true).put("records", records)
                    .put("aliases", aliases).put("today", LocalDate.now().toString())
                    .put("timezone", ZoneId.systemDefault().getId());
        });
    }

    /**
     * A small key-value journal per profile, kept in its own store. Keys must be 1 to 512
     * characters; other methods are rejected.
     */
    JSONObject automationStorage(JSONObject request) throws Exception {
        return db.tx(() -> {
            automationProfile(request);
            String key = request.getString("key");
            String method = request.getString("method");
            if (key.isEmpty() || key.length() > 512) throw problem("Неверный ключ журнала");
            String store = "automation-journal:" + request.getString("profileId");
            switch (method) {
                case "getItem":
                    JSONObject row = db.get(store, key);
                    return new JSONObject().put("ok", true).put("value",
                            row == null ? JSONObject.NULL : row.getString("value"));
                case "setItem":
                    db.put(store, key, new JSONObject().put("value", request.getString("value")));
                    return new JSONObject().put("ok", true);
                case "removeItem":
                    db.delete(store, key);
                    return new JSONObject().put("ok", true);
                default:
                    throw problem("Неизвестная операция журнала");
            }
        });
    }

    /**
     * Idempotent per automation id. The signature of the normalized input is stored with the
     * resulting record, so a replay with identical input returns that record, with its id,
     * references and version refreshed through aliases and tokens. A replay with different input
     * is refused.
     */
    JSONObject automationSave(JSONObject request) throws Exception {
        JSONObject response = db.tx(() -> {
            automationProfile(request);
            String automationId = str(request, "id");
            String profileId = request.getString("profileId");
            if (!automationId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
                throw problem("Неверный идентификатор поручения");
            String store = "automation-results:" + profileId;
            String kind = request.getString("kind");
            String inputTarget = str(request, "target");
            if (inputTarget.isEmpty()) inputTarget = "local:" + automationId;
            JSONObject normalizedInput = new JSONObject().put("kind", kind)
                    .put("target", inputTarget).put("baseVersion", str(request, "baseVersion"))
                    .put("data", request.getJSONObject("data"));
            String signature = AutomationWrites.signature(normalizedInput);
            JSONObject remembered = db.get(store, automationId);
            if (remembered != null) {
                if (!signature.equals(str(remembered, "signature")))
                    throw problem("Это поручение уже сохранено с другими данными");
                JSONObject saved = remembered.getJSONObject("record");
                saved.put("id", canonical(saved.getString("id")));
                mapRefs(saved.getJSONObject("data"));
                saved.put("version", resolvedVersion(saved.getString("version"), saved.getString("id")));
                return saved;
            }
            Map<String, JSONObject> records = materialize(true);
            JSONObject input = cloneJson(normalizedInput.getJSONObject("data"));
            mapRefs(input);
            String target = canonical(inputTarget);
            JSONObject current = records.get(target);
            // For clients and orders, the input is a partial patch laid over the current data, so
            // automation may send only the fields it changes.
            if (current != null && ("client".equals(kind) || "order".equals(kind))) {
                JSONObject mergedData = cloneJson(current.getJSONObject("data"));
                Iterator<String> fields = input.keys();
                while (fields.hasNext()) {
                    String field = fields.next();
                    mergedData.put(field, input.get(field));
                }
                input = mergedData;
            }
            // Any failed operation on this target, or on a client, order or meeting it links to,
            // blocks the write until the conflict is resolved.
            for (JSONObject operation : queue()) if (operation.has("error")) {
                String queued = canonical(operation.getString("target"));
                if (target.equals(queued) || queued.equals(str(input, "clientId"))
                        || queued.equals(str(input, "orderId")) || queued.equals(str(input, "meetingId")))
                    throw problem("Сначала разберите конфликт этой записи в синхронизации");
            }
            String orderTarget = "order".equals(kind) ? target : str(input, "orderId");
            // Validation reads the order's server copy, not its projected one.
            JSONObject order = orderTarget.isEmpty() ? null : db.get("server", orderTarget);
            AutomationWrites.validate(kind, target, input, records, order);
            if ("order".equals(kind) && current != null) {
                JSONObject oldData = current.getJSONObject("data");
                // Quantity edits are allowed only when the last snapshot reported
                // orderQuantityEdits; the operation is then flagged so received items are kept. A
                // changed installments value records the currently paid amount as openingCents.
                if (AutomationWrites.quantityEdited(oldData, input)) {
                    if (meta().optBoolean("orderQuantityEdits"))
                        normalizedInput.put("preserveReceived", true);
                    else throw problem("Сервер кабинета пока не поддерживает безопасное изменение количества. Правка не сохранена.");
                }
                if (input.has("installments") && !AutomationWrites.sameValue(
                        oldData.opt("installments"), input.opt("installments")))
                    normalizedInput.put("openingCents", AutomationWrites.paid(target, records, order));
            }
            normalizedInput.put("profileId", profileId).put("automationId", automationId).put("data", input);
            String key = enqueueSave(normalizedInput, null, "", "");
            // Read back through materialize, so the stored and returned record is exactly what the
            // view now shows, including the pending version.
            JSONObject record = publicRecord(materialize(true).get(key));
            db.put(store, automationId, new JSONObject().put("signature", signature)
                    .put("record", record));
            return record;
        });
        afterWrite();
        return new JSONObject().put("ok", true).put("record", response);
    }

    /**
     * Saves a voice-confirmed meeting outcome as up to three queued writes inside one db.tx call:
     * the note appended to the meeting, a sample, and a task. submissionId makes repeats harmless:
     * a repeat with the same signature returns the meeting without queueing again, while a repeat
     * with different content is refused.
     */
    String saveVoiceOutcome(JSONObject request) throws Exception {
        String target = db.tx(() -> {
            String profileId = str(request, "profileId");
            if (profileId.isEmpty()) throw problem("Откройте голосовую запись в своём кабинете");
            verifyProfile(meta(), profileId);
            String submissionId = str(request, "submissionId");
            String requestedMeeting = str(request, "meetingId");
            String baseVersion = str(request, "baseVersion");
            if (!submissionId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                    || requestedMeeting.isEmpty() || baseVersion.isEmpty())
                throw problem("Откройте встречу заново, чтобы подтвердить результат");
            String note = bounded(str(request, "note"), 0, 1000, "Запись о встрече");
            JSONObject sample = outcomePart(request, "sample", 600);
            JSONObject task = outcomePart(request, "task", 300);
            if (note.isEmpty() && sample == null && task == null)
                throw problem("Выберите, что сохранить после встречи");
            // The signature is SHA-256 over the JSON text of the submitted fields, so any change
            // to meeting, version, note, sample or task gives a different value.
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
                    new JSONObject().put("meetingId", requestedMeeting)
                            .put("baseVersion", baseVersion).put("note", note)
                            .put("sample", sample == null ? JSONObject.NULL : sample)
                            .put("task", task == null ? JSONObject.NULL : task)
                            .toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            JSONObject remembered = db.get("voice-outcomes", submissionId);
            String resolvedMeeting = canonical(requestedMeeting);
            if (remembered != null) {
                if (!signature.equals(str(remembered, "signature")))
                    throw problem("Откройте новое подтверждение для изменённого результата");
                return resolvedMeeting;
            }
            Map<String, JSONObject> records = materialize();
            JSONObject meeting = records.get(resolvedMeeting);
            if (!"meeting".equals(str(meeting, "kind"))) throw problem("Встреча больше недоступна");
            if (!resolvedVersion(baseVersion, resolvedMeeting).equals(str(meeting, "version")))
                throw problem("Встреча изменилась. Откройте её заново, чтобы сохранить результат.");
            JSONObject meetingData = cloneJson(meeting.getJSONObject("data"));
            if ("cancelled".equals(str(meetingData, "status")))
                throw problem("Для результата выберите активную или проведённую встречу");
            String clientId = canonical(str(meetingData, "clientId"));
            if (!"client".equals(str(records.get(clientId), "kind")))
                throw problem("Клиент встречи больше недоступен");
            // The meeting write carries the note separately as appendNotes, so wire can send only
            // the addition instead of overwriting notes edited elsewhere.
            if (!note.isEmpty()) {
                meetingData.put("notes", appendedNotes(str(meetingData, "notes"), note));
                enqueueSave(new JSONObject().put("profileId", profileId).put("kind", "meeting")
                        .put("target", resolvedMeeting).put("baseVersion", baseVersion)
                        .put("data", meetingData), null, note, "");
            }
            // The sample and task take their client from the meeting and require it through
            // requiresMeeting. nextOperation holds them while that meeting is local or blocked.
            if (sample != null) enqueueSave(new JSONObject().put("profileId", profileId)
                    .put("kind", "sample").put("data", sample.put("clientId", clientId)),
                    null, "", resolvedMeeting);
            if (task != null) enqueueSave(new JSONObject().put("profileId", profileId)
                    .put("kind", "task").put("data",
                    task.put("clientId", clientId).put("meetingId", resolvedMeeting)),
                    null, "", resolvedMeeting);
            db.put("voice-outcomes", submissionId, new JSONObject().put("signature", signature));
            return resolvedMeeting;
        });
        afterWrite();
        return target;
    }

    /**
     * isNull is also true for a missing key, so an absent part gives null. A present value that is
     * not an object is an error. Titles must be 2 to titleLimit code points. A task also gets
     * notes, "pending" status and an optional time with a checked zone.
     */
    private static JSONObject outcomePart(JSONObject source, String key, int titleLimit) throws Exception {
        if (source.isNull(key)) return null;
        JSONObject raw = source.optJSONObject(key);
        if (raw == null) throw problem("Уточните детали результата встречи");
        String date = requiredDay(str(raw, "date"));
        JSONObject data = new JSONObject().put("title",
                        bounded(str(raw, "title"), 2, titleLimit, "Название"))
                .put("date", date);
        if ("task".equals(key)) {
            String time = str(raw, "time");
            data.put("notes", bounded(str(raw, "notes"), 0, 2000, "Заметка к делу"))
                    .put("status", "pending");
            if (!time.isEmpty())
                data.put("time", time).put("timezone", confirmedZone(date, time, str(raw, "timezone")));
        }
        return data;
    }

    /**
     * Joins old notes and the addition with a blank line. The whole result must stay within 1 to
     * 1000 code points, so a long addition to long notes is refused.
     */
    private static String appendedNotes(String notes, String addition) {
        return bounded(notes.isEmpty() ? addition : notes + "\n\n" + addition,
                1, 1000, "Общая запись о встрече");
    }

    /**
     * Trims, then counts code points rather than UTF-16 units, so a character outside the Basic
     * Multilingual Plane counts as one toward the limits.
     */
    private static String bounded(String value, int min, int max, String field) {
        String result = value.trim();
        int length = result.codePointCount(0, result.length());
        if (length < min) throw problem(field + ": напишите хотя бы " + min + " символа");
        if (length > max) throw problem(field + ": максимум " + max + " символов");
        return result;
    }

    /**
     * Requires the yyyy-MM-dd form, a real calendar date, and a year from 2000 to 2100. For
     * example "2024-02-30" fails to parse and gets the same message.
     */
    static String requiredDay(String value) {
        try {
            if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                LocalDate date = LocalDate.parse(value);
                if (date.getYear() >= 2000 && date.getYear() <= 2100) return value;
            }
        } catch (DateTimeException ignored) {
        }
        throw problem("Выберите корректную дату от 2000 до 2100 года");
    }

    /**
     * An empty zone means Europe/Moscow. The zone id must be known, and the local time must have
     * exactly one valid offset. A time skipped by a clock change has zero offsets and one repeated
     * by a change has two, so both are refused. A bad date makes the parse throw, which also ends
     * in the error.
     */
    private static String confirmedZone(String day, String time, String requested) {
        if (!time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))
            throw problem("Укажите точное время ЧЧ:ММ");
        String timezone = requested.isEmpty() ? "Europe/Moscow" : requested;
        try {
            if (ZoneId.getAvailableZoneIds().contains(timezone) && ZoneId.of(timezone).getRules()
                    .getValidOffsets(LocalDateTime.parse(day + "T" + time)).size() == 1)
                return timezone;
        } catch (DateTimeException ignored) {
        }
        throw problem("Проверьте часовой пояс и выберите однозначное местное время");
    }

    /**
     * Called after each committed write: it refreshes the widget, schedules background sync,
     * updates reminders and tries an immediate sync when online.
     */
    void afterWrite() {
        TodayWidget.refreshAsync(this);
        SyncJob.soon(context);
        Reminders.updateAsync(this);
        autoSync();
    }

    /**
     * The server's user must have an id and an email, and the email must match the signed-in
     * address ignoring case. If a user is already stored, both its id and email must match too.
     */
    private void sameAccount(JSONObject meta, JSONObject user, String expectedEmail) {
        if (str(user, "id").isEmpty() || str(user, "email").isEmpty()
                || !str(user, "email").equalsIgnoreCase(expectedEmail))
            throw problem("Сервер прислал данные другого аккаунта");
        JSONObject current = meta.optJSONObject("user");
        if (current != null && (!str(current, "id").equals(str(user, "id"))
                || !str(current, "email").equalsIgnoreCase(str(user, "email"))))
            throw problem("На устройстве открыт другой аккаунт");
    }

    void sessionUnchanged(JSONObject meta, String expected) {
        if (!expected.equals(str(meta, "session")))
            throw problem("Аккаунт изменился во время синхронизации");
    }

    /**
     * Works in three steps, each in its own db.tx call: start a snapshot, stage the streamed
     * records, then promote. A record is staged only when its version, appointment,
     * appointmentVersion, guest lists or meetingId differ from the stored row; nested values are
     * compared as JSON text through str. The stage is dropped in every case, even when the
     * download fails.
     */
    private void snapshot(String session, String email, boolean replaceLocalData) throws Exception {
        db.tx(() -> {
            db.beginSnapshot();
            return null;
        });
        try {
            JSONObject result = MobileApi.snapshot(session, email, server -> db.tx(() -> {
                String target = server.getString("id");
                db.markSeen(target);
                JSONObject current = db.get("server", target);
                if (current == null || !current.getString("version").equals(server.getString("version"))
                        || !str(current, "appointment").equals(str(server, "appointment"))
                        || !str(current, "appointmentVersion").equals(str(server, "appointmentVersion"))
                        || !str(current, "guestIds").equals(str(server, "guestIds"))
                        || !str(current, "confirmedGuestIds").equals(str(server, "confirmedGuestIds"))
                        || !str(current.optJSONObject("data"), "meetingId").equals(
                        str(server.optJSONObject("data"), "meetingId")))
                    db.put("stage", target, compact(server));
                return null;
            }));
            db.tx(() -> {
                JSONObject updated = meta(), user = result.getJSONObject("user");
                sameAccount(updated, user, email);
                // At login the session is new, so it is not compared. In sync, a sign-out or
                // account switch that happened during the download stops the promotion.
                if (!replaceLocalData) sessionUnchanged(updated, session);
                db.promoteSnapshot();
                updated.put("user", user).put("session", session).put("authRequired", false)
                        .put("lastSync", now()).put("error", "")
                        .put("backupAt", str(result, "backupAt"))
                        .put("contactState", result.optJSONObject("contactState"))
                        .put("orderQuantityEdits", result.optBoolean("orderQuantityEdits"));
                // An account that has never been backed up, with nothing pending, gets a backupId,
                // so the next sync asks the server for a backup.
                if (str(updated, "backupAt").isEmpty() && str(updated, "backupId").isEmpty())
                    updated.put("backupId", uuid());
                setMeta(updated);
                collectBlobs();
                return null;
            });
        } finally {
            db.tx(() -> {
                db.drop("stage");
                return null;
            });
        }
    }

    /**
     * Keeps only the blobs referenced by server photo rows, by queued operation data, or by the
     * server copies saved with conflicts. All other blobs are deleted.
     */
    private void collectBlobs() throws Exception {
        Set<String> needed = new HashSet<>();
        for (String store : new String[]{"server", "queue"}) for (String key : db.ids(store)) {
            if ("server".equals(store) && !key.startsWith("photo:")) continue;
            JSONObject row = db.get(store, key);
            String photoKey = str(row.optJSONObject("data"), "_photoKey");
            if (!photoKey.isEmpty()) needed.add(photoKey);
            JSONObject server = row.optJSONObject("server");
            if (server != null) needed.add(str(server.optJSONObject("data"), "_photoKey"));
        }
        for (String key : db.ids("blobs")) if (!needed.contains(key)) db.delete("blobs", key);
    }

    /**
     * Lower-cases and trims the email. A different account already signed in on the device must
     * sign out first.
     */
    private String checkedAccount(String email) throws Exception {
        String account = email.trim().toLowerCase(Locale.ROOT);
        db.tx(() -> {
            String current = email(meta());
            if (!current.isEmpty() && !current.equalsIgnoreCase(account))
                throw problem("Сначала выйдите из текущего аккаунта");
            return null;
        });
        return account;
    }

    JSONObject recover(String email, String code, String password) throws Exception {
        String account = checkedAccount(email);
        if (!connected()) throw problem("Для восстановления подключитесь к интернету.");
        return MobileApi.post("api/recover", "", "", new JSONObject()
                .put("email", account).put("recovery_code", code.trim())
                .put("new_password", password));
    }

    /**
     * The server has to confirm the same email. Paused and retention-ended access stop the login
     * before any data is downloaded; a valid retention date is shown as dd.MM.yyyy. The snapshot
     * then replaces local data, followed by periodic sync and the usual refreshes.
     */
    void login(String email, String password) throws Exception {
        String account = checkedAccount(email);
        MobileApi.Login login = MobileApi.login(account, password);
        if (!str(login.user, "email").equalsIgnoreCase(account))
            throw problem("Сервер подтвердил другой аккаунт");
        String accessState = str(login.access, "state");
        if ("paused".equals(accessState)) {
            String until = str(login.access, "retention_until");
            if (until.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
                throw problem("Подписка на паузе. Копию базы можно скачать до "
                        + LocalDate.parse(until).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                        + " включительно. Откройте «Подписка и продление».");
            throw problem("Подписка на паузе. Откройте «Подписка и продление», чтобы скачать копию или продлить доступ.");
        }
        if ("retention_ended".equals(accessState))
            throw problem("Срок скачивания копии закончился. Продлить доступ можно через «Подписка и продление».");
        snapshot(login.session, account, true);
        if (connected()) GigaSpeech.prefetch(context, false);
        SyncJob.periodic(context);
        afterWrite();
        changed();
    }

    /**
     * Refuses while anything is unsynced or unbacked: queued operations, offline-tool changes, a
     * pending backup, or an open editor. A 401 from the server logout means the session had
     * already ended and is ignored.
     */
    void logout() throws Exception {
        JSONObject meta = db.tx(() -> {
            JSONObject stored = meta();
            if (!db.ids("queue").isEmpty() || OfflineTools.hasChanges(this)
                    || !str(stored, "backupId").isEmpty() || editorList(stored).length() > 0)
                throw problem("Сохраните открытый черновик и дождитесь синхронизации с резервной копией перед выходом");
            return stored;
        });
        if (!str(meta, "session").isEmpty() && connected()) {
            try {
                MobileApi.post("api/logout", str(meta, "session"), email(meta), new JSONObject());
            } catch (MobileApi.Error error) {
                if (error.status != 401) throw error;
            }
        }
        // The checks run again under the db lock because writes may have landed during the network
        // call. In that case the session is dropped and authRequired set, so the changes are kept
        // for the next sign-in instead of being cleared.
        synchronized (db) {
            JSONObject current = meta();
            if (!db.ids("queue").isEmpty() || OfflineTools.hasChanges(this)
                    || editorList(current).length() > 0 || !str(current, "backupId").isEmpty()) {
                current.put("authRequired", true).remove("session");
                db.tx(() -> {
                    setMeta(current);
                    return null;
                });
                throw problem("Появились новые изменения. Войдите снова для синхронизации.");
            }
            db.clearProfile();
            HandoutFile.cleanup(context, true);
        }
        TodayWidget.refreshAsync(this);
        SyncJob.cancel(context);
        context.getSystemService(NotificationManager.class).cancelAll();
        Reminders.updateAsync(this);
        changed();
    }

    // First queued operation that depends on nothing unsent or failed.
    private JSONObject nextOperation() throws Exception {
        // changed collects blocked targets as the queue is walked in order. An operation is
        // blocked if it failed, if an earlier operation on its target is blocked, if it refers to
        // a still-local or blocked record or meeting, or if its base version is still pending. A
        // blocked payment or adjustment also blocks its order, so later edits of that order wait
        // behind it.
        Set<String> changed = new HashSet<>();
        for (JSONObject item : queue()) {
            String target = canonical(item.getString("target"));
            JSONObject data = item.getJSONObject("data");
            boolean dependent = item.has("error") || changed.contains(target);
            for (String key : new String[]{"clientId", "orderId", "meetingId", "referrerId"}) {
                String referenced = canonical(str(data, key));
                if (referenced.startsWith("local:") || changed.contains(referenced)) dependent = true;
            }
            String requiredMeeting = canonical(str(item, "requiresMeeting"));
            if (requiredMeeting.startsWith("local:") || changed.contains(requiredMeeting))
                dependent = true;
            if (resolvedVersion(item.getString("baseVersion"), target).startsWith("pending:")) dependent = true;
            if (dependent) {
                changed.add(target);
                String orderTarget = canonical(str(data, "orderId"));
                if (!orderTarget.isEmpty() && ("payment".equals(str(item, "kind"))
                        || "adjustment".equals(str(item, "kind"))))
                    changed.add(orderTarget);
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Builds the request body. References are mapped, fields are cut to wireFields when listed,
     * and orders never send paid or remaining. A note addition replaces notes, and receipt items
     * are resolved against the server copy when the base version matches. Photos travel as base64,
     * and deletes send only their flag. A resolved conflict is sent under its new transportId.
     */
    private JSONObject wire(JSONObject item) throws Exception {
        JSONObject clientData = cloneJson(item.getJSONObject("data"));
        mapRefs(clientData);
        JSONArray selected = item.optJSONArray("wireFields");
        if (selected != null) {
            JSONObject picked = new JSONObject();
            for (int index = 0; index < selected.length(); index++) {
                String field = selected.getString(index);
                picked.put(field, clientData.opt(field));
            }
            clientData = picked;
        }
        if ("order".equals(str(item, "kind"))) {
            clientData.remove("paid");
            clientData.remove("remaining");
            if (item.optBoolean("preserveReceived")) clientData.put("preserveReceived", true);
        }
        if (item.has("appendNotes")) {
            clientData.remove("notes");
            clientData.put("appendNotes", item.getString("appendNotes"));
        }
        String target = canonical(item.getString("target"));
        String baseVersion = resolvedVersion(item.getString("baseVersion"), target);
        if ("receipt".equals(str(item, "kind")) && clientData.has("items")) {
            JSONObject base = db.get("server", target);
            if (base != null && baseVersion.equals(str(base, "version")))
                OrderAdjustment.resolveReceiptKeys(clientData.getJSONArray("items"), base);
        }
        // The appointment version must be confirmed before sending. While the previous reschedule
        // is still unconfirmed, this throws and the sync attempt ends.
        if (clientData.has("appointmentVersion")) {
            String resolved = resolvedVersion(str(clientData, "appointmentVersion"), target,
                    "appointmentVersion");
            if (resolved.startsWith("pending:")) throw problem("Предыдущее изменение времени ещё не передано");
            clientData.put("appointmentVersion", resolved);
        }
        byte[] photo = null;
        if (item.optBoolean("deletePhoto")) clientData = new JSONObject().put("deletePhoto", true);
        else if ("photo".equals(str(item, "kind"))) {
            photo = db.bytes("blobs", clientData.getString("_photoKey"));
            if (photo == null) throw problem("Файл фотографии недоступен");
            clientData.remove("_photoKey");
            clientData.put("content", Base64.encodeToString(photo, Base64.NO_WRAP));
        }
        if (item.optBoolean("deleteDraft")) clientData = new JSONObject().put("deleteDraft", true);
        return new JSONObject().put("id", item.optString("transportId", item.getString("id")))
                .put("target", target).put("kind", item.getString("kind"))
                .put("baseVersion", baseVersion).put("data", clientData);
    }

    /**
     * Only one sync runs at a time. It returns quietly when no one is signed in, when auth is
     * required, or when there is no session. The order is fixed: snapshot, send ready operations
     * one by one, snapshot again if anything changed, offline tools, then backup confirmation.
     * Each step checks that the session has not changed.
     */
    void sync() throws Exception {
        if (!syncing.compareAndSet(false, true)) return;
        String session = "";
        Exception failure = null;
        try {
            try {
                JSONObject initial = db.tx(this::meta);
                session = str(initial, "session");
                String email = email(initial);
                if (email.isEmpty() || initial.optBoolean("authRequired") || session.isEmpty()) return;
                if (!connected()) throw problem("Устройство без связи. Записи сохранены на телефоне.");
                String acceptedSession = session;
                GigaSpeech.prefetch(context, false);
                snapshot(acceptedSession, email, false);
                boolean dataChanged = false;
                JSONObject operation;
                while ((operation = db.tx(this::nextOperation)) != null) {
                    JSONObject held = operation;
                    JSONObject payload = db.tx(() -> wire(held));
                    try {
                        // Each operation is read, sent and recorded separately. A crash between
                        // steps leaves it queued, and it is sent again on the next run.
                        JSONObject response = MobileApi.post("mobile-api/apply", acceptedSession, email, payload);
                        db.tx(() -> {
                            JSONObject updated = meta();
                            sessionUnchanged(updated, acceptedSession);
                            // A delete counts only when the server echoes the deleted id, and that
                            // id must have the operation's kind prefix. Then the server row and
                            // queue entry go, unreferenced blobs are collected after a photo
                            // delete, and a new backup is requested.
                            if (held.optBoolean("deleteDraft") || held.optBoolean("deletePhoto")) {
                                String deleted = payload.getString("target");
                                if (!deleted.startsWith(str(held, "kind") + ":")
                                        || !deleted.equals(str(response, "deleted")))
                                    throw problem("Сервер не подтвердил удаление выбранной записи");
                                db.delete("server", deleted);
                                db.delete("queue", held.getString("key"));
                                if (held.optBoolean("deletePhoto")) collectBlobs();
                                updated.put("backupId", uuid());
                                setMeta(updated);
                                return null;
                            }
                            // The returned record must have the operation's kind. For an existing
                            // record it must also have the same id; a local target may receive any
                            // new server id.
                            JSONObject stored = compact(response.getJSONObject("record"));
                            String serverId = stored.getString("id"), target = payload.getString("target");
                            if (!str(held, "kind").equals(str(stored, "kind"))
                                    || (!target.startsWith("local:") && !target.equals(serverId)))
                                throw problem("Номер ответа сервера не соответствует записи");
                            // A payment the server has just created raises the stored order's paid
                            // amount until the next snapshot. Example: paid 50000 cents, payment
                            // 20000, amount 100000 gives paid 70000 and remaining 30000 cents,
                            // formatted by rubles(). Nothing changes if the order is missing or
                            // its paid is null.
                            if ("payment".equals(str(stored, "kind")) && !db.has("server", serverId)) {
                                JSONObject savedPayment = stored.getJSONObject("data");
                                String orderId = str(savedPayment, "orderId");
                                JSONObject order = db.get("server", orderId);
                                if (order != null && !order.getJSONObject("data").isNull("paid")) {
                                    JSONObject orderData = order.getJSONObject("data");
                                    long paidCents = AutomationWrites.cents(str(orderData, "paid"))
                                            + AutomationWrites.cents(str(savedPayment, "amount"));
                                    orderData.put("paid", AutomationWrites.rubles(paidCents))
                                            .put("remaining", AutomationWrites.rubles(Math.max(0L,
                                                    AutomationWrites.cents(str(orderData, "amount")) - paidCents)));
                                    db.put("server", orderId, order);
                                }
                            }
                            db.put("server", serverId, stored);
                            // The follow-up task is stored only for an outcome whose taskId
                            // matches the task's id.
                            JSONObject followupTask = response.optJSONObject("followupTask");
                            if (followupTask != null && "outcome".equals(str(stored, "kind"))
                                    && str(stored.getJSONObject("data"), "taskId")
                                    .equals(str(followupTask, "id"))) {
                                db.put("server", followupTask.getString("id"), compact(followupTask));
                            }
                            // The token records what the server confirmed for this operation.
                            // Queued operations still based on "pending:<id>" later resolve to
                            // these versions through resolvedVersion.
                            JSONObject token = new JSONObject().put("target", serverId)
                                    .put("version", stored.getString("version"))
                                    .put("appointmentVersion", str(stored, "appointmentVersion"));
                            JSONArray relatedRecords = response.optJSONArray("related");
                            // An adjustment may return the order and its receipt, whose id shares
                            // the order's number. Anything else is refused, and each related
                            // version is added to the token under "<kind>Target" and
                            // "<kind>Version".
                            if ("adjustment".equals(str(held, "kind")) && relatedRecords != null) {
                                String orderId = str(stored.getJSONObject("data"), "orderId");
                                for (int index = 0; index < relatedRecords.length(); index++) {
                                    JSONObject related = compact(relatedRecords.getJSONObject(index));
                                    String relatedId = related.getString("id");
                                    if (!relatedId.equals(orderId) && !relatedId.equals(orderId.replace("order:", "receipt:")))
                                        throw problem("Ответ содержит данные другого заказа");
                                    db.put("server", relatedId, related);
                                    String relatedKind = related.getString("kind");
                                    token.put(relatedKind + "Target", relatedId)
                                            .put(relatedKind + "Version", related.getString("version"));
                                }
                            }
                            // The alias lets every remaining reference to the local id resolve to
                            // the server id. A reminder marked as fired under the local id is
                            // copied, so it does not fire again under the new id.
                            if (target.startsWith("local:")) {
                                db.put("alias", target, new JSONObject().put("id", serverId));
                                JSONObject firedReminder = db.get("fired", target);
                                if (firedReminder != null) db.put("fired", serverId, firedReminder);
                            }
                            // A completed outcome moves its fired-reminder mark to the task it
                            // completed and removes the marks under the outcome's own ids.
                            if ("outcome".equals(str(stored, "kind"))) {
                                String completedTask = str(stored.getJSONObject("data"), "taskId");
                                JSONObject firedTask = db.get("fired", serverId);
                                if (!completedTask.isEmpty() && firedTask != null) {
                                    db.put("fired", completedTask, firedTask);
                                    db.delete("fired", serverId);
                                    if (!target.equals(serverId)) db.delete("fired", target);
                                }
                            }
                            if (held.optBoolean("preserveReceived")) {
                                JSONObject receipt = compact(response.getJSONArray("related").getJSONObject(0));
                                String receiptId = receipt.getString("id");
                                // substring(6) drops the 6-character "order:" prefix, so order:15
                                // must come back with receipt:15, and that receipt must point to
                                // order:15.
                                if (!("receipt:" + serverId.substring(6)).equals(receiptId)
                                        || !serverId.equals(str(receipt.getJSONObject("data"), "orderId")))
                                    throw problem("Получение в ответе сервера относится к другому заказу");
                                db.put("server", receiptId, receipt);
                                token.put("receiptTarget", receiptId)
                                        .put("receiptVersion", receipt.getString("version"));
                            }
                            db.put("token", held.getString("id"), token);
                            // Client follow-up edits based on this operation are rebased onto the
                            // stored server data before the operation leaves the queue.
                            if ("client".equals(str(held, "kind")))
                                rebaseChildren(held, stored, queue());
                            db.delete("queue", held.getString("key"));
                            updated.put("backupId", uuid());
                            setMeta(updated);
                            return null;
                        });
                        dataChanged = true;
                    } catch (MobileApi.Error exception) {
                        // These statuses mean the server refused this particular write. The
                        // operation stays queued with its status and message as a conflict, and
                        // sync goes on with the others. Any other error ends the run. A 409
                        // without a record keeps no server copy; other refusals attach the stored
                        // server row when there is one.
                        if (exception.status != 409 && exception.status != 400
                                && exception.status != 404 && exception.status != 413
                                && exception.status != 422) throw exception;
                        db.tx(() -> {
                            sessionUnchanged(meta(), acceptedSession);
                            if (exception.record != null) {
                                JSONObject server = compact(exception.record);
                                held.put("server", server);
                                db.put("server", server.getString("id"), server);
                            } else if (exception.status != 409) {
                                JSONObject current = db.get("server", canonical(held.getString("target")));
                                if (current != null) held.put("server", current);
                            }
                            db.put("queue", held.getString("key"), held
                                    .put("status", exception.status).put("error", exception.getMessage()));
                            return null;
                        });
                    }
                }
                // A second snapshot picks up changes the server made in response to the writes.
                if (dataChanged) snapshot(acceptedSession, email, false);
                String offlineError = "";
                try {
                    OfflineTools.sync(this, acceptedSession, email);
                } catch (MobileApi.Error exception) {
                    // Offline-tool failures are recorded as text and do not stop the backup step;
                    // only 401 ends the run.
                    if (exception.status == 401) throw exception;
                    offlineError = message(exception);
                } catch (Exception exception) {
                    offlineError = message(exception);
                }
                String acceptedError = offlineError;
                db.tx(() -> {
                    JSONObject current = meta();
                    sessionUnchanged(current, acceptedSession);
                    if (!acceptedError.equals(str(current, "offlineToolError")))
                        setMeta(current.put("offlineToolError", acceptedError));
                    return null;
                });
                // The backupId is cleared only if it is still the one that was confirmed. A write
                // during the request has set a new id, which stays for the next run.
                String backupId = db.tx(() -> str(meta(), "backupId"));
                if (!backupId.isEmpty()) {
                    JSONObject confirmed = MobileApi.post("mobile-api/backup", acceptedSession,
                            email, new JSONObject().put("id", backupId));
                    String confirmedAt = str(confirmed, "backupAt");
                    if (confirmedAt.isEmpty()) throw problem("Сервер ещё не подтвердил резервную копию");
                    db.tx(() -> {
                        JSONObject updated = meta();
                        sessionUnchanged(updated, acceptedSession);
                        if (backupId.equals(str(updated, "backupId"))) updated.remove("backupId");
                        updated.put("backupAt", confirmedAt).put("error", "");
                        setMeta(updated);
                        return null;
                    });
                }
            } catch (Exception exception) {
                failure = exception;
            }
            // The error is recorded only if the session is the one this attempt used and a user is
            // still signed in, so a failure cannot mark a different login. 401 and 403 drop the
            // session and require signing in again. The failure is then rethrown to the caller.
            if (failure != null) {
                Exception captured = failure;
                final String attemptSession = session;
                db.tx(() -> {
                    JSONObject updated = meta();
                    if (attemptSession.equals(str(updated, "session")) && !email(updated).isEmpty()) {
                        updated.put("error", message(captured));
                        if (captured instanceof MobileApi.Error
                                && (((MobileApi.Error) captured).status == 401
                                || ((MobileApi.Error) captured).status == 403)) {
                            updated.remove("session");
                            updated.put("authRequired", true);
                        }
                        setMeta(updated);
                    }
                    return null;
                });
                throw failure;
            }
        } finally {
            syncing.set(false);
            changed();
            Reminders.updateAsync(this);
        }
    }

    /**
     * Errors are swallowed here. A background retry is scheduled only when needsRetry finds
     * something left to do.
     */
    void autoSync() {
        if (connected() && scheduled.compareAndSet(false, true)) NET.execute(() -> {
            scheduled.set(false);
            try {
                sync();
            } catch (Exception ignored) {
                try {
                    if (needsRetry()) SyncJob.soon(context);
                } catch (Exception ignoredToo) {
                }
            }
        });
    }

    /**
     * A retry is worthwhile only with a live session and no auth requirement, and only when there
     * is a pending backup, a ready operation, offline-tool work, or a recorded error.
     */
    boolean needsRetry() throws Exception {
        return db.tx(() -> {
            JSONObject current = meta();
            return !str(current, "session").isEmpty() && !current.optBoolean("authRequired")
                    && (!str(current, "backupId").isEmpty() || nextOperation() != null
                    || OfflineTools.needsRetry(this)
                    || !str(current, "error").isEmpty());
        });
    }

    /**
     * Field merge is offered only for a client edit rejected with 409 that kept both its base data
     * and the server copy. It is refused if a later operation on the same record lacks baseData,
     * since that edit could not be rebased.
     */
    private boolean canMerge(JSONObject operation, List<JSONObject> queue) throws Exception {
        if (!"client".equals(str(operation, "kind")) || operation.optInt("status") != 409
                || operation.optJSONObject("baseData") == null
                || operation.optJSONObject("server") == null) return false;
        String target = canonical(operation.getString("target"));
        for (JSONObject later : queue) if (later.getString("key").compareTo(
                operation.getString("key")) > 0 && target.equals(canonical(later.getString("target")))
                && !later.has("baseData")) return false;
        return true;
    }

    /**
     * Each queued client edit based on this operation's pending version is redone by
     * FieldMerge.followUp against the confirmed data, which then becomes its new baseData.
     */
    private void rebaseChildren(JSONObject parent, JSONObject updated, List<JSONObject> queue) throws Exception {
        for (JSONObject child : queue) if (("pending:" + parent.getString("id")).equals(str(child, "baseVersion"))
                && child.has("baseData")) {
            JSONObject updatedData = updated.getJSONObject("data");
            child.put("data", FieldMerge.followUp(child.getJSONObject("baseData"),
                    child.getJSONObject("data"), updatedData)).put("baseData", updatedData);
            db.put("queue", child.getString("key"), child);
        }
    }

    /**
     * Settles one conflict inside one db.tx call. "server" drops the local change and adjusts the
     * operations that depended on it. "local" or "merge" keeps the change and resends it against
     * the latest server version. Delete-photo conflicts only accept "server".
     */
    void resolve(JSONObject request) throws Exception {
        db.tx(() -> {
            verifyProfile(meta(), str(request, "profileId"));
            List<JSONObject> queue = queue();
            JSONObject held = null;
            for (JSONObject item : queue) if (request.getString("id").equals(item.getString("id"))) held = item;
            if (held == null || !held.has("error")) throw problem("Конфликт уже обработан");
            String target = canonical(held.getString("target"));
            JSONObject updated = held.optJSONObject("server");
            String latestVersion = updated == null ? "" : updated.getString("version");
            String choice = request.getString("choice");
            if (held.optBoolean("deletePhoto") && !"server".equals(choice))
                throw problem("Откройте актуальное фото и подтвердите удаление заново.");
            if ("server".equals(choice)) {
                db.delete("queue", held.getString("key"));
                // The token lets followers whose base version is "pending:<id>" resolve to the
                // server's current version.
                if (updated != null) db.put("token", held.getString("id"),
                        new JSONObject().put("target", updated.getString("id"))
                                .put("version", latestVersion)
                                .put("appointmentVersion", str(updated, "appointmentVersion")));
                if (updated != null && "client".equals(str(held, "kind")))
                    rebaseChildren(held, updated, queue);
                for (JSONObject other : queue) {
                    if (other == held) continue;
                    // Followers based on the dropped operation are re-based or turned into
                    // conflicts. A draft deletion is removed if the record is gone, otherwise it
                    // must be compared again. A follower on another record, a follower with
                    // wireFields but no baseData, and a follower whose record is gone all get
                    // errors. Other followers simply take the latest version.
                    if (("pending:" + held.getString("id")).equals(str(other, "baseVersion"))) {
                        if (other.optBoolean("deleteDraft")) {
                            if (updated == null) {
                                db.delete("queue", other.getString("key"));
                                continue;
                            }
                            other.put("baseVersion", latestVersion).put("server", updated)
                                    .put("status", 409).put("error",
                                    "Сравните изменённый черновик перед удалением.");
                            db.put("queue", other.getString("key"), other);
                            continue;
                        }
                        String otherTarget = canonical(other.getString("target"));
                        if (!otherTarget.equals(target)) {
                            JSONObject related = db.get("server", otherTarget);
                            other.put("baseVersion", str(related, "version"))
                                    .put("server", related).put("status", 409)
                                    .put("error", "Состав заказа изменился. Заново проверьте получение.");
                        } else if (updated == null) other.put("baseVersion", latestVersion)
                                .put("error", "Исходная запись была удалена. Проверьте связанные изменения.");
                        else if (other.has("wireFields") && !other.has("baseData"))
                            other.put("baseVersion", latestVersion).put("server", updated)
                                    .put("status", 409).put("error",
                                    "Предыдущая правка заменена данными кабинета. Сравните следующее изменение с актуальной записью.");
                        else other.put("baseVersion", latestVersion);
                        db.put("queue", other.getString("key"), other);
                    }
                    // When a record that only ever existed locally is dropped with no server copy,
                    // every operation linking to it is flagged, because its reference can no
                    // longer resolve.
                    if (target.startsWith("local:") && updated == null) {
                        JSONObject data = other.getJSONObject("data");
                        if (target.equals(str(data, "clientId")) || target.equals(str(data, "orderId"))
                                || target.equals(str(data, "meetingId")) || target.equals(str(data, "referrerId"))
                                || target.equals(str(other, "requiresMeeting"))) {
                            other.put("error", "Связанная запись была отменена. Выберите другую запись или отмените изменение.");
                            db.put("queue", other.getString("key"), other);
                        }
                    }
                }
            } else if ("local".equals(choice) || "merge".equals(choice)) {
                // Keeping a local edit of a record that has vanished from the server is refused
                // unless the record was local from the start.
                if (updated == null && !target.startsWith("local:"))
                    throw problem("Записи уже нет в кабинете. Сохраните её новой записью.");
                JSONObject chosen = request.optJSONObject("data");
                // A merge applies the user's per-field choices from FieldMerge, and the request
                // must name the server version it compared against. A plain "local" may replace
                // the data, but a photo keeps its stored blob key.
                if ("merge".equals(choice)) {
                    if (!canMerge(held, queue) || !latestVersion.equals(str(request, "version")))
                        throw problem("Снова откройте сравнение полей.");
                    held.put("data", FieldMerge.apply(held.getJSONObject("baseData"), held.getJSONObject("data"),
                            updated.getJSONObject("data"), request.optJSONObject("choices")));
                } else if (chosen != null) {
                    JSONObject cleanChoice = cloneJson(chosen);
                    cleanChoice.remove("_photoKey");
                    cleanChoice.remove("hasContent");
                    if ("photo".equals(str(held, "kind"))) cleanChoice.put("_photoKey",
                            held.getJSONObject("data").getString("_photoKey"));
                    held.put("data", cleanChoice);
                }
                JSONObject chosenData = held.getJSONObject("data");
                // A note addition is applied again on top of the server's latest notes.
                // appointmentVersion and baseData are also moved to the server's current values.
                if (updated != null && held.has("appendNotes"))
                    held.put("data", chosenData = cloneJson(updated.getJSONObject("data"))
                            .put("notes", appendedNotes(str(updated.getJSONObject("data"), "notes"),
                                    held.getString("appendNotes"))));
                if (updated != null && chosenData.has("appointmentVersion"))
                    chosenData.put("appointmentVersion", str(updated, "appointmentVersion"));
                if (updated != null && "client".equals(str(held, "kind")))
                    held.put("baseData", updated.getJSONObject("data"));
                // After this the operation looks freshly queued: no field list, no saved server
                // copy, no error, and the latest base version. The new transportId sends it as a
                // new request.
                held.remove("wireFields");
                held.put("transportId", uuid()).put("baseVersion", latestVersion);
                held.remove("server");
                held.remove("error");
                db.put("queue", held.getString("key"), held);
            } else throw problem("Выберите способ разрешения конфликта");
            return null;
        });
        afterWrite();
        changed();
    }

    /**
     * Reminder rows are the merged view plus temporary tasks for pending outcomes that ask to
     * remind. Outcomes that are confirmed, or whose task is done, are skipped. An outcome without
     * remind removes its period task. Otherwise it replaces the task with one built from its date,
     * time and next step, or creates one under the outcome's own id when there is no taskId.
     */
    Map<String, JSONObject> reminderRows() throws Exception {
        Map<String, JSONObject> rows = materialize();
        for (JSONObject outcome : new ArrayList<>(rows.values())) {
            if (!"outcome".equals(str(outcome, "kind"))) continue;
            JSONObject data = outcome.getJSONObject("data");
            String taskId = str(data, "taskId");
            JSONObject task = rows.get(taskId);
            if (!str(outcome, "version").startsWith("pending:")
                    || (task != null && "done".equals(str(task.getJSONObject("data"), "status"))))
                continue;
            if (!data.optBoolean("remind")) {
                if (data.optBoolean("periodTask") && task != null) rows.remove(taskId);
                continue;
            }
            if (taskId.isEmpty()) taskId = outcome.getString("id");
            JSONObject reminderTask = new JSONObject().put("status", "pending")
                    .put("date", str(data, "date")).put("time", str(data, "time"))
                    .put("timezone", str(data, "timezone"))
                    .put("title", str(data, "nextStep").isEmpty()
                            ? "Связаться после периода ожидания" : str(data, "nextStep"));
            rows.put(taskId, new JSONObject().put("id", taskId).put("kind", "task")
                    .put("data", reminderTask));
        }
        return rows;
    }
}
