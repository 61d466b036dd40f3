/*
 * Applies a return or exchange record to a cached order row and to the receipt rows for that
 * order, working in cents. project reads the pre-change snapshot under data.basis and credits the
 * returned line's value minus its proportional share of the order discount. It then rebuilds the
 * order's item list, charges any replacement line, and writes the results onto both the item's
 * data and the order row, stamping each touched row with the item's version. resolveReceiptKeys
 * swaps locally generated exchange keys in input items for the keys stored on a receipt when
 * positions, names and quantities line up.
 */
package ru.raldara.cabinet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderAdjustment {
    /**
     * Does nothing when the target order is not in rows. The amounts written to the order come
     * from the basis snapshot rather than from the row's current values.
     */
    static void project(JSONObject item, Map<String, JSONObject> rows) throws Exception {
        JSONObject data = item.getJSONObject("data");
        JSONObject before = data.getJSONObject("basis");
        String target = data.getString("orderId");
        JSONObject row = rows.get(target);
        if (row == null) return;
        JSONArray beforeItems = before.getJSONArray("items");
        int line = data.getInt("line"), returned = data.getInt("quantity");
        JSONObject removed = beforeItems.getJSONObject(line);
        JSONObject added = data.optJSONObject("replacement");
        // gross is the undiscounted total of all basis lines and serves as the denominator for the
        // discount share.
        long gross = 0;
        for (int index = 0; index < beforeItems.length(); index++) {
            JSONObject source = beforeItems.getJSONObject(index);
            gross += source.getLong("priceCents") * source.getInt("quantity");
        }
        long credit = returned * removed.getLong("priceCents");
        long beforeDiscount = before.getLong("discountCents");
        // The discount is returned in proportion to the credited value. For example, gross 10000,
        // discount 1000 and credit 2500 give 2500*1000/10000 = 250, rounded half up to whole
        // cents. A zero gross skips the division, which would otherwise throw.
        long discountCredit = gross == 0 ? 0 : BigDecimal.valueOf(credit)
                .multiply(BigDecimal.valueOf(beforeDiscount)).divide(BigDecimal.valueOf(gross),
                        0, RoundingMode.HALF_UP).longValueExact();
        // For example, amount 9000, credit 2500 and discount credit 250 give 9000-2500+250 = 6750.
        long amount = before.getLong("amountCents") - credit + discountCredit;
        JSONArray items = new JSONArray();
        for (int index = 0; index < beforeItems.length(); index++) {
            JSONObject source = beforeItems.getJSONObject(index);
            // Only the returned line loses quantity, and lines left at zero or below are dropped
            // from the list.
            int quantity = source.getInt("quantity") - (index == line ? returned : 0);
            if (quantity > 0) items.put(orderItem(source, quantity));
        }
        if (added != null) {
            // The replacement is charged at full price and gets no discount share.
            amount += added.getInt("quantity") * added.getLong("priceCents");
            items.put(orderItem(added, added.getInt("quantity")));
        }
        long paid = before.getLong("paidCents");
        // data.put returns data itself, so these projection fields are written onto the item's own
        // data object.
        JSONObject projection = data.put("name", removed.getString("name"))
                .put("paidBefore", paid).put("beforeCents", before.getLong("amountCents"))
                .put("afterCents", amount);
        long discountAfter = beforeDiscount - discountCredit;
        projection.put("discountAfter", discountAfter).put("creditCents", credit - discountCredit)
                .put("refundCents", Math.max(0, paid - amount));
        JSONObject order = row.getJSONObject("data");
        // confirmedPaid is recorded once, only when the row's version is not pending, and later
        // adjustments never replace it.
        if (!row.has("confirmedPaid") && !Cabinet.str(row, "version").startsWith("pending:")
                && order.has("paid")) row.put("confirmedPaid", order.get("paid"));
        String version = item.getString("version");
        order.put("amount", AutomationWrites.rubles(amount))
                .put("discount", AutomationWrites.rubles(discountAfter)).put("items", items);
        row.put("version", version);
        // A receipt is matched by order id and by holding the removed line's name at the same
        // position; any other receipt is skipped.
        for (JSONObject receipt : rows.values()) {
            if (!"receipt".equals(Cabinet.str(receipt, "kind"))) continue;
            JSONObject saved = receipt.getJSONObject("data");
            if (!target.equals(Cabinet.str(saved, "orderId"))) continue;
            JSONArray stored = saved.getJSONArray("items");
            JSONObject storedItem = stored.optJSONObject(line);
            if (storedItem == null || !removed.getString("name").equals(Cabinet.str(storedItem, "name"))) continue;
            int left = storedItem.getInt("quantity") - returned;
            // A fully returned line is removed. Otherwise quantity and received quantity both drop
            // by the returned count, with received quantity clamped at zero.
            if (left == 0) stored.remove(line);
            else storedItem.put("quantity", left).put("receivedQuantity",
                    Math.max(0, storedItem.getInt("receivedQuantity") - returned));
            // The replacement is keyed from the item id and starts with nothing received.
            if (added != null) stored.put(new JSONObject().put("key", "exchange-" + item.getString("id"))
                    .put("name", added.getString("name")).put("quantity", added.getInt("quantity"))
                    .put("receivedQuantity", 0));
            receipt.put("version", version);
        }
    }

    /**
     * Keys are matched by position, so nothing happens unless both lists have equal length. Only
     * keys starting with exchange-local: are replaced, and only when name and quantity agree.
     */
    static void resolveReceiptKeys(JSONArray inputs, JSONObject receipt) throws Exception {
        JSONArray saved = receipt.getJSONObject("data").getJSONArray("items");
        if (inputs.length() != saved.length()) return;
        for (int index = 0; index < inputs.length(); index++) {
            JSONObject input = inputs.getJSONObject(index);
            if (!Cabinet.str(input, "key").startsWith("exchange-local:")) continue;
            JSONObject item = saved.getJSONObject(index);
            if (item.getString("name").equals(input.getString("name"))
                    && item.getInt("quantity") == input.getInt("quantity"))
                input.put("key", item.getString("key"));
        }
    }

    /**
     * The price is converted from cents through AutomationWrites.rubles; the quantity is given
     * separately because it can differ from the source line's.
     */
    private static JSONObject orderItem(JSONObject source, int quantity) throws Exception {
        return new JSONObject().put("name", source.getString("name"))
                .put("quantity", quantity)
                .put("price", AutomationWrites.rubles(source.getLong("priceCents")));
    }
}
