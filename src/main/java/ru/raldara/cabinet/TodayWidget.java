/*
 * Fills the home-screen widget with today's plan, the next timed item and tap targets. The shown
 * content is rebuilt by update in a database transaction, either from the provider's onUpdate or
 * from refreshAsync after data changes. Any failure, or having no signed-in user, falls back to
 * blank, which shows a sign-in hint. The tap targets reuse the raldara-notice URI and
 * NotificationOpen activity from Reminders.
 */
package ru.raldara.cabinet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONObject;

public final class TodayWidget extends AppWidgetProvider {
	static ComponentName name(Context context) {
		return new ComponentName(context, TodayWidget.class);
	}

	static void refreshAsync(Cabinet cabinet) {
		AppWidgetManager manager = cabinet.context.getSystemService(AppWidgetManager.class);
		// Skips the work entirely when no widget is placed.
		if (manager.getAppWidgetIds(name(cabinet.context)).length == 0) return;
		Cabinet.LOCAL.execute(() -> {
			try {
				update(cabinet);
			} catch (Exception ignored) {
				blank(cabinet.context);
			}
		});
	}

	private static void blank(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_widget);
		views.setTextViewText(R.id.widgetPlan, "Войдите в «Кабинет клиента», чтобы увидеть план дня.");
		views.setTextViewText(R.id.widgetNext, "");
		views.setViewVisibility(R.id.widgetNext, View.GONE);
		views.setViewVisibility(R.id.widgetAdd, View.GONE);
		// Clearing the handlers keeps taps on hidden or stale controls from opening records; only
		// the title stays tappable and opens MainActivity.
		for (int control : new int[]{R.id.widgetPlan, R.id.widgetNext, R.id.widgetAdd})
			views.setOnClickPendingIntent(control, null);
		views.setOnClickPendingIntent(R.id.widgetTitle,
				PendingIntent.getActivity(context, 0,
						new Intent(context, MainActivity.class),
						PendingIntent.FLAG_IMMUTABLE));
		context.getSystemService(AppWidgetManager.class).updateAppWidget(name(context), views);
	}

	/**
	 * All targets share request code 0 but differ in their data URI, so each control gets its own
	 * PendingIntent.
	 */
	private static PendingIntent open(Context context, String userId, String id) {
		Uri uri = new Uri.Builder()
				.scheme("raldara-notice").authority("open").appendPath(userId).appendPath(id).build();
		return PendingIntent.getActivity(context, 0,
				new Intent(Reminders.OPEN).setClassName(context, context.getPackageName() + ".NotificationOpen")
						.setData(uri)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	static void update(Cabinet cabinet) throws Exception {
		cabinet.db.tx(() -> {
			JSONObject meta = cabinet.meta();
			Context context = cabinet.context;
			if (meta.optJSONObject("user") == null) {
				blank(context);
				return null;
			}
			RemoteViews views = draw(context, meta, cabinet.reminderRows(), ZonedDateTime.now());
			context.getSystemService(AppWidgetManager.class).updateAppWidget(name(context), views);
			return null;
		});
	}

	/**
	 * Picks as next item the earliest today's item with a time at or after now. An appointment
	 * object overrides the record's own data for the schedule. Example at 11:00 with items at
	 * 09:00, 12:30 and 15:00: 12:30 is chosen and labelled "12:30", plus " · <client name>" when
	 * widgetNames is on and the client record is in the same map.
	 */
	static RemoteViews draw(Context context, JSONObject meta,
			Map<String, JSONObject> records, ZonedDateTime now) throws Exception {
		String userId = meta.getJSONObject("user").getString("id");
		DailyBrief brief = DailyBrief.forDay(records.values(), now.toLocalDate());
		ZonedDateTime nextAt = null;
		// Kept as the default so the next-item tap target stays valid when nothing is chosen,
		// although that control is then hidden.
		String nextId = "@widget-plan";
		String nextLabel = "";
		for (int i = 0; i < brief.ids.length(); i++) {
			JSONObject row = records.get(brief.ids.getString(i));
			JSONObject data = row.getJSONObject("data");
			JSONObject schedule = row.optJSONObject("appointment");
			if (schedule == null) schedule = data;
			if (Cabinet.str(schedule, "time").isEmpty()) continue;
			ZonedDateTime at = DailyBrief.due(schedule);
			if (at == null || at.isBefore(now)) continue;
			if (nextAt == null || at.isBefore(nextAt)) {
				nextAt = at;
				nextId = row.getString("id");
				nextLabel = at.withZoneSameInstant(now.getZone()).toLocalTime()
						.format(DateTimeFormatter.ofPattern("HH:mm"));
				JSONObject client = records.get(Cabinet.str(data, "clientId"));
				if (meta.optBoolean("widgetNames") && client != null)
					nextLabel += " · " + Cabinet.str(client.getJSONObject("data"), "name");
			}
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_widget);
		views.setTextViewText(R.id.widgetPlan, brief.ids.length() == 0
				? "Сегодня записей нет" : brief.text());
		views.setTextViewText(R.id.widgetNext, nextLabel.isEmpty() ? "" : "Ближайшее · " + nextLabel);
		views.setViewVisibility(R.id.widgetNext, nextLabel.isEmpty() ? View.GONE : View.VISIBLE);
		views.setViewVisibility(R.id.widgetAdd, View.VISIBLE);
		views.setOnClickPendingIntent(R.id.widgetTitle, open(context, userId, "@widget-plan"));
		views.setOnClickPendingIntent(R.id.widgetPlan, open(context, userId, "@widget-plan"));
		views.setOnClickPendingIntent(R.id.widgetNext, open(context, userId, "@widget-record/" + nextId));
		views.setOnClickPendingIntent(R.id.widgetAdd, open(context, userId, "@widget-add"));
		return views;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		// goAsync keeps the update alive until finish, which runs after either update or the blank
		// fallback.
		PendingResult pending = goAsync();
		Cabinet.LOCAL.execute(() -> {
			try {
				update(Cabinet.instance(context));
			} catch (Exception ignored) {
				blank(context);
			} finally {
				pending.finish();
			}
		});
	}
}
