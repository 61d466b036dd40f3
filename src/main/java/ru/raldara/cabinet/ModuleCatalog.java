/*
 * Guards which web tools may open and which record ids may be passed to them, throwing a
 * user-facing problem for anything else.
 */
package ru.raldara.cabinet;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** The mobile allowlist for full-screen web workspace tools. */
final class ModuleCatalog {
  /**
   * Keys must match exactly; webKey returns its input unchanged once it is found here.
   */
  private static final Set<String> WEB_TOOLS = new HashSet<>(Arrays.asList(
    "class_session", "product_waitlist", "calendar", "booking", "qr", "collections", "meeting_tools",
    "feedback", "sample_tracking", "care_plans", "client_materials", "segments", "search", "duplicates",
    "csv", "photos", "loyalty", "stock", "barcode", "reorder", "pdf", "advanced_reports", "conversions",
    "course_practice", "recovery"));

  static String webKey(String key) {
    if (!WEB_TOOLS.contains(key)) throw Cabinet.problem("Инструмент недоступен.");
    return key;
  }

  /**
   * Copies only these six keys and ignores the others. Each value must be a positive decimal of up
   * to 15 digits without a leading zero: "42" passes, while "0" or "" throws. Null input gives an
   * empty Bundle.
   */
  static Bundle webContext(JSONObject links) {
    Bundle context = new Bundle();
    if (links == null) return context;
    String[] safeLinks = {"client", "meeting", "order", "sample", "promise", "product"};
    for (String link : safeLinks) if (links.has(link)) {
      String value = links.optString(link);
      if (!value.matches("[1-9][0-9]{0,14}")) throw Cabinet.problem("Сначала синхронизируйте эту запись.");
      context.putString(link, value);
    }
    return context;
  }
}
