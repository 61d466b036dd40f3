/*
 * Keeps an on-phone queue of class-meeting reactions and waitlist entries, checks them against a
 * cached server snapshot, and sends them to the server. request runs list, save or discard inside
 * one db transaction. save checks the client, the meeting, field lengths and duplicates in both
 * the queue and the snapshot before it writes a new queue entry. sync refreshes the snapshot, then
 * handles each queue entry in short transactions: mark it attempted, enable the server module,
 * post it, and on confirmation merge the saved item into the snapshot and drop it from the queue.
 * Entries are matched by sameItem: meeting, client, and folded product and shade keys.
 */
package ru.raldara.cabinet;

import android.icu.lang.UCharacter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Офлайн-инструменты: отметки участниц встреч ("class") и лист ожидания ("waitlist") с очередью отправки на сервер
final class OfflineTools {
    /**
     * One route serves both the snapshot fetch and the per-item post in sync.
     */
    private static final String ROUTE = "mobile-api/offline-tools";
    private static final String CACHE = "offline-tools";
    private static final String QUEUE = "offline-tool-queue";
    /**
     * Compared by exact string equality with a stored error message; entries carrying exactly this
     * text are still counted by needsRetry and resent by sync.
     */
    private static final String TOOL_DISABLED = "Этот модуль выключен в вашем кабинете.";

    // ============ ТОЧКА ВХОДА: ВЕТВЛЕНИЕ ПО ДЕЙСТВИЮ ============
    // list/save/discard для двух kind: отметки встречи и лист ожидания
    static JSONObject request(Cabinet c, JSONObject b) throws Exception {
        // kind is checked before the transaction opens, so a bad kind never reaches profile
        // verification.
        String kind = Cabinet.str(b, "kind"), op = Cabinet.str(b, "operation");
        if (!"class".equals(kind) && !"waitlist".equals(kind)) throw Cabinet.problem("Откройте инструмент снова");
        JSONObject r = c.db.tx(() -> {
            // Profile verification runs in the same transaction as the operation, so both see the
            // same stored state.
            String profile = Cabinet.str(b, "profileId"); if (profile.isEmpty()) throw Cabinet.problem("Откройте кабинет снова");
            c.verifyProfile(c.meta(), profile);
            switch (op) {
                case "list": return list(c, b, kind);
                case "discard": {
                    JSONObject item = matchingOperation(c, Cabinet.str(b, "id"), kind);
                    // An entry that sync marked attempted but that has no error may still be in
                    // flight, so discarding it is refused; entries with an error can be removed.
                    if (item.optBoolean("attempted") && !item.has("error")) throw Cabinet.problem("Дождитесь подтверждения отправки");
                    c.db.delete(QUEUE, item.getString("id")); return new JSONObject().put("ok", true);
                }
                case "save": return save(c, b, kind);
                default: throw Cabinet.problem("Откройте инструмент снова");
            }
        });
        // list только читает, поэтому об изменениях сообщаем лишь после save и discard
        if (!"list".equals(op)) { c.changed(); if ("save".equals(op)) c.afterWrite(); }
        return r;
    }

    // ============ КАТАЛОГ: ВЫБОРКА ИЗ СНИМКА ============
    private static JSONObject snapshot(Cabinet c) throws Exception { return c.db.get(CACHE, "snapshot"); }
    /**
     * With a snapshot present this returns the live array inside it, so acceptItem's edits change
     * the snapshot object it then stores.
     */
    private static JSONArray items(JSONObject s, String kind) { JSONArray a = s == null ? null : s.optJSONArray("class".equals(kind) ? "classes" : "waitlist"); return a == null ? new JSONArray() : a; }
    // без снимка встреча собирается из серверной карточки: сначала клиентка-владелица, затем остальные гости
    private static JSONObject catalogueMeeting(Cabinet c, JSONObject s, String id) throws Exception {
        // Once a snapshot exists, only its meetings map counts and an unknown id gives null; the
        // server-card fallback is used only without a snapshot.
        if (s != null) return s.getJSONObject("meetings").optJSONObject(id);
        JSONObject meeting = c.db.get("server", id); if (!"meeting".equals(Cabinet.str(meeting, "kind"))) return null;
        JSONObject d = meeting.getJSONObject("data"); JSONArray g = new JSONArray(); String owner = Cabinet.str(d, "clientId"); if (!owner.isEmpty()) g.put(owner);
        // The owner is skipped among guests so it appears once: clientId client:1 with guestIds
        // [client:1, client:2] gives guests [client:1, client:2].
        JSONArray guests = meeting.optJSONArray("guestIds"); if (guests != null) for (int i = 0; i < guests.length(); i++) if (!owner.equals(guests.getString(i))) g.put(guests.getString(i));
        return new JSONObject().put("guests", g).put("cancelled", "cancelled".equals(Cabinet.str(d, "status")));
    }
    /**
     * Returns only id and name, or null when the stored record is not a client.
     */
    private static JSONObject client(Cabinet c, String id) throws Exception { JSONObject r = c.db.get("server", id); if (!"client".equals(Cabinet.str(r, "kind"))) return null; return new JSONObject().put("id", id).put("name", Cabinet.str(r.getJSONObject("data"), "name")); }

