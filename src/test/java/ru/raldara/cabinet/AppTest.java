package ru.raldara.cabinet;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts as a new app process would: no Cabinet yet, on a fresh device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ANNA = "anna@example.invalid";

    @Before
    public void freshProcess() throws Exception {
        Field instance = Cabinet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Another phone signed in to the same account writes straight to the server. */
    static JSONObject otherPhone(String email, String password, JSONObject operation) throws Exception {
        MobileApi.Login login = MobileApi.login(email, password);
        return MobileApi.post("mobile-api/apply", login.session, email, operation);
    }

    static JSONObject operation(String target, String kind, String baseVersion, JSONObject data) throws Exception {
        return new JSONObject().put("id", Cabinet.uuid()).put("target", target).put("kind", kind)
                .put("baseVersion", baseVersion).put("data", data);
    }

    static JSONObject record(JSONObject state, String id) throws Exception {
        for (int i = 0; i < state.getJSONArray("records").length(); i++) {
            JSONObject record = state.getJSONArray("records").getJSONObject(i);
            if (id.equals(record.getString("id"))) return record;
        }
        return null;
    }
}
