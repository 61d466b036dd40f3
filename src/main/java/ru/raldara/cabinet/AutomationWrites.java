/*
 * Validates records of several kinds (client, sample, reminder, task, meeting, order, payment,
 * receipt) before they are written, against a map of existing records keyed by id, each holding
 * "kind", "archived", "version" and a "data" object. The validate entry point first checks the
 * references that data carries, then dispatches by kind to the order, payment, meeting and receipt
 * checks. Those checks share the cents helper for money and paid for amounts already paid. Each
 * rejection throws the exception built by Cabinet.problem. The canonical JSON form backs both
 * signature and sameValue, and resizePendingReceipt is the one routine that changes the map.
 */
package ru.raldara.cabinet;

import android.util.Base64;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutomationWrites {

    /** SHA-256 канонической JSON-строки в Base64 без переносов. */
    static String signature(JSONObject payload) throws Exception {
        // The payload is hashed as canonical UTF-8 text, so two objects with the same content but
        // different key order get the same signature.
        byte[] bytes = canonicalJson(payload).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP);
    }

    /** Ключи объектов сортируются, чтобы строка не зависела от их порядка. */
    private static String canonicalJson(Object value) throws Exception {
        // Objects are written with sorted, quoted keys and no whitespace, so {"b":1,"a":2} and
        // {"a":2,"b":1} both become {"a":2,"b":1}.
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            List<String> pairs = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            Collections.sort(keys);
            for (String key : keys) {
                pairs.add(JSONObject.quote(key) + ":" + canonicalJson(object.get(key)));
            }
            return "{" + String.join(",", pairs) + "}";
        }
        // Array order is kept as it is, because position is part of the value.
        if (value instanceof JSONArray array) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) values.add(canonicalJson(array.get(i)));
            return "[" + String.join(",", values) + "]";
        }
        // Only strings are quoted. Numbers, booleans and JSONObject.NULL use their own toString,
        // so 5 stays 5 and NULL becomes null.
        return value instanceof String text ? JSONObject.quote(text) : String.valueOf(value);
    }

    static long cents(String text) {
        // A decimal comma is accepted: " 12,5 " becomes "12.5" and converts to 1250.
        String clean = text.trim().replace(',', '.');
        // The pattern allows at most 9 whole digits and 2 fraction digits, with no sign. This
        // keeps the result at or below 99999999999, so longValueExact cannot overflow, and it
        // rejects negative input.
        if (!clean.matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?"))
            throw Cabinet.problem("Проверьте сумму в рублях и копейках");
        return new BigDecimal(clean).movePointRight(2).longValueExact();
    }

    static String rubles(long value) {
        // This is the inverse of cents: 1250 becomes "12.50" and 5 becomes "0.05".
        return BigDecimal.valueOf(value, 2).toPlainString();
    }

    private static JSONObject linked(Map<String, JSONObject> records, String id, String kind)
            throws Exception {
        JSONObject record = records.get(id);
        // The record must exist with the expected kind and must not be archived. Only its data
        // object is returned, which is what callers read amounts and items from.
        if (!kind.equals(Cabinet.str(record, "kind")) || record.optBoolean("archived"))
            throw Cabinet.problem("Связанная запись больше недоступна");
        return record.getJSONObject("data");
    }

    static boolean sameValue(Object first, Object second) throws Exception {
        // The values are compared by canonical JSON, so key order inside objects does not make
        // them differ.
        return canonicalJson(first).equals(canonicalJson(second));
    }

    /** Уплачено по заказу: при принятой сумме в истории к ней добавляются только pending-оплаты и возвраты,
     * без истории считаются все неархивные оплаты и возвраты. */
    static long paid(String orderId, Map<String, JSONObject> records, JSONObject accepted)
            throws Exception {
        // When the accepted record's data carries a "paid" amount, that amount is the base, and
        // already-settled records are assumed to be included in it.
        JSONObject acceptedData = accepted == null ? null : accepted.getJSONObject("data");
        boolean acceptedHistory = acceptedData != null && !acceptedData.isNull("paid");
        long total = acceptedHistory ? cents(Cabinet.str(acceptedData, "paid")) : 0;
        for (JSONObject record : records.values()) {
            String kind = Cabinet.str(record, "kind");
            if (record.optBoolean("archived") || !("payment".equals(kind) || "adjustment".equals(kind)))
                continue;
            JSONObject data = record.getJSONObject("data");
            if (!orderId.equals(Cabinet.str(data, "orderId"))) continue;
            // With a base present, only records whose version starts with "pending:" are added, so
            // accepted payments are not counted twice. Without a base, every matching record
            // counts.
            if (acceptedHistory && !Cabinet.str(record, "version").startsWith("pending:")) continue;
            // A payment adds its "amount" as parsed by cents, and an adjustment subtracts its
            // integer "refundCents". For example, a base of 100.00, a pending 50.00 payment and a
            // 2000 refund give 13000.
            total += "payment".equals(kind)
                    ? cents(Cabinet.str(data, "amount"))
                    : -data.optLong("refundCents");
        }
        return total;
    }

    private static void payment(JSONObject data, Map<String, JSONObject> records, JSONObject accepted)
            throws Exception {
        JSONObject order = linked(records, Cabinet.str(data, "orderId"), "order");
        long amount = cents(Cabinet.str(data, "amount"));
        // A payment must be positive and no larger than the order's remaining balance. For an
        // order of 1000.00 with 400.00 paid, at most 600.00 (60000) is accepted.
        if (amount <= 0 || amount > cents(Cabinet.str(order, "amount"))
                - paid(Cabinet.str(data, "orderId"), records, accepted))
            throw Cabinet.problem("Сумма превышает текущий остаток по заказу или равна нулю");
    }

    private static Instant instant(JSONObject data) {
        // The date and time are joined into an ISO local date-time and placed in the record's
        // named timezone. This makes meetings in different zones comparable as instants.
        String dateTime = Cabinet.str(data, "date") + "T" + Cabinet.str(data, "time");
        return LocalDateTime.parse(dateTime)
                .atZone(ZoneId.of(Cabinet.str(data, "timezone")))
                .toInstant();
    }

    private static void meeting(String id, JSONObject data, Map<String, JSONObject> records)
            throws Exception {
        // A meeting without a time has nothing to collide with, so it is not checked.
        if (!data.has("time")) return;
        Instant start;
        try {
            start = instant(data);
        } catch (DateTimeException error) {
            throw Cabinet.problem("Уточните дату, время и часовой пояс встречи");
        }
        for (JSONObject existing : records.values()) {
            if (!"meeting".equals(Cabinet.str(existing, "kind"))
                    || id.equals(Cabinet.str(existing, "id")) || existing.optBoolean("archived")) continue;
            JSONObject value = existing.getJSONObject("data");
            // Other meetings are compared using their "appointment" object, while cancellation is
            // read from their data status. Only an exactly equal start instant counts as a clash.
            JSONObject other = existing.optJSONObject("appointment");
            if (other != null && !"cancelled".equals(Cabinet.str(value, "status"))
                    && start.equals(instant(other)))
                throw Cabinet.problem("Это время уже занято другой встречей");
        }
    }

    private static int quantity(JSONObject item, String key, int minimum) {
        Object value = item.opt(key);
        // The value must be an integer-valued Number in the range from minimum to 999. For
        // example, 2.5, 0 with minimum 1, and 1000 are all rejected.
        if (!(value instanceof Number number) || number.doubleValue() != number.intValue()
                || number.intValue() < minimum || number.intValue() > 999)
            throw Cabinet.problem("Уточните количество по позиции");
        return number.intValue();
    }

    private static void receipt(String id, JSONObject data, Map<String, JSONObject> records)
            throws Exception {
        String orderId = Cabinet.str(data, "orderId");
        JSONObject order = linked(records, orderId, "order");
        String receipt = Cabinet.str(data, "date");
        // Dates are compared as strings, which orders correctly for ISO yyyy-MM-dd text such as
        // LocalDate.now().toString() produces.
        if (receipt.compareTo(Cabinet.str(order, "date")) < 0
                || receipt.compareTo(LocalDate.now().toString()) > 0)
            throw Cabinet.problem("Дата получения должна быть между оформлением заказа и сегодняшним днём");
        JSONArray orderedItems = order.optJSONArray("items");
        // Without an existing receipt, the incoming lines are checked against the ordered items.
        // If this receipt already exists, its own saved lines are used instead.
        JSONArray previous = orderedItems;
        for (JSONObject record : records.values()) {
            if ("receipt".equals(Cabinet.str(record, "kind"))
                    && orderId.equals(Cabinet.str(record.optJSONObject("data"), "orderId"))) {
                // A receipt for the same order under another id means the order's receipt is being
                // edited from outdated data, so it is rejected.
                if (!id.equals(Cabinet.str(record, "id")))
                    throw Cabinet.problem("Получение по этому заказу уже менялось. Проверьте количество");
                previous = record.getJSONObject("data").optJSONArray("items");
            }
        }
        JSONArray items = data.optJSONArray("items");
        if (previous == null || items == null || items.length() == 0
                || items.length() != previous.length())
            throw Cabinet.problem("Состав заказа изменился. Проверьте позиции");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String key = Cabinet.str(item, "key");
            JSONObject old = null;
            for (int j = 0; j < previous.length(); j++) {
                JSONObject candidate = previous.getJSONObject(j);
                // Saved lines without a "key" are matched by position as "line-1", "line-2" and so
                // on.
                if (key.equals(candidate.optString("key", "line-" + (j + 1)))) {
                    old = candidate;
                    break;
                }
            }
            // Each line must match a previous line, appear only once, keep its name and ordered
            // quantity, and have a received quantity between 0 and the ordered quantity.
            if (old == null || !seen.add(key)
                    || !Cabinet.str(old, "name").equals(Cabinet.str(item, "name"))
                    || quantity(old, "quantity", 1) != quantity(item, "quantity", 1)
                    || quantity(item, "receivedQuantity", 0) > quantity(item, "quantity", 1))
                throw Cabinet.problem("Состав или количество заказа изменились. Проверьте получение");
        }
    }

    /** Возвращает true, если изменилось количество хотя бы одной позиции; при изменении состава бросает ошибку. */
    static boolean quantityEdited(JSONObject accepted, JSONObject input) throws Exception {
        // A new order has nothing to compare against, so it counts as unchanged.
        if (accepted == null) return false;
        JSONArray old = accepted.optJSONArray("items");
        JSONArray next = input.optJSONArray("items");
        if (old == null || next == null || old.length() != next.length())
            throw Cabinet.problem("Состав заказа изменился. Выберите существующую позицию");
        boolean changed = false;
        // Items are compared by position. Renaming a line or changing the line count is an error,
        // while a quantity change only sets the flag.
        for (int i = 0; i < old.length(); i++) {
            JSONObject oldItem = old.getJSONObject(i);
            JSONObject nextItem = next.getJSONObject(i);
            if (!Cabinet.str(oldItem, "name").equals(Cabinet.str(nextItem, "name")))
                throw Cabinet.problem("Состав заказа изменился. Выберите существующую позицию");
            if (quantity(oldItem, "quantity", 1) != quantity(nextItem, "quantity", 1)) changed = true;
        }
        return changed;
    }

    private static void checkOrderReceipt(String orderId, JSONArray items,
            Map<String, JSONObject> records) throws Exception {
        for (JSONObject record : records.values()) {
            if (!"receipt".equals(Cabinet.str(record, "kind"))
                    || !orderId.equals(Cabinet.str(record.optJSONObject("data"), "orderId")))
                continue;
            JSONArray saved = record.getJSONObject("data").getJSONArray("items");
            // This runs only after the quantities changed. Every receipt for the order must still
            // line up by position and name, and none may have received more than the new ordered
            // quantity.
            if (saved.length() != items.length())
                throw Cabinet.problem("Обновите состав заказа и сведения о получении");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject received = saved.getJSONObject(i);
                if (!Cabinet.str(received, "name").equals(Cabinet.str(item, "name"))
                        || quantity(received, "receivedQuantity", 0) > quantity(item, "quantity", 1))
                    throw Cabinet.problem("Заказанное количество не может быть меньше уже полученного");
            }
        }
    }

    /** Переносит новое количество позиций в подходящие получения по заказу и помечает их версией pending. */
    static void resizePendingReceipt(String orderId, JSONArray items, String owner,
            Map<String, JSONObject> records) throws Exception {
        for (JSONObject record : records.values()) {
            if (!"receipt".equals(Cabinet.str(record, "kind"))
                    || !orderId.equals(Cabinet.str(record.optJSONObject("data"), "orderId")))
                continue;
            // Unlike checkOrderReceipt, receipts that do not fit are skipped rather than rejected.
            JSONArray saved = record.getJSONObject("data").optJSONArray("items");
            if (saved == null || saved.length() != items.length()) continue;
            boolean fits = true;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject received = saved.getJSONObject(i);
                // The received quantity must not exceed the new ordered quantity.
                if (!Cabinet.str(received, "name").equals(Cabinet.str(item, "name"))
                        || received.optInt("receivedQuantity") > item.getInt("quantity"))
                    fits = false;
            }
            if (!fits) continue;
            // The saved record objects in the map are modified in place. The new ordered
            // quantities are copied line by line, and the version is marked pending for the owner.
            for (int i = 0; i < items.length(); i++)
                saved.getJSONObject(i).put("quantity", items.getJSONObject(i).getInt("quantity"));
            record.put("version", "pending:" + owner);
        }
    }

    private static void order(String id, JSONObject data, Map<String, JSONObject> records,
                              JSONObject accepted) throws Exception {
        JSONObject previous = records.get(id) == null ? null : records.get(id).getJSONObject("data");
        JSONArray items = data.optJSONArray("items");
        // An empty item list is allowed only when editing an existing order. Orders are limited to
        // 100 lines.
        if (items == null || (items.length() == 0 && previous == null) || items.length() > 100)
            throw Cabinet.problem("Укажите позиции заказа");
        // With no items, the starting subtotal comes from the previous order as its amount plus
        // its discount, which gives the price before discount.
        long subtotal = items.length() == 0
                ? cents(Cabinet.str(previous, "amount")) + cents(previous.optString("discount", "0"))
                : 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (Cabinet.str(item, "name").trim().isEmpty())
                throw Cabinet.problem("Укажите название средства");
            // The quantity is an int and the price is a long in cents, so the product is computed
            // as a long.
            subtotal += quantity(item, "quantity", 1) * cents(Cabinet.str(item, "price"));
        }
        // For example, 2 × 150.00 minus a 50.00 discount gives 25000, so "amount" must be
        // "250.00". A zero total is allowed only when editing an order.
        long total = subtotal - cents(data.optString("discount", "0"));
        if (total < 0 || (previous == null && total == 0) || total != cents(Cabinet.str(data, "amount")))
            throw Cabinet.problem("Проверьте цены и стоимость заказа");
        long historyPaid = paid(id, records, accepted);
        if (historyPaid > total)
            throw Cabinet.problem("Сумма заказа не может быть меньше уже внесённых оплат");
        // Receipt consistency is checked only when some line quantity changed.
        if (quantityEdited(previous, data)) checkOrderReceipt(id, items, records);
        JSONArray plan = data.optJSONArray("installments");
        JSONArray previousPlan = previous == null ? null : previous.optJSONArray("installments");
        // A missing plan, or one that is canonically equal to the previous plan, needs no further
        // checks.
        if (plan == null || (previousPlan != null && canonicalJson(previousPlan).equals(canonicalJson(plan))))
            return;
        if (plan.length() == 0 && previousPlan != null && previousPlan.length() > 0)
            throw Cabinet.problem("Укажите новый график взносов");
        if (plan.length() == 0) return;
        if (plan.length() > 60) throw Cabinet.problem("В графике может быть до 60 взносов");
        long scheduled = 0;
        for (int i = 0; i < plan.length(); i++) {
            JSONObject installment = plan.getJSONObject(i);
            long amount = cents(Cabinet.str(installment, "amount"));
            // Each installment must be positive and dated no earlier than the order date. The date
            // goes through Cabinet.requiredDay before the string comparison.
            if (amount <= 0 || Cabinet.requiredDay(Cabinet.str(installment, "date"))
                    .compareTo(Cabinet.str(data, "date")) < 0)
                throw Cabinet.problem("Проверьте дату и положительную сумму каждого взноса");
            scheduled += amount;
        }
        // The installments must cover exactly what is still owed. With a total of 30000 and 10000
        // already paid, they must sum to 20000.
        if (scheduled != total - historyPaid)
            throw Cabinet.problem("Сумма нового графика должна совпадать с остатком к оплате");
    }

    /** Проверяет данные записи по её виду и связанным записям. */
    static void validate(String kind, String id, JSONObject data, Map<String, JSONObject> records,
                         JSONObject accepted) throws Exception {
        // Any reference that is present must point to a live record of the matching kind, derived
        // by dropping "Id": "clientId" requires "client" and "orderId" requires "order".
        for (String reference : new String[]{"clientId", "orderId", "meetingId"}) {
            String target = Cabinet.str(data, reference);
            if (!target.isEmpty()) linked(records, target, reference.substring(0, reference.length() - 2));
        }
        // Every kind except client must carry a date that Cabinet.requiredDay accepts.
        if (!"client".equals(kind)) Cabinet.requiredDay(Cabinet.str(data, "date"));
        switch (kind) {
            case "client" -> {
                if (Cabinet.str(data, "name").trim().length() < 2)
                    throw Cabinet.problem("Уточните имя клиента");
            }
            case "sample", "reminder", "task" -> {
                linked(records, Cabinet.str(data, "clientId"), "client");
                if (Cabinet.str(data, "title").trim().isEmpty())
                    throw Cabinet.problem("Уточните название записи");
            }
            case "meeting" -> {
                linked(records, Cabinet.str(data, "clientId"), "client");
                meeting(id, data, records);
            }
            case "order" -> {
                linked(records, Cabinet.str(data, "clientId"), "client");
                order(id, data, records, accepted);
            }
            case "payment" -> {
                // A payment that already exists under this id cannot be submitted again.
                if (records.containsKey(id))
                    throw Cabinet.problem("Фактическая оплата уже проведена");
                payment(data, records, accepted);
            }
            case "receipt" -> receipt(id, data, records);
            default -> throw Cabinet.problem("Неизвестный вид поручения");
        }
    }
}
