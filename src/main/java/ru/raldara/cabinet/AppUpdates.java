/*
 * Checks for app updates from two manifests, downloads and verifies the chosen APK, and controls
 * which file the installer may read. One manifest is public and its last good copy is cached in
 * shared preferences; the other is a per-owner preview manifest fetched with the owner's session
 * cookie and held in static fields. check() refreshes both on timers and picks which release to
 * offer, prepare() reuses or downloads an APK whose size, SHA-256, package, version and signatures
 * must match, and authorizeInstall, allowInstaller and readInstallerPreview guard the install
 * step. All preview state is tied to one OwnerSession and is dropped when that session stops
 * matching. Session checks run inside synchronized (cabinet.db) so that they cannot interleave
 * with accountChanging.
 */
package ru.raldara.cabinet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
  /**
   * Single thread, so queued clearPreview calls run one after another in the order they were
   * submitted.
   */
  static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  /**
   * 128 << 20 is 134,217,728 bytes, the upper bound accepted for a manifest's "bytes" field.
   */
  private static final int MAX_APK = 128 << 20;
  private static final String OWNER_REQUIRED = "Войдите в кабинет владельца, чтобы получать личные тестовые версии.";
  private static final String CHECK_AGAIN = "Проверьте доступную версию ещё раз.";
  private static final String BAD_APK = "Файл обновления не прошёл проверку. Скачайте его ещё раз.";
  private static final String CHECK_FAILED = "Не удалось проверить версию. Проверьте подключение и попробуйте ещё раз.";
  /**
   * While true, ownerSession returns null, so every preview path treats the owner as signed out.
   */
  private static volatile boolean accountChanging;
  /**
   * The preview APK the installer may currently read. readInstallerPreview compares it by
   * identity, so setting it to null or replacing it revokes the earlier Prepared.
   */
  private static volatile Prepared installerPreview;
  /**
   * elapsedRealtime deadline for the next public manifest fetch: 6 hours after a success, 60
   * seconds after a failure.
   */
  private static long nextCheck;
  private static boolean checkFailed;
  private static long nextPreviewCheck;
  /**
   * The owner that the following preview fields describe. clearPreview resets all of them
   * together.
   */
  private static OwnerSession checkedOwner;
  private static JSONObject previewRelease;
  /**
   * Set when the server answered 401 or 403 for checkedOwner. It hides preview availability only
   * for that exact session.
   */
  private static boolean previewDenied;
  private static boolean previewFailed;

  /**
   * Lets callers read the preview file only while whileCurrent still holds the session check.
   */
  interface FileRead<T> { T read(File file) throws FileNotFoundException; }

  /**
   * A verified APK path with its manifest. A null owner marks a public release, and a non-null
   * owner ties the file to that session.
   */
  static final class Prepared {
    final File file;
    private final JSONObject release;
    private final OwnerSession owner;

    Prepared(File file, JSONObject release, OwnerSession owner) {
      this.file = file;
      this.release = release;
      this.owner = owner;
    }

    boolean preview() {
      return owner != null;
    }
  }

  private static final class OwnerSession {
    final String cookie;
    final String email;

    OwnerSession(String cookie, String email) {
      this.cookie = cookie;
      this.email = email;
    }

    /**
     * Both cookie and email must be equal. A null argument never matches, so a signed-out state
     * never counts as the same owner.
     */
    boolean matches(OwnerSession other) {
      return other != null && cookie.equals(other.cookie) && email.equals(other.email);
    }
  }

  /**
   * Separates a 401 or 403 answer from other I/O errors, so callers wipe preview state instead of
   * only flagging a failed check.
   */
  private static final class AccessDenied extends IOException {
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("android-release", Context.MODE_PRIVATE);
  }

  static boolean previewRequested(Context context) {
    return preferences(context).getBoolean("ownerPreview", false);
  }

  /**
   * Callers must hold cabinet.db. Returns null during an account change, when the meta requires
   * auth, when email or session is empty, or when the user id is not the string "4".
   */
  private static OwnerSession ownerSession(Cabinet cabinet) throws Exception {
    if (accountChanging) return null;
    JSONObject meta = cabinet.meta();
    String email = Cabinet.email(meta);
    String cookie = Cabinet.str(meta, "session");
    if (meta.optBoolean("authRequired") || email.isEmpty() || cookie.isEmpty()
        || !"4".equals(Cabinet.str(meta.optJSONObject("user"), "id"))) return null;
    return new OwnerSession(cookie, email);
  }

  private static OwnerSession ownerSession(Context context) throws Exception {
    Cabinet cabinet = Cabinet.instance(context);
    synchronized (cabinet.db) {
      return ownerSession(cabinet);
    }
  }

  static boolean previewActive(Context context) {
    if (!previewRequested(context)) return false;
    try {
      return ownerSession(context) != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * True only if preview is still switched on and the signed-in session equals expected, cookie
   * and email included.
   */
  private static boolean isCurrent(Context context, OwnerSession expected) throws Exception {
    return previewRequested(context) && expected.matches(ownerSession(context));
  }

  // Preview work runs only while the same owner session is still signed in.
  static <T> T whileCurrent(Context context, Prepared prepared, Vault.Work<T> work) throws Exception {
    // Public releases skip the check. For a preview, the work runs while holding the db lock, so
    // the session cannot change between the check and the work.
    if (!prepared.preview()) return work.run();
    Cabinet cabinet = Cabinet.instance(context);
    synchronized (cabinet.db) {
      if (!previewRequested(context) || !prepared.owner.matches(ownerSession(cabinet)))
        throw Cabinet.problem(OWNER_REQUIRED);
      return work.run();
    }
  }

  /**
   * installerPreview is cleared under the same lock whileCurrent uses, so any later
   * readInstallerPreview fails its identity check. The rescheduling below runs both when a change
   * starts and when it ends.
   */
  static void accountChanging(Cabinet cabinet, boolean changing) {
    synchronized (cabinet.db) {
      accountChanging = changing;
      installerPreview = null;
    }
    if (changing) {
      UpdateJob.clearNotice(cabinet.context, true);
      WORK.execute(() -> clearPreview(cabinet.context));
    }
    UpdateJob.schedule(cabinet.context);
  }

  /**
   * Acts only when preview was requested. If the current profile no longer qualifies as the owner,
   * preview state and notices are dropped before the job is rescheduled.
   */
  static void profileChanged(Context context) {
    if (!previewRequested(context)) return;
    if (!previewActive(context)) {
      installerPreview = null;
      UpdateJob.clearNotice(context, true);
      WORK.execute(() -> clearPreview(context));
    }
    UpdateJob.schedule(context);
  }

  private static PackageInfo installed(Context context) throws Exception {
    // GET_SIGNATURES is needed because valid() compares the archive's signatures with these.
    return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
  }

  private static JSONObject cached(Context context) throws Exception {
    // The default "{}" has no code, so optInt gives 0 and newer() reports nothing to offer until a
    // manifest has been saved.
    return new JSONObject(preferences(context).getString("release", "{}"));
  }

  /**
   * Redirects are not followed, so any 3xx answer fails the status == 200 checks. The email header
   * is URL-encoded with "+" turned into %20, so "a b@x" becomes "a%20b%40x".
   */
  private static HttpURLConnection connect(String file, OwnerSession session) throws Exception {
    String base = session == null ? "workspace/android/" : "workspace/owner-download/";
    HttpURLConnection connection =
        (HttpURLConnection) new URL(MobileApi.base() + base + file).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(9000);
    connection.setReadTimeout(25000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    if (session != null) {
      connection.setRequestProperty("Cookie", "beauty_session=" + session.cookie);
      connection.setRequestProperty("X-Beauty-Account",
          URLEncoder.encode(session.email, "UTF-8").replace("+", "%20"));
    }
    return connection;
  }

  /**
   * The running total is checked before each chunk is written. With a limit of 8192 and 9000 bytes
   * arriving in one read, nothing from that chunk is written before the exception.
   */
  private static void copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
    byte[] buffer = new byte[32 << 10];
    long total = 0;
    for (int read; (read = input.read(buffer)) != -1; ) {
      total += read;
      if (total > maxBytes) throw new IOException("Size limit");
      output.write(buffer, 0, read);
    }
  }

  /**
   * For an owner, 401 or 403 throws AccessDenied and 204 means no preview release, which returns
   * null. The body is capped at 8 KiB, and any field that fails the checks below rejects the whole
   * manifest.
   */
  private static JSONObject fetchManifest(OwnerSession session) throws Exception {
    HttpURLConnection connection = connect("latest.json", session);
    try {
      int status = connection.getResponseCode();
      if (session != null && (status == 401 || status == 403)) throw new AccessDenied();
      if (session != null && status == 204) return null;
      if (status != 200) throw new IOException("Manifest unavailable");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) { copy(input, body, 8 << 10); }
      JSONObject release = new JSONObject(body.toString("UTF-8"));
      if (release.getInt("minSdk") < 1 || release.getInt("code") <= 0
          || !release.getString("version").matches("[0-9]+(\\.[0-9]+){1,3}")
          || !release.getString("sha256").matches("[a-f0-9]{64}")
          || release.getLong("bytes") <= 0 || release.getLong("bytes") > MAX_APK)
        throw new IOException("Invalid release");
      return release;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Turning preview off still requires an owner session. Turning it on fetches the manifest
   * outside the lock, then checks under the lock that the same session is still signed in before
   * saving the flag, so a sign-out during the fetch is not overridden. In both cases the result of
   * a normal check is returned.
   */
  static JSONObject configurePreview(Context context, boolean enabled) throws Exception {
    Cabinet cabinet = Cabinet.instance(context);
    JSONObject release = null;
    if (!enabled) {
      synchronized (cabinet.db) {
        if (ownerSession(cabinet) == null) throw Cabinet.problem(OWNER_REQUIRED);
        preferences(context).edit().remove("ownerPreview").apply();
      }
      clearPreview(context);
    } else {
      OwnerSession session = ownerSession(context);
      if (session == null) throw Cabinet.problem(OWNER_REQUIRED);
      try { release = fetchManifest(session); }
      catch (AccessDenied denied) { throw Cabinet.problem(OWNER_REQUIRED); }
      catch (Exception failed) { throw Cabinet.problem(CHECK_FAILED); }
      synchronized (cabinet.db) {
        if (!session.matches(ownerSession(cabinet))) throw Cabinet.problem(OWNER_REQUIRED);
        preferences(context).edit().putBoolean("ownerPreview", true).apply();
      }
      rememberPreview(context, session, release);
    }
    UpdateJob.schedule(context);
    return check(context, false);
  }

  /**
   * Deletes cached APKs of one kind, either preview or public, except keep. For preview it also
   * removes leftover temp downloads whose names have digits and dashes after "owner-download-".
   */
  private static void prune(Context context, boolean preview, File keep) {
    File[] files = context.getCacheDir().listFiles();
    if (files == null) return;
    String pattern =
        preview ? "owner-upgrade-[a-f0-9]{64}\\.apk" : "upgrade-[a-f0-9]{64}\\.apk";
    for (File file : files) {
      String name = file.getName();
      if ((name.matches(pattern)
              || (preview && name.matches("owner-download-[0-9-]+\\.apk")))
          && !file.equals(keep))
        file.delete();
    }
  }

  /**
   * Resets every preview field and removes all cached preview APKs, since keep is null.
   */
  private static void clearPreview(Context context) {
    checkedOwner = null;
    previewRelease = null;
    previewDenied = false;
    previewFailed = false;
    nextPreviewCheck = 0;
    installerPreview = null;
    UpdateJob.clearNotice(context, true);
    AutoUpdate.clearPreview(context);
    prune(context, true, null);
  }

  /**
   * If the session is no longer current, everything is wiped and the call fails. A different owner
   * wipes old state; the same owner with a changed release only drops its notice and auto-update
   * state. A null release, from a 204 answer, keeps no cached preview APK.
   */
  private static void rememberPreview(Context context, OwnerSession session, JSONObject release)
      throws Exception {
    if (!isCurrent(context, session)) {
      clearPreview(context);
      throw Cabinet.problem(OWNER_REQUIRED);
    }
    if (!session.matches(checkedOwner)) {
      clearPreview(context);
    } else if (previewRelease != null && !sameRelease(previewRelease, release)) {
      UpdateJob.clearNotice(context, true);
      AutoUpdate.clearPreview(context);
    }
    checkedOwner = session;
    previewRelease = release;
    previewDenied = false;
    previewFailed = false;
    nextPreviewCheck = SystemClock.elapsedRealtime() + 60000;
    if (installerPreview != null && !sameRelease(installerPreview.release, release)) installerPreview = null;
    prune(context, true, release == null ? null : file(context, release, true));
  }

  /**
   * Compares all five fields that fetchManifest validates. Either side being null gives false, so
   * a missing release never counts as unchanged.
   */
  private static boolean sameRelease(JSONObject a, JSONObject b) {
    return a != null && b != null && a.optInt("code") == b.optInt("code")
        && a.optInt("minSdk") == b.optInt("minSdk") && a.optLong("bytes") == b.optLong("bytes")
        && a.optString("sha256").equals(b.optString("sha256"))
        && a.optString("version").equals(b.optString("version"));
  }

  private static boolean newer(JSONObject release, int installedCode) {
    return release != null && release.optInt("code") > installedCode;
  }

  private static boolean compatible(JSONObject release) {
    return release != null && release.optInt("minSdk") <= Build.VERSION.SDK_INT;
  }

  static JSONObject check(Context context, boolean force) throws Exception {
    return check(context, force, false);
  }

  static JSONObject check(Context context, boolean force, boolean refreshPreviewCandidate)
      throws Exception {
    OwnerSession expectedPreview = ownerSession(context);
    boolean shouldCheckPreview = expectedPreview != null && previewRequested(context);
    // Drops preview state that belongs to another owner or that is no longer wanted, before
    // anything below reads it.
    if (checkedOwner != null && (!shouldCheckPreview || !checkedOwner.matches(expectedPreview))) clearPreview(context);
    // The preview manifest is fetched when forced, when asked to refresh the candidate, or once
    // its 60-second deadline has passed.
    if (shouldCheckPreview && (force || refreshPreviewCandidate || SystemClock.elapsedRealtime() >= nextPreviewCheck)) {
      try {
        rememberPreview(context, expectedPreview, fetchManifest(expectedPreview));
      } catch (AccessDenied denied) {
        clearPreview(context);
        // State is recorded again only if the same session is still current, so the denial or
        // failure blocks refetching for 60 seconds for that owner alone.
        if (isCurrent(context, expectedPreview)) {
          checkedOwner = expectedPreview;
          previewDenied = true;
          nextPreviewCheck = SystemClock.elapsedRealtime() + 60000;
        }
      } catch (Exception failed) {
        clearPreview(context);
        if (isCurrent(context, expectedPreview)) {
          checkedOwner = expectedPreview;
          previewFailed = true;
          nextPreviewCheck = SystemClock.elapsedRealtime() + 60000;
        }
      }
    }
    // Starts from the last saved public release. A failed fetch below leaves this cached copy in
    // use.
    JSONObject release = cached(context);
    if (force || SystemClock.elapsedRealtime() >= nextCheck) {
      try {
        release = fetchManifest(null);
        checkFailed = false;
        preferences(context).edit().putString("release", release.toString()).apply();
        // 21600000 ms is 6 hours.
        nextCheck = SystemClock.elapsedRealtime() + 21600000L;
        prune(context, false, file(context, release, false));
      } catch (Exception failed) {
        nextCheck = SystemClock.elapsedRealtime() + 60000L;
        checkFailed = true;
      }
    }
    OwnerSession currentPreview = ownerSession(context);
    // A denial hides preview only for checkedOwner, so a newly signed-in owner still sees it as
    // available.
    boolean previewAvailable =
        currentPreview != null && (!previewDenied || !currentPreview.matches(checkedOwner));
    boolean previewEnabled = previewAvailable && previewRequested(context);
    PackageInfo installed = installed(context);
    // Preview wins only if it is newer than the installed app, is compatible, and either the
    // public release is incompatible or has a lower code. With installed 10 and public 12, a
    // preview of 12 loses and a preview of 13 wins.
    boolean useOwnerPreview = previewEnabled && currentPreview.matches(checkedOwner)
        && newer(previewRelease, installed.versionCode) && compatible(previewRelease)
        && (!compatible(release) || previewRelease.optInt("code") > release.optInt("code"));
    if (useOwnerPreview) release = previewRelease;
    boolean available = newer(release, installed.versionCode) && compatible(release);
    // Reported only when a newer release exists but its minSdk is above this device's SDK level.
    String releaseError = !available && newer(release, installed.versionCode)
        ? "Для новой версии нужна более свежая версия Android. Вы можете продолжить работу в этом кабинете."
        : "";
    // A failed public check is not reported when a preview release is being offered.
    String checkError = useOwnerPreview || !checkFailed ? "" : CHECK_FAILED;
    return new JSONObject()
        .put("ok", true).put("installed", installed.versionName)
        .put("version", available ? release.getString("version") : "")
        .put("code", available ? release.getInt("code") : 0)
        .put("autoSupported", AutoUpdate.supported())
        .put("autoEnabled", AutoUpdate.enabled(context))
        .put("installAllowed", AutoUpdate.allowed(context))
        .put("manualRequired", available && AutoUpdate.manual(context,
            release.optInt("code"), useOwnerPreview))
        .put("previewAvailable", previewAvailable)
        .put("previewEnabled", previewEnabled)
        .put("preview", useOwnerPreview)
        .put("previewError", previewEnabled && currentPreview.matches(checkedOwner)
            && previewFailed ? "Не удалось проверить личные тестовые версии." : "")
        .put("error", releaseError.isEmpty() ? checkError : releaseError);
  }

  /**
   * The hash is checked again because a release read from preferences has not passed through
   * fetchManifest's validation.
   */
  private static File file(Context context, JSONObject release, boolean preview) throws Exception {
    String hash = release.getString("sha256");
    if (!hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid release hash");
    return new File(context.getCacheDir(),
        (preview ? "owner-upgrade-" : "upgrade-") + hash + ".apk");
  }

  private static boolean valid(Context context, File file, JSONObject expected, PackageInfo installed)
      throws Exception {
    // The cheap size check runs before hashing the whole file.
    if (!file.isFile() || file.length() != expected.getLong("bytes")) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32 << 10];
      for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
    }
    StringBuilder hash = new StringBuilder();
    // Masking with 0xff makes negative bytes print as two hex digits, so -1 becomes "ff".
    for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    if (!hash.toString().equals(expected.getString("sha256"))) return false;
    PackageInfo archive = context.getPackageManager()
        .getPackageArchiveInfo(file.toString(), PackageManager.GET_SIGNATURES);
    // The archive must also be newer than the installed app and carry a non-empty signature array
    // equal to the installed one, with the same order and contents.
    return archive != null && context.getPackageName().equals(archive.packageName)
        && archive.versionCode == expected.getInt("code")
        && archive.versionCode > installed.versionCode
        && expected.getString("version").equals(archive.versionName)
        && installed.signatures != null && installed.signatures.length > 0
        && Arrays.equals(archive.signatures, installed.signatures);
  }

  /**
   * Refetches the owner manifest and stores it. A 401 or 403 wipes preview state, and other I/O
   * errors become the check-failed message. A 204 yields null, which callers then see as a
   * different release.
   */
  private static JSONObject refreshForInstall(Context context, OwnerSession expectedPreview)
      throws Exception {
    if (expectedPreview == null || !isCurrent(context, expectedPreview)) throw Cabinet.problem(OWNER_REQUIRED);
    try {
      JSONObject release = fetchManifest(expectedPreview);
      rememberPreview(context, expectedPreview, release);
      return release;
    } catch (AccessDenied denied) {
      clearPreview(context);
      throw Cabinet.problem(OWNER_REQUIRED);
    } catch (IOException failed) {
      throw Cabinet.problem(CHECK_FAILED);
    }
  }

  /**
   * For a preview, the code the user selected must match the remembered candidate, and a fresh
   * fetch must return the same release. Both paths then require a compatible release with exactly
   * selectedCode, newer than the installed app.
   */
  static Prepared prepare(Context context, int selectedCode, boolean requestedPreview) throws Exception {
    OwnerSession expectedPreview = requestedPreview ? ownerSession(context) : null;
    JSONObject release;
    if (requestedPreview) {
      if (expectedPreview == null || !expectedPreview.matches(checkedOwner))
        throw Cabinet.problem(OWNER_REQUIRED);
      JSONObject candidate = previewRelease;
      if (candidate == null || candidate.optInt("code") != selectedCode)
        throw Cabinet.problem(CHECK_AGAIN);
      release = refreshForInstall(context, expectedPreview);
      if (!sameRelease(candidate, release)) throw Cabinet.problem(CHECK_AGAIN);
    } else release = cached(context);
    PackageInfo installed = installed(context);
    if (!compatible(release) || release.optInt("code") != selectedCode
        || selectedCode <= installed.versionCode) throw Cabinet.problem(CHECK_AGAIN);
    final File file = file(context, release, requestedPreview);
    Prepared result = new Prepared(file, release, expectedPreview);
    // Even a valid cached preview APK is returned only inside whileCurrent, so a session switch
    // since the check fails here.
    if (valid(context, file, release, installed)) return whileCurrent(context, result, () -> result);
    File partial = File.createTempFile(
        requestedPreview ? "owner-download-" : "release-", ".apk", context.getCacheDir());
    HttpURLConnection connection =
        connect("raldara-" + release.getString("version") + ".apk", expectedPreview);
    try {
      // The session is checked again just before the response is requested, because the download
      // may follow a long hash check.
      if (requestedPreview && !isCurrent(context, expectedPreview)) throw Cabinet.problem(OWNER_REQUIRED);
      int status = connection.getResponseCode();
      if (requestedPreview && (status == 401 || status == 403)) {
        clearPreview(context);
        throw Cabinet.problem(OWNER_REQUIRED);
      }
      if (status != 200) throw new IOException("APK unavailable");
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(partial)) {
        // The limit is the declared size, so a longer body stops early. A shorter body then fails
        // the size check in valid().
        copy(input, output, release.getLong("bytes"));
      }
      if (!valid(context, partial, release, installed)) throw Cabinet.problem(BAD_APK);
      return whileCurrent(context, result, () -> {
        // The rename happens under the session lock, so a preview APK reaches its final cache name
        // only for the owner who asked for it.
        if (!partial.renameTo(file)) throw new IOException("Cache unavailable");
        return result;
      });
    } catch (IOException failed) {
      throw Cabinet.problem("Не удалось скачать обновление. Проверьте связь и свободное место на телефоне.");
    } finally {
      connection.disconnect();
      // Runs on every path. After a successful rename the temp path no longer exists, so the
      // delete does nothing.
      partial.delete();
    }
  }

  /**
   * Public releases need no extra step. A preview must still be served unchanged to the same owner
   * right before install.
   */
  static void authorizeInstall(Context context, Prepared prepared) throws Exception {
    if (!prepared.preview()) return;
    if (!sameRelease(prepared.release, refreshForInstall(context, prepared.owner)))
      throw Cabinet.problem(CHECK_AGAIN);
  }

  /**
   * True only for the remembered preview with this code, within 60 seconds of the last manifest
   * result, and while that owner is still current.
   */
  static boolean hasCurrentPreview(Context context, int expectedCode) {
    try {
      return checkedOwner != null && previewRelease != null
          && previewRelease.optInt("code") == expectedCode
          && SystemClock.elapsedRealtime() < nextPreviewCheck
          && isCurrent(context, checkedOwner);
    } catch (Exception ignored) {
      return false;
    }
  }

  static void allowInstaller(Prepared prepared) {
    // Only preview files are published to the installer. Public releases leave installerPreview
    // untouched.
    if (prepared.preview()) installerPreview = prepared;
  }

  static <T> T readInstallerPreview(Context context, String name, FileRead<T> reader)
      throws Exception {
    // The field is read once, so the name check and the later identity check both use the same
    // snapshot.
    Prepared prepared = installerPreview;
    if (prepared == null || !name.equals(prepared.file.getName()))
      throw new FileNotFoundException("Update unavailable");
    return whileCurrent(context, prepared, () -> {
      // A revoke or replacement between the snapshot and taking the lock is caught here by
      // comparing references.
      if (prepared != installerPreview || !prepared.file.isFile())
        throw new FileNotFoundException("Update unavailable");
      return reader.read(prepared.file);
    });
  }
}
