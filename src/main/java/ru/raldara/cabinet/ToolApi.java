/*
 * Checks and forwards tool requests from the app to the server for the signed-in cabinet account.
 * account builds an Account from the stored profile inside a database transaction. request checks
 * the method and path against two whitelists through serverRoute, then checks the body, request
 * key and record version. It then requires a still-valid account and a connection before handing
 * off to one of the MobileApi tool calls. Every network call runs between two Account.verify
 * checks, so a profile, session or email change during the call becomes an error instead of a
 * returned result.
 */
package ru.raldara.cabinet;

import java.util.regex.Pattern;

import org.json.JSONObject;

final class ToolApi {
    /**
     * A positive decimal with no leading zero and at most 18 digits: "42" matches, "0" and "042"
     * do not, and the largest value stays below Long.MAX_VALUE, which has 19 digits.
     */
    private static final String ID = "[1-9][0-9]{0,17}";

    /**
     * Accepts either "msg-" followed by 64 lowercase hex digits, or a lowercase hyphenated
     * 8-4-4-4-12 hex identifier.
     */
    private static final String MESSAGE =
            "(?:msg-[a-f0-9]{64}|[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12})";

    /**
     * Checks only the digit layout, not the calendar, so "0000-99-99" passes.
     */
    private static final String DAY = "[0-9]{4}-[0-9]{2}-[0-9]{2}";

    private static final String PUBLIC =
            "(?:booking|calendar|collections|feedback|qr)";

    /**
     * Shared by the PUT whitelist below and by the enable-body check in request, so a tool added
     * here is both routable and held to the {"enabled": true} rule.
     */
    private static final String ENABLE_TOOL =
            "(?:" +
                    "booking|calendar|collections|feedback|qr|class_session|product_waitlist|" +
                    "segments|stock|barcode|reorder|photos|pdf|loyalty|recovery|csv|duplicates|conversions" +
                    ")";

    private static final String WAITLIST = "product-waitlist";

    private static final String REPORT = "api/course/report";

    private static final String EXPORT = "api/course/report/export?";

    private static final String MODULE = "api/modules/";

    private static final String WORKFLOWS = "api/workflows/";

    private static final String MEETINGS = "class_session/meetings";

    private static final String MEETING = "api/workflows/meetings/" + ID;

    private static final String MESSAGE_SNAPSHOT = "api/snapshot?message=";

    private static final String PLANS = "api/workspace/plans";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    static final int FILE_LIMIT = 2 * 1024 * 1024;

    /**
     * Matched with matches() against "METHOD route" as one string, so the whole request must fit
     * one alternative and nothing may trail it. Matching routes are sent to the server with a
     * "workspace/" prefix. The conversions query must hold exactly start and end, in either order,
     * with no other parameters.
     */
    private static final Pattern WORKSPACE_ROUTES =
            Pattern.compile(
                    "GET api/modules" +
                            "|GET api/modules/(?:" +
                            "segments(?:/" + ID + ")?|" +
                            "(?:reorder|photos|pdf|loyalty)/" + ID + "|" +
                            "stock|" +
                            "barcode/drafts/" + ID + "|" +
                            "recovery/status|" +
                            "conversions\\?(?:start=" + DAY + "&end=" + DAY + "|end=" + DAY + "&start=" + DAY + ")|" +
                            MEETINGS + "(?:/" + ID + ")?|" +
                            WAITLIST + "(?:\\?client=" + ID + ")?|" +
                            PUBLIC + "/links|collections/templates" +
                            ")|" +
                            "POST api/modules/(?:" +
                            "segments(?:/" + ID + "/draft)?|" +
                            "(?:reorder|loyalty)/" + ID + "|" +
                            "stock/(?:receive|reserve|issue|release)|" +
                            "barcode/(?:bind|draft)|" +
                            "csv/import-(?:preview|commit)|" +
                            "duplicates/(?:find|compare|merge|undo/" + ID + ")|" +
                            "recovery/verify|" +
                            MEETINGS + "/" + ID + "/products|" +
                            WAITLIST + "(?:/" + ID + "/(?:status|draft))?|" +
                            PUBLIC + "/links(?:/" + ID + "/revoke)?|" +
                            "booking/links/" + ID + "/cancel|" +
                            "feedback/links/" + ID + "/followup|" +
                            "collections/links/" + ID + "/draft" +
                            ")|" +
                            "PUT api/modules/(?:" +
                            ENABLE_TOOL + "|" +
                            "collections/templates/(?:meeting|makeup|perfume)|" +
                            MEETINGS + "/" + ID + "/products/" + ID + "/reactions" +
                            ")|" +
                            "DELETE api/modules/segments/" + ID + "|" +
                            "PUT api/record/" + MESSAGE
            );

