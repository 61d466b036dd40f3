/*
 * Loads and saves plan records against the remote workspace API for the signed-in profile. Both
 * load and save go through request. request verifies the profile in a database transaction,
 * requires an active session and a connection, maps some HTTP errors to user-facing problems, and
 * checks afterwards that the session has not changed. record turns each server plan item into a
 * local record with id "plan:<n>", kind "plan", the item's 64-hex version and six copied data
 * fields.
 */
package ru.raldara.cabinet;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutomationTools {
    private static final String ENDPOINT = "api/workspace";
    /**
     * Both patterns accept lowercase hex only, so uppercase ids or versions are rejected.
     */
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final Pattern VERSION = Pattern.compile("[0-9a-f]{64}");

    /**
     * Returns the profile meta only after verifyProfile succeeds inside a transaction.
     */
    private static JSONObject profile(Cabinet cabinet, JSONObject args) throws Exception {
        String id = Cabinet.str(args, "profileId");
        if (id.isEmpty()) {
            throw Cabinet.problem("Откройте свой кабинет.");
        }
        return cabinet.db.tx(() -> {
            JSONObject value = cabinet.meta();
            cabinet.verifyProfile(value, id);
            return value;
        });
    }

    private static JSONObject request(
            Cabinet cabinet, JSONObject args, String method, String path,
            JSONObject data, String id, String version) throws Exception {
        JSONObject profile = profile(cabinet, args);
        String session = Cabinet.str(profile, "session");
        // A missing session, the authRequired flag or no connection stops the call before any
        // network traffic.
        if (session.isEmpty() || profile.optBoolean("authRequired")
                || !cabinet.connected()) {
            throw new IOException("Для работы с планом подключитесь к своему кабинету.");
        }
        JSONObject response;
        try {
            response = MobileApi.json(method, ENDPOINT + path, session,
                    Cabinet.email(profile), data, id, version);
        } catch (MobileApi.Error exception) {
            // These client-side statuses surface the server message as a problem; any other error
            // is rethrown unchanged.
            if (exception.status == 400 || exception.status == 404
                    || exception.status == 409 || exception.status == 422
                    || exception.status == 428) {
                throw Cabinet.problem(exception.getMessage());
            }
            throw exception;
        }
        // The profile session must not have changed while the request was running.
        JSONObject current = profile(cabinet, args);
        // If either the session or the email differs from before the call, the response is thrown
        // away instead of returned.
        if (!session.equals(Cabinet.str(current, "session"))
                || !Cabinet.email(profile).equals(Cabinet.email(current))) {
            throw new IOException("Сеанс кабинета изменился.");
        }
        return response;
    }

    private static JSONObject record(JSONObject item) throws Exception {
        long id = item.getLong("id");
        String version = item.getString("_version");
        // The id must be positive and the version must be exactly 64 lowercase hex characters.
        // item.get throws if any of the copied fields is missing.
        if (id < 1 || !VERSION.matcher(version).matches()) {
            throw new IOException("Кабинет не подтвердил версию плана.");
        }
        JSONObject data = new JSONObject();
        for (String field : new String[] {
                "period", "start_day", "title", "body", "status", "client_id"
        }) {
            // Only these six fields reach the record; any other field in the item is dropped.
            data.put(field, item.get(field));
        }
        return new JSONObject()
                .put("id", "plan:" + id)
                .put("kind", "plan")
                .put("version", version)
                .put("data", data);
    }

    static JSONObject load(Cabinet cabinet, JSONObject args) throws Exception {
        JSONArray plans = request(cabinet, args, "GET", "", null, "", "")
                .getJSONArray("plans");
        JSONArray records = new JSONArray();
        for (int i = 0; i < plans.length(); i++) {
            records.put(record(plans.getJSONObject(i)));
        }
        return new JSONObject().put("ok", true).put("records", records);
    }

    static JSONObject save(Cabinet cabinet, JSONObject args) throws Exception {
        String id = Cabinet.str(args, "id");
        String target = Cabinet.str(args, "target");
        String version = Cabinet.str(args, "baseVersion");
        // create means a target of "local:" plus a UUID. update means a target such as "plan:12"
        // together with a 64-hex baseVersion.
        boolean create = target.startsWith("local:")
                && UUID.matcher(target.substring(6)).matches();
        boolean update = target.matches("plan:[1-9][0-9]*")
                && VERSION.matcher(version).matches();
        if (!"plan".equals(Cabinet.str(args, "kind"))
                || !UUID.matcher(id).matches()
                || (!create || !version.isEmpty()) && !update) {
            throw Cabinet.problem("Проверьте выбранный план и его версию.");
        }
        JSONObject response = request(cabinet, args, create ? "POST" : "PUT",
                create ? "/plans" : "/plans/" + target.substring(5),
                args.getJSONObject("data"), id, version);
        JSONObject record = record(response.getJSONObject("item"));
        // For an update, the returned record must carry the same id as the target. A create
        // accepts whatever new id the server assigns.
        if (!response.getBoolean("ok")
                || (update && !target.equals(record.getString("id")))) {
            throw new IOException("Кабинет не подтвердил сохранение выбранного плана.");
        }
        return new JSONObject().put("ok", true).put("record", record);
    }
}
