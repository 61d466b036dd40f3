/*
 * Checks that the demo cabinet is seeded relative to today and only once. Opening it inside a
 * database transaction gives a demo user, a meeting today, a task tomorrow and a JPEG sample
 * photo. A second open does not restore a row deleted in between.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DemoTest extends AppTest {
    /** What MainActivity runs at start in a demo build. */
    static void openDemo() throws Exception {
        Cabinet cabinet = Cabinet.instance(RuntimeEnvironment.getApplication());
        cabinet.db.tx(() -> {
            DemoCabinet.open(cabinet);
            return null;
        });
    }

    @Test
    public void demoCabinetIsSeededFromTodayOnce() throws Exception {
        openDemo();
        Page page = new Page();
        JSONObject state = page.call("state", null);
        assertEquals("demo-consultant", state.getJSONObject("user").getString("id"));
        assertEquals(LocalDate.now().toString(), record(state, "meeting:1").getJSONObject("appointment").getString("date"));
        assertEquals(LocalDate.now().plusDays(1).toString(), record(state, "task:1").getJSONObject("data").getString("date"));
        assertEquals("image/jpeg", page.call("showPhoto", new JSONObject().put("target", "photo:portrait:1:0")).getString("mime"));

        // After client:2 is deleted, the second open leaves six records, so the seed does not run
        // again. 'state' here is still the snapshot taken before the delete.
        Cabinet.instance(RuntimeEnvironment.getApplication()).db.delete("server", "client:2");
        openDemo();
        assertEquals(6, page.call("state", null).getJSONArray("records").length());
        assertNotNull(record(state, "sample:1"));
    }
}