    /**
     * Matching routes are sent to the server unchanged. The report and export query must hold
     * exactly from_day and to_day, in either order. Photo deletion accepts only slot digits 0 to
     * 5.
     */
    private static final Pattern CABINET_ROUTES =
            Pattern.compile(
                    "GET api/workspace" +
                            "|GET api/workflows(?:/meetings/" + ID + "/brief)?" +
                            "|GET api/snapshot" +
                            "|GET " + REPORT + "(?:/export)?\\?(?:" +
                            "from_day=" + DAY + "&to_day=" + DAY + "|" +
                            "to_day=" + DAY + "&from_day=" + DAY +
                            ")" +
                            "|GET api/clients/" + ID + "/purge-preview" +
                            "|POST api/clients/" + ID + "/purge" +
                            "|DELETE mobile-api/photo/photo:(?:portrait|profile|gallery):" +
                            ID + ":[0-5]" +
                            "|POST (?:" +
                            PLANS + "(?:/" + ID + "/task)?|" +
                            WORKFLOWS + "meetings/" + ID + "/(?:ritual/action|packing/(?:recalculate|from-template))|" +
                            "api/practice/(?:confirmations|actions(?:/" + ID + "/complete)?|rehearsals|reflections|" +
                            "monthly-reflections|notes|handouts/" + ID + "/transfer|certificate-versions/" +
                            ID + "/(?:transfer|state))" +
                            ")" +
                            "|PUT (?:" +
                            PLANS + "/" + ID + "|" +
                            WORKFLOWS + "meetings/" + ID + "/(?:ritual|packing)|" +
                            WORKFLOWS + "packing-template|" +
                            "api/practice/notes/" + ID +
                            ")" +
                            "|DELETE " + PLANS + "/" + ID
            );

    /**
     * token must be 1 to 128 characters and becomes Account.id. Inside one transaction the stored
     * profile is checked against it, and the stored session must be 64 lowercase hex digits with
     * authRequired unset.
     */
    static Account account(Cabinet cabinet, String token) throws Exception {
        if (token.isEmpty() || token.length() > 128) {
            throw Cabinet.problem("Откройте свой кабинет.");
        }

        return cabinet.db.tx(() -> {
            JSONObject meta = cabinet.meta();
            cabinet.verifyProfile(meta, token);

            String session = Cabinet.str(meta, "session");
            if (meta.optBoolean("authRequired") || !session.matches("[a-f0-9]{64}")) {
                throw Cabinet.problem("Войдите снова в свой кабинет.");
            }

            return new Account(token, session, Cabinet.email(meta));
        });
    }

    static String base() {
        return MobileApi.base() + "workspace/";
    }

    /**
     * Checks run in this order, so a route on both lists gets the "workspace/" prefix. For
     * example, "GET api/modules/stock" becomes "workspace/api/modules/stock", while "GET
     * api/workspace" stays "api/workspace".
     */
    static String serverRoute(String method, String route) {
        String request = method + " " + route;
        if (WORKSPACE_ROUTES.matcher(request).matches()) {
            return "workspace/" + route;
        }

        if (CABINET_ROUTES.matcher(request).matches()) {
            return route;
        }

        // The snapshot query is dropped from the server route; request passes the message id to
        // MobileApi.toolMessage on its own.
        if (method.equals("GET") &&
                route.startsWith(MESSAGE_SNAPSHOT) &&
                route.substring(MESSAGE_SNAPSHOT.length()).matches(MESSAGE)) {
            return "workspace/api/snapshot";
        }

        // The code is 2 to 96 units, each a plain allowed character or one of the escapes %20, %2B
        // or %2F in either case, so a valid code can be up to 288 characters long.
        if (method.equals("GET") &&
                route.startsWith("api/modules/barcode?code=") &&
                route.substring("api/modules/barcode?code=".length())
                        .matches("(?:[0-9A-Za-z._+/-]|%2[0bBfF]){2,96}")) {
            return "workspace/" + route;
        }

        throw Cabinet.problem("Этот запрос недоступен в приложении.");
    }

