/*
 * Seeds the local store with demo records from bundled assets once, skipping the work when the
 * stored meta already has a user. Each record's macro strings are expanded against today's date. A
 * portrait asset named by the record is copied into the blob store and linked from the record's
 * data. The record is then stored under its id. The demo user is written to meta last. If anything
 * throws first, no user is recorded and the next call repeats the whole seeding.
 */
package ru.raldara.cabinet;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Demo data loaded from the bundled assets. */
final class DemoCabinet {
    private DemoCabinet() {
    }

    /** Fields in the demo bundle are macros, not hard calendar dates. */
    static void open(Cabinet cabinet) throws Exception {
        if (cabinet.meta().has("user")) return;
        JSONArray records;
        try (InputStream raw = cabinet.context.getAssets().open("demo/records.json")) {
            // Passes a 2 MiB limit to MobileApi.read when loading the record list.
            records = new JSONArray(new String(MobileApi.read(raw, 2 * 1024 * 1024), StandardCharsets.UTF_8));
        }
        LocalDate today = LocalDate.now();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            expand(record, today);
            if (record.has("portrait")) {
                String key = (String) record.remove("portrait");
                // Accepts only names like portrait-07.jpg, so the asset path cannot leave the demo
                // folder; anything else aborts the whole seeding.
                if (!key.matches("portrait-[0-9]{2}\\.jpg")) throw new IllegalArgumentException("Invalid demo portrait");
                try (InputStream image = cabinet.context.getAssets().open("demo/" + key)) {
                    byte[] bytes = MobileApi.read(image, Cabinet.PHOTO_LIMIT);
                    // Called on the image bytes before they are stored; an exception here aborts
                    // the seeding like any other.
                    Cabinet.photoBounds(bytes);
                    cabinet.db.putBytes("blobs", key, bytes);
                    // The portrait field is removed from the record and replaced by a _photoKey
                    // inside data pointing at the stored blob.
                    record.getJSONObject("data").put("_photoKey", key);
                }
            }
            cabinet.db.put("server", record.getString("id"), record);
        }
        cabinet.setMeta(new JSONObject().put("user",
                new JSONObject().put("id", "demo-consultant").put("name", "Анна")
                        .put("email", "consultant@example.invalid")));
    }

    /**
     * Walks arrays and objects recursively and rewrites macro strings in place. Other strings and
     * scalar values are left untouched.
     */
    private static void expand(Object value, LocalDate today) throws Exception {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) expand(array.get(i), today);
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject object = (JSONObject) value;
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object child = object.get(name);
            if (!(child instanceof String)) {
                expand(child, today);
                continue;
            }
            String text = (String) child;
            if (text.startsWith("@day:")) {
                // "@day:N" becomes today plus N days in ISO form, and N may be negative, so
                // "@day:-1" gives yesterday.
                object.put(name, today.plusDays(Integer.parseInt(text.substring(5))).toString());
            } else if (text.equals("@zone")) {
                // "@zone" becomes the device's zone id, so times built from it are read in the
                // device zone.
                object.put(name, ZoneId.systemDefault().getId());
            } else if (text.startsWith("@birth:")) {
                // "@birth:age:month:day" becomes a birth date at which the person is exactly age
                // today.
                String[] parts = text.substring(7).split(":");
                MonthDay day = MonthDay.of(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                int age = Integer.parseInt(parts[0]);
                // One more year is taken off when the birthday falls later in the year than today.
                // For example, in March, "@birth:30:12:5" gives December 5 thirty-one years back,
                // so the person is still 30.
                object.put(name, day.atYear(today.getYear() - age - (day.isAfter(MonthDay.from(today)) ? 1 : 0)).toString());
            }
        }
    }
}
