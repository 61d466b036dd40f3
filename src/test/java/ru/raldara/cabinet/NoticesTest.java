/*
 * Drives notifications and the home-screen widget end to end through a signed-in Page. Bridge
 * calls go in as JSON, the main looper is idled, and the resulting Robolectric notifications or
 * widget views are polled until they show up or a 20-second deadline passes. The notification
 * permission is granted and denied mid-test through the shadow application, so the order of grant,
 * bridge call and reminder broadcast decides what gets posted.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.raldara.host.HostWidgets;

public class NoticesTest extends AppTest {
    /**
     * Zero-padded 24-hour form, so 9:05 formats as 09:05. The brief call below refuses the
     * unpadded 9:00, and the brief time read back from state must equal this string.
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Looks up the notification with this tag and id on the shadow manager, idling the main looper
     * between 20 ms sleeps so posted work can run. Returns null rather than failing once 20
     * seconds pass, which leaves the check to the caller.
     */
    static Notification waitFor(NotificationManager manager, String tag, int id) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            Notification found = shadowOf(manager).getNotification(tag, id);
            if (found != null) return found;
            Page.idle();
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Splits the due moment into local date, HH:mm time and zone id. For example, 14:03 in
     * Europe/Moscow gives time 14:03 and timezone Europe/Moscow, and the status is pending.
     */
    private static JSONObject task(ZonedDateTime due) throws Exception {
        return new JSONObject().put("title", "Позвонить Марии").put("status", "pending")
                .put("date", due.toLocalDate().toString()).put("time", due.format(HOUR))
                .put("timezone", due.getZone().getId());
    }

    @Test
    public void allowedNotificationsPostTheTestNoticeAndReminderBannersOnTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Page page = RecordsTest.signedIn();
        // Before the permission is granted, testNotice answers with an error asking for permission
        // instead of posting anything.
        assertTrue(page.call("testNotice", new JSONObject().put("profileId", "17")).getString("error").startsWith("Разрешите"));
        // Sent raw rather than through page.call because the reply only comes after the permission
        // request is answered. The id is kept so that reply can be collected later.
        int call = page.activity.call("notifications", "{}");
        Page.idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the shadow application before the result callback runs, so any
        // permission check the app makes agrees with the reported result.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.reply(call).getBoolean("notifications"));
        assertTrue(page.call("testNotice", new JSONObject().put("profileId", "17")).getBoolean("ok"));
        assertEquals("Проверка уведомлений", shadowOf(waitFor(manager, "notice-test", 2)).getContentTitle());

        // With the permission denied again, syncing a task that was due five minutes ago must post
        // no banner. The banner has to wait for the reminder broadcast after the grant.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RecordsTest.save(page, "task", "", "", task(ZonedDateTime.now().minusMinutes(5)));
        RecordsTest.synced(page);
        // The banner's tag is the task's record id, and its notification id is 1.
        String task = "task:1";
        assertNull(shadowOf(manager).getNotification(task, 1));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Sends the reminder action explicitly to Reminders. This runs the alarm's path now that
        // the permission is back, so the overdue task is posted.
        app.sendBroadcast(new Intent("ru.raldara.cabinet.REMINDER").setClass(app, Reminders.class));
        Notification banner = waitFor(manager, task, 1);
        assertEquals("Запланированное дело", shadowOf(banner).getContentTitle());
        assertEquals("Позвонить Марии", shadowOf(banner).getContentText());
    }

    @Test
    public void briefSettingPostsTheMorningBrief() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page page = RecordsTest.signedIn();
        // A pending task due at 23:59 today still lies ahead, so the brief counts it as one task.
        RecordsTest.save(page, "task", "", "", task(LocalDate.now().atTime(23, 59).atZone(ZoneId.systemDefault())));
        // A time without a leading zero is refused with an error, and the brief is left unset.
        assertEquals("Укажите время сводки", page.call("brief", new JSONObject().put("profileId", "17")
                .put("enabled", true).put("time", "9:00")).getString("error"));
        // Using the current minute as the brief time makes the brief due now, so it is posted
        // without waiting for the next day.
        String now = LocalTime.now().format(HOUR);
        assertTrue(page.call("brief", new JSONObject().put("profileId", "17").put("enabled", true).put("time", now)).getBoolean("ok"));
        JSONObject state = page.call("state", null);
        assertTrue(state.getBoolean("briefEnabled"));
        assertEquals(now, state.getString("briefTime"));
        Notification brief = waitFor(app.getSystemService(NotificationManager.class), "daily-brief", 2);
        assertEquals("План на сегодня", shadowOf(brief).getContentTitle());
        assertEquals("Дела: 1", shadowOf(brief).getContentText());
    }

    @Test
    public void todayWidgetShowsThePlanWithNamesWhenAskedAndItsTapsOpenTheRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = app.getSystemService(AppWidgetManager.class);
        // Places a TodayWidget on the host and keeps its id, so its current view can be read back
        // later.
        int widget = HostWidgets.place(app, TodayWidget.class);
        Page page = RecordsTest.signedIn();
        // save returns the new record's id. The meeting below uses it as clientId, which is what
        // lets the widget show the client's name.
        String client = RecordsTest.save(page, "client", "", "", new JSONObject().put("name", "Мария"));
        RecordsTest.save(page, "meeting", "", "", new JSONObject().put("title", "Встреча").put("status", "planned")
                .put("date", LocalDate.now().toString()).put("time", "23:59")
                .put("timezone", ZoneId.systemDefault().getId()).put("clientId", client));
        RecordsTest.synced(page);
        // Turning widgetNames on adds the client's name after the time. The loop below waits for
        // the redraw whose next-item line ends with that name.
        assertTrue(page.call("widgetNames", new JSONObject().put("profileId", "17").put("enabled", true)).getBoolean("ok"));
        assertTrue(page.call("state", null).getBoolean("widgetNames"));
        View view = null;
        // Polls for up to 20 seconds. If the name never appears, the loop falls through and the
        // assertions below judge the last view seen.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            Page.idle();
            view = shadowOf(widgets).getViewFor(widget);
            if (view != null && ((TextView) view.findViewById(R.id.widgetNext)).getText().toString().endsWith("Мария")) break;
            Thread.sleep(20);
        }
        // One planned meeting today at 23:59 gives a meetings count of 1 and is still the next
        // item.
        assertEquals("Встречи: 1", ((TextView) view.findViewById(R.id.widgetPlan)).getText().toString());
        assertEquals("Ближайшее · 23:59 · Мария", ((TextView) view.findViewById(R.id.widgetNext)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widgetAdd).getVisibility());

        // Tapping the next-item line starts NotificationOpen. Handing that intent to the main
        // activity as a new intent makes the page receive an open event.
        view.findViewById(R.id.widgetNext).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.raldara.cabinet.NotificationOpen", tap.getComponent().getClassName());
        page.controller.newIntent(tap);
        String open = page.script("event(\"open\",");
        // The script reads PREFIX, then event("open", then the JSON payload, then a closing
        // bracket. The payload is cut out between the prefix and that last character.
        JSONObject payload = new JSONObject(open.substring((Page.PREFIX + "event(\"open\",").length(), open.length() - 1));
        // The target joins the widget record route with the meeting's id.
        assertEquals("@widget-record/meeting:1", payload.getString("target"));
    }
}
