/*
 * Keeps a periodic background check for app releases scheduled, runs it, and posts at most one
 * notification per release code. schedule() picks the period and constraints from the preview and
 * auto-update settings, and scheduleEarly() adds a one-shot run for previews. When the job runs,
 * it checks for a release on AppUpdates.WORK, gives AutoUpdate.attempt the first chance to
 * install, and otherwise calls notifyRelease(). The active map is shared between that worker
 * thread and the main-thread callbacks. A run that was stopped or replaced neither notifies nor
 * reports completion.
 */
package ru.raldara.cabinet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class UpdateJob extends JobService {
    static final String OPEN = "ru.raldara.cabinet.OPEN_UPDATE";
    private static final String CHANNEL = "app-updates";
    /**
     * ID serves both as the periodic job id and as the notification id for public releases; the
     * job ids and notification ids are separate namespaces, so the values do not clash.
     */
    private static final int ID = 27003;
    private static final int EARLY_ID = 27004;
    private static final int PREVIEW_NOTICE_ID = 27005;
    private static final long PUBLIC_INTERVAL = 6L * 60 * 60 * 1000;
    private static final long PREVIEW_INTERVAL = 15L * 60 * 1000;
    /**
     * Maps each running job id to the JobParameters of its current run. The worker compares by
     * identity, so a stopped or newer run of the same id makes older work give up.
     */
    private final ConcurrentHashMap<Integer, JobParameters> active = new ConcurrentHashMap<>();

    /**
     * Call on every start or settings change. The channel must exist before notifyRelease, which
     * returns early while getNotificationChannel gives null.
     */
    static void schedule(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Обновления приложения", NotificationManager.IMPORTANCE_LOW));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        boolean preview = AppUpdates.previewActive(context);
        // Preview builds are checked every 15 minutes (900000 ms) and public ones every 6 hours
        // (21600000 ms).
        long interval = preview ? PREVIEW_INTERVAL : PUBLIC_INTERVAL;
        boolean auto = AutoUpdate.enabled(context) || preview;
        JobInfo previous = scheduler.getPendingJob(ID);
        // Rescheduling a periodic job restarts its period, so it is replaced only when the
        // interval or the auto flag changed. The battery flag equals auto, so it also stands in
        // for the network type.
        if (previous == null || previous.getIntervalMillis() != interval
                || previous.isRequireBatteryNotLow() != auto)
            scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, UpdateJob.class))
                    .setRequiredNetworkType(auto ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresBatteryNotLow(auto)
                    .setPersisted(true)
                    .setPeriodic(interval)
                    .build());
        // Leaving preview mode also removes any pending one-shot preview check.
        if (!preview) scheduler.cancel(EARLY_ID);
    }

    /**
     * Queues a single preview check about 5 seconds out. Any pending one is kept rather than
     * replaced, so repeated calls do not keep pushing it back.
     */
    static void scheduleEarly(Context context) {
        if (!AppUpdates.previewActive(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(EARLY_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(
                EARLY_ID, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresBatteryNotLow(true)
                .setMinimumLatency(5000)
                .build());
    }

    static void clearNotice(Context context, boolean preview) {
        context.getSystemService(NotificationManager.class)
                .cancel(preview ? PREVIEW_NOTICE_ID : ID);
    }

    static void notifyRelease(Context context, JSONObject result) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A code of 0 means there is no pending release, so any existing notice of that kind is
        // removed.
        int code = result.optInt("code");
        boolean preview = result.optBoolean("preview");
        int notice = preview ? PREVIEW_NOTICE_ID : ID;
        if (code == 0) {
            manager.cancel(notice);
            return;
        }
        if (preview && !AppUpdates.hasCurrentPreview(context, code)) return;
        SharedPreferences preferences = context.getSharedPreferences("android-release",
                MODE_PRIVATE);
        boolean manual = AutoUpdate.manual(context, code, preview);
        // Four separate keys remember the last notified code. A release that moves from automatic
        // to manual install, or the reverse, is announced again.
        String key = preview ? (manual ? "notifiedPreviewManual" : "notifiedPreview")
                : (manual ? "notifiedManual" : "notified");
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // Returning before the write below means a release that is suppressed while notifications
        // are off is still announced once they are back on.
        if (code == preferences.getInt(key, 0)
                || !manager.areNotificationsEnabled()
                || channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        // The notification id doubles as the request code, so preview and public notices hold
        // separate PendingIntents and do not overwrite each other's extras.
        PendingIntent action = PendingIntent.getActivity(context, notice,
                new Intent(OPEN).setComponent(new ComponentName(
                        context, context.getPackageName() + ".UpdateOpen"))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(preview ? "Кабинет клиента · тестовое обновление"
                        : "Кабинет клиента · версия " + result.optString("version"))
                .setVisibility(preview ? Notification.VISIBILITY_SECRET
                        : Notification.VISIBILITY_PRIVATE)
                .setContentText(manual ? "Android просит подтвердить установку."
                        : "Нажмите, чтобы обновить приложение.")
                .setContentIntent(action).setAutoCancel(true).build();
        manager.notify(notice, notification);
        preferences.edit().putInt(key, code).apply();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        int id = parameters.getJobId();
        active.put(id, parameters);
        AppUpdates.WORK.execute(() -> {
            Context context = getApplicationContext();
            try {
                // Checked before the network call: a run already stopped, or an early run after
                // preview mode ended, does nothing.
                if (active.get(id) != parameters || id == EARLY_ID
                        && !AppUpdates.previewActive(context)) return;
                JSONObject result = AppUpdates.check(context, false);
                if (id == EARLY_ID && !result.optBoolean("preview")) return;
                boolean installing = AutoUpdate.attempt(
                        context, result, () -> active.get(id) == parameters);
                if (active.get(id) == parameters && !installing) notifyRelease(context, result);
            } catch (Exception ignored) {
            } finally {
                // jobFinished is posted to the main thread and sent only if remove() still finds
                // this exact run. After onStopJob it is skipped, and any exception above ends the
                // run silently.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (active.remove(id, parameters)) jobFinished(parameters, false);
                });
            }
        });
        // true tells JobScheduler that the work continues on another thread until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        active.remove(parameters.getJobId(), parameters);
        // Returning true asks JobScheduler to reschedule the interrupted run, and removing the
        // entry tells the worker to stop.
        return true;
    }
}
