/*
 * Performs a three-way merge of a client's editable fields as strings, using the base copy both
 * sides started from, the local copy and the server copy. changes() lists every field that either
 * side altered. It marks a field as overlapping when both sides changed it to different values,
 * and names a default side. apply() starts from the server copy and writes local values where the
 * chosen side is local. followUp() lays every local edit over the server copy without asking.
 */
package ru.raldara.cabinet;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deterministic three-way merge for directly editable fields. */
final class FieldMerge {
    /**
     * Only these fields are compared; every other field always comes from the server copy.
     */
    static final String[] FIELDS = {"name", "directoryRole", "referrerId", "phone", "email", "birthday",
            "address", "nextDate", "notes"};

    private static String value(JSONObject object, String key) {
        // A missing directoryRole reads as "customer", so absent and "customer" compare equal.
        return "directoryRole".equals(key) ? object.optString(key, "customer") : Cabinet.str(object, key);
    }

    private static boolean optionalContact(String key) {
        return "directoryRole".equals(key) || "referrerId".equals(key);
    }

    static JSONArray changes(JSONObject base, JSONObject local, JSONObject server) throws Exception {
        JSONArray result = new JSONArray();
        for (String field : FIELDS) {
            String original = value(base, field);
            // An optional contact field absent locally counts as unchanged.
            String mine = optionalContact(field) && !local.has(field)
                    ? original
                    : value(local, field);
            String theirs = value(server, field);
            // Fields unchanged on both sides are left out.
            if (mine.equals(original) && theirs.equals(original)) continue;
            result.put(new JSONObject().put("key", field).put("base", original)
                    .put("local", mine).put("server", theirs)
                    .put("overlap", !mine.equals(theirs) && !original.equals(mine)
                            && !original.equals(theirs))
                    .put("side", mine.equals(original) ? "server" : "local"));
        }
        return result;
    }

    static JSONObject apply(JSONObject base, JSONObject local, JSONObject server, JSONObject selected) throws Exception {
        // Starting from a server copy keeps server-only edits and every field outside the list.
        JSONObject merged = Cabinet.cloneJson(server);
        JSONArray changes = changes(base, local, server);
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            String key = change.getString("key");
            String side = change.getString("side");
            if (change.getBoolean("overlap")) {
                // Each overlapping field needs an explicit "local" or "server" entry in selected;
                // one missing or unknown choice makes the whole merge throw.
                side = Cabinet.str(selected, key);
                if (!Arrays.asList("local", "server").contains(side)) {
                    throw Cabinet.problem("Выберите значение для каждого спорного поля.");
                }
            }
            // Nothing is written for the server side because merged already holds the server
            // value.
            if ("local".equals(side)) merged.put(key, change.getString("local"));
        }
        return merged;
    }

    /** Local edits relative to base override the server copy; unchanged fields keep the server value. */
    static JSONObject followUp(JSONObject base, JSONObject local, JSONObject server) throws Exception {
        JSONObject merged = Cabinet.cloneJson(server);
        for (String field : FIELDS) {
            // Local edits win here even where the server also changed the field, since no overlap
            // check is made; a skipped optional field keeps the server value.
            if (optionalContact(field) && !local.has(field)) continue;
            if (!value(base, field).equals(value(local, field))) {
                merged.put(field, value(local, field));
            }
        }
        return merged;
    }
}
