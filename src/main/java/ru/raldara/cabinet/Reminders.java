/*
 * Runs the app's reminder alarm: it posts banners for due reminders and tasks, posts the daily
 * morning brief, and keeps one AlarmManager signal set for the next moment anything becomes due.
 * Both the alarm broadcast (onReceive) and in-app changes (updateAsync) end up in refresh, which
 * runs on Cabinet.LOCAL inside one database transaction. The "fired" table records, per record id,
 * the due time a banner was shown for, the notification tag it was posted under and a "routed"
 * flag, so repeated passes neither re-alert nor lose track of banners to cancel. Reminder banners
 * use notification id 1 with a per-record tag, while the brief and the test notice use id 2 with
 * fixed tags.
 */
package ru.raldara.cabinet;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Reminders extends BroadcastReceiver {
	static final String CHANNEL = "cabinet-reminders";
	static final String OPEN = "ru.raldara.cabinet.OPEN_NOTICE";
	static final String SETTINGS = "@notifications";
	static final String BRIEF = "@brief";
	/**
	 * Set while a refresh is waiting in the executor, so many change signals in a row collapse
	 * into a single queued pass.
	 */
	private static final AtomicBoolean queued = new AtomicBoolean();

	/**
	 * Creates the channel only if it is missing; every notification built below is posted to this
	 * channel.
	 */
	static void channel(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager.getNotificationChannel(CHANNEL) == null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					"Дела и напоминания",
					NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(true);
			manager.createNotificationChannel(channel);
		}
	}

	static boolean exactAllowed(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
				|| context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
	}

	/**
	 * A missing channel reports both banner and sound as false; banner needs high importance, and
	 * sound needs at least default importance plus a channel sound.
	 */
	static JSONObject deliveryStatus(Context context) throws JSONException {
		NotificationChannel channel = context.getSystemService(NotificationManager.class)
				.getNotificationChannel(CHANNEL);
		return new JSONObject()
				.put("exact", exactAllowed(context))
				.put("banner", channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH)
				.put("sound", channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
						&& channel.getSound() != null);
	}

	/**
	 * A channel that does not exist yet still counts as allowed, so only a channel the user has
	 * explicitly set to no importance blocks delivery.
	 */
	static boolean allowed(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
				&& manager.areNotificationsEnabled()
				&& (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
	}

	static void updateAsync(Cabinet cabinet) {
		if (!queued.compareAndSet(false, true)) return;
		Cabinet.LOCAL.execute(() -> {
			// The flag is cleared before refresh starts, so a change that arrives during the pass
			// queues one more pass instead of being dropped.
			queued.set(false);
			try {
				refresh(cabinet);
			} catch (Exception ignored) {
				// Ошибка пересчёта игнорируется; следующий сигнал попробует снова.
			}
		});
	}

	/**
	 * Request code 0 with the same action always yields the same PendingIntent, so each new alarm
	 * replaces the previous one and cancel removes it.
	 */
	private static PendingIntent alarm(Context context) {
		return PendingIntent.getBroadcast(context, 0,
				new Intent(context, Reminders.class).setAction("ru.raldara.cabinet.REMINDER"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static Notification build(Context context, String userId, String id, String title, String details,
			long durationMillis) {
		Uri uri = new Uri.Builder()
				.scheme("raldara-notice").authority("open").appendPath(userId).appendPath(id).build();
		PendingIntent open = PendingIntent.getActivity(context, 0,
				new Intent(OPEN).setClassName(context, context.getPackageName() + ".NotificationOpen")
						.setData(uri)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification publicVersion = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_notice)
				.setContentTitle("Кабинет клиента")
				.setContentText("Откройте кабинет для просмотра")
				.build();
		return new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_notice)
				.setContentTitle(title)
				.setContentText(details)
				.setStyle(new Notification.BigTextStyle().bigText(details))
				.setContentIntent(open)
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.setPublicVersion(publicVersion)
				.setTimeoutAfter(durationMillis)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.build();
	}

	static void test(Cabinet cabinet, String userId) throws Exception {
		cabinet.db.tx(() -> {
			cabinet.verifyProfile(cabinet.meta(), userId);
			if (!allowed(cabinet.context))
				throw Cabinet.problem("Разрешите уведомления в настройках Android");
			NotificationManager manager = cabinet.context.getSystemService(NotificationManager.class);
			// Cancelling first makes the next notify a new notification, so the test alerts again
			// even though setOnlyAlertOnce silences updates to a notice that is still shown.
			manager.cancel("notice-test", 2);
			manager.notify("notice-test", 2,
					build(cabinet.context, userId, SETTINGS,
							"Проверка уведомлений",
							"Уведомления приложения «Кабинет клиента» включены на этом телефоне.",
							5 * 60_000));
			return null;
		});
	}

	/**
	 * Returns the next time the brief needs a pass, or Long.MAX_VALUE when the brief is off.
	 * Example with briefTime 09:00: at 08:00 it returns today 09:00; at 10:30 it posts and returns
	 * tomorrow 09:00; at 12:00 or later it skips today.
	 */
	static long morning(Cabinet cabinet, JSONObject meta, String userId,
			Collection<JSONObject> records, long now) throws Exception {
		Context context = cabinet.context;
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (!meta.optBoolean("briefEnabled")) {
			manager.cancel("daily-brief", 2);
			return Long.MAX_VALUE;
		}
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
		LocalTime time = LocalTime.parse(meta.optString("briefTime", "09:00"));
		long moment = today.atTime(time).atZone(zone).toInstant().toEpochMilli();
		long tomorrow = today.plusDays(1).atTime(time).atZone(zone).toInstant().toEpochMilli();
		// ISO yyyy-MM-dd strings sort in date order, so compareTo against briefFrom acts as a date
		// comparison.
		String day = today.toString();
		if (day.equals(Cabinet.str(meta, "briefSent")) || day.compareTo(Cabinet.str(meta, "briefFrom")) < 0)
			return tomorrow;
		if (now < moment)
			return moment;
		// Утренняя сводка доставляется только в течение трёх часов после назначенного времени.
		if (now - moment >= 3 * 60 * 60_000) return tomorrow;

		DailyBrief brief = DailyBrief.forDay(records, today);
		// briefSent is written only when something was posted, so a day with no items can still
		// get a brief on a later pass within the window if items are added.
		if (brief.ids.length() > 0) {
			// The brief times out at the next local midnight: posted at 09:15, it lasts 14h45m.
			long end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
			manager.notify("daily-brief", 2,
					build(context, userId, BRIEF,
							"План на сегодня", brief.text(), end - now));
			cabinet.setMeta(meta.put("briefSent", day));
		}
		return tomorrow;
	}

	static void refresh(Cabinet cabinet) throws Exception {
		Context context = cabinet.context;
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		PendingIntent signal = alarm(context);
		if (!allowed(context)) {
			alarms.cancel(signal);
			return;
		}
		// The transaction returns the earliest future wake time, either a reminder's due time or
		// the brief time, or Long.MAX_VALUE to drop the alarm.
		long next = cabinet.db.tx(() -> {
			long now = System.currentTimeMillis();
			Set<String> active = new HashSet<>();
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			// Moves fired entries to their canonical ids. The old id is kept as the tag so the
			// banner posted under it can still be cancelled, and an entry already stored under the
			// canonical id wins.
			for (String oldId : cabinet.db.ids("fired")) {
				String id = cabinet.canonical(oldId);
				if (!id.equals(oldId)) {
					JSONObject copy = cabinet.db.get("fired", oldId);
					if (!copy.has("tag")) copy.put("tag", oldId);
					if (cabinet.db.get("fired", id) == null) cabinet.db.put("fired", id, copy);
					cabinet.db.delete("fired", oldId);
				}
			}
			JSONObject meta = cabinet.meta();
			String userId = Cabinet.str(meta.optJSONObject("user"), "id");
			if (userId.isEmpty()) return Long.MAX_VALUE;
			Collection<JSONObject> records = cabinet.reminderRows().values();
			long wake = morning(cabinet, meta, userId, records, now);
			Set<String> visible = null;
			for (JSONObject row : records) {
				String kind = row.getString("kind");
				if (!"reminder".equals(kind) && !"task".equals(kind)) continue;
				JSONObject data = row.getJSONObject("data");
				if (!"pending".equals(Cabinet.str(data, "status"))
						|| Cabinet.str(data, "date").isEmpty()) continue;
				ZonedDateTime when = DailyBrief.due(data);
				if (when == null) continue;
				long due = when.toInstant().toEpochMilli();
				String id = row.getString("id");
				// Every pending dated record counts as active, including future and expired ones,
				// so its fired entry survives the cleanup loop at the end.
				active.add(id);
				JSONObject fired = cabinet.db.get("fired", id);
				String tag = fired == null ? id : fired.optString("tag", id);
				if (fired != null && fired.optLong("due") != due) {
					// Срок изменился: старый баннер снимается, и для нового времени возможен повторный показ.
					manager.cancel(tag, 1);
					cabinet.db.delete("fired", id);
					fired = null;
				}
				if (due > now) {
					wake = Math.min(wake, due);
					continue;
				}
				long age = now - due;
				// Banners are shown only within 24 hours after the due time; the timeout below is
				// the rest of that window, e.g. due 10:00 and now 14:00 gives 20 hours.
				if (age >= 24 * 60 * 60_000) continue;
				if (fired != null) {
					// Без отметки routed баннер переиздаётся, только если он ещё виден;
					// иначе запись помечается доставленной.
					if (fired.optBoolean("routed")) continue;
					// Active notifications are read at most once per pass, and only when a fired
					// entry lacks routed.
					if (visible == null) {
						visible = new HashSet<>();
						for (StatusBarNotification note : manager.getActiveNotifications()) {
							if (note.getId() == 1) visible.add(note.getTag());
						}
					}
					if (!visible.contains(tag)) {
						cabinet.db.put("fired", id, fired.put("routed", true));
						continue;
					}
				}
				// Reposting under the stored tag replaces the same banner, and setOnlyAlertOnce
				// keeps a replacement silent if it is still shown.
				manager.notify(tag, 1,
						build(context, userId, id,
								"task".equals(kind) ? "Запланированное дело" : "Напоминание",
								data.optString("title", "Открыть запись"),
								24 * 60 * 60_000 - age));
				cabinet.db.put("fired", id, new JSONObject()
						.put("due", due).put("tag", tag).put("routed", true));
			}
			// Entries whose record is no longer pending, dated or present lose their banner and
			// their fired entry.
			for (String id : cabinet.db.ids("fired")) {
				if (!active.contains(id)) {
					manager.cancel(cabinet.db.get("fired", id).optString("tag", id), 1);
					cabinet.db.delete("fired", id);
				}
			}
			return wake;
		});
		if (next == Long.MAX_VALUE) {
			alarms.cancel(signal);
			return;
		}
		if (exactAllowed(context)) {
			try {
				alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, signal);
				return;
			} catch (SecurityException ignored) {
				// Разрешение могли отозвать между проверкой и постановкой сигнала; тогда ставится неточный будильник.
			}
		}
		alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, signal);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// goAsync keeps the broadcast alive until finish in the finally block, which runs even
		// when the pass fails.
		PendingResult pending = goAsync();
		Cabinet.LOCAL.execute(() -> {
			try {
				channel(context);
				refresh(Cabinet.instance(context));
			} catch (Exception ignored) {
				// Ошибка пересчёта не должна ронять приёмник.
			} finally {
				pending.finish();
			}
		});
	}
}
