/*
 * Checks app rules one call at a time rather than through the page. Each test builds its inputs by
 * hand (offline snapshots, meta JSON, cache and temp files, a local HTTP server, registered
 * content URIs) and calls the rule's entry point or provider directly. Time-dependent rules are
 * driven by an explicit now or a fake clock instead of by waiting. Refusals are checked by exact
 * message through problem.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PartsRulesTest extends AppTest {
    /**
     * Runs the work and requires it to throw IllegalArgumentException or IOException with exactly
     * this message. Finishing normally fails the test, and any other exception propagates. Lambdas
     * with no result return null to fit Vault.Work.
     */
    static void problem(String message, Vault.Work<?> work) throws Exception {
        try {
            work.run();
            fail("no problem: " + message);
        } catch (IllegalArgumentException | IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void classReactionsNeedAGuestAndTheLatestVersion() throws Exception {
        Cabinet cabinet = CabinetRulesTest.offline();
        // Both clients exist on the server side, so the refusals below come from the meeting and
        // version rules, not from an unknown client.
        for (String id : new String[]{"client:1", "client:2"})
            cabinet.db.put("server", id, new JSONObject().put("id", id).put("kind", "client").put("version", "v")
                    .put("data", new JSONObject().put("name", id)));
        // The snapshot lists only client:1 as a guest of meeting:1 and holds her take mark for the
        // product at version 3.
        cabinet.db.put("offline-tools", "snapshot", new JSONObject()
                .put("meetings", new JSONObject().put("meeting:1", new JSONObject().put("guests", new JSONArray().put("client:1"))))
                .put("classes", new JSONArray().put(new JSONObject().put("meetingId", "meeting:1").put("clientId", "client:1")
                        .put("product", "Помада Ёлка").put("shade", "").put("choice", "take").put("note", "").put("version", 3)))
                .put("waitlist", new JSONArray()));
        // The product differs from the stored one in case, spacing and one letter. The save at
        // version 3 is still reported unchanged, so matching ignores these differences.
        JSONObject save = new JSONObject().put("profileId", "17").put("kind", "class").put("operation", "save")
                .put("meetingId", "meeting:1").put("clientId", "client:2").put("product", "помада  елка").put("choice", "take");
        // client:2 is not a guest of this meeting, so that is refused first.
        problem("Выберите участницу этой встречи", () -> OfflineTools.request(cabinet, save));
        save.put("clientId", "client:1");
        // Without a version, even a guest who already has a mark is refused and sent to check her
        // latest mark.
        problem("Откройте последнюю отметку этой участницы в списке и проверьте её", () -> OfflineTools.request(cabinet, save));
        save.put("version", 3);
        // With version 3 and the same product and choice, the request succeeds and reports
        // unchanged.
        assertTrue(OfflineTools.request(cabinet, save).getBoolean("unchanged"));
        save.put("choice", "maybe");
        // maybe is not an accepted reaction.
        problem("Выберите реакцию участницы", () -> OfflineTools.request(cabinet, save));
        // None of these requests left offline changes behind.
        assertFalse(OfflineTools.hasChanges(cabinet));
    }

    @Test
    public void theMorningBriefIsPostedOnlyWithinThreeHoursOfItsTime() throws Exception {
        Cabinet cabinet = CabinetRulesTest.offline();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now();
        // Brief enabled at 09:00 with one pending task at 10:00 today. morning returns the next
        // time it should run, in epoch millis.
        JSONObject meta = cabinet.meta().put("briefEnabled", true).put("briefTime", "09:00");
        JSONObject task = new JSONObject().put("id", "task:1").put("kind", "task").put("data", new JSONObject()
                .put("status", "pending").put("date", today.toString()).put("time", "10:00"));
        long nine = today.atTime(9, 0).atZone(zone).toInstant().toEpochMilli();
        long tomorrow = today.plusDays(1).atTime(9, 0).atZone(zone).toInstant().toEpochMilli();
        // One hour before nine the brief is not due, so morning returns today's nine o'clock.
        assertEquals(nine, Reminders.morning(cabinet, meta, "17", Arrays.asList(task), nine - 3_600_000));
        // Exactly three hours after nine is outside the window: nothing is posted, and the next
        // run is tomorrow at nine.
        assertEquals(tomorrow, Reminders.morning(cabinet, meta, "17", Arrays.asList(task), nine + 3 * 3_600_000));
        assertNull(shadowOf(manager).getNotification("daily-brief", 2));
        // One hour after nine is inside the window. The brief is posted, today's date is stored as
        // briefSent, and the next run moves to tomorrow.
        assertEquals(tomorrow, Reminders.morning(cabinet, meta, "17", Arrays.asList(task), nine + 3_600_000));
        assertEquals("Дела: 1", shadowOf(shadowOf(manager).getNotification("daily-brief", 2)).getContentText());
        assertEquals(today.toString(), cabinet.meta().getString("briefSent"));
    }

    @Test
    public void theWidgetShowsTheNextTimedItemOfToday() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed zone keeps today's date and the item times independent of the machine's zone.
        ZoneId zone = ZoneId.of("Europe/Moscow");
        LocalDate today = LocalDate.now(zone);
        Map<String, JSONObject> records = new HashMap<>();
        for (String time : new String[]{"09:00", "12:30", "15:00"})
            records.put("task:" + time, new JSONObject().put("id", "task:" + time).put("kind", "task").put("data", new JSONObject()
                    .put("status", "pending").put("date", today.toString()).put("time", time).put("timezone", zone.getId())
                    .put("clientId", "client:1")));
        records.put("client:1", new JSONObject().put("id", "client:1").put("kind", "client")
                .put("data", new JSONObject().put("name", "Мария")));
        JSONObject meta = new JSONObject().put("user", new JSONObject().put("id", "17"));
        // At 11:00 the 09:00 task is past, so the next timed item is 12:30. The line shows no name
        // while widgetNames is absent.
        ZonedDateTime eleven = today.atTime(11, 0).atZone(zone);
        View shown = TodayWidget.draw(app, meta, records, eleven).apply(app, new FrameLayout(app));
        assertEquals("Ближайшее · 12:30", ((TextView) shown.findViewById(R.id.widgetNext)).getText().toString());
        // put changes meta in place and returns it, so widgetNames stays true for the 16:00 draw
        // below as well.
        shown = TodayWidget.draw(app, meta.put("widgetNames", true), records, eleven).apply(app, new FrameLayout(app));
        assertEquals("Ближайшее · 12:30 · Мария", ((TextView) shown.findViewById(R.id.widgetNext)).getText().toString());
        // At 16:00 all three times have passed, so the next-item line is hidden.
        shown = TodayWidget.draw(app, meta, records, today.atTime(16, 0).atZone(zone)).apply(app, new FrameLayout(app));
        assertEquals(View.GONE, shown.findViewById(R.id.widgetNext).getVisibility());
    }

    @Test
    public void aReleaseManifestThatFailsItsChecksIsNotOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File latest = new File(UpdatesTest.RELEASES, "latest.json");
        // A sha256 that is not 64 hex characters makes the check fail with the connection error
        // and an empty version.
        Files.write(latest.toPath(), new JSONObject().put("code", 2).put("version", "1.1").put("minSdk", 26)
                .put("sha256", "NOT-A-HASH").put("bytes", 10).toString().getBytes());
        JSONObject check = AppUpdates.check(app, true);
        assertEquals("", check.getString("version"));
        assertEquals("Не удалось проверить версию. Проверьте подключение и попробуйте ещё раз.", check.getString("error"));
        // A well-formed hash with minSdk 99, above the running SDK, is refused: code 0 and the
        // Android version error.
        Files.write(latest.toPath(), new JSONObject().put("code", 2).put("version", "1.1").put("minSdk", 99)
                .put("sha256", "a".repeat(64)).put("bytes", 10).toString().getBytes());
        check = AppUpdates.check(app, true);
        assertEquals(0, check.getInt("code"));
        assertTrue(check.getString("error").startsWith("Для новой версии нужна более свежая версия Android"));
        // Removed so later checks find no manifest.
        latest.delete();
    }

    @Test
    public void updateFileServesOnlyUpdateNamesForReading() throws Exception {
        UpdateFile provider = Robolectric.setupContentProvider(UpdateFile.class, MainActivity.AUTHORITY);
        // Names of the form upgrade-, then 64 hex characters, then .apk, in the cache dir are what
        // the provider serves.
        String name = "upgrade-" + "a".repeat(64) + ".apk";
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), new byte[]{1, 2, 3});
        Uri file = Uri.parse("content://" + MainActivity.AUTHORITY + "/" + name);
        assertEquals(UpdateFile.MIME, provider.getType(file));
        // Both write modes are refused with the read-only message.
        for (String mode : new String[]{"rw", "w"}) problem("Read only", () -> provider.openFile(file, mode));
        // A path with an extra segment gets no MIME type.
        assertNull(provider.getType(Uri.parse("content://" + MainActivity.AUTHORITY + "/x/" + name)));
        // A different prefix is refused, even with the same hash part.
        problem("Update unavailable", () -> provider.openFile(Uri.parse("content://" + MainActivity.AUTHORITY
                + "/owner-" + name), "r"));
        try {
            // A well-formed name with no file in the cache throws FileNotFoundException.
            provider.openFile(Uri.parse("content://" + MainActivity.AUTHORITY + "/upgrade-" + "b".repeat(64) + ".apk"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // The provider does not support delete.
            provider.delete(file, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void modelDownloadsResumeByRangeAndAreCheckedBeforeUse() throws Exception {
        // A 300,000-byte pattern (i*31 kept to one byte), so a wrong offset changes both the
        // content and the checksum.
        byte[] model = new byte[300_000];
        for (int i = 0; i < model.length; i++) model[i] = (byte) (i * 31);
        String sha = UpdatesTest.sha256(model);
        // Lets the test replace the Content-Range the server sends. Null means the correct one for
        // the requested offset.
        String[] contentRange = {null};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the open-ended form bytes=N- is parsed. bytes=100000- gives from 100000 and a
            // 206 with Content-Range bytes 100000-299999/300000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=([0-9]+)-", "$1"));
            if (range != null) exchange.getResponseHeaders().set("Content-Range", contentRange[0] != null ? contentRange[0]
                    : "bytes " + from + "-" + (model.length - 1) + "/" + model.length);
            exchange.sendResponseHeaders(range == null ? 200 : 206, model.length - from);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(model, from, model.length - from);
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/model");
            File folder = Files.createTempDirectory("model").toFile();
            File target = new File(folder, "encoder.onnx");
            File part = new File(folder, "encoder.onnx.part");
            // A part file holding the first 100,000 correct bytes makes fetch resume with a Range
            // request for the rest.
            Files.write(part.toPath(), Arrays.copyOf(model, 100_000));
            AtomicLong last = new AtomicLong();
            VoiceDownload.fetch(url, target, model.length, sha, last::set);
            // The last progress value is the full length, the target matches the model byte for
            // byte, and the part file has been removed.
            assertEquals(model.length, last.get());
            assertTrue(Arrays.equals(model, Files.readAllBytes(target.toPath())));
            assertFalse(part.exists());

            // A part file of zeros is resumed as it stands, so the joined file fails the checksum.
            Files.write(new File(folder, "decoder.onnx.part").toPath(), new byte[100_000]);
            problem("model checksum", () -> {
                VoiceDownload.fetch(url, new File(folder, "decoder.onnx"), model.length, sha, bytes -> {});
                return null;
            });
            Files.write(new File(folder, "joiner.onnx.part").toPath(), Arrays.copyOf(model, 100_000));
            // The resume asks for offset 100000, but the server now claims its range starts at 0,
            // so fetch refuses the 206 response.
            contentRange[0] = "bytes 0-299999/300000";
            problem("unexpected model response 206", () -> {
                VoiceDownload.fetch(url, new File(folder, "joiner.onnx"), model.length, sha, bytes -> {});
                return null;
            });
            // fetchHttps refuses the plain http URL.
            problem("model download requires HTTPS", () -> {
                VoiceDownload.fetchHttps(url, target, model.length, sha, bytes -> {});
                return null;
            });
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedModelTransferWaitsThirtySecondsUnlessAskedFor() throws Exception {
        // Fake clock starting at 10,000 ms. The executor runs work inline, so start finishes its
        // transfer before returning.
        AtomicLong clock = new AtomicLong(10_000);
        GigaModelDownload download = new GigaModelDownload(Runnable::run, clock::get);
        // A transfer that reports 40 and then throws leaves the download failed with progress kept
        // at 40.
        assertTrue(download.start(false, progress -> {
            progress.accept(40);
            throw new IOException("offline");
        }));
        assertTrue(download.failed());
        assertEquals(40, download.progress());
        // Fifteen seconds after the failure, still inside the 30-second wait, an unforced start is
        // refused.
        clock.set(25_000);
        assertFalse(download.start(false, progress -> {}));
        // A forced start runs at once. On success, progress reads 100 whatever was last reported,
        // and the failed flag is cleared.
        assertTrue(download.start(true, progress -> progress.accept(10)));
        assertEquals(100, download.progress());
        assertFalse(download.failed());
    }

    @Test
    public void thePackagedSiteRefusesTraversalAndForeignAuthoritiesAndServesVideoRanges() throws Exception {
        Page page = new Page();
        WebViewClient client = page.host.getWebViewClient();
        Map<String, String> none = new HashMap<>();
        // The root page is served with status 200 as text/html.
        WebResourceResponse root = client.shouldInterceptRequest(page.web, StartTest.request("https://cabinet.invalid/", "GET", true, none));
        assertEquals(200, root.getStatusCode());
        assertEquals("text/html", root.getMimeType());
        assertEquals("text/css", client.shouldInterceptRequest(page.web,
                StartTest.request("https://cabinet.invalid/style.css", "GET", false, none)).getMimeType());
        // An encoded dot-dot segment is refused with 403.
        assertEquals(403, client.shouldInterceptRequest(page.web,
                StartTest.request("https://cabinet.invalid/guide/%2e%2e/index.html", "GET", false, none)).getStatusCode());
        // An explicit port changes the authority, so that request is refused too.
        assertEquals(403, client.shouldInterceptRequest(page.web,
                StartTest.request("https://cabinet.invalid:443/index.html", "GET", false, none)).getStatusCode());
        // Returns true, so the WebView does not load the guide page itself, and home does not
        // count the guide page as home.
        assertTrue(client.shouldOverrideUrlLoading(page.web,
                StartTest.request("https://cabinet.invalid/guide/index.html", "GET", false, none)));
        assertFalse(PackagedWeb.home("https://cabinet.invalid/guide/index.html"));

        String video = "https://cabinet.invalid/guide/intro.mp4";
        // Length is read from the asset on disk, so the expected Content-Range matches the served
        // file.
        long length = new File("src/main/assets/guide/intro.mp4").length();
        Map<String, String> range = new HashMap<>();
        // For a file of length L, bytes=100- gives 206, Content-Range bytes 100-(L-1)/L and L-100
        // bytes.
        range.put("Range", "bytes=100-");
        WebResourceResponse part = client.shouldInterceptRequest(page.web, StartTest.request(video, "GET", false, range));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-" + (length - 1) + "/" + length, part.getResponseHeaders().get("Content-Range"));
        assertEquals(length - 100, part.getData().readAllBytes().length);
        range.clear();
        // The lower-case header name is honoured too. 10-19 is inclusive, giving 10 bytes.
        range.put("range", "bytes=10-19");
        assertEquals(10, client.shouldInterceptRequest(page.web, StartTest.request(video, "GET", false, range)).getData().readAllBytes().length);
        // A suffix range, several ranges, and a start at the file length are each answered with
        // 416.
        for (String refused : new String[]{"bytes=-5", "bytes=0-1,5-6", "bytes=" + length + "-"}) {
            range.put("range", refused);
            assertEquals(refused, 416, client.shouldInterceptRequest(page.web, StartTest.request(video, "GET", false, range)).getStatusCode());
        }
        // Without a Range header the whole video is served with no text encoding and with
        // Accept-Ranges bytes.
        WebResourceResponse whole = client.shouldInterceptRequest(page.web, StartTest.request(video, "GET", false, none));
        assertEquals("video/mp4", whole.getMimeType());
        assertNull(whole.getEncoding());
        assertEquals("bytes", whole.getResponseHeaders().get("Accept-Ranges"));
    }

    @Test
    public void theToolScreenKeepsToItsServerAndAccount() throws Exception {
        // Signed in as profile 17. Opening the tool screen for profile 4 must end with the
        // account-changed status.
        RecordsTest.signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModuleBrowser.class).putExtra("profile", "4")
                .putExtra("key", "stock");
        ModuleBrowser other = Robolectric.buildActivity(ModuleBrowser.class, intent).setup().get();
        // The status text is the second child of the first layout inside the content view.
        TextView status = (TextView) ((android.widget.LinearLayout) ((android.view.ViewGroup) other
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        long deadline = System.currentTimeMillis() + 20_000;
        // Waits while the status still shows the opening text, for up to 20 seconds.
        while (status.getText().toString().startsWith("Открываем") && System.currentTimeMillis() < deadline) {
            Page.idle();
            Thread.sleep(20);
        }
        assertEquals("Аккаунт изменился", status.getText().toString());

        ModuleBrowser own = ToolsTest.browser(intent.putExtra("profile", "17"));
        WebViewClient client = shadowOf(ToolsTest.webOf(own)).getWebViewClient();
        Map<String, String> none = new HashMap<>();
        // Scripts under the app server's workspace path get a null response, so the WebView loads
        // them normally.
        assertNull(client.shouldInterceptRequest(null, StartTest.request(MobileApi.base() + "workspace/x.js", "GET", false, none)));
        // Requests to other hosts are answered with an empty body.
        WebResourceResponse foreign = client.shouldInterceptRequest(null, StartTest.request("https://example.com/x.js", "GET", false, none));
        assertEquals(-1, foreign.getData().read());
        // Navigation inside the workspace stays in the tool screen, while api/login is taken over.
        assertFalse(client.shouldOverrideUrlLoading(null, StartTest.request(MobileApi.base() + "workspace/forms", "GET", true, none)));
        assertTrue(client.shouldOverrideUrlLoading(null, StartTest.request(MobileApi.base() + "api/login", "GET", true, none)));
    }

    @Test
    public void pickedPhotosBecomeJpegsOfAtMost2048Pixels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 3000×750 is a 4:1 image. Scaled so the long side is 2048, the short side becomes 512.
        Bitmap big = Bitmap.createBitmap(3000, 750, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery/wide.png");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        byte[] jpeg = PhotoImport.read(app.getContentResolver(), picked);
        // Reads the bounds of the re-encoded bytes, and the PNG input comes back as JPEG.
        BitmapFactory.Options bounds = Cabinet.photoBounds(jpeg);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(2048, bounds.outWidth);
        assertEquals(512, bounds.outHeight);
        Uri text = Uri.parse("content://gallery/note.txt");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(text, () -> new ByteArrayInputStream("нет".getBytes()));
        // Bytes that are not an image are refused with the format message.
        problem("Не удалось прочитать фото. Выберите JPEG, PNG или WebP.", () -> PhotoImport.read(app.getContentResolver(), text));
        // An empty byte array is refused with the size message.
        problem("Выберите фото размером до 5 МБ", () -> Cabinet.photoBounds(new byte[0]));
    }

    @Test
    public void voiceDraftsAreTheirPhonesAndLastAnHour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Cabinet cabinet = CabinetRulesTest.offline();
        // Samples are divided by 32,768, so 16,384 reads back as 0.5, -32,768 as -1 and 0 as 0.
        short[] samples = {16_384, -32_768, 0};
        // A null previous draft starts a new recording with the first 3 samples.
        GigaVoiceDraft draft = GigaVoiceDraft.append(app, "17", null, samples, 3);
        assertTrue(Arrays.equals(new float[]{0.5f, -1f, 0f}, draft.read(app, "17", 0)));
        // Starting again while a draft is open for the profile is refused.
        problem("Another recording is open", () -> GigaVoiceDraft.append(app, "17", null, samples, 3));
        // A block one sample longer than PART is refused.
        problem("Invalid audio block", () -> GigaVoiceDraft.append(app, "17", draft, new short[GigaVoiceDraft.PART + 1],
                GigaVoiceDraft.PART + 1));
        // The overload with a different owner, 4, for profile 17 is refused.
        problem("Invalid recording owner", () -> GigaVoiceDraft.append(app, "17", "4", null, samples, 3));
        // Appending 2 samples to the 3-sample draft gives a length of 5.
        GigaVoiceDraft longer = GigaVoiceDraft.append(app, "17", draft, samples, 2);
        assertEquals(5, longer.length);
        // The earlier handle is stale after the append and is refused.
        problem("Recording has changed", () -> GigaVoiceDraft.append(app, "17", draft, samples, 1));
        JSONObject meta = cabinet.db.get("voice-draft", "17");
        // Backdating savedAt by one millisecond past an hour expires the draft. load then returns
        // null and the draft's audio records are gone.
        cabinet.db.put("voice-draft", "17", meta.put("savedAt", System.currentTimeMillis() - 3_600_001L));
        assertNull(GigaVoiceDraft.load(app, "17"));
        assertTrue(cabinet.db.ids("voice-audio").isEmpty());
        // Reading through a handle after expiry fails.
        problem("Recording expired", () -> longer.read(app, "17", 1));
    }
}
