/*
 * Covers the local cabinet's rules: how queued writes are laid over server rows in the state view,
 * and which saves are refused before anything is queued. It also covers how sync handles a refused
 * write and a lost session, what dropping a local record does to its dependents, repeated voice
 * outcomes, and when sign-out is blocked. Most tests seed rows straight into the 'server' table of
 * an offline cabinet and read cabinet.state(). The sync test instead uses a signed-in page that
 * talks to the server.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.raldara.host.HostApplication;

public class CabinetRulesTest extends AppTest {
    /**
     * Reuses RecordsTest's date, so seeded meetings and tasks fall on the same day there and here.
     */
    static final String TODAY = RecordsTest.TODAY;

    /** A signed-in phone without a network, so writes stay queued. */
    static Cabinet offline() throws Exception {
        // Marks the app offline before taking the cabinet, then writes meta with user 17 and a
        // 64-character session. The cabinet then looks signed in without any server call.
        HostApplication.online(RuntimeEnvironment.getApplication(), false);
        Cabinet cabinet = Cabinet.instance(RuntimeEnvironment.getApplication());
        cabinet.setMeta(new JSONObject().put("user", new JSONObject().put("id", "17").put("email", ANNA))
                .put("session", "ab".repeat(32)));
        return cabinet;
    }

    /**
     * An empty target and base are how the tests below ask for a new record.
     */
    static JSONObject request(String kind, String target, String base, JSONObject data) throws Exception {
        return new JSONObject().put("profileId", "17").put("kind", kind).put("target", target)
                .put("baseVersion", base).put("data", data);
    }

    /**
     * Calls save with a null second argument and expects an IllegalArgumentException with exactly
     * the given message.
     */
    static void refused(String message, Cabinet cabinet, JSONObject request) throws Exception {
        try {
            cabinet.save(request, null);
            fail("saved: " + request);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    static JSONObject view(Cabinet cabinet, String id) throws Exception {
        return record(cabinet.state(), id);
    }

    @Test
    public void theViewLaysQueuedWritesOverServerRows() throws Exception {
        Cabinet cabinet = offline();
        // Server row: 100.00 ordered, 30.00 paid, 70.00 remaining, at version v1.
        cabinet.db.put("server", "order:5", new JSONObject().put("id", "order:5").put("kind", "order").put("version", "v1")
                .put("data", new JSONObject().put("amount", "100.00").put("paid", "30.00").put("remaining", "70.00")));
        // The queued edit sets amount to 150.00 and paid to 0. The view keeps the server's paid
        // 30.00 and recomputes remaining as 150.00 − 30.00 = 120.00.
        cabinet.save(request("order", "order:5", "v1", new JSONObject().put("amount", "150.00").put("paid", "0")), null);
        JSONObject order = view(cabinet, "order:5");
        assertTrue(order.getString("version").startsWith("pending:"));
        assertEquals("30.00", order.getJSONObject("data").getString("paid"));
        assertEquals("120.00", order.getJSONObject("data").getString("remaining"));

        // A meeting given date, time and timezone is shown with an 'appointment' holding the
        // timezone. 'time' no longer sits in data, and appointmentVersion equals the record
        // version.
        String meeting = cabinet.save(request("meeting", "", "", new JSONObject().put("title", "Встреча")
                .put("date", TODAY).put("time", "10:00").put("timezone", "Europe/Samara")), null);
        JSONObject scheduled = view(cabinet, meeting);
        assertEquals("Europe/Samara", scheduled.getJSONObject("appointment").getString("timezone"));
        assertFalse(scheduled.getJSONObject("data").has("time"));
        assertEquals(scheduled.getString("version"), scheduled.getString("appointmentVersion"));
        // Saving the meeting again with a date but no time removes its appointment from the view.
        cabinet.save(request("meeting", meeting, scheduled.getString("version"), new JSONObject().put("title", "Встреча")
                .put("date", "2030-01-02")), null);
        assertFalse(view(cabinet, meeting).has("appointment"));

        // An alias row maps the local meeting id to meeting:9 in the state's 'aliases' object.
        cabinet.db.put("alias", meeting, new JSONObject().put("id", "meeting:9"));
        assertEquals("meeting:9", cabinet.state().getJSONObject("aliases").getString(meeting));
        // Three writes are pending: the order edit, the meeting create and the meeting update.
        assertEquals(3, cabinet.state().getInt("pending"));
    }

    @Test
    public void savesAreRefusedForBadKindsTargetsVersionsAndLinks() throws Exception {
        Cabinet cabinet = offline();
        cabinet.db.put("server", "client:1", new JSONObject().put("id", "client:1").put("kind", "client")
                .put("version", "v1").put("data", new JSONObject().put("name", "Мария")));
        // Each save below is refused against the seeded client:1 at v1. The cases are an unknown
        // kind, a target of another kind, a stale base version, and a missing target. Then come a
        // link to a missing client, a client referring itself, and a photo with no picture. Last
        // are a local time that does not resolve to one instant in Berlin on that date, and a
        // profile other than the signed-in one.
        refused("Неизвестный вид записи", cabinet, request("invoice", "", "", new JSONObject()));
        refused("Некорректный номер записи", cabinet, request("client", "order:1", "", new JSONObject()));
        refused("Запись изменилась. Откройте её ещё раз, чтобы сохранить правки.", cabinet,
                request("client", "client:1", "v0", new JSONObject().put("name", "Мария")));
        refused("Запись больше недоступна", cabinet, request("client", "client:2", "v1", new JSONObject()));
        refused("Связанная запись больше недоступна", cabinet, request("task", "", "", new JSONObject().put("clientId", "client:7")));
        refused("Клиент не может рекомендовать самого себя", cabinet,
                request("client", "client:1", "v1", new JSONObject().put("referrerId", "client:1")));
        refused("Выберите фотографию", cabinet, request("photo", "", "", new JSONObject()));
        refused("Проверьте часовой пояс и выберите однозначное местное время", cabinet, request("meeting", "", "",
                new JSONObject().put("date", "2026-03-29").put("time", "02:30").put("timezone", "Europe/Berlin")));
        JSONObject foreign = request("client", "", "", new JSONObject().put("name", "Ольга")).put("profileId", "4");
        refused("Аккаунт изменился", cabinet, foreign);
        // None of the refused saves reached the queue.
        assertEquals(0, cabinet.state().getInt("pending"));
    }

    @Test
    public void syncKeepsRefusedWritesAndDropsTheSessionOn401() throws Exception {
        Page page = RecordsTest.signedIn();
        Cabinet cabinet = Cabinet.instance(RuntimeEnvironment.getApplication());
        // client:8 is seeded only locally. After sync its edit comes back as a conflict with the
        // not-found message, while the new client syncs as client:1.
        cabinet.db.put("server", "client:8", new JSONObject().put("id", "client:8").put("kind", "client").put("version", "v1")
                .put("data", new JSONObject().put("name", "Исчезнувшая")));
        RecordsTest.save(page, "client", "client:8", "v1", new JSONObject().put("name", "Правка"));
        RecordsTest.save(page, "client", "", "", new JSONObject().put("name", "Новая"));
        JSONObject state = RecordsTest.synced(page);
        JSONObject conflict = state.getJSONArray("conflicts").getJSONObject(0);
        assertEquals("Запись не найдена в кабинете", conflict.getString("error"));
        assertNotNullRecord(state, "client:1");

        // Recovering the account with a new password leaves the stored session unusable. The next
        // sync fails, state asks for sign-in with the sign-in-again message, and meta loses its
        // session.
        page.call("recover", new JSONObject().put("email", ANNA).put("code", "ANNA-1717").put("password", "another-pass"));
        assertFalse(page.call("sync", null).getBoolean("ok"));
        state = page.call("state", null);
        assertTrue(state.getBoolean("authRequired"));
        assertEquals("Войдите в кабинет снова.", state.getString("lastError"));
        assertFalse(cabinet.meta().has("session"));
    }

    private static void assertNotNullRecord(JSONObject state, String id) throws Exception {
        assertTrue(id, record(state, id) != null);
    }

    @Test
    public void droppingALocalRecordFlagsWhatLinksToIt() throws Exception {
        Cabinet cabinet = offline();
        // Creates a local client, edits it against its pending version, then adds a task linked to
        // it.
        String client = cabinet.save(request("client", "", "", new JSONObject().put("name", "Мария")), null);
        JSONObject first = cabinet.state().getJSONArray("records").getJSONObject(0);
        cabinet.save(request("client", client, first.getString("version"), new JSONObject().put("name", "Мария П.")), null);
        cabinet.save(request("task", "", "", new JSONObject().put("title", "Позвонить").put("clientId", client)), null);
        // The queued operation for the client that has no baseData is marked refused with status
        // 422, which makes it the first conflict.
        for (String key : cabinet.db.ids("queue")) {
            JSONObject operation = cabinet.db.get("queue", key);
            if (operation.getString("target").equals(client) && !operation.has("baseData"))
                cabinet.db.put("queue", key, operation.put("status", 422).put("error", "Отклонено"));
        }
        JSONObject conflict = cabinet.state().getJSONArray("conflicts").getJSONObject(0);
        // Choosing 'server' for that conflict drops the local client. The edit and the linked task
        // then surface as two conflicts, in that order, each with its own message.
        cabinet.resolve(new JSONObject().put("profileId", "17").put("id", conflict.getString("id")).put("choice", "server"));
        JSONArray conflicts = cabinet.state().getJSONArray("conflicts");
        assertEquals(2, conflicts.length());
        assertEquals("Исходная запись была удалена. Проверьте связанные изменения.", conflicts.getJSONObject(0).getString("error"));
        assertEquals("Связанная запись была отменена. Выберите другую запись или отмените изменение.",
                conflicts.getJSONObject(1).getString("error"));
    }

    @Test
    public void voiceOutcomeRepeatsAreHarmlessButChangedRepeatsAndCancelledMeetingsAreRefused() throws Exception {
        Cabinet cabinet = offline();
        cabinet.db.put("server", "client:1", new JSONObject().put("id", "client:1").put("kind", "client").put("version", "c1")
                .put("data", new JSONObject().put("name", "Мария")));
        cabinet.db.put("server", "meeting:1", new JSONObject().put("id", "meeting:1").put("kind", "meeting").put("version", "m1")
                .put("data", new JSONObject().put("clientId", "client:1").put("date", TODAY).put("notes", "")));
        cabinet.db.put("server", "meeting:2", new JSONObject().put("id", "meeting:2").put("kind", "meeting").put("version", "m2")
                .put("data", new JSONObject().put("clientId", "client:1").put("date", TODAY).put("status", "cancelled")));
        // The fixed submissionId is what lets a repeat be recognised. The outcome adds a note to
        // meeting:1 and a follow-up task at 18:00 today.
        JSONObject outcome = new JSONObject().put("profileId", "17").put("submissionId", "0f8fad5b-d9cb-469f-a165-70867728950e")
                .put("meetingId", "meeting:1").put("baseVersion", "m1").put("note", "Всё понравилось")
                .put("task", new JSONObject().put("title", "Перезвонить").put("date", TODAY).put("time", "18:00"));
        assertEquals("meeting:1", cabinet.saveVoiceOutcome(outcome));
        // One outcome queues two writes; repeating it unchanged returns the same meeting and
        // queues none.
        assertEquals(2, cabinet.state().getInt("pending"));
        assertEquals("meeting:1", cabinet.saveVoiceOutcome(outcome));
        assertEquals(2, cabinet.state().getInt("pending"));
        // The same submissionId with a different note is refused, asking for a new confirmation.
        try {
            cabinet.saveVoiceOutcome(new JSONObject(outcome.toString()).put("note", "Иначе"));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Откройте новое подтверждение для изменённого результата", expected.getMessage());
        }
        try {
            // A fresh submission against the cancelled meeting:2 is refused.
            cabinet.saveVoiceOutcome(new JSONObject(outcome.toString()).put("submissionId", Cabinet.uuid())
                    .put("meetingId", "meeting:2").put("baseVersion", "m2"));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Для результата выберите активную или проведённую встречу", expected.getMessage());
        }
        JSONObject task = null;
        for (int i = 0; i < cabinet.state().getJSONArray("records").length(); i++) {
            JSONObject row = cabinet.state().getJSONArray("records").getJSONObject(i);
            if ("task".equals(row.getString("kind"))) task = row;
        }
        // The task was sent without a timezone and is stored with Europe/Moscow.
        assertEquals("Europe/Moscow", task.getJSONObject("data").getString("timezone"));
        assertEquals("Всё понравилось", view(cabinet, "meeting:1").getJSONObject("data").getString("notes"));
    }

    @Test
    public void signOutIsRefusedWithAnOpenEditorOrOfflineToolChanges() throws Exception {
        Cabinet cabinet = offline();
        // An open draft for a new record blocks sign-out. Clearing it with null lifts that block,
        // but a row in the offline tool queue blocks it with the same message start.
        cabinet.saveEditor(new JSONObject().put("target", "new").put("data", "{}"), "17", "");
        try {
            cabinet.logout();
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Сохраните открытый черновик"));
        }
        cabinet.saveEditor(null, "17", "new");
        cabinet.db.put("offline-tool-queue", "x", new JSONObject().put("kind", "waitlist"));
        try {
            cabinet.logout();
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Сохраните открытый черновик"));
        }
        // With the queue row gone, logout succeeds and meta no longer holds a user.
        cabinet.db.delete("offline-tool-queue", "x");
        cabinet.logout();
        assertNull(cabinet.meta().optJSONObject("user"));
    }
}
