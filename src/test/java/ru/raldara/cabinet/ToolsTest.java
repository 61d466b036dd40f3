/*
 * Covers the tool features reached through the bridge: reactions and waitlist entries queued on
 * the phone, tool requests routed by method and path, the module browser screen with its file
 * saving, and barcode scanning through the camera screen. tool wraps a method, a path and an
 * optional JSON body into one tool call for profile 17, and withClientAndMeeting reuses the
 * RecordsTest helpers to leave client:1 and meeting:1 synced. browser and webOf reach the module
 * screen's WebView through its layout, and camera builds the scanner activity from the intent the
 * page started, so each screen can be driven without the real system.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import ru.raldara.host.HostCamera;
import ru.raldara.host.HostScreens;
import ru.raldara.host.HostWebView;

public class ToolsTest extends AppTest {
    /**
     * The json key is left out when the body is null, so GET requests carry no body.
     */
    static JSONObject tool(Page page, String method, String path, JSONObject json) throws Exception {
        JSONObject input = new JSONObject().put("method", method).put("path", path);
        if (json != null) input.put("json", json);
        return page.call("tool", new JSONObject().put("profileId", "17").put("input", input));
    }

    /**
     * After the final sync the records are client:1 and meeting:1, which the tests then name
     * literally.
     */
    static Page withClientAndMeeting() throws Exception {
        Page page = RecordsTest.signedIn();
        String client = RecordsTest.save(page, "client", "", "", new JSONObject().put("name", "Мария"));
        RecordsTest.save(page, "meeting", "", "", new JSONObject().put("title", "Класс").put("status", "planned")
                .put("date", RecordsTest.TODAY).put("clientId", client));
        RecordsTest.synced(page);
        return page;
    }

    @Test
    public void offlineReactionsAndWaitlistAreKeptThenSentOnSync() throws Exception {
        Page page = withClientAndMeeting();
        // Version 0 marks a new class reaction; saving the identical reaction again is refused
        // with an error because it is already stored on the phone.
        JSONObject reaction = new JSONObject().put("profileId", "17").put("kind", "class").put("operation", "save")
                .put("meetingId", "meeting:1").put("clientId", "client:1").put("product", "Помада").put("shade", "Вишня")
                .put("choice", "take").put("version", 0);
        assertTrue(page.call("offlineTools", reaction).getBoolean("ok"));
        assertEquals("Эта запись уже сохранена на телефоне. Откройте её в списке.",
                page.call("offlineTools", reaction).getString("error"));
        JSONObject waiting = new JSONObject().put("profileId", "17").put("kind", "waitlist").put("operation", "save")
                .put("clientId", "client:1").put("product", "Тушь");
        // The waitlist entry is queued, found by its pending id in the list reply and discarded,
        // leaving only the class reaction pending, hence the count of 1.
        page.call("offlineTools", waiting);
        JSONObject list = page.call("offlineTools", new JSONObject().put("profileId", "17").put("kind", "waitlist").put("operation", "list"));
        String queued = list.getJSONArray("pending").getJSONObject(0).getString("id");
        assertTrue(page.call("offlineTools", new JSONObject().put("profileId", "17").put("kind", "waitlist")
                .put("operation", "discard").put("id", queued)).getBoolean("ok"));
        assertEquals(1, page.call("state", null).getJSONObject("offlineTools").getInt("pending"));

        // The sync sends the queued reaction, so afterwards nothing is pending and the stored row
        // has gone from version 0 to 1.
        RecordsTest.synced(page);
        JSONObject sent = page.call("offlineTools", new JSONObject().put("profileId", "17").put("kind", "class")
                .put("operation", "list").put("meetingId", "meeting:1"));
        assertEquals(0, sent.getJSONArray("pending").length());
        assertEquals("take", sent.getJSONArray("rows").getJSONObject(0).getString("choice"));
        assertEquals(1, sent.getJSONArray("rows").getJSONObject(0).getInt("version"));
        assertEquals("Мария", sent.getJSONArray("people").getJSONObject(0).getString("name"));
    }

    @Test
    public void toolRequestsReachTheirRoutes() throws Exception {
        Page page = withClientAndMeeting();
        RecordsTest.save(page, "task", "", "", new JSONObject().put("title", "Отработка").put("status", "pending")
                .put("date", RecordsTest.TODAY).put("clientId", "client:1"));
        RecordsTest.save(page, "task", "", "", new JSONObject().put("title", "Другое").put("status", "pending")
                .put("date", RecordsTest.TODAY).put("clientId", "client:1"));
        RecordsTest.synced(page);
        // Paths with no route get an error reply instead of being forwarded.
        assertEquals("Этот запрос недоступен в приложении.", tool(page, "GET", "api/secret", null).getString("error"));
        // After the practice action on task_id 2 the snapshot lists a single task, Другое.
        assertTrue(tool(page, "POST", "api/practice/actions", new JSONObject().put("task_id", 2)).getBoolean("ok"));
        JSONObject practice = tool(page, "GET", "api/snapshot", null).getJSONObject("data");
        assertEquals(1, practice.getJSONArray("tasks").length());
        assertEquals("Другое", practice.getJSONArray("tasks").getJSONObject(0).getString("title"));

        String day = RecordsTest.TODAY;
        // A one-day export names its file from both days and returns the CSV as Base64; the
        // decoded text holds a row with the day, kind task and the quoted title.
        JSONObject csv = tool(page, "GET", "api/course/report/export?from_day=" + day + "&to_day=" + day, null).getJSONObject("data");
        assertEquals("beauty-report-" + day + "-" + day + ".csv", csv.getString("filename"));
        assertTrue(new String(Base64.decode(csv.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8)
                .contains(day + ",task,\"Отработка\""));

        // The message id is msg- followed by 64 hex characters, ab repeated 32 times.
        String message = "msg-" + "ab".repeat(32);
        assertTrue(tool(page, "PUT", "api/record/" + message, new JSONObject().put("kind", "message").put("text", "Спасибо!"))
                .getBoolean("ok"));
        assertEquals("Спасибо!", tool(page, "GET", "api/snapshot?message=" + message, null)
                .getJSONObject("data").getJSONObject("item").getString("text"));

        byte[] image = RecordsTest.jpeg(64, 48);
        // Another phone stores the photo under a fresh local id with its bytes as unwrapped
        // Base64, so toolPhoto must return exactly the same string.
        otherPhone(ANNA, "anna-pass", operation("local:" + Cabinet.uuid(), "photo", "", new JSONObject().put("clientId", "client:1")
                .put("purpose", "gallery").put("slot", 2).put("content", Base64.encodeToString(image, Base64.NO_WRAP))));
        // The name holds purpose gallery, 17, client 1 and slot 2; the same name with 4 in place
        // of 17 finds no photo.
        JSONObject photo = page.call("toolPhoto", new JSONObject().put("profileId", "17").put("name", "kd-gallery-17-1-2"));
        assertEquals("image/jpeg", photo.getString("mime"));
        assertEquals(Base64.encodeToString(image, Base64.NO_WRAP), photo.getString("content"));
        assertEquals("Фотография не найдена.", page.call("toolPhoto", new JSONObject().put("profileId", "17")
                .put("name", "kd-gallery-4-1-2")).getString("error"));
    }

    /**
     * The screen loads its page asynchronously, so this polls up to 20 seconds until its WebView
     * reports a loaded URL and returns the screen either way.
     */
    static ModuleBrowser browser(Intent intent) throws Exception {
        ModuleBrowser screen = Robolectric.buildActivity(ModuleBrowser.class, intent).setup().get();
        HostWebView web = Shadow.extract(webOf(screen));
        long deadline = System.currentTimeMillis() + 20_000;
        while (web.getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Page.idle();
            Thread.sleep(20);
        }
        return screen;
    }

    /**
     * Depends on the screen's layout: the content view's first child is a LinearLayout whose child
     * at index 2 is the WebView; reordering that layout breaks every lookup here.
     */
    static WebView webOf(Activity screen) {
        LinearLayout root = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(2);
    }

    @Test
    public void toolScreenOpensTheToolOrHandoutsAndSavesFiles() throws Exception {
        Page page = RecordsTest.signedIn();
        // A client link of 0 is refused; with 42 the tool opens, and the extra link other does not
        // appear in the loaded URL.
        assertEquals("Сначала синхронизируйте эту запись.", page.call("openTool", new JSONObject().put("profileId", "17")
                .put("key", "stock").put("links", new JSONObject().put("client", "0"))).getString("error"));
        assertTrue(page.call("openTool", new JSONObject().put("profileId", "17").put("key", "stock")
                .put("links", new JSONObject().put("client", "42").put("other", "x"))).getBoolean("ok"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("stock", opened.getStringExtra("key"));
        ModuleBrowser screen = browser(opened);
        HostWebView web = Shadow.extract(webOf(screen));
        assertEquals(MobileApi.base() + "workspace/modules/?module=stock&client=42", web.getLastLoadedUrl());

        page.call("openHandouts", new JSONObject().put("profileId", "17").put("id", "5"));
        ModuleBrowser handouts = browser(shadowOf(page.activity).getNextStartedActivity());
        // Handouts open a forms page whose fragment carries the id and the account 17.
        assertEquals(MobileApi.base() + "workspace/forms#action=open-client-materials&id=5&account=17",
                ((HostWebView) Shadow.extract(webOf(handouts))).getLastLoadedUrl());

        String address = MobileApi.base() + "workspace/modules/report.html";
        // Starting a download makes the screen evaluate script for a file name; the test answers
        // that evaluation with the JSON string report.html, which becomes the title of the
        // create-document request.
        web.getDownloadListener().onDownloadStart(address, "", "", "text/html", 10);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"report.html\"");
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("report.html", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://documents/report.html");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The output stream must be registered before the result is delivered; the file is written
        // off the test thread, so the loop polls up to 20 seconds for bytes.
        shadowOf(screen.getContentResolver()).registerOutputStream(destination, saved);
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(destination));
        long deadline = System.currentTimeMillis() + 20_000;
        while (saved.size() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(saved.toString("UTF-8").contains("workspace/modules/report.html"));
    }

    /** The camera screen the scan opened, given its surface; it finishes with what it sees. */
    static BarcodeCamera camera(ShadowActivity.IntentForResult started) {
        // The intent must target BarcodeCamera, else building that activity from it would be
        // meaningless.
        assertEquals(BarcodeCamera.class.getName(), started.intent.getComponent().getClassName());
        BarcodeCamera camera = Robolectric.buildActivity(BarcodeCamera.class, started.intent).setup().get();
        HostScreens.surfaces(camera.getWindow().getDecorView());
        return camera;
    }

    /**
     * With camera permission granted, scan starts the camera screen; a code shown to the camera
     * finishes it and opens the barcode tool with that code, while finishing it by the button at
     * index 2 opens the tool without one.
     */
    @Test
    public void scannedCodeOpensTheBarcodeToolAndNoCodeMeansManualEntry() throws Exception {
        Page page = RecordsTest.signedIn();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int call = page.activity.call("scan", new JSONObject().put("profileId", "17").put("links", new JSONObject()).toString());
        Page.idle();
        ShadowActivity screen = shadowOf(page.activity);
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        BarcodeCamera camera = camera(started);
        // show must return true for the code to be passed on to the camera screen.
        assertTrue(HostCamera.show("4600000000000"));
        long deadline = System.currentTimeMillis() + 20_000;
        // The camera finishes asynchronously once it has the code, so the loop idles the looper
        // for up to 20 seconds.
        while (!camera.isFinishing() && System.currentTimeMillis() < deadline) {
            Page.idle();
            Thread.sleep(20);
        }
        // The camera's result is handed to the page's activity by hand, since nothing else
        // delivers it between the two activities.
        screen.receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(page.reply(call).getBoolean("ok"));
        Intent tool = screen.getNextStartedActivity();
        assertEquals("barcode", tool.getStringExtra("key"));
        assertEquals("4600000000000", tool.getStringExtra("code"));

        call = page.activity.call("scan", new JSONObject().put("profileId", "17").toString());
        Page.idle();
        started = screen.getNextStartedActivityForResult();
        camera = camera(started);
        // Clicking the child at index 2 finishes the camera without a code, so the opened tool has
        // no code extra.
        VoiceTest.layout(camera).getChildAt(2).performClick();
        screen.receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        page.reply(call);
        tool = screen.getNextStartedActivity();
        assertEquals("barcode", tool.getStringExtra("key"));
        assertNull(tool.getStringExtra("code"));
    }
}
