/*
 * Drives the page bridge calls for automation, plans and diagnostics, each through a signed-in
 * page and profile '17'. Automation state and key storage are checked first, then saves that are
 * idempotent per id across a sync. Plans are created, loaded, updated and then refused on a stale
 * version. Diagnostics sending is refused until known events are recorded.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AssistantTest extends AppTest {
    @Test
    public void automationReadsKeepsAJournalAndSavesOncePerId() throws Exception {
        Page page = RecordsTest.signedIn();
        JSONObject state = page.call("automationState", new JSONObject().put("profileId", "17"));
        // The date is today on the device clock in ISO form.
        assertEquals(java.time.LocalDate.now().toString(), state.getString("today"));
        JSONObject journal = new JSONObject().put("profileId", "17").put("key", "step");
        // Each storage call works on a copy of the journal key, so adding 'method' and 'value'
        // leaves the shared object unchanged.
        page.call("automationStorage", new JSONObject(journal.toString()).put("method", "setItem").put("value", "2"));
        assertEquals("2", page.call("automationStorage", new JSONObject(journal.toString()).put("method", "getItem")).getString("value"));
        page.call("automationStorage", new JSONObject(journal.toString()).put("method", "removeItem"));
        // After removeItem, getItem gives no value.
        assertTrue(page.call("automationStorage", new JSONObject(journal.toString()).put("method", "getItem")).isNull("value"));

        // The fixed id is what makes the repeated saves below count as the same request.
        JSONObject request = new JSONObject().put("profileId", "17").put("id", "0f8fad5b-d9cb-469f-a165-70867728950e")
                .put("kind", "client").put("data", new JSONObject().put("name", "Мария"));
        JSONObject first = page.call("automationSave", request).getJSONObject("record");
        // Before sync, the record carries a pending version built from the request id.
        assertTrue(first.getString("version").startsWith("pending:0f8fad5b"));
        RecordsTest.synced(page);
        // After sync, the same id and data return the server record client:1 with a 64-character
        // version instead of creating another. The same id with changed data is refused, and state
        // still holds one record.
        JSONObject again = page.call("automationSave", request).getJSONObject("record");
        assertEquals("client:1", again.getString("id"));
        assertEquals(64, again.getString("version").length());
        request.getJSONObject("data").put("name", "Ольга");
        assertEquals("Это поручение уже сохранено с другими данными", page.call("automationSave", request).getString("error"));
        assertEquals(1, page.call("state", null).getJSONArray("records").length());
    }

    @Test
    public void plansLoadAndSaveWithTheirVersions() throws Exception {
        Page page = RecordsTest.signedIn();
        // client_id is JSON null, so the plan links no client.
        JSONObject data = new JSONObject().put("period", "week").put("start_day", "2026-12-14").put("title", "План недели")
                .put("body", "Три консультации").put("status", "active").put("client_id", JSONObject.NULL);
        // A new plan targets a fresh 'local:' id and gets back the server id plan:1.
        JSONObject created = page.call("planSave", new JSONObject().put("profileId", "17").put("kind", "plan")
                .put("id", Cabinet.uuid()).put("target", "local:" + Cabinet.uuid()).put("data", data)).getJSONObject("record");
        assertEquals("plan:1", created.getString("id"));
        JSONObject loaded = page.call("plans", new JSONObject().put("profileId", "17"));
        assertEquals("План недели", loaded.getJSONArray("records").getJSONObject(0).getJSONObject("data").getString("title"));
        // Uses the version returned by the create. data.put changes the shared data object itself,
        // so status stays 'done' in it from here on.
        JSONObject update = new JSONObject().put("profileId", "17").put("kind", "plan").put("id", Cabinet.uuid())
                .put("target", "plan:1").put("baseVersion", created.getString("version")).put("data", data.put("status", "done"));
        JSONObject saved = page.call("planSave", update).getJSONObject("record");
        assertEquals("done", saved.getJSONObject("data").getString("status"));
        // A new operation id with the same, now outdated, baseVersion is refused with the
        // plan-changed message.
        update.put("id", Cabinet.uuid());
        assertEquals("План изменился в кабинете. Откройте его снова.", page.call("planSave", update).getString("error"));
    }

    @Test
    public void diagnosticsAreRecordedAndSent() throws Exception {
        Page page = RecordsTest.signedIn();
        // With no events recorded, sending is refused and an unknown code is rejected. The two
        // voice codes are accepted, so the send reports 2 received.
        assertEquals("Пока нет событий для отчёта.", page.call("diagnosticsSend", new JSONObject().put("profileId", "17")).getString("error"));
        assertEquals("Неизвестное событие диагностики.", page.call("diagnostic", new JSONObject().put("profileId", "17")
                .put("code", "anything")).getString("error"));
        assertTrue(page.call("diagnostic", new JSONObject().put("profileId", "17").put("code", "voice.open")).getBoolean("ok"));
        assertTrue(page.call("diagnostic", new JSONObject().put("profileId", "17").put("code", "voice.ready")).getBoolean("ok"));
        assertEquals(2, page.call("diagnosticsSend", new JSONObject().put("profileId", "17")).getInt("received"));
    }
}
