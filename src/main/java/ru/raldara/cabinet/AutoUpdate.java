/*
 * Installs app updates silently through PackageInstaller on Android 12 and later, but only while
 * no activity is visible and the network is unmetered. track counts started activities and
 * schedules an early update job once the last one stops. attempt checks that the release
 * qualifies, abandons stale sessions, prepares the file and streams it into a new session. It then
 * commits that session with a broadcast back to this receiver. The session id, release code and
 * channel are kept in the "android-release" preferences, so onReceive can match the result, clear
 * that state and, on failure, mark the code as manual and notify the user instead.
 */
package ru.raldara.cabinet;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class AutoUpdate extends BroadcastReceiver {
    private static final String RESULT = "ru.raldara.cabinet.AUTO_INSTALL_RESULT";
    /**
     * Counts activities between onStart and onStop across the whole app; zero means nothing is on
     * screen, which canRun and the copy loop both require.
     */
    private static final AtomicInteger visibleActivities = new AtomicInteger();
    /**
     * Set on the first call, so later calls do not register the callbacks a second time.
     */
    private static boolean tracking;

    static void track(Application app) {
        if (tracking) {
            return;
        }
        tracking = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                visibleActivities.incrementAndGet();
            }
            @Override public void onActivityStopped(Activity activity) {
                // Reaching zero means the app has just left the screen, which is the only state in
                // which an install may proceed.
                if (visibleActivities.decrementAndGet() == 0) {
                    UpdateJob.scheduleEarly(app);
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    static boolean supported() {
        // S (API 31) is Android 12, the first level with SessionParams.setRequireUserAction, which
        // attempt relies on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android-release", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return supported() && prefs(context).getBoolean("auto", false);
    }

    static boolean allowed(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * True when onReceive has recorded this code as a failed automatic install. Preview and stable
     * use separate keys, and code 0 never counts because the stored default is 0 and code must be
     * positive.
     */
    static boolean manual(Context context, int code, boolean preview) {
        return code > 0 && code == prefs(context)
                .getInt(preview ? "previewManualCode" : "manualCode", 0);
    }

    /**
     * The preview channel is governed by AppUpdates.previewActive, not by the "auto" flag that
     * configure writes.
     */
    private static boolean enabled(Context context, boolean preview) {
        return preview ? supported() && AppUpdates.previewActive(context)
                : enabled(context);
    }

    static void configure(Context context, boolean enabled) {
        if (enabled && !supported()) {
            throw Cabinet.problem("Автоматическая установка доступна с Android 12.");
        }
        prefs(context).edit().putBoolean("auto", enabled).apply();
        if (!enabled) {
            // Disabling drops only a stable-channel session. clearSession(false) leaves a stored
            // preview session untouched.
            AppUpdates.WORK.execute(() -> clearSession(context, false));
        }
        UpdateJob.schedule(context);
    }

    private static PackageInstaller installer(Context context) {
        return context.getPackageManager().getPackageInstaller();
    }

    /**
     * -1 is the "no session" default, so negative ids are skipped. An invalid or foreign session
     * id is ignored rather than reported.
     */
    private static void abandon(Context context, int id) {
        if (id >= 0) {
            try {
                installer(context).abandonSession(id);
            } catch (IllegalArgumentException | SecurityException ignored) {
            }
        }
    }

    private static void clearSession(Context context, boolean preview) {
        SharedPreferences prefs = prefs(context);
        // Both channels share one set of session keys, so a call for the other channel must leave
        // them alone.
        if (preview != prefs.getBoolean("sessionPreview", false)) {
            return;
        }
        int id = prefs.getInt("autoSession", -1);
        prefs.edit().remove("autoSession").remove("sessionCode")
                .remove("sessionPreview").apply();
        abandon(context, id);
    }

    static void clearPreview(Context context) {
        clearSession(context, true);
    }

    /**
     * Checked repeatedly during attempt. Every condition must hold: the caller is still running,
     * the channel is enabled, installs are permitted, nothing is visible, the network is unmetered
     * and no cabinet sync is running.
     */
    private static boolean canRun(
            Context context, boolean preview, BooleanSupplier running) {
        return running.getAsBoolean()
                && enabled(context, preview) && allowed(context)
                && visibleActivities.get() == 0
                && !((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered()
                && !Cabinet.syncInProgress();
    }

    /**
     * Returns false only when the release is not eligible for automatic install at all. It returns
     * true when the release is eligible, whether it was committed now, deferred, or is already
     * pending.
     */
    static boolean attempt(
            Context context, JSONObject release, BooleanSupplier running) throws Exception {
        int code = release.optInt("code");
        boolean preview = release.optBoolean("preview");
        if (code <= 0 || !enabled(context, preview)
                || !allowed(context) || manual(context, code, preview)
                || !release.optString("error").isEmpty()) {
            return false;
        }
        // The release is eligible but conditions are not right now, so the call reports it as
        // handled and does nothing.
        if (!canRun(context, preview, running)) {
            return true;
        }
        SharedPreferences prefs = prefs(context);
        PackageInstaller packages = installer(context);
        // Among this app's own sessions, a sealed one matching the stored id, code and channel
        // counts as already in progress. Every other session, including a matching one that is not
        // sealed, is abandoned before a fresh session starts.
        for (PackageInstaller.SessionInfo active : packages.getMySessions()) {
            if (!context.getPackageName().equals(active.getAppPackageName())) {
                continue;
            }
            if (active.getSessionId() == prefs.getInt("autoSession", -1)
                    && code == prefs.getInt("sessionCode", 0)
                    && preview == prefs.getBoolean("sessionPreview", false)
                    && active.isSealed()) {
                return true;
            }
            abandon(context, active.getSessionId());
        }
        // Conditions are checked again after prepare, because they may have changed while it ran.
        AppUpdates.Prepared prepared = AppUpdates.prepare(context, code, preview);
        if (!canRun(context, preview, running)) {
            return true;
        }
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // This is what lets the install proceed without a prompt. If the system still asks for
        // user action, onReceive sees STATUS_PENDING_USER_ACTION.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        params.setSize(prepared.file.length());
        int sessionId = packages.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = packages.openSession(sessionId)) {
            try (FileInputStream input = new FileInputStream(prepared.file)) {
                try (OutputStream output = session.openWrite(
                        "base.apk", 0, prepared.file.length())) {
                    // Copies in 64 KiB chunks and checks visibility before every chunk.
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        // Stop copying as soon as the app becomes visible.
                        if (!running.getAsBoolean() || visibleActivities.get() != 0) {
                            // Returning here leaves committed false, so the finally block abandons
                            // the half-written session.
                            return true;
                        }
                        output.write(buffer, 0, read);
                    }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output);
                }
            }
            if (!canRun(context, preview, running)) {
                return true;
            }
            AppUpdates.authorizeInstall(context, prepared);
            // The commit runs through AppUpdates.whileCurrent with the prepared file. Its Boolean
            // result decides whether the finally block cleans up.
            committed = AppUpdates.whileCurrent(context, prepared, () -> {
                if (!canRun(context, preview, running)) {
                    return false;
                }
                // The session keys are written with the synchronous commit() before
                // session.commit, so onReceive can always match the result broadcast. If saving
                // fails, the session is never committed.
                if (!prefs.edit().putInt("autoSession", sessionId)
                        .putInt("sessionCode", code)
                        .putBoolean("sessionPreview", preview).commit()) {
                    throw Cabinet.problem("Не удалось сохранить состояние обновления.");
                }
                // Using sessionId as the request code and in the data URI keeps each PendingIntent
                // distinct. FLAG_MUTABLE lets the installer add its status extras.
                session.commit(PendingIntent.getBroadcast(
                        context, sessionId,
                        new Intent(context, AutoUpdate.class)
                                .setAction(RESULT)
                                .setData(Uri.parse(
                                        "raldara-update://result/" + sessionId)),
                        PendingIntent.FLAG_MUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                return true;
            });
        } finally {
            // If the keys already point at this session, the session was recorded but not
            // committed, so clearSession removes both the keys and the session. Otherwise only the
            // session itself is abandoned.
            if (!committed) {
                if (sessionId == prefs.getInt("autoSession", -1)) {
                    clearSession(context, preview);
                } else {
                    abandon(context, sessionId);
                }
            }
        }
        return true;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Only result broadcasts for this receiver are handled, and each must carry a data URI.
        if (!RESULT.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        int id;
        try {
            // The session id comes from the last URI segment; a non-numeric segment ends handling.
            id = Integer.parseInt(intent.getData().getLastPathSegment());
        } catch (NumberFormatException ignored) {
            return;
        }
        // A session-id extra that disagrees with the URI is ignored. When the extra is absent it
        // defaults to id and passes.
        if (id < 0 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, id) != id) {
            return;
        }
        Context app = context.getApplicationContext();
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // goAsync keeps the broadcast alive while the work runs on AppUpdates.WORK; finish is
        // always called in the finally block.
        BroadcastReceiver.PendingResult result = goAsync();
        AppUpdates.WORK.execute(() -> {
            try {
                SharedPreferences prefs = prefs(app);
                // A result for a session that is no longer the stored one is stale and is ignored.
                if (id != prefs.getInt("autoSession", -1)) {
                    return;
                }
                int code = prefs.getInt("sessionCode", 0);
                boolean preview = prefs.getBoolean("sessionPreview", false);
                SharedPreferences.Editor changes = prefs.edit()
                        .remove("autoSession").remove("sessionCode")
                        .remove("sessionPreview");
                // Any status other than success, including pending user action, marks the code as
                // manual, so attempt will not retry it. For example, if stable sessionCode 57
                // fails, manualCode becomes 57 and manual(context, 57, false) returns true.
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    changes.putInt(preview ? "previewManualCode" : "manualCode", code);
                }
                changes.apply();
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // When the system wants confirmation, the session is abandoned instead of
                    // prompting.
                    abandon(app, id);
                }
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    UpdateJob.clearNotice(app, preview);
                } else if (enabled(app, preview)) {
                    if (preview) {
                        if (AppUpdates.hasCurrentPreview(app, code)) {
                            UpdateJob.notifyRelease(app, new JSONObject()
                                    .put("code", code).put("preview", true));
                        } else {
                            UpdateJob.scheduleEarly(app);
                        }
                    } else {
                        JSONObject release = new JSONObject(prefs.getString("release", "{}"));
                        if (release.optInt("code") == code) {
                            UpdateJob.notifyRelease(app, release);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Called even when the work throws, since every exception is swallowed.
                result.finish();
            }
        });
    }
}
