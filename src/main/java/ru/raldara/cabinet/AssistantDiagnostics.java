/*
 * Keeps a per-profile rolling log of allowed assistant event codes in the local store and uploads
 * it on request. record checks the code, then inside one database transaction verifies the
 * profile, trims the saved list and appends a timestamped entry. send reads the profile meta and
 * the same stored entry in a transaction, then posts the events together with the app version name
 * and SDK level.
 */
package ru.raldara.cabinet;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistantDiagnostics {
    private static final String STORE = "assistant-diagnostics";
    /**
     * Only these codes can be recorded, so the store never holds free-form text; any other code is
     * rejected before the database is touched.
     */
    private static final Set<String> CODES = new HashSet<>(Arrays.asList(
            "screen.open", "request.start", "request.quick", "request.error",
            "model.start", "model.reply", "model.invalid", "model.error",
            "model.timeout", "model.2b", "model.4b", "model.quick",
            "voice.open", "voice.model_missing", "voice.install_failed",
            "voice.mic_denied", "voice.mic_failed", "voice.record", "voice.no_signal",
            "voice.decode", "voice.empty", "voice.ready", "voice.closed", "voice.error"));

    static void record(Cabinet cabinet, String profileId, String code) throws Exception {
        // An empty profile id is rejected with the same problem as an unknown code.
        if (profileId.isEmpty() || !CODES.contains(code)) {
            throw Cabinet.problem("Неизвестное событие диагностики.");
        }
        cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), profileId);
            JSONObject saved = cabinet.db.get(STORE, profileId);
            // A profile's first event starts a new array; otherwise the saved array is changed in
            // place and written back.
            JSONArray events = saved == null ? new JSONArray() : saved.getJSONArray("events");
            // Keep only the most recent events.
            while (events.length() >= 32) {
                events.remove(0);
            }
            cabinet.db.put(STORE, profileId, new JSONObject()
                    .put("events", events.put(new JSONObject()
                            .put("at", System.currentTimeMillis() / 1000L)
                            .put("code", code))));
            return null;
        });
    }

    static JSONObject send(Cabinet cabinet, String profileId) throws Exception {
        if (profileId.isEmpty()) {
            throw Cabinet.problem("Сначала войдите в кабинет.");
        }
        // The transaction returns meta and report as a two-element array. The network post runs
        // after the transaction has returned, so no transaction stays open during it.
        JSONObject[] item = cabinet.db.tx(() -> {
            JSONObject meta = cabinet.meta();
            cabinet.verifyProfile(meta, profileId);
            JSONObject report = cabinet.db.get(STORE, profileId);
            if (report == null) {
                throw Cabinet.problem("Пока нет событий для отчёта.");
            }
            return new JSONObject[]{meta, report};
        });
        String version = cabinet.context.getPackageManager()
                .getPackageInfo(cabinet.context.getPackageName(), 0).versionName;
        // item[0] is the profile meta, which supplies the session and email. item[1] is the stored
        // report. The stored events are not cleared after a successful send.
        return MobileApi.post("mobile-api/assistant-report", item[0].getString("session"),
                Cabinet.email(item[0]), new JSONObject()
                        .put("events", item[1].getJSONArray("events"))
                        .put("version", version)
                        .put("sdk", Build.VERSION.SDK_INT));
    }
}
