/*
 * Tests sign-in, password recovery and sign-out through the page bridge, using call results and
 * the state action. A refused sign-in leaves no user, and a good one stores the synced snapshot
 * and leaves a scheduled job. Recovery needs the right code and replaces the old password.
 * Sign-out is refused while offline work is pending and succeeds after a sync, leaving no user and
 * no records.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.raldara.host.HostApplication;

public class AccountTest extends AppTest {
    @Test
    public void signInRefusesPausedAccessAndStoresTheSnapshot() throws Exception {
        // The client saved through otherPhone beforehand must appear in the snapshot after
        // sign-in.
        otherPhone(ANNA, "anna-pass", operation("local:" + Cabinet.uuid(), "client", "",
                new JSONObject().put("name", "Мария Петрова")));
        Page page = new Page();
        JSONObject paused = page.login("paused@example.invalid", "paused-pass");
        assertFalse(paused.getBoolean("ok"));
        assertTrue(paused.getString("error"), paused.getString("error").contains("31.03.2027"));
        assertTrue(page.login("ended@example.invalid", "ended-pass").getString("error").startsWith("Срок скачивания"));
        // Both refused sign-ins leave the state without a user.
        assertTrue(page.call("state", null).isNull("user"));

        assertTrue(page.login(ANNA, "anna-pass").getBoolean("ok"));
        JSONObject state = page.call("state", null);
        assertEquals("17", state.getJSONObject("user").getString("id"));
        assertEquals("Мария Петрова", record(state, "client:1").getJSONObject("data").getString("name"));
        assertFalse(state.getString("lastSync").isEmpty());
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // A job with id 27002 must be pending after sign-in.
        assertNotNull(jobs.getPendingJob(27002));
    }

    @Test
    public void passwordRecoveryNeedsTheCodeAndSetsTheNewPassword() throws Exception {
        Page page = new Page();
        JSONObject wrong = page.call("recover", new JSONObject().put("email", ANNA).put("code", "NOPE")
                .put("password", "new-password-1"));
        assertEquals("Неверный код восстановления", wrong.getString("error"));
        // An email with padding and capital letters is still accepted when the code is right.
        assertTrue(page.call("recover", new JSONObject().put("email", " Anna@Example.invalid ")
                .put("code", "ANNA-1717").put("password", "new-password-1")).getBoolean("ok"));
        // After recovery the old password fails and the new one works.
        assertFalse(page.login(ANNA, "anna-pass").getBoolean("ok"));
        assertTrue(page.login(ANNA, "new-password-1").getBoolean("ok"));
    }

    @Test
    public void signOutWaitsForSyncAndBackup() throws Exception {
        Page page = new Page();
        page.login(ANNA, "anna-pass");
        page.call("sync", null);
        // Offline, the save succeeds but logout is refused; after a sync online, logout succeeds
        // and the state is emptied.
        HostApplication.online(RuntimeEnvironment.getApplication(), false);
        assertTrue(page.call("save", new JSONObject().put("profileId", "17").put("kind", "client")
                .put("data", new JSONObject().put("name", "Ольга"))).getBoolean("ok"));
        JSONObject refused = page.call("logout", null);
        assertTrue(refused.getString("error").startsWith("Сохраните открытый черновик"));
        HostApplication.online(RuntimeEnvironment.getApplication(), true);
        assertTrue(page.call("sync", null).getBoolean("ok"));
        assertTrue(page.call("logout", null).getBoolean("ok"));
        JSONObject state = page.call("state", null);
        assertTrue(state.isNull("user"));
        assertEquals(0, state.getJSONArray("records").length());
    }
}
