/*
 * Stores a voice recording draft in the Cabinet vault, with JSON metadata under a key owned by a
 * phone and 16-bit little-endian audio blocks stored under token/index. Every operation runs in a
 * vault transaction that first verifies the profile for the phone. A draft object is a snapshot of
 * the metadata; append, read and review check that the token, and for append the part count, still
 * match before acting, and drafts saved over an hour ago are deleted by expire.
 */
package ru.raldara.cabinet;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class GigaVoiceDraft {

    /**
     * Maximum samples per stored block, 5 s at 16 kHz.
     */
    static final int PART = 80_000;

    /**
     * Upper limit on total recording length, 9,600,000 samples at 16 kHz.
     */
    static final int MAX_SECONDS = 600;

    private static final long MAX_AGE_MS = 60L * 60L * 1_000L;

    private static final String META = "voice-draft";

    private static final String AUDIO = "voice-audio";

    final String token;
    final int parts;
    final int length;
    final boolean legacy;
    final long savedAt;
    final String text;
    final String summary;
    final boolean selectedSummary;

    private final String key;

    private GigaVoiceDraft(String key, JSONObject value) throws Exception {
        this.key = key;
        savedAt = value.optLong("savedAt");
        token = value.getString("token");
        // Drafts without a parts field use the older layout: one audio blob stored under the phone
        // key itself.
        legacy = !value.has("parts");
        parts = value.optInt("parts", 1);
        length = value.optInt("samples", 0);
        text = value.optString("text");
        summary = value.optString("summary");
        selectedSummary = value.optBoolean("selectedSummary");
    }

    /**
     * Uses the phone itself as the key when a new draft is started; otherwise it continues the key
     * of base.
     */
    static GigaVoiceDraft append(Context context, String phone,
                                 GigaVoiceDraft base, short[] samples, int count)
            throws Exception {
        return append(context, phone, base == null ? phone : base.key,
                base, samples, count);
    }

    static GigaVoiceDraft append(Context context, String phone, String key,
                                 GigaVoiceDraft base, short[] samples, int count)
            throws Exception {
        // The key must be the phone or lie under phone/, so one phone cannot write into another's
        // drafts.
        if (!key.equals(phone) && !key.startsWith(phone + "/")) {
            throw new IOException("Invalid recording owner");
        }
        if (count < 1 || count > PART || count > samples.length) {
            throw new IOException("Invalid audio block");
        }
        Cabinet cabinet = Cabinet.instance(context);
        // The samples are converted before the transaction, so the transaction does only vault
        // work.
        ByteBuffer bytes = ByteBuffer.allocate(count * Short.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples, 0, count);
        return cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), phone);
            JSONObject current = cabinet.db.get(META, key);
            // A null base starts a new draft, and it fails if one already exists under the key. A
            // non-null base must still match the stored token and part count, which rejects
            // appends from a stale snapshot.
            if (base == null) {
                if (current != null) {
                    throw new IOException("Another recording is open");
                }
                current = new JSONObject()
                        .put("token", Cabinet.uuid())
                        .put("parts", 0)
                        .put("samples", 0);
            } else if (current == null
                    || !base.token.equals(current.optString("token"))
                    || base.parts != current.getInt("parts")) {
                throw new IOException("Recording has changed");
            }

            int index = current.getInt("parts");
            int total = current.getInt("samples") + count;
            // Example: 599 s stored plus a full 5 s block gives 9,664,000 samples, which is over
            // the limit, so it is refused.
            if (total > MAX_SECONDS * GigaSpeech.SAMPLE_RATE) {
                throw new IOException("Recording limit");
            }
            // The new block is written before the metadata counts it, and both happen in one
            // transaction.
            cabinet.db.putBytes(AUDIO, current.getString("token") + "/" + index,
                    bytes.array());
            current.put("parts", index + 1)
                    .put("samples", total)
                    .put("savedAt", System.currentTimeMillis());
            cabinet.db.put(META, key, current);
            return new GigaVoiceDraft(key, current);
        });
    }

    static GigaVoiceDraft load(Context context, String phone) throws Exception {
        Cabinet cabinet = Cabinet.instance(context);
        return cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), phone);
            expire(cabinet.db, phone);
            JSONObject value = cabinet.db.get(META, phone);
            return value == null ? null : new GigaVoiceDraft(phone, value);
        });
    }

    /**
     * Reads one block and scales the shorts into floats, for example -32,768 to -1.0 and 16,384 to
     * 0.5. A legacy draft always reads its single blob, which may hold up to 1,440,000 samples.
     */
    float[] read(Context context, String phone, int index) throws Exception {
        if (index < 0 || index >= parts) {
            throw new IOException("Invalid audio block");
        }
        Cabinet cabinet = Cabinet.instance(context);
        byte[] stored = cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), phone);
            JSONObject current = cabinet.db.get(META, key);
            if (current == null || !token.equals(current.optString("token"))) {
                throw new IOException("Recording expired");
            }
            return cabinet.db.bytes(AUDIO, legacy ? phone : token + "/" + index);
        });
        // Rejects missing, empty, odd-length or oversized data before decoding.
        if (stored == null || stored.length == 0 || (stored.length & 1) != 0
                || stored.length > (legacy ? 1_440_000 : PART) * Short.BYTES) {
            throw new IOException("Invalid recording");
        }
        ByteBuffer values = ByteBuffer.wrap(stored).order(ByteOrder.LITTLE_ENDIAN);
        float[] output = new float[stored.length / Short.BYTES];
        for (int sample = 0; sample < output.length; sample++) {
            output[sample] = values.getShort() / 32_768.0f;
        }
        return output;
    }

    void review(Context context, String phone, String newText, String newSummary,
                boolean chosen) throws Exception {
        Cabinet cabinet = Cabinet.instance(context);
        cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), phone);
            JSONObject current = cabinet.db.get(META, key);
            if (current == null || !token.equals(current.optString("token"))) {
                throw new IOException("Recording changed");
            }
            current.put("text", newText)
                    .put("summary", newSummary)
                    .put("selectedSummary", chosen)
                    .put("savedAt", System.currentTimeMillis());
            cabinet.db.put(META, key, current);
            return null;
        });
    }

    /**
     * Removes only the first draft of the phone whose token equals value.
     */
    static void clear(Context context, String phone, String value) throws Exception {
        Cabinet cabinet = Cabinet.instance(context);
        cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), phone);
            for (String key : keys(cabinet.db, phone)) {
                JSONObject current = cabinet.db.get(META, key);
                if (value.equals(current.optString("token"))) {
                    remove(cabinet.db, key, current);
                    break;
                }
            }
            return null;
        });
    }

    private static List<String> keys(Vault db, String phone) {
        List<String> output = new ArrayList<>();
        for (String key : db.ids(META)) {
            if (key.equals(phone) || key.startsWith(phone + "/")) {
                output.add(key);
            }
        }
        return output;
    }

    static List<GigaVoiceDraft> history(Context context, String phone)
            throws Exception {
        Cabinet cabinet = Cabinet.instance(context);
        return cabinet.db.tx(() -> {
            cabinet.verifyProfile(cabinet.meta(), phone);
            expire(cabinet.db, phone);
            List<GigaVoiceDraft> output = new ArrayList<>();
            for (String key : keys(cabinet.db, phone)) {
                output.add(new GigaVoiceDraft(key, cabinet.db.get(META, key)));
            }
            // Newest saved first.
            output.sort((left, right) -> Long.compare(right.savedAt, left.savedAt));
            return output;
        });
    }

    /**
     * Deletes every numbered block and also the legacy blob when there is no parts field, then the
     * metadata.
     */
    private static void remove(Vault db, String key, JSONObject value)
            throws Exception {
        for (int index = 0; index < value.optInt("parts"); index++) {
            db.delete(AUDIO, value.getString("token") + "/" + index);
        }
        if (!value.has("parts")) {
            db.delete(AUDIO, key);
        }
        db.delete(META, key);
    }

    static void expire(Vault db, String phone) throws Exception {
        for (String key : keys(db, phone)) {
            JSONObject value = db.get(META, key);
            // A negative age, meaning a clock set back, also counts as expired, as does anything
            // older than an hour.
            long age = System.currentTimeMillis() - value.optLong("savedAt");
            if (age >= 0 && age <= MAX_AGE_MS) {
                continue;
            }
            remove(db, key, value);
        }
    }
}
