/*
 * Exercises the record store end to end through a Page's bridge calls: records are written with
 * save, pushed by a sync call and read back from the state reply, where each local id maps to its
 * server id through the aliases object. signedIn gives every test a logged-in page that has
 * already synced once, and synced asserts a sync succeeded before returning fresh state. Tests
 * switch HostApplication offline so writes queue as pending, then back online so a sync or the
 * background job drains them. Conflicts are produced by writing through otherPhone on the same
 * base version as a local edit.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.raldara.host.HostApplication;

public class RecordsTest extends AppTest {
    /**
     * Today's date in ISO yyyy-MM-dd form from LocalDate.toString, computed once when the class
     * loads and reused by the other test classes.
     */
    static final String TODAY = LocalDate.now().toString();

    /**
     * Sends a save call for profile 17 and fails the test unless the reply is ok. An empty target
     * and base create a new record, and the returned target is its local id, which later saves may
     * use as clientId, orderId or meetingId before any sync. Passing an existing id with its
     * version as base edits that record instead.
     */
    static String save(Page page, String kind, String target, String base, JSONObject data) throws Exception {
        JSONObject reply = page.call("save", new JSONObject().put("profileId", "17").put("kind", kind)
                .put("target", target).put("baseVersion", base).put("data", data));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("target");
    }

    /**
     * The sync result is not asserted here, so a signed-in page is returned even if that first
     * sync fails; later tests check sync through synced.
     */
    static Page signedIn() throws Exception {
        Page page = new Page();
        page.login(ANNA, "anna-pass");
        page.call("sync", null);
        return page;
    }

    static JSONObject synced(Page page) throws Exception {
        assertTrue(page.call("sync", null).getBoolean("ok"));
        return page.call("state", null);
    }

    /**
     * Fills a bitmap with one colour and compresses it as JPEG at quality 90, so the photo tests
     * get bytes a real decoder accepts.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 80));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
    }

    /**
     * Saves one record of each of twelve kinds while offline so all twelve stay pending, then goes
     * online and checks that one sync clears the queue, gives each a server id of the form kind:1
     * and derives order totals on the server side.
     */
    @Test
    public void everyKindIsSavedAndSyncedUnderServerIds() throws Exception {
        Page page = signedIn();
        // Offline from here, so none of the saves below leaves the phone before the pending count
        // is checked.
        HostApplication.online(RuntimeEnvironment.getApplication(), false);
        String client = save(page, "client", "", "", new JSONObject().put("name", "Мария"));
        String meeting = save(page, "meeting", "", "", new JSONObject().put("title", "Консультация")
                .put("status", "planned").put("date", TODAY).put("time", "10:00").put("timezone", "Asia/Yekaterinburg")
                .put("clientId", client));
        save(page, "task", "", "", new JSONObject().put("title", "Позвонить").put("status", "pending")
                .put("date", TODAY).put("clientId", client));
        save(page, "reminder", "", "", new JSONObject().put("title", "Поздравить").put("status", "pending")
                .put("date", TODAY).put("time", "12:00").put("clientId", client));
        // One line of 2 × 150.00 makes the 300.00 amount, paid back by a single installment of the
        // same amount.
        String order = save(page, "order", "", "", new JSONObject().put("clientId", client).put("date", TODAY)
                .put("items", new JSONArray().put(new JSONObject().put("name", "Крем").put("quantity", 2).put("price", "150.00")))
                .put("discount", "0").put("amount", "300.00")
                .put("installments", new JSONArray().put(new JSONObject().put("date", TODAY).put("amount", "300.00"))));
        save(page, "payment", "", "", new JSONObject().put("orderId", order).put("amount", "100.00").put("date", TODAY));
        save(page, "sample", "", "", new JSONObject().put("clientId", client).put("title", "Сыворотка").put("date", TODAY));
        save(page, "receipt", "", "", new JSONObject().put("orderId", order).put("date", TODAY).put("items", new JSONArray()
                .put(new JSONObject().put("key", "line-1").put("name", "Крем").put("quantity", 2).put("receivedQuantity", 1))));
        save(page, "handout", "", "", new JSONObject().put("clientId", client).put("title", "Уход зимой").put("date", TODAY));
        save(page, "outcome", "", "", new JSONObject().put("meetingId", meeting).put("clientId", client).put("date", TODAY)
                .put("summary", "Подобрали уход"));
        save(page, "adjustment", "", "", new JSONObject().put("orderId", order).put("date", TODAY).put("line", 0).put("quantity", 1)
                .put("basis", new JSONObject().put("items", new JSONArray().put(new JSONObject().put("name", "Крем")
                        .put("priceCents", 15000).put("quantity", 2))).put("discountCents", 0).put("amountCents", 30000).put("paidCents", 10000)));
        String draft = save(page, "draft", "", "", new JSONObject().put("title", "Идея акции"));
        // Twelve saves, one per kind, so twelve pending writes.
        assertEquals(12, page.call("state", null).getInt("pending"));
        HostApplication.online(RuntimeEnvironment.getApplication(), true);

        JSONObject state = synced(page);
        assertEquals(0, state.getInt("pending"));
        assertFalse(state.getBoolean("backupPending"));
        // The local id returned by save resolves to the server id client:1 through aliases.
        assertEquals("client:1", state.getJSONObject("aliases").getString(client));
        JSONObject appointment = record(state, "meeting:1").getJSONObject("appointment");
        assertEquals("Asia/Yekaterinburg", appointment.getString("timezone"));
        // Only the length of appointmentVersion is checked, 64 characters.
        assertEquals(64, record(state, "meeting:1").getString("appointmentVersion").length());
        JSONObject orderData = record(state, "order:1").getJSONObject("data");
        assertEquals("150.00", orderData.getString("amount"));
        assertEquals("100.00", orderData.getString("paid"));
        assertEquals("50.00", orderData.getString("remaining"));
        // The receipt was saved with quantity 2 and receivedQuantity 1; the synced item reports
        // quantity 1.
        assertEquals(1, record(state, "receipt:1").getJSONObject("data").getJSONArray("items").getJSONObject(0).getInt("quantity"));
        for (String id : new String[]{"task:1", "reminder:1", "payment:1", "sample:1", "handout:1", "outcome:1", "adjustment:1"})
            assertNotNull(id, record(state, id));

        // The draft's version is kept because deleteDraft needs it as baseVersion.
        JSONObject kept = record(state, "draft:1");
        assertEquals("draft:1", state.getJSONObject("aliases").getString(draft));
        // Opens the draft in the editor so the test can check that deleting the draft also clears
        // the editor state.
        page.call("saveEditor", new JSONObject().put("profileId", "17").put("target", "draft:1")
                .put("editor", new JSONObject().put("target", "draft:1").put("data", "{\"title\":\"Идея\"}")));
        assertEquals("draft:1", page.call("state", null).getJSONObject("editor").getString("target"));
        assertTrue(page.call("deleteDraft", new JSONObject().put("profileId", "17").put("target", "draft:1")
                .put("baseVersion", kept.getString("version"))).getBoolean("ok"));
        state = synced(page);
        assertNull(record(state, "draft:1"));
        assertTrue(state.isNull("editor"));
    }

    /**
     * Drives the photo call through the system picker: the call starts ACTION_OPEN_DOCUMENT for
     * images, the test serves JPEG bytes for the picked URI, and the call's reply only arrives
     * after the picker result is delivered.
     */
    @Test
    public void photoIsPickedStoredShownAndDeleted() throws Exception {
        Page page = signedIn();
        String client = save(page, "client", "", "", new JSONObject().put("name", "Мария"));
        // activity.call returns a call number; the reply is collected later with page.reply once
        // the picker has answered.
        int call = page.activity.call("photo", new JSONObject().put("profileId", "17").put("kind", "photo")
                .put("data", new JSONObject().put("clientId", client).put("purpose", "portrait").put("slot", 0)).toString());
        // Lets the main looper run so the activity actually starts the picker.
        Page.idle();
        ShadowActivity screen = shadowOf(page.activity);
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri picked = Uri.parse("content://gallery/1");
        byte[] image = jpeg(640, 480);
        // The stream must be registered before the result is delivered, because the picked URI is
        // read when the result arrives; the supplier makes a fresh stream for each open.
        shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(page.reply(call).getBoolean("ok"));

        JSONObject state = synced(page);
        // The expected id pairs purpose portrait, client 1 and slot 0 from the saved data.
        JSONObject photo = record(state, "photo:portrait:1:0");
        assertTrue(photo.getJSONObject("data").getBoolean("hasContent"));
        JSONObject shown = page.call("showPhoto", new JSONObject().put("target", "photo:portrait:1:0"));
        assertEquals("image/jpeg", shown.getString("mime"));
        // Only checks that substantial content came back, not the exact bytes.
        assertTrue(shown.getString("content").length() > 100);

        assertTrue(page.call("deletePhoto", new JSONObject().put("profileId", "17").put("target", "photo:portrait:1:0")
                .put("baseVersion", photo.getString("version"))).getBoolean("ok"));
        assertNull(record(synced(page), "photo:portrait:1:0"));
        // Once deleted and synced, the photo is gone both from state and from showPhoto, which
        // answers with an error text.
        assertEquals("Фотография не найдена", page.call("showPhoto", new JSONObject().put("target", "photo:portrait:1:0")).getString("error"));
    }

    /**
     * A write made online reaches the server without an explicit sync call, and one made offline
     * is pushed later by SyncJob started directly with job id 27001.
     */
    @Test
    public void writesSyncByThemselvesAndInTheBackgroundJob() throws Exception {
        Page page = signedIn();
        save(page, "client", "", "", new JSONObject().put("name", "Мария"));
        // The automatic push runs off the test thread, so state is polled every 50 ms for up to 20
        // seconds; if pending never reaches 0 the assertion below fails.
        long deadline = System.currentTimeMillis() + 20_000;
        JSONObject state = page.call("state", null);
        while (state.getInt("pending") > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            state = page.call("state", null);
        }
        assertEquals("Мария", record(state, "client:1").getJSONObject("data").getString("name"));

        HostApplication.online(RuntimeEnvironment.getApplication(), false);
        save(page, "client", "", "", new JSONObject().put("name", "Ольга"));
        assertEquals(1, page.call("state", null).getInt("pending"));
        HostApplication.online(RuntimeEnvironment.getApplication(), true);
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        // Only the job id, 27001, is set; every other argument is null, zero or false.
        JobParameters parameters = new JobParameters(null, null, 27001, null, null, null, 0, false, false, false, null, null, null);
        // A true return means the work continues asynchronously, so the loop below waits for the
        // shadow to report the job finished.
        assertTrue(job.onStartJob(parameters));
        deadline = System.currentTimeMillis() + 20_000;
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < deadline) {
            Page.idle();
            Thread.sleep(20);
        }
        // The job finished without asking to be rescheduled.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        state = page.call("state", null);
        assertNotNull(record(state, "client:2"));
        assertFalse(state.getBoolean("backupPending"));
        // A backup time is recorded after the job, along with backupPending being cleared.
        assertFalse(state.getString("backupAt").isEmpty());
    }

    /**
     * Three synced clients are each changed on the server by another phone and locally on the same
     * base version, so the next sync reports three conflicts, resolved by server side, by local
     * side and by an empty field merge.
     */
    @Test
    public void conflictsAreKeptAndResolvedBySideOrByField() throws Exception {
        Page page = signedIn();
        save(page, "client", "", "", new JSONObject().put("name", "Мария").put("phone", "1"));
        save(page, "client", "", "", new JSONObject().put("name", "Ольга").put("phone", "2"));
        save(page, "client", "", "", new JSONObject().put("name", "Вера").put("phone", "3"));
        JSONObject state = synced(page);
        for (int i = 1; i <= 3; i++) {
            String id = "client:" + i;
            String version = record(state, id).getString("version");
            // The other phone keeps the name and sets phone to 9 followed by the client number, so
            // client:1 gets 91 and client:3 gets 93.
            otherPhone(ANNA, "anna-pass", operation(id, "client", version, new JSONObject()
                    .put("name", record(state, id).getJSONObject("data").getString("name")).put("phone", "9" + i)));
            save(page, "client", id, version, new JSONObject().put("name", "Новое имя " + i).put("phone", String.valueOf(i)));
        }
        state = synced(page);
        JSONArray conflicts = state.getJSONArray("conflicts");
        assertEquals(3, conflicts.length());
        // Conflicts come back in client order, so the first one carries the server's phone 91.
        assertEquals("91", conflicts.getJSONObject(0).getJSONObject("server").getJSONObject("data").getString("phone"));

        // Choosing server for client:1 keeps the server's unchanged name Мария.
        page.call("resolve", new JSONObject().put("profileId", "17").put("id", conflicts.getJSONObject(0).getString("id"))
                .put("choice", "server"));
        // Choosing local for client:2 keeps the local phone 2.
        page.call("resolve", new JSONObject().put("profileId", "17").put("id", conflicts.getJSONObject(1).getString("id"))
                .put("choice", "local"));
        JSONObject merge = conflicts.getJSONObject(2);
        // The merge passes the server side's version; with an empty choices object it yields the
        // local name and the server phone, as asserted below.
        assertTrue(page.call("resolve", new JSONObject().put("profileId", "17").put("id", merge.getString("id")).put("choice", "merge")
                .put("version", merge.getJSONObject("server").getString("version")).put("choices", new JSONObject())).getBoolean("ok"));
        state = synced(page);
        assertEquals(0, state.getJSONArray("conflicts").length());
        assertEquals("Мария", record(state, "client:1").getJSONObject("data").getString("name"));
        assertEquals("2", record(state, "client:2").getJSONObject("data").getString("phone"));
        JSONObject merged = record(state, "client:3").getJSONObject("data");
        assertEquals("Новое имя 3", merged.getString("name"));
        assertEquals("93", merged.getString("phone"));
    }
}