    static JSONObject request(Cabinet cabinet, Account account, JSONObject input) throws Exception {
        String route = input.getString("path");
        String method = input.getString("method");
        // These length caps run before any pattern is applied to the inputs.
        if (route.length() > 384 || method.length() > 6) {
            throw Cabinet.problem("Проверьте параметры запроса.");
        }

        String serverRoute = serverRoute(method, route);

        JSONObject body = input.optJSONObject("json");
        String key = Cabinet.str(input, "requestKey");
        String version = Cabinet.str(input, "recordVersion");

        // Empty values are treated as absent; present ones must have the exact format.
        if ((!key.isEmpty() && !key.matches("[A-Za-z0-9_-]{16,100}")) ||
                (!version.isEmpty() && !version.matches("[a-f0-9]{64}"))) {
            throw Cabinet.problem("Обновите форму перед сохранением.");
        }

        // optJSONObject returns null both when "json" is missing and when it holds a non-object
        // such as an array or string; this rejects the second case.
        if (input.has("json") && !input.isNull("json") && body == null) {
            throw Cabinet.problem("Некорректные данные запроса.");
        }

        // Reads carry no body, key or version. Writes other than DELETE get at least an empty
        // body, and every write gets a request key, generated when the caller sent none.
        if ("GET".equals(method)) {
            if (body != null || !key.isEmpty() || !version.isEmpty()) {
                throw Cabinet.problem("Некорректные данные запроса.");
            }
        } else {
            if (body == null && !"DELETE".equals(method)) {
                body = new JSONObject();
            }

            if (key.isEmpty()) {
                key = Cabinet.uuid();
            }
        }

        // Record routes are only whitelisted for PUT, and their body must declare kind "message".
        if (route.startsWith("api/record/") &&
                !"message".equals(Cabinet.str(body, "kind"))) {
            throw Cabinet.problem("Откройте сохранённое сообщение.");
        }

        // Turning on a tool needs a body of exactly {"enabled": true}. {"enabled": "true"} fails
        // because a string is not Boolean.TRUE, and {"enabled": true, "x": 1} fails the single-key
        // rule.
        if ("PUT".equals(method) &&
                route.matches(MODULE + ENABLE_TOOL) &&
                (body == null || body.length() != 1 || !Boolean.TRUE.equals(body.opt("enabled")))) {
            throw Cabinet.problem("Инструмент можно подключить из его карточки.");
        }

        // Runs outside the try, so if the first verify or the connection check fails, no trailing
        // verify runs.
        online(cabinet, account);
        try {
            JSONObject data;
            if ("api/snapshot".equals(route)) {
                data = MobileApi.toolPractice(serverRoute, account.session, account.email);
            } else if (route.startsWith(EXPORT)) {
                int start = route.indexOf("from_day=");
                int end = route.indexOf("to_day=");
                String from = route.substring(start + 9, start + 19);
                String to = route.substring(end + 7, end + 17);

                data = MobileApi.toolReportCsv(
                        serverRoute,
                        account.session,
                        account.email,
                        "beauty-report-" + from + "-" + to + ".csv"
                );
            } else if (route.startsWith(MESSAGE_SNAPSHOT)) {
                data = MobileApi.toolMessage(
                        serverRoute,
                        account.session,
                        account.email,
                        route.substring(MESSAGE_SNAPSHOT.length())
                );
            } else {
                // Every other whitelisted route goes through the generic JSON call with the
                // method, body, key and version.
                data = MobileApi.toolJson(
                        method,
                        serverRoute,
                        account.session,
                        account.email,
                        body,
                        key,
                        version
                );
            }

            return new JSONObject()
                    .put("ok", true)
                    .put("data", data)
                    .put("base", base());
        } finally {
            // Re-checks the account after the call. If this throws, its error replaces both the
            // result and any earlier exception.
            account.verify(cabinet);
        }
    }

    /**
     * name must be "kd-gallery-<this account's id>-<number>-<digit>", so only files under the
     * current account's id are fetched. The id itself must also fit the ID pattern.
     */
    static JSONObject photo(Cabinet cabinet, Account account, String name) throws Exception {
        if (!account.id.matches(ID) ||
                !name.matches("kd-gallery-" + account.id + "-[1-9][0-9]{0,17}-[0-9]")) {
            throw Cabinet.problem("Фотография не найдена.");
        }

        online(cabinet, account);
        try {
            return MobileApi.toolPhoto(
                    "workspace/api/file/" + name,
                    account.session,
                    account.email
            );
        } finally {
            account.verify(cabinet);
        }
    }

    private static void online(Cabinet cabinet, Account account) throws Exception {
        account.verify(cabinet);
        if (!cabinet.connected()) {
            throw Cabinet.problem("Для этого действия подключитесь к интернету.");
        }
    }

    /**
     * Holds the id, session and email seen when the account was read. verify compares the live
     * profile against these.
     */
    static final class Account {
        private final String id;
        private final String session;
        private final String email;

        private Account(String id, String session, String email) {
            this.id = id;
            this.session = session;
            this.email = email;
        }

        /**
         * Throws when the profile no longer matches id, the session has changed, the email differs
         * or authRequired is now set. Each check reads the stored profile fresh inside one
         * transaction.
         */
        void verify(Cabinet cabinet) throws Exception {
            cabinet.db.tx(() -> {
                JSONObject meta = cabinet.meta();
                cabinet.verifyProfile(meta, id);
                cabinet.sessionUnchanged(meta, session);

                if (!email.equals(Cabinet.email(meta)) ||
                        meta.optBoolean("authRequired")) {
                    throw Cabinet.problem("Войдите снова в свой кабинет.");
                }

                return null;
            });
        }
    }
}
