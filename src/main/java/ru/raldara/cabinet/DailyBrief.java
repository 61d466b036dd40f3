/*
 * Counts one day's agenda by kind and collects the ids of the counted records; text() turns the
 * nonzero counts into one line. forDay walks records of kinds meeting, reminder, task, client and
 * sample and applies a rule per kind. For meetings, reminders and tasks it builds a zoned due time
 * through timing() and due(), then converts it to the device zone before comparing the date.
 * Clients and samples are matched by plain string equality with the day's ISO date.
 */
package ru.raldara.cabinet;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Counts of the agenda items due on one day. */
final class DailyBrief {
    /**
     * Holds the id of every counted record, in iteration order.
     */
    final JSONArray ids = new JSONArray();
    private int meetings;
    private int tasks;
    private int contacts;
    private int samples;

    /**
     * Uses the first ten characters of date, defaults a blank time to 09:00 and a blank zone to
     * the device zone. Returns null for a short date, or for any unparsable date, time or zone id.
     */
    static ZonedDateTime due(JSONObject value) {
        try {
            String date = Cabinet.str(value, "date");
            String time = Cabinet.str(value, "time");
            String zone = Cabinet.str(value, "timezone");
            if (date.length() < 10) return null;
            return LocalDate.parse(date.substring(0, 10))
                    .atTime(time.isEmpty() ? LocalTime.of(9, 0) : LocalTime.parse(time))
                    .atZone(zone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zone));
        } catch (DateTimeException ignored) { return null; }
    }

    /**
     * Picks the object holding date, time and timezone: a meeting's appointment object, a
     * reminder's or task's own data, and null for any other kind.
     */
    static JSONObject timing(JSONObject record) {
        switch (Cabinet.str(record, "kind")) {
            case "meeting": return record.optJSONObject("appointment");
            case "reminder":
            case "task": return record.optJSONObject("data");
            default: return null;
        }
    }

    /**
     * Throws when a record lacks data, kind or id. A record reaches ids.put only through a break,
     * so every continue skips both the counter and the id.
     */
    static DailyBrief forDay(Collection<JSONObject> records, LocalDate day) throws Exception {
        DailyBrief brief = new DailyBrief();
        String key = day.toString();
        for (JSONObject record : records) {
            JSONObject data = record.getJSONObject("data");
            switch (record.getString("kind")) {
                case "meeting":
                    if (!"planned".equals(Cabinet.str(data, "status"))) continue;
                    ZonedDateTime start = due(timing(record));
                    // Without a parseable appointment time, the meeting's data.date must equal the
                    // ISO day string. Otherwise the instant is moved to the device zone: 01:00 at
                    // +03:00 on a device in UTC is 22:00 of the previous day, so the meeting
                    // counts for that day.
                    boolean matches = start == null
                            ? key.equals(Cabinet.str(data, "date"))
                            : start.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().equals(day);
                    if (!matches) continue;
                    brief.meetings++;
                    break;
                case "reminder":
                case "task":
                    if (!"pending".equals(Cabinet.str(data, "status"))) continue;
                    ZonedDateTime moment = due(data);
                    // Unlike meetings, a reminder or task without a parseable due time is never
                    // counted.
                    if (moment == null || !moment.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().equals(day)) continue;
                    brief.tasks++;
                    break;
                case "client":
                    if (!key.equals(Cabinet.str(data, "nextDate"))) continue;
                    brief.contacts++;
                    break;
                case "sample":
                    if (!key.equals(Cabinet.str(data, "due"))
                            || !Cabinet.str(data, "feedback").trim().isEmpty()) continue;
                    brief.samples++;
                    break;
                default: continue;
            }
            brief.ids.put(record.getString("id"));
        }
        return brief;
    }

    String text() {
        List<String> parts = new ArrayList<>();
        if (meetings > 0) parts.add("Встречи: " + meetings);
        if (tasks > 0) parts.add("дела: " + tasks);
        if (contacts > 0) parts.add("контакты: " + contacts);
        if (samples > 0) parts.add("отзывы о пробниках: " + samples);
        String value = String.join(" · ", parts);
        // Only the first character is capitalised, because when there are no meetings the line
        // starts with a lower-case label; an empty result stays empty.
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
