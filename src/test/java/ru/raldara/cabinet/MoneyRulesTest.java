/*
 * Tests money and merge rules on plain JSON rows, with no server or page. It covers order, payment
 * and receipt validation in cents, and how a return-with-exchange adjustment is projected onto its
 * order and receipt. It also covers three-way field merging and which records the day's brief
 * counts in the device time zone. Helpers build rows keyed by id in insertion order and item
 * arrays from name, quantity and price triples.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MoneyRulesTest extends AppTest {
    static JSONObject row(String id, String kind, String version, JSONObject data) throws Exception {
        return new JSONObject().put("id", id).put("kind", kind).put("version", version).put("data", data);
    }

    /**
     * LinkedHashMap keeps the given order; a repeated id replaces the earlier row.
     */
    static Map<String, JSONObject> records(JSONObject... rows) throws Exception {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (JSONObject row : rows) map.put(row.getString("id"), row);
        return map;
    }

    /**
     * Arguments are read in threes, so their count must be a multiple of three.
     */
    static JSONArray items(Object... nameQuantityPrice) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < nameQuantityPrice.length; i += 3)
            items.put(new JSONObject().put("name", nameQuantityPrice[i]).put("quantity", nameQuantityPrice[i + 1])
                    .put("price", nameQuantityPrice[i + 2]));
        return items;
    }

    /**
     * Any exception passes, not just IllegalArgumentException, as long as its message matches
     * exactly.
     */
    static void invalid(String message, String kind, String id, JSONObject data, Map<String, JSONObject> records, JSONObject order) {
        try {
            AutomationWrites.validate(kind, id, data, records, order);
            fail(data.toString());
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void ordersPaymentsAndReceiptsAreCheckedInCents() throws Exception {
        String day = LocalDate.now().toString();
        JSONObject client = row("client:1", "client", "c", new JSONObject().put("name", "Мария"));
        // The order is 2 × 150.00 = 300.00, with 100.00 paid.
        JSONObject order = row("order:1", "order", "o", new JSONObject().put("clientId", "client:1").put("date", day)
                .put("items", items("Крем", 2, "150.00")).put("amount", "300.00").put("paid", "100.00"));
        Map<String, JSONObject> records = records(client, order,
                row("local:p", "payment", "pending:x", new JSONObject().put("orderId", "order:1").put("amount", "50.00")));
        // paid adds the order's 100.00 and the pending 50.00 payment: 15000 cents.
        assertEquals(15000, AutomationWrites.paid("order:1", records, order));
        // Prices accept a comma decimal: 2 × 150,00 = 300.00, less a 50 discount, matches amount
        // 250.00. The same amount with no discount is refused.
        AutomationWrites.validate("order", "local:n", new JSONObject().put("clientId", "client:1").put("date", day)
                .put("items", items("Крем", 2, "150,00")).put("discount", "50").put("amount", "250.00"), records, null);
        invalid("Проверьте цены и стоимость заказа", "order", "local:n", new JSONObject().put("clientId", "client:1")
                .put("date", day).put("items", items("Крем", 2, "150.00")).put("amount", "250.00"), records, null);
        // A new schedule must equal what remains, 300.00 − 150.00 paid = 150.00. A 100.00
        // installment is refused and 150.00 passes.
        JSONObject plan = new JSONObject(order.getJSONObject("data").toString()).put("installments", new JSONArray()
                .put(new JSONObject().put("date", day).put("amount", "100.00")));
        invalid("Сумма нового графика должна совпадать с остатком к оплате", "order", "order:1", plan, records, order);
        plan.getJSONArray("installments").getJSONObject(0).put("amount", "150.00");
        AutomationWrites.validate("order", "order:1", plan, records, order);
        // A payment may take at most that 150.00 remaining, so 150.01 is refused.
        invalid("Сумма превышает текущий остаток по заказу или равна нулю", "payment", "local:q",
                new JSONObject().put("orderId", "order:1").put("date", day).put("amount", "150.01"), records, order);
        AutomationWrites.validate("payment", "local:q", new JSONObject().put("orderId", "order:1").put("date", day)
                .put("amount", "150.00"), records, order);
        // Receiving 3 of a line ordered as 2 is refused; exactly 2 passes.
        JSONArray received = new JSONArray().put(new JSONObject().put("key", "line-1").put("name", "Крем").put("quantity", 2)
                .put("receivedQuantity", 3));
        invalid("Состав или количество заказа изменились. Проверьте получение", "receipt", "local:r",
                new JSONObject().put("orderId", "order:1").put("date", day).put("items", received), records, order);
        received.getJSONObject(0).put("receivedQuantity", 2);
        AutomationWrites.validate("receipt", "local:r", new JSONObject().put("orderId", "order:1").put("date", day)
                .put("items", received), records, order);
        // cents trims spaces and reads a comma, so ' 12,5 ' is 1250 cents; rubles writes it back
        // with two decimals.
        assertEquals("12.50", AutomationWrites.rubles(AutomationWrites.cents(" 12,5 ")));
    }

    @Test
    public void returnsCreditTheirShareOfTheDiscountAndExchangesChargeInFull() throws Exception {
        JSONObject order = row("order:1", "order", "o", new JSONObject().put("paid", "90.00"));
        JSONObject receipt = row("receipt:1", "receipt", "r", new JSONObject().put("orderId", "order:1").put("items", new JSONArray()
                .put(new JSONObject().put("key", "line-1").put("name", "Крем").put("quantity", 2).put("receivedQuantity", 2))
                .put(new JSONObject().put("key", "line-2").put("name", "Тоник").put("quantity", 1).put("receivedQuantity", 0))));
        Map<String, JSONObject> rows = records(order, receipt);
        // The basis is Крем 2 × 4000 plus Тоник 1 × 2000, for 10000 cents, less a 1000 discount:
        // 9000 charged and 9000 paid.
        JSONObject basis = new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("name", "Крем").put("priceCents", 4000).put("quantity", 2))
                .put(new JSONObject().put("name", "Тоник").put("priceCents", 2000).put("quantity", 1)))
                .put("discountCents", 1000).put("amountCents", 9000).put("paidCents", 9000);
        JSONObject adjustment = row("adjustment:local", "adjustment", "pending:a", new JSONObject().put("orderId", "order:1")
                .put("line", 0).put("quantity", 1).put("basis", basis)
                .put("replacement", new JSONObject().put("name", "Сыворотка").put("priceCents", 1500).put("quantity", 1)));
        // project changes the adjustment, order and receipt rows in place; the checks below read
        // them back.
        OrderAdjustment.project(adjustment, rows);
        JSONObject projected = adjustment.getJSONObject("data");
        // The credit is 4000 less the item's share of the discount, 4000/10000 × 1000 = 400,
        // giving 3600. The replacement is charged in full: 9000 − 3600 + 1500 = 6900. The refund
        // is 9000 paid − 6900 = 2100.
        assertEquals(3600, projected.getLong("creditCents"));
        assertEquals(6900, projected.getLong("afterCents"));
        assertEquals(2100, projected.getLong("refundCents"));
        JSONObject orderData = order.getJSONObject("data");
        // The order becomes 69.00 with discount 1000 − 400 = 6.00. Confirmed paid stays 90.00, and
        // the replacement adds a third item.
        assertEquals("69.00", orderData.getString("amount"));
        assertEquals("6.00", orderData.getString("discount"));
        assertEquals("90.00", order.getString("confirmedPaid"));
        assertEquals(3, orderData.getJSONArray("items").length());
        // The receipt's first line drops to 1 received and gains an exchange line keyed by the
        // adjustment id. The receipt takes the adjustment's pending version.
        JSONArray lines = receipt.getJSONObject("data").getJSONArray("items");
        assertEquals(1, lines.getJSONObject(0).getInt("receivedQuantity"));
        assertEquals("exchange-adjustment:local", lines.getJSONObject(2).getString("key"));
        assertEquals("pending:a", receipt.getString("version"));
    }

    @Test
    public void fieldMergeOffersOnlyChangedFieldsAndNeedsAChoiceWhereBothChanged() throws Exception {
        // Name changed only locally, phone changed differently on both sides, notes changed only
        // on the server, and 'extra' appears only on the server.
        JSONObject base = new JSONObject().put("name", "Мария").put("phone", "1").put("notes", "а");
        JSONObject local = new JSONObject().put("name", "Мария П.").put("phone", "2").put("notes", "а");
        JSONObject server = new JSONObject().put("name", "Мария").put("phone", "3").put("notes", "б").put("extra", "x");
        // Three changes come back; the first is from the local side and the second changed on both
        // sides.
        JSONArray changes = FieldMerge.changes(base, local, server);
        assertEquals(3, changes.length());
        assertEquals("local", changes.getJSONObject(0).getString("side"));
        assertTrue(changes.getJSONObject(1).getBoolean("overlap"));
        // With no choice for the field changed on both sides, apply refuses.
        try {
            FieldMerge.apply(base, local, server, new JSONObject());
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Выберите значение для каждого спорного поля.", expected.getMessage());
        }
        // Choosing 'server' for phone gives the local name, the server phone and notes, and the
        // server-only 'extra'.
        JSONObject merged = FieldMerge.apply(base, local, server, new JSONObject().put("phone", "server"));
        assertEquals("Мария П.", merged.getString("name"));
        assertEquals("3", merged.getString("phone"));
        assertEquals("б", merged.getString("notes"));
        assertEquals("x", merged.getString("extra"));
        // followUp returns the local phone 2, the value the server choice replaced.
        assertEquals("2", FieldMerge.followUp(base, local, server).getString("phone"));
    }

    @Test
    public void theDaysCountsFollowTheDeviceZone() throws Exception {
        // The default zone is set to UTC and restored in finally, so later tests keep the device
        // zone.
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LocalDate day = LocalDate.of(2026, 5, 10);
            // meeting:1 at 01:00 Moscow time on 11 May is 22:00 UTC on 10 May, so it counts for
            // that day. The cancelled meeting and the done task are left out. The pending task,
            // the client's next date and the sample due with blank feedback are counted.
            DailyBrief brief = DailyBrief.forDay(Arrays.asList(
                    row("meeting:1", "meeting", "v", new JSONObject().put("status", "planned"))
                            .put("appointment", new JSONObject().put("date", "2026-05-11").put("time", "01:00")
                                    .put("timezone", "Europe/Moscow")),
                    row("meeting:2", "meeting", "v", new JSONObject().put("status", "cancelled").put("date", "2026-05-10")),
                    row("task:1", "task", "v", new JSONObject().put("status", "pending").put("date", "2026-05-10")),
                    row("task:2", "task", "v", new JSONObject().put("status", "done").put("date", "2026-05-10")),
                    row("client:1", "client", "v", new JSONObject().put("nextDate", "2026-05-10")),
                    row("sample:1", "sample", "v", new JSONObject().put("due", "2026-05-10").put("feedback", " "))), day);
            assertEquals(new JSONArray(Arrays.asList("meeting:1", "task:1", "client:1", "sample:1")).toString(), brief.ids.toString());
            assertEquals("Встречи: 1 · дела: 1 · контакты: 1 · отзывы о пробниках: 1", brief.text());
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
