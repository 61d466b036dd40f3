/*
 * Base class for the Robolectric tests. Before each test it resets the static state of three app
 * classes, so every test starts as a new process would. It also offers helpers that act as a
 * second phone writing straight to the server, build sync operations, and find a record in a state
 * snapshot. Subclasses depend on the reset; without it, a Cabinet instance or a counter left by
 * one test would carry into the next.
 */
package ru.raldara.cabinet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts as a new app process would: the app's static state back at its start, on a fresh device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared sign-in email; the tests expect the account behind it to have user id '17'.
     */
    static final String ANNA = "anna@example.invalid";

    @Before
    public void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{Cabinet.class, AppUpdates.class, AutoUpdate.class})
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // A held Cabinet's database is closed before its non-final field is cleared below,
                // so the handle is not left open.
                if (value instanceof Cabinet) ((Cabinet) value).db.close();
                // Counters are zeroed in place, which works even for final fields. Other final
                // fields keep their values. Remaining booleans, longs and references go to false,
                // 0 and null; other primitive types such as int are not touched.
                if (value instanceof AtomicInteger) ((AtomicInteger) value).set(0);
                else if (Modifier.isFinal(field.getModifiers())) continue;
                else if (field.getType() == boolean.class) field.setBoolean(null, false);
                else if (field.getType() == long.class) field.setLong(null, 0);
                else if (!field.getType().isPrimitive()) field.set(null, null);
            }
    }

    /** Another phone signed in to the same account writes straight to the server. */
    static JSONObject otherPhone(String email, String password, JSONObject operation) throws Exception {
        MobileApi.Login login = MobileApi.login(email, password);
        return MobileApi.post("mobile-api/apply", login.session, email, operation);
    }

    /**
     * A fresh Cabinet.uuid() id on each call keeps operations distinct.
     */
    static JSONObject operation(String target, String kind, String baseVersion, JSONObject data) throws Exception {
        return new JSONObject().put("id", Cabinet.uuid()).put("target", target).put("kind", kind)
                .put("baseVersion", baseVersion).put("data", data);
    }

    /**
     * Scans the 'records' array and returns the first entry whose id matches, or null when none
     * does.
     */
    static JSONObject record(JSONObject state, String id) throws Exception {
        for (int i = 0; i < state.getJSONArray("records").length(); i++) {
            JSONObject record = state.getJSONArray("records").getJSONObject(i);
            if (id.equals(record.getString("id"))) return record;
        }
        return null;
    }
}
