/*
 * Checks how the app turns server error bodies and local exceptions into user messages, the size
 * cap on reads, sign-in, and which tool routes and request bodies it lets through. Each test
 * extends AppTest, so static app state is reset before it runs. The route and request checks share
 * helpers that expect an IllegalArgumentException with a given message. The request checks run
 * against an offline, signed-in cabinet, so a body that passes every other rule is still refused
 * for lacking a network.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import org.json.JSONObject;
import org.junit.Test;

public class ApiRulesTest extends AppTest {
    @Test
    public void serverErrorsBecomeTheirMessagesOrAFallback() throws Exception {
        // When both keys are present, the 'detail' string becomes the message; with only 'error',
        // that string is used instead.
        assertEquals("Коротко", new MobileApi.Error(409, new JSONObject().put("detail", "Коротко").put("error", "Другое")).getMessage());
        assertEquals("Другое", new MobileApi.Error(400, new JSONObject().put("error", "Другое")).getMessage());
        // A 'detail' that is an object rather than a string falls back, for status 422, to a fixed
        // prompt to check the record's fields.
        assertEquals("Проверьте значения полей записи", new MobileApi.Error(422, new JSONObject().put("detail", new JSONObject())).getMessage());
        // A 500-character 'error' is not shown; the message falls back to a generic one naming the
        // status code, 500 here.
        assertEquals("Сервер вернул ошибку 500", new MobileApi.Error(500, new JSONObject().put("error", "x".repeat(500))).getMessage());
        JSONObject record = new JSONObject().put("id", "client:1");
        // A 'record' object in the body is exposed on the error; a body without one leaves the
        // field null.
        assertEquals(record, new MobileApi.Error(409, new JSONObject().put("record", record)).record);
        assertNull(new MobileApi.Error(404, new JSONObject()).record);

        // Exceptions map by type. An unknown host gets the offline message saying records stay on
        // the device. A plain IOException gets the read/incomplete-response message.
        // ProtocolException, though a subclass of IOException, gets its own retry message.
        assertEquals("Нет соединения с сервером. Записи сохранены на устройстве.", Cabinet.message(new UnknownHostException()));
        assertEquals("Не удалось прочитать файл или получить полный ответ сервера", Cabinet.message(new IOException()));
        assertEquals("Не удалось завершить операцию. Повторите попытку.", Cabinet.message(new ProtocolException()));

        // A stream exactly at the limit (4 bytes, limit 4) is read whole; one byte over throws an
        // IOException carrying the size-exceeded message.
        assertEquals(4, MobileApi.read(new ByteArrayInputStream(new byte[4]), 4).length);
        try {
            MobileApi.read(new ByteArrayInputStream(new byte[5]), 4);
            fail();
        } catch (IOException expected) {
            assertEquals("Превышен допустимый размер файла", expected.getMessage());
        }
    }

    @Test
    public void signInTakesTheSessionFromItsCookie() throws Exception {
        // Signs in with the shared test account; the session comes back as a 64-character string
        // and the user id as '17'.
        MobileApi.Login login = MobileApi.login(ANNA, "anna-pass");
        assertEquals(64, login.session.length());
        assertEquals("17", login.user.getString("id"));
        // Posting with this session but a different account's email is expected to be refused with
        // status 401.
        try {
            MobileApi.post("mobile-api/backup", login.session, "owner@example.invalid", new JSONObject());
            fail();
        } catch (MobileApi.Error expected) {
            assertEquals(401, expected.status);
        }
    }

    /**
     * Expects serverRoute to reject the method and route with the fixed not-available message; if
     * it returns instead, the failure names the route.
     */
    static void refusedRoute(String method, String route) {
        try {
            ToolApi.serverRoute(method, route);
            fail(method + " " + route);
        } catch (IllegalArgumentException expected) {
            assertEquals("Этот запрос недоступен в приложении.", expected.getMessage());
        }
    }

    @Test
    public void toolRoutesFollowTheirWhitelists() {
        // Module routes are rewritten under 'workspace/', while 'api/workspace' comes back
        // unchanged.
        assertEquals("workspace/api/modules/stock", ToolApi.serverRoute("GET", "api/modules/stock"));
        assertEquals("api/workspace", ToolApi.serverRoute("GET", "api/workspace"));
        // A snapshot query naming a 'msg-' id with 64 digits is accepted, and the result drops the
        // query string.
        assertEquals("workspace/api/snapshot", ToolApi.serverRoute("GET", "api/snapshot?message=msg-" + "0".repeat(64)));
        // Conversions keep both dates in the query; a start with no end, as below, is refused.
        assertEquals("workspace/api/modules/conversions?end=2026-01-31&start=2026-01-01",
                ToolApi.serverRoute("GET", "api/modules/conversions?end=2026-01-31&start=2026-01-01"));
        // An escaped slash (%2F) in a barcode is kept. An escaped plain letter (%41) is refused,
        // as are an extra path segment, a POST to a read-only module and a DELETE of a photo.
        assertEquals("workspace/api/modules/barcode?code=46%2F01", ToolApi.serverRoute("GET", "api/modules/barcode?code=46%2F01"));
        refusedRoute("GET", "api/modules/barcode?code=46%41");
        refusedRoute("GET", "api/modules/stock/0");
        refusedRoute("POST", "api/modules/stock");
        refusedRoute("GET", "api/modules/conversions?start=2026-01-01");
        refusedRoute("DELETE", "mobile-api/photo/photo:portrait:1:6");
    }

    /**
     * Each call gets a new offline cabinet from CabinetRulesTest and runs ToolApi.request for
     * account '17', expecting exactly the given refusal message.
     */
    static void refusedRequest(String message, JSONObject input) throws Exception {
        Cabinet cabinet = CabinetRulesTest.offline();
        try {
            ToolApi.request(cabinet, ToolApi.account(cabinet, "17"), input);
            fail(input.toString());
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void toolRequestBodiesFollowTheirRules() throws Exception {
        // A GET carrying a JSON body and a POST whose 'json' is a string are both malformed; a
        // POST with a too-short requestKey instead asks to refresh the form.
        refusedRequest("Некорректные данные запроса.", new JSONObject().put("method", "GET").put("path", "api/workspace")
                .put("json", new JSONObject()));
        refusedRequest("Некорректные данные запроса.", new JSONObject().put("method", "POST").put("path", "api/workspace/plans")
                .put("json", "text"));
        refusedRequest("Обновите форму перед сохранением.", new JSONObject().put("method", "POST").put("path", "api/workspace/plans")
                .put("requestKey", "short"));
        // Writing to a saved message's record path is refused with a pointer to open that message.
        refusedRequest("Откройте сохранённое сообщение.", new JSONObject().put("method", "PUT")
                .put("path", "api/record/msg-" + "0".repeat(64)).put("json", new JSONObject().put("kind", "note")));
        // 'enabled' given as a string is sent back to the tool's card; given as boolean true it
        // passes that check but is refused because the cabinet is offline.
        refusedRequest("Инструмент можно подключить из его карточки.", new JSONObject().put("method", "PUT")
                .put("path", "api/modules/stock").put("json", new JSONObject().put("enabled", "true")));
        refusedRequest("Для этого действия подключитесь к интернету.", new JSONObject().put("method", "PUT")
                .put("path", "api/modules/stock").put("json", new JSONObject().put("enabled", true)));
    }
}