    private static JSONObject list(Cabinet c, JSONObject b, String kind) throws Exception {
        // ctx is the canonical meetingId for class and clientId for waitlist; empty means no
        // filter.
        JSONObject snap = snapshot(c); boolean classRun = "class".equals(kind); String ctxKey = classRun ? "meetingId" : "clientId"; String ctx = c.canonical(Cabinet.str(b, ctxKey));
        JSONArray people = new JSONArray(), meetings = new JSONArray(), rows = new JSONArray(), pending = new JSONArray();
        JSONObject meeting = classRun && !ctx.isEmpty() ? catalogueMeeting(c, snap, ctx) : null;
        // For class, people follows the guest order and skips guests with no stored client record;
        // an unresolved meeting leaves people empty.
        if (meeting != null) { JSONArray g = meeting.getJSONArray("guests"); for (int i = 0; i < g.length(); i++) { JSONObject p = client(c, g.getString(i)); if (p != null) people.put(p); } }
        else if (!classRun) {
            // Without a chosen client, every stored client is listed, sorted by name ignoring
            // case.
            if (!ctx.isEmpty()) { JSONObject p = client(c, ctx); if (p != null) people.put(p); }
            else { List<JSONObject> p = new ArrayList<>(); for (String id : c.db.ids("server")) if (id.startsWith("client:")) { JSONObject row = client(c, id); if (row != null) p.add(row); } p.sort(Comparator.comparing(x -> Cabinet.str(x, "name"), String.CASE_INSENSITIVE_ORDER)); for (JSONObject x : p) people.put(x); }
        }
        // без выбранной встречи отдаём список встреч каталога, новые сверху
        if (classRun && ctx.isEmpty()) {
            List<JSONObject> m = new ArrayList<>();
            // Meetings are taken from the server store but kept only when catalogueMeeting
            // resolves them, so with a snapshot only its meetings appear.
            for (String id : c.db.ids("server")) if (id.startsWith("meeting:") && catalogueMeeting(c, snap, id) != null) { JSONObject d = c.db.get("server", id).getJSONObject("data"); m.add(new JSONObject().put("id", id).put("title", Cabinet.str(d, "title")).put("date", Cabinet.str(d, "date"))); }
            // Dates are compared as plain strings, then the order is reversed.
            m.sort(Comparator.comparing((JSONObject v) -> Cabinet.str(v, "date")).reversed());
            for (JSONObject v : m) meetings.put(v);
        }
        // строки листа ожидания показываем только для клиентов, сохранённых в кабинете
        if (!classRun || !ctx.isEmpty()) { JSONArray all = items(snap, kind); for (int i = 0; i < all.length(); i++) { JSONObject x = all.getJSONObject(i); if ((ctx.isEmpty() || ctx.equals(Cabinet.str(x, ctxKey))) && (classRun || client(c, Cabinet.str(x, "clientId")) != null)) rows.put(x); } }
        // pending holds every queue entry of this kind and context, including ones with an error.
        for (String id : c.db.ids(QUEUE)) {
            JSONObject x = c.db.get(QUEUE, id); if (!kind.equals(Cabinet.str(x, "kind")) || !(ctx.isEmpty() || ctx.equals(Cabinet.str(x, ctxKey)))) continue;
            // к отклонённой отметке прикладываем совпадающую запись из снимка
            if (classRun && x.has("error")) for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i); if (sameItem(x, row)) { x.put("serverItem", row); break; } }
            pending.put(x);
        }
        // syncError is read from meta's offlineToolError.
        return new JSONObject().put("ok", true).put("context", ctx).put("people", people).put("meetings", meetings).put("rows", rows).put("pending", pending)
                .put("cancelled", meeting != null && meeting.optBoolean("cancelled")).put("hasSnapshot", snap != null).put("syncError", Cabinet.str(c.meta(), "offlineToolError"));
    }

    // ключ сравнения: NFKC, case folding, ё -> е, пробельные символы сворачиваются в один пробел, крайние отбрасываются
    private static String key(String v) {
        // ё is replaced after folding, so uppercase Ё, which folds to ё, also becomes е.
        String folded = UCharacter.foldCase(Normalizer.normalize(v, Normalizer.Form.NFKC), true).replace('ё', 'е');
        StringBuilder text = new StringBuilder(folded.length()); boolean space = false;
        // Code points 0x1c to 0x1f count as whitespace too. A space is emitted only before the
        // next visible code point and only once text is non-empty, so leading and trailing runs
        // vanish: "  Тон  Ёлка " becomes "тон елка".
        for (int i = 0; i < folded.length();) { int c = folded.codePointAt(i); i += Character.charCount(c); if (UCharacter.isUWhiteSpace(c) || (c >= 0x1c && c <= 0x1f)) { if (text.length() > 0) space = true; } else { if (space) text.append(' '); space = false; text.appendCodePoint(c); } }
        return text.toString();
    }
    /**
     * meetingId and clientId are compared exactly; product and shade are compared through key, so
     * case, ё and spacing differences do not count.
     */
    private static boolean sameItem(JSONObject a, JSONObject b) { return Cabinet.str(a, "meetingId").equals(Cabinet.str(b, "meetingId")) && Cabinet.str(a, "clientId").equals(Cabinet.str(b, "clientId")) && key(Cabinet.str(a, "product")).equals(key(Cabinet.str(b, "product"))) && key(Cabinet.str(a, "shade")).equals(key(Cabinet.str(b, "shade"))); }

    /**
     * Length is counted in code points after trimming, and an over-long value throws rather than
     * being cut.
     */
    private static String field(JSONObject b, String k, int limit) { String v = Cabinet.str(b, k).trim(); if (v.codePointCount(0, v.length()) > limit) throw Cabinet.problem("Проверьте длину полей записи"); return v; }
    /**
     * Throws when the stored entry's kind differs from the requested kind, so one tool cannot
     * touch the other's entries.
     */
    private static JSONObject matchingOperation(Cabinet c, String id, String kind) throws Exception { JSONObject x = c.db.get(QUEUE, id); if (!kind.equals(Cabinet.str(x, "kind"))) throw Cabinet.problem("Запись уже обработана. Откройте список снова."); return x; }

    // ============ СОХРАНЕНИЕ: ПРОВЕРКИ, ДЕДУП, ЗАМЕНА ЗАПИСИ, ЗАПИСЬ В ОЧЕРЕДЬ ============
    private static JSONObject save(Cabinet c, JSONObject b, String kind) throws Exception {
        // The client must resolve to a stored client record; its current name is copied into the
        // entry.
        boolean classRun = "class".equals(kind); String client = c.canonical(Cabinet.str(b, "clientId")); JSONObject clientRecord = client(c, client); if (clientRecord == null) throw Cabinet.problem("Выберите клиента, сохранённого в кабинете");
        JSONObject snap = snapshot(c); String meeting = classRun ? c.canonical(Cabinet.str(b, "meetingId")) : "", choice = classRun ? Cabinet.str(b, "choice") : "";
        // A class reaction needs a resolvable, non-cancelled meeting, a client among its guests,
        // and a choice of take, think or no.
        if (classRun) { JSONObject active = catalogueMeeting(c, snap, meeting); if (active == null || active.optBoolean("cancelled")) throw Cabinet.problem("Выберите активную или проведённую встречу"); JSONArray guests = active.getJSONArray("guests"); boolean ok = false; for (int i = 0; i < guests.length(); i++) ok |= client.equals(guests.getString(i)); if (!ok) throw Cabinet.problem("Выберите участницу этой встречи"); if (!"take".equals(choice) && !"think".equals(choice) && !"no".equals(choice)) throw Cabinet.problem("Выберите реакцию участницы"); }
        // Limits differ by kind: product 150 or 200, shade 80 or 96, note 500. A product whose key
        // is empty, e.g. only spaces, is refused.
        String product = field(b, "product", classRun ? 150 : 200); if (key(product).isEmpty()) throw Cabinet.problem("Введите название средства");
        JSONObject item = new JSONObject().put("kind", kind).put("clientId", client).put("clientName", clientRecord.getString("name")).put("product", product).put("shade", field(b, "shade", classRun ? 80 : 96)).put("note", field(b, "note", 500));
        // optLong gives 0 when the request has no version.
        if (classRun) item.put("meetingId", meeting).put("choice", choice).put("version", b.optLong("version"));
        // A replaced entry must have the same client and meeting (meeting is empty for waitlist).
        // For class it must also be the same item, so only choice and note can change. In-flight
        // entries are refused as in discard.
        String replace = Cabinet.str(b, "replaceId"); if (!replace.isEmpty()) { JSONObject old = matchingOperation(c, replace, kind); if (!client.equals(Cabinet.str(old, "clientId")) || !meeting.equals(Cabinet.str(old, "meetingId")) || (classRun && !sameItem(old, item))) throw Cabinet.problem("Откройте нужную запись в списке"); if (old.optBoolean("attempted") && !old.has("error")) throw Cabinet.problem("Дождитесь подтверждения отправки"); }
        // The duplicate scan skips the entry being replaced, so re-saving it is not flagged as its
        // own duplicate.
        for (String id : c.db.ids(QUEUE)) { if (id.equals(replace)) continue; JSONObject x = c.db.get(QUEUE, id); if (kind.equals(Cabinet.str(x, "kind")) && sameItem(x, item)) throw Cabinet.problem("Эта запись уже сохранена на телефоне. Откройте её в списке."); }
        JSONArray all = items(snap, kind);
        for (int i = 0; i < all.length(); i++) { JSONObject x = all.getJSONObject(i); if (!sameItem(x, item)) continue;
            // A waitlist match in the snapshot blocks saving only while its status is waiting or
            // available; any other status allows a new entry.
            if (!classRun) { String status = Cabinet.str(x, "status"); if ("waiting".equals(status) || "available".equals(status)) throw Cabinet.problem("Такое средство уже есть в списке ожидания этого клиента"); }
            else { if (item.getLong("version") != x.getLong("version")) throw Cabinet.problem("Откройте последнюю отметку этой участницы в списке и проверьте её"); if (choice.equals(Cabinet.str(x, "choice")) && Cabinet.str(item, "note").equals(Cabinet.str(x, "note"))) { if (!replace.isEmpty()) c.db.delete(QUEUE, replace); return new JSONObject().put("ok", true).put("unchanged", true); } } }
        // A replacement gets a fresh uuid, and the new entry is written before the old one is
        // deleted, both in the request transaction.
        String id = Cabinet.uuid(); c.db.put(QUEUE, id, item.put("id", id)); if (!replace.isEmpty()) c.db.delete(QUEUE, replace);
        return new JSONObject().put("ok", true);
    }

    // ============ СЧЁТЧИКИ ОЧЕРЕДИ: ОЖИДАЮЩИЕ И КОНФЛИКТЫ ============
    static JSONObject status(Cabinet c) throws Exception { int p = 0, e = 0; for (String id : c.db.ids(QUEUE)) if (c.db.get(QUEUE, id).has("error")) e++; else p++; return new JSONObject().put("pending", p).put("conflicts", e); }
    static boolean hasChanges(Cabinet c) { return !c.db.ids(QUEUE).isEmpty(); }
    // к отправке готовы записи без ошибки и записи, отклонённые только из-за выключенного модуля
    static boolean needsRetry(Cabinet c) throws Exception { for (String id : c.db.ids(QUEUE)) { JSONObject x = c.db.get(QUEUE, id); if (!x.has("error") || TOOL_DISABLED.equals(x.optString("error"))) return true; } return false; }

    /**
     * The id prefixes are stripped before parsing: client:5 becomes 5 and meeting:42 becomes 42; a
     * non-numeric rest throws. Class items nest client, choice, note and version under reaction,
     * while waitlist items are flat.
     */
    private static JSONObject wire(JSONObject i) throws Exception { String kind = i.getString("kind"); long client = Long.parseLong(i.getString("clientId").substring(7)); JSONObject out = new JSONObject().put("id", i.getString("id")).put("kind", kind).put("shade", i.getString("shade")); if ("class".equals(kind)) return out.put("meeting_id", Long.parseLong(i.getString("meetingId").substring(8))).put("name", i.getString("product")).put("reaction", new JSONObject().put("client_id", client).put("choice", i.getString("choice")).put("note", i.getString("note")).put("version", i.getLong("version"))); return out.put("client_id", client).put("product", i.getString("product")).put("note", i.getString("note")); }

    private static void storeSnapshot(Cabinet c, String session, JSONObject s) throws Exception {
        // проверяем форму снимка до записи: без нужных полей бросится исключение
        s.getJSONObject("meetings"); s.getJSONArray("classes"); s.getJSONArray("waitlist");
        c.db.tx(() -> {
            // c.sessionUnchanged is checked in the same transaction as the write.
            c.sessionUnchanged(c.meta(), session);
            JSONObject old = snapshot(c);
            // The stored snapshot is rewritten only when its JSON text differs.
            if (old == null || !old.toString().equals(s.toString())) c.db.put(CACHE, "snapshot", s);
            return null;
        });
    }

    private static void acceptItem(Cabinet c, String kind, JSONObject item) throws Exception {
        // Class items are matched by sameItem and waitlist items by server id; an unknown item is
        // appended.
        JSONObject snap = snapshot(c); JSONArray all = items(snap, kind); boolean classRun = "class".equals(kind);
        // уже известную отметку заменяем только более новой версией
        for (int i = 0; i < all.length(); i++) { JSONObject x = all.getJSONObject(i); if (classRun ? sameItem(x, item) : Cabinet.str(x, "id").equals(Cabinet.str(item, "id"))) { if (classRun && item.getLong("version") > x.getLong("version")) { all.put(i, item); c.db.put(CACHE, "snapshot", snap); } return; } }
        all.put(item); c.db.put(CACHE, "snapshot", snap);
    }

    static void sync(Cabinet c, String session, String token) throws Exception {
        try { storeSnapshot(c, session, MobileApi.offlineToolsSnapshot(ROUTE, session, token)); }
        // 404 пробрасываем, только если в очереди есть записи к отправке
        catch (MobileApi.Error e) { if (e.status != 404 || c.db.tx(() -> needsRetry(c))) throw e; return; }
        // Queue ids are read once; each entry is reread in its own transaction, so an entry
        // deleted meanwhile comes back null and is skipped.
        List<String> ids = c.db.tx(() -> c.db.ids(QUEUE)); Set<String> enabled = new HashSet<>(); boolean stored = false;
        for (String id : ids) {
            // Entries are marked attempted before the network call, which makes discard and
            // replace refuse them until an error or confirmation is stored.
            JSONObject item = c.db.tx(() -> { c.sessionUnchanged(c.meta(), session); JSONObject x = c.db.get(QUEUE, id); if (x == null || (x.has("error") && !TOOL_DISABLED.equals(x.optString("error")))) return null; c.db.put(QUEUE, id, x.put("attempted", true)); return x;
            });
            if (item == null) continue;
            try {
                // модуль на сервере включаем один раз за синхронизацию
                String module = "class".equals(item.getString("kind")) ? "class_session" : "product_waitlist";
                // The enabled set holds modules already switched on in this call, so each PUT is
                // sent at most once per sync.
                if (!enabled.contains(module)) { MobileApi.json("PUT", "workspace/api/modules/" + module, session, token, new JSONObject().put("enabled", true)); enabled.add(module); }
                JSONObject accepted = MobileApi.post(ROUTE, session, token, wire(item));
                JSONObject saved = accepted.getJSONObject("item");
                // The reply must echo the queue id, and its item must match the sent entry by
                // sameItem.
                if (!id.equals(Cabinet.str(accepted, "id")) || !sameItem(item, saved)) throw Cabinet.problem("Сервер не подтвердил нужную запись");
                // Merging, deleting the queue entry and setting a new backupId in meta happen in
                // one transaction, so they are stored together or not at all.
                c.db.tx(() -> { JSONObject meta = c.meta(); c.sessionUnchanged(meta, session); acceptItem(c, item.getString("kind"), saved); c.db.delete(QUEUE, id); c.setMeta(meta.put("backupId", Cabinet.uuid())); return null; });
                stored = true;
            } catch (MobileApi.Error e) { if (e.status == 403 || e.status == 404 || e.status == 409 || e.status == 422) c.db.tx(() -> { c.sessionUnchanged(c.meta(), session); c.db.put(QUEUE, id, item.put("error", e.getMessage())); return null; }); else throw e; }
        }
        // The snapshot is fetched again only when at least one entry was confirmed.
        if (stored) storeSnapshot(c, session, MobileApi.offlineToolsSnapshot(ROUTE, session, token));
    }
}
