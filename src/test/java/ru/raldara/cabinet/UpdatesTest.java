/*
 * Tests update checking, download verification, install handoff and cleanup against release files
 * written under target/releases. publish writes a latest.json describing release 1.1, code 2, with
 * the APK size and a hash, and the @Before method deletes both latest.json files so each test
 * starts with nothing offered. Installs are handed to the system through content URIs under
 * MainActivity.AUTHORITY, and the tests check what that provider answers for the upgrade file, for
 * other paths and after logout.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.raldara.host.HostInstaller;

public class UpdatesTest extends AppTest {
    /**
     * Paths are relative to the working directory, and the APK must already exist there, since
     * publish reads its bytes.
     */
    static final File RELEASES = new File("target/releases");
    static final File APK = new File(RELEASES, "raldara-1.1.apk");
    private Application app;

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        // Masking gives 0 to 255 so each byte prints as exactly two lowercase hex digits; for
        // example -1 prints as ff.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    /** The server offers the built release 1.1 (code 2) under folder, with the given hash. */
    static String publish(File folder, String hash) throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        folder.mkdirs();
        // RELEASES already holds the APK, so it is copied only into other folders such as owner.
        if (!folder.equals(RELEASES)) Files.write(new File(folder, APK.getName()).toPath(), apk);
        // A null hash publishes the real digest; any other value is written as given, so a test
        // can offer a hash that does not match the file.
        String sha = hash == null ? sha256(apk) : hash;
        Files.write(new File(folder, "latest.json").toPath(), new JSONObject().put("code", 2).put("version", "1.1")
                .put("minSdk", 26).put("sha256", sha).put("bytes", apk.length).toString().getBytes());
        return sha;
    }

    @Before
    public void nothingPublished() {
        app = RuntimeEnvironment.getApplication();
        new File(RELEASES, "latest.json").delete();
        new File(RELEASES, "owner/latest.json").delete();
    }

    @Test
    public void checkDownloadVerifyAndInstallThroughUpdateFile() throws Exception {
        Page page = new Page();
        // A 64-character hash that is not the APK's digest, so the download fails verification and
        // install is refused.
        publish(RELEASES, "0".repeat(64));
        JSONObject check = page.call("updateCheck", new JSONObject().put("force", true));
        assertEquals("1.1", check.getString("version"));
        assertEquals("1.0", check.getString("installed"));
        assertEquals("Файл обновления не прошёл проверку. Скачайте его ещё раз.",
                page.call("updateInstall", new JSONObject().put("code", 2)).getString("error"));

        // Republishing with the real digest and checking again lets the same page install code 2.
        String sha = publish(RELEASES, null);
        page.call("updateCheck", new JSONObject().put("force", true));
        assertTrue(page.call("updateInstall", new JSONObject().put("code", 2)).getBoolean("ok"));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(UpdateFile.MIME, installer.getType());
        // The upgrade file's name includes the published hash.
        Uri file = Uri.parse("content://" + MainActivity.AUTHORITY + "/upgrade-" + sha + ".apk");
        assertEquals(file, installer.getData());
        ContentResolver resolver = app.getContentResolver();
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(file, "r")) {
            // The provider exposes the whole file: its size equals the built APK's length.
            assertEquals(APK.length(), descriptor.getStatSize());
        }
        try (Cursor cursor = resolver.query(file, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Кабинет клиента.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // A path that is not an upgrade file gets no type from the provider.
        assertNull(resolver.getType(Uri.parse("content://" + MainActivity.AUTHORITY + "/cabinet.sqlite")));
    }

    @Test
    public void ownerPreviewIsOnlyForTheOwnerAndItsFileOnlyForTheirSession() throws Exception {
        Page page = new Page();
        page.login("owner@example.invalid", "owner-pass");
        JSONObject enabled = page.call("updatePreview", new JSONObject().put("enabled", true));
        assertTrue(enabled.getBoolean("previewEnabled"));
        assertFalse(enabled.getBoolean("preview"));
        String sha = publish(new File(RELEASES, "owner"), null);
        JSONObject check = page.call("updateCheck", new JSONObject().put("force", true));
        assertTrue(check.getBoolean("preview"));
        assertEquals(2, check.getInt("code"));
        assertTrue(page.call("updateInstall", new JSONObject().put("code", 2).put("preview", true)).getBoolean("ok"));
        Uri file = Uri.parse("content://" + MainActivity.AUTHORITY + "/owner-upgrade-" + sha + ".apk");
        assertEquals(file, shadowOf(page.activity).getNextStartedActivity().getData());
        assertEquals(UpdateFile.MIME, app.getContentResolver().getType(file));

        page.call("sync", null);
        assertTrue(page.call("logout", null).getBoolean("ok"));
        // After logout the provider gives no type for the owner's upgrade file.
        assertNull(app.getContentResolver().getType(file));
        page.login(ANNA, "anna-pass");
        assertEquals("Войдите в кабинет владельца, чтобы получать личные тестовые версии.",
                page.call("updatePreview", new JSONObject().put("enabled", true)).getString("error"));
    }

    @Test
    public void updateJobInstallsInTheBackgroundAndAFailedResultBecomesANotice() throws Exception {
        Page page = new Page();
        publish(RELEASES, null);
        // Auto update is turned on, then the activity is paused and stopped so the job runs with
        // no visible page.
        assertTrue(page.call("autoUpdate", new JSONObject().put("enabled", true)).getBoolean("autoEnabled"));
        page.controller.pause().stop();

        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, 27003, null, null, null, 0, false, false, false, null, null, null));
        SharedPreferences release = app.getSharedPreferences("android-release", 0);
        long deadline = System.currentTimeMillis() + 30_000;
        List<Integer> answered;
        // Polls up to 30 seconds for the installer to report committed session ids, failing with a
        // message if none arrive.
        while ((answered = HostInstaller.answer(app, false)).isEmpty()) {
            assertTrue("no install session committed", System.currentTimeMillis() < deadline);
            Page.idle();
            Thread.sleep(20);
        }
        assertEquals(2, release.getInt("sessionCode", 0));
        // The answered session is exactly the one stored as autoSession, and sessionCode records
        // release code 2.
        assertEquals(Collections.singletonList(release.getInt("autoSession", -1)), answered);
        // The notice uses 27003, the same id as the job.
        Notification notice = NoticesTest.waitFor(app.getSystemService(NotificationManager.class), null, 27003);
        assertEquals("Кабинет клиента · версия 1.1", shadowOf(notice).getContentTitle());
        assertEquals("Android просит подтвердить установку.", shadowOf(notice).getContentText());
        assertTrue(AutoUpdate.manual(app, 2, false));
    }

    @Test
    public void retiredModelFilesAreRemovedAtStart() throws Exception {
        File folder = new File(app.getNoBackupFilesDir(), "raldara-qwen");
        folder.mkdirs();
        assertTrue(new File(folder, "qwen3.5-2b-Q4_K_M.gguf").createNewFile());
        assertTrue(new File(folder, "qwen3.5-4b-Q4_K_M.gguf.part").createNewFile());
        app.getSharedPreferences("assistant-device", 0).edit().putBoolean("model", true).commit();
        new Page();
        assertFalse(folder.exists());
        assertFalse(app.getSharedPreferences("assistant-device", 0).contains("model"));
    }
}
