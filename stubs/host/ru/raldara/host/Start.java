/*
 * The start launcher (stubs/start), playing the phone's part, since Robolectric's WebView runs no
 * script and Robolectric only records what an app starts, posts and schedules. It places the today
 * widget on the home screen, opens MainActivity from the launcher icon and reads one line at a time
 * from standard input. "<action> <json>" calls the page's entry point as the page's script would.
 * "press <label>", "type <text>" and "back" work the top screen; "download <address>" and "choose"
 * are the tool page's download and file field; "page <address>" shows another page; "alarm" fires
 * the alarms whose time has come; "job" runs the scheduled jobs; "tap <tag or id>" and "tap widget
 * <view>" tap a notification or the widget; "intent <raldara-notice address>" or "intent update"
 * hands the app such an intent; "installer ok|fail" answers a committed install session. What
 * follows " => " on a line answers the picker or the camera that the line opens. After each line it
 * prints what the app handed to the page, the notifications it posted, the widget when it changed,
 * and what the top screen shows (HostScreens).
 */
package ru.raldara.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;

import ru.raldara.cabinet.MainActivity;
import ru.raldara.cabinet.TodayWidget;

public final class Start {
    private static final String PREFIX = "window.cabinetBridge&&cabinetBridge.";
    /** A line is done once its work is and nothing has changed for this long. */
    private static final long QUIET = 1_500;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private Application app;
        private HostScreens screens;
        private HostWebView page;
        private int printed;
        private long clock;
        private int widget;
        private String widgetShown = "";
        private final Set<Notification> posted = Collections.newSetFromMap(new IdentityHashMap<>());

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            screens = new HostScreens(app);
            clock = System.currentTimeMillis();
            widget = HostWidgets.place(app, TodayWidget.class);
            app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            settle(() -> true);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int arrow = line.indexOf(" => ");
                screens.answer = null;
                if (arrow >= 0) {
                    screens.answer = line.substring(arrow + 4).trim();
                    line = line.substring(0, arrow).trim();
                }
                String[] parts = line.split(" ", 2);
                String rest = parts.length > 1 ? parts[1].trim() : "";
                settle(command(parts[0], rest));
            }
            while (screens.top() != null) {
                screens.top().finish();
                screens.step();
            }
        }

        /** Carries out one line; returns when its own work is done (the quiet time follows). */
        private BooleanSupplier command(String name, String rest) throws Exception {
            switch (name) {
                case "intent":
                    Intent open = "update".equals(rest)
                            ? new Intent("ru.raldara.cabinet.OPEN_UPDATE").setClassName(app, "ru.raldara.cabinet.UpdateOpen")
                            : new Intent("ru.raldara.cabinet.OPEN_NOTICE").setClassName(app, "ru.raldara.cabinet.NotificationOpen")
                            .setData(Uri.parse(rest));
                    app.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                case "page":
                    if (screens.web() != null) screens.web().loadUrl(rest);
                    break;
                case "back":
                    screens.back();
                    break;
                case "press":
                    if (!screens.press(rest)) System.out.println("no button \"" + rest + "\" on this screen");
                    break;
                case "type":
                    if (!screens.type(rest)) System.out.println("no text field on this screen");
                    break;
                case "download":
                    download(rest);
                    break;
                case "choose":
                    choose();
                    break;
                case "alarm":
                    alarms();
                    break;
                case "job":
                    return jobs();
                case "tap":
                    if (rest.startsWith("widget ")) tapWidget(rest.substring(7).trim());
                    else tap(rest);
                    break;
                case "installer":
                    System.out.println("installer answers session(s) " + HostInstaller.answer(app, "ok".equals(rest)));
                    break;
                default:
                    if (!(screens.top() instanceof MainActivity)) {
                        System.out.println("refused " + name + ": the page is not on the screen");
                        break;
                    }
                    int id = ((MainActivity) screens.top()).call(name, rest.isEmpty() ? "{}" : rest);
                    if (id == 0) {
                        System.out.println("refused " + name + ": the home page is not shown");
                        break;
                    }
                    String reply = PREFIX + "reply(" + id + ",";
                    HostWebView caller = page;
                    // Done with the reply, or once a screen the call opened waits for the person.
                    return () -> {
                        synchronized (caller.scripts) {
                            return !(screens.top() instanceof MainActivity)
                                    || caller.scripts.stream().anyMatch(script -> script.startsWith(reply));
                        }
                    };
            }
            return () -> true;
        }

        /** Runs the phone, its clock following real time, until the work is done and all is quiet. */
        private void settle(BooleanSupplier done) throws Exception {
            long deadline = System.currentTimeMillis() + 120_000;
            long quiet = System.currentTimeMillis();
            String shown = screens.describe();
            while (System.currentTimeMillis() < deadline) {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
                clock = now;
                boolean moved = screens.step();
                moved |= scripts() | notices() | widget();
                if (!shown.equals(screens.describe())) {
                    shown = screens.describe();
                    moved = true;
                }
                if (moved) quiet = System.currentTimeMillis();
                else if (done.getAsBoolean() && System.currentTimeMillis() - quiet >= QUIET) break;
                Thread.sleep(20);
            }
            System.out.println(screens.describe());
        }

        /** Prints the scripts the app handed to the page since the last time. */
        private boolean scripts() {
            MainActivity main = screens.find(MainActivity.class);
            if (main != null) {
                HostWebView shown = Shadow.extract(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
                if (shown != page) {
                    page = shown;
                    printed = 0;
                }
            }
            if (page == null) return false;
            boolean any = false;
            synchronized (page.scripts) {
                for (; printed < page.scripts.size(); printed++) {
                    String script = page.scripts.get(printed);
                    System.out.println(script.startsWith(PREFIX) ? script.substring(PREFIX.length()) : script);
                    any = true;
                }
            }
            return any;
        }

        /** Prints each notification posted since the last time. */
        private boolean notices() {
            boolean any = false;
            for (StatusBarNotification note : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (!posted.add(note.getNotification())) continue;
                System.out.println("notice " + (note.getTag() == null ? "-" : note.getTag()) + " " + note.getId() + ": "
                        + note.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                        + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                any = true;
            }
            return any;
        }

        /** Prints the widget's texts when they changed. */
        private boolean widget() {
            View view = shadowOf(app.getSystemService(AppWidgetManager.class)).getViewFor(widget);
            if (view == null) return false;
            StringBuilder texts = new StringBuilder("widget");
            for (String name : new String[]{"widgetTitle", "widgetPlan", "widgetNext", "widgetAdd"}) {
                TextView text = view.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                if (text.getVisibility() == View.VISIBLE) texts.append(" | ").append(text.getText());
            }
            if (texts.toString().equals(widgetShown)) return false;
            widgetShown = texts.toString();
            System.out.println(widgetShown);
            return true;
        }

        /** The tool page starts a download: the engine calls the download listener, then asks the name. */
        private void download(String address) {
            WebView web = screens.web();
            if (web == null || screens.top() instanceof MainActivity) {
                System.out.println("no tool page on the screen");
                return;
            }
            HostWebView engine = Shadow.extract(web);
            ValueCallback<String> before = engine.getLastEvaluatedJavascriptCallback();
            String type = URLConnection.guessContentTypeFromName(Uri.parse(address).getPath());
            engine.getDownloadListener().onDownloadStart(address, "Mozilla/5.0", "", type == null ? "" : type, -1);
            ValueCallback<String> asked = engine.getLastEvaluatedJavascriptCallback();
            // No download link was clicked on the page, so its name script finds no name.
            if (asked != null && asked != before) asked.onReceiveValue("\"\"");
            else System.out.println("the screen took no download");
        }

        /** The person taps the tool page's file field; prints what the screen hands back to the page. */
        private void choose() {
            WebView web = screens.web();
            if (web == null || screens.top() instanceof MainActivity) {
                System.out.println("no tool page on the screen");
                return;
            }
            WebChromeClient chrome = ((HostWebView) Shadow.extract(web)).getWebChromeClient();
            chrome.onShowFileChooser(web, files -> System.out.println("the page's file field gets " + Arrays.toString(files)),
                    new WebChromeClient.FileChooserParams() {
                        @Override public int getMode() { return MODE_OPEN; }
                        @Override public String[] getAcceptTypes() { return new String[]{""}; }
                        @Override public boolean isCaptureEnabled() { return false; }
                        @Override public CharSequence getTitle() { return null; }
                        @Override public String getFilenameHint() { return null; }
                        @Override public Intent createIntent() { return null; }
                    });
        }

        /** Fires every alarm whose time has come, as the clock would. */
        private void alarms() {
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            boolean fired = false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                long now = wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
                if (alarm.getTriggerAtMs() > now) {
                    System.out.println("alarm set for " + (wall ? Instant.ofEpochMilli(alarm.getTriggerAtMs())
                            : "in " + (alarm.getTriggerAtMs() - now) / 1000 + " s") + " has not come yet");
                    continue;
                }
                alarms.fireAlarm(alarm);
                fired = true;
            }
            System.out.println(fired ? "alarm fired" : "no alarm due");
        }

        /** Runs the scheduled jobs one after another, as JobScheduler would; done once the last has finished. */
        private BooleanSupplier jobs() {
            List<JobInfo> waiting = new ArrayList<>(app.getSystemService(JobScheduler.class).getAllPendingJobs());
            if (waiting.isEmpty()) System.out.println("no job scheduled");
            List<ServiceController<? extends JobService>> running = new ArrayList<>();
            return () -> {
                if (!running.isEmpty()) {
                    if (!((ShadowJobService) Shadow.extract(running.get(0).get())).getIsJobFinished()) return false;
                    finish(running.remove(0), waiting.remove(0));
                }
                while (running.isEmpty() && !waiting.isEmpty()) {
                    JobInfo job = waiting.get(0);
                    ServiceController<? extends JobService> service = Robolectric.buildService(type(job)).create();
                    System.out.println("job " + job.getId() + " " + type(job).getSimpleName() + " runs");
                    if (service.get().onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0,
                            false, false, false, null, null, null))) running.add(service);
                    else finish(service, waiting.remove(0));
                }
                return running.isEmpty();
            };
        }

        private Class<? extends JobService> type(JobInfo job) {
            try {
                return Class.forName(job.getService().getClassName(), true, app.getClassLoader()).asSubclass(JobService.class);
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException(missing);
            }
        }

        /** A finished one-shot job leaves the schedule unless it asked to run again. */
        private void finish(ServiceController<? extends JobService> service, JobInfo job) {
            boolean again = ((ShadowJobService) Shadow.extract(service.get())).getIsRescheduleNeeded();
            System.out.println("job " + job.getId() + " finished" + (again ? ", to run again" : ""));
            if (!job.isPeriodic() && !again) app.getSystemService(JobScheduler.class).cancel(job.getId());
            service.destroy();
        }

        /** Taps the posted notification of this tag (or id), as the notification shade would. */
        private void tap(String which) throws Exception {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (StatusBarNotification note : manager.getActiveNotifications()) {
                if (!which.equals(note.getTag()) && !which.equals(String.valueOf(note.getId()))) continue;
                note.getNotification().contentIntent.send();
                if ((note.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(note.getTag(), note.getId());
                screens.started(true);
                return;
            }
            System.out.println("no notification " + which);
        }

        /** Taps one view of the widget on the home screen. */
        private void tapWidget(String name) throws Exception {
            View view = shadowOf(app.getSystemService(AppWidgetManager.class)).getViewFor(widget);
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0 || view.findViewById(id) == null || view.findViewById(id).getVisibility() != View.VISIBLE)
                System.out.println("the widget shows no " + name);
            else if (!view.findViewById(id).performClick()) System.out.println(name + " takes no tap");
            else screens.started(true);
        }
    }
}
