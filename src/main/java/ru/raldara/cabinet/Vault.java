/*
 * Stores JSON documents and raw bytes in SQLite, encrypted with a per-profile AES-256 key held in
 * Android Keystore. Values are split into numbered chunks, each its own AES-GCM row, with the IV
 * as a prefix and the bucket, key and index bound in as AAD. Decoded JSON text sits in a 4 MiB LRU
 * cache, which is cleared whenever the rows it mirrors may have changed. A full server sync is
 * staged in the "stage" bucket with beginSnapshot, markSeen and put. promoteSnapshot then replaces
 * the "server" bucket in one step, ideally inside tx.
 */
package ru.raldara.cabinet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Vault extends SQLiteOpenHelper {
    /**
     * Plaintext bytes per row. For example, 200 KiB becomes chunks of 96, 96 and 8 KiB with
     * indices 0, 1 and 2.
     */
    private static final int CHUNK = 96 * 1024;

    private final KeyStore keyStore;
    private final LruCache<String, String> memory = new LruCache<String, String>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, String value) {
            // Sizes entries by UTF-16 chars times 2, so the 4*1024*1024 limit means about 4 MiB of
            // string data.
            return (key.length() + value.length()) * 2;
        }
    };
    /**
     * These remember the last resolved alias and its key, which saves a Keystore lookup on each
     * call while the profile row is unchanged.
     */
    private String cachedAlias;
    private SecretKey cachedKey;

    Vault(Context context) throws Exception {
        super(context, "cabinet.sqlite", null, 1);
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profile(alias TEXT NOT NULL)");
        db.execSQL("CREATE TABLE objects("
                + "bucket TEXT,k TEXT,n INTEGER,v BLOB NOT NULL,"
                + "PRIMARY KEY(bucket,k,n))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema, so any upgrade is refused instead of migrated.
        throw new IllegalStateException("Неизвестная версия базы");
    }

    /**
     * Serialises callers on this instance and commits only if action returns normally. On failure
     * the cache is cleared, because puts inside the rolled-back transaction may already have
     * cached text that no longer exists.
     */
    synchronized <T> T tx(Work<T> action) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            T result = action.run();
            db.setTransactionSuccessful();
            return result;
        } catch (Exception error) {
            memory.evictAll();
            throw error;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the alias from the profile table on each call. If there is none, it creates a Keystore
     * key under a random alias and records it. Otherwise it loads the key only when the alias
     * differs from the cached one, and fails if the Keystore entry is gone.
     */
    private SecretKey key() throws Exception {
        String alias;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT alias FROM profile", null)) {
            alias = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        if (alias == null) {
            alias = "raldara.cabinet." + UUID.randomUUID();
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            cachedKey = generator.generateKey();
            cachedAlias = alias;
            getWritableDatabase().execSQL("INSERT INTO profile VALUES(?)",
                    new Object[]{alias});
        } else if (!alias.equals(cachedAlias)) {
            cachedKey = (SecretKey) keyStore.getKey(alias, null);
            if (cachedKey == null) throw new IllegalStateException(
                    "Ключ локальной базы недоступен");
            cachedAlias = alias;
        }
        return cachedKey;
    }

    void clearProfile() throws Exception {
        // The alias is read from the profile row before the rows are deleted so its Keystore entry
        // can still be removed afterwards, even when no key was resolved in this process.
        String alias;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT alias FROM profile", null)) {
            alias = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        tx(() -> {
            getWritableDatabase().delete("objects", null, null);
            getWritableDatabase().delete("profile", null, null);
            getWritableDatabase().execSQL("DROP TABLE IF EXISTS incoming");
            return null;
        });
        cachedAlias = null;
        cachedKey = null;
        memory.evictAll();
        if (alias != null) keyStore.deleteEntry(alias);
    }

    private byte[] aad(String bucket, String key, int index) {
        // "stage" rows are encrypted as if already in "server". Once promoteSnapshot renames their
        // bucket, they still pass GCM authentication.
        String context = "stage".equals(bucket) ? "server" : bucket;
        return (context + "\n" + key + "\n" + index)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Rows are first deleted, then rewritten. Each chunk gets a fresh cipher and IV, and the row
     * value is IV followed by ciphertext and tag.
     */
    void putBytes(String bucket, String key, byte[] bytes) throws Exception {
        SecretKey secret = key();
        delete(bucket, key);
        for (int index = 0, offset = 0;
             index == 0 || offset < bytes.length; index++) {
            int length = Math.min(CHUNK, bytes.length - offset);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            cipher.updateAAD(aad(bucket, key, index));
            byte[] encrypted = cipher.doFinal(bytes, offset, length);
            byte[] iv = cipher.getIV();
            byte[] value = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, value, 0, iv.length);
            System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);
            getWritableDatabase().execSQL(
                    "INSERT INTO objects VALUES(?,?,?,?)",
                    new Object[]{bucket, key, index, value});
            offset += length;
        }
    }

    byte[] bytes(String bucket, String key) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT n,v FROM objects WHERE bucket=? AND k=? ORDER BY n",
                new String[]{bucket, key})) {
            // Returns null when no rows exist. The key is resolved only once there is something to
            // decrypt.
            if (!cursor.moveToFirst()) return null;
            SecretKey secret = key();
            int expected = 0;
            do {
                int index = cursor.getInt(0);
                // Indices must run 0, 1, 2 without gaps. A missing chunk would otherwise yield
                // silently truncated data.
                if (index != expected++)
                    throw new IllegalStateException("Повреждена локальная запись");
                byte[] value = cursor.getBlob(1);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secret,
                        new GCMParameterSpec(128, value, 0, 12));
                cipher.updateAAD(aad(bucket, key, index));
                output.write(cipher.doFinal(value, 12, value.length - 12));
            } while (cursor.moveToNext());
        }
        return output.toByteArray();
    }

    boolean has(String bucket, String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM objects WHERE bucket=? AND k=? LIMIT 1",
                new String[]{bucket, key})) {
            return cursor.moveToFirst();
        }
    }

    void put(String bucket, String key, JSONObject value) throws Exception {
        String text = value.toString();
        putBytes(bucket, key, text.getBytes(StandardCharsets.UTF_8));
        // Stage entries are never cached, since their cache key would go stale once the rows are
        // renamed to "server".
        if (!"stage".equals(bucket)) memory.put(bucket + "/" + key, text);
    }

    JSONObject get(String bucket, String key) throws Exception {
        String cacheKey = bucket + "/" + key;
        String text = memory.get(cacheKey);
        if (text == null) {
            byte[] bytes = bytes(bucket, key);
            if (bytes == null) return null;
            text = new String(bytes, StandardCharsets.UTF_8);
            if (!"stage".equals(bucket)) memory.put(cacheKey, text);
        }
        return new JSONObject(text);
    }

    List<String> ids(String bucket) {
        List<String> keys = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT DISTINCT k FROM objects WHERE bucket=? ORDER BY k",
                new String[]{bucket})) {
            while (cursor.moveToNext()) keys.add(cursor.getString(0));
        }
        return keys;
    }

    void delete(String bucket, String key) {
        memory.remove(bucket + "/" + key);
        getWritableDatabase().delete("objects", "bucket=? AND k=?",
                new String[]{bucket, key});
    }

    void beginSnapshot() {
        drop("stage");
        // The incoming table lists every key present in the new snapshot, including unchanged ones
        // that are not restaged. The table is created on demand and dropped by clearProfile.
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS incoming(k TEXT PRIMARY KEY)");
        getWritableDatabase().delete("incoming", null, null);
    }

    void markSeen(String key) {
        // k is the primary key, so marking the same key twice in one snapshot makes the insert
        // fail.
        getWritableDatabase().execSQL("INSERT INTO incoming(k) VALUES(?)", new Object[]{key});
    }

    void promoteSnapshot() {
        SQLiteDatabase db = getWritableDatabase();
        // Drops server rows whose key is absent from the snapshot, or which are replaced by a
        // staged row. Then all staged rows become server rows.
        db.execSQL("DELETE FROM objects WHERE bucket='server'"
                + " AND (k NOT IN (SELECT k FROM incoming)"
                + " OR k IN (SELECT k FROM objects WHERE bucket='stage'))");
        db.execSQL("UPDATE objects SET bucket='server' WHERE bucket='stage'");
        db.delete("incoming", null, null);
        // Server contents changed underneath the cache, so all of it is discarded.
        memory.evictAll();
    }

    void drop(String bucket) {
        // Stage entries are never cached, so dropping that bucket can leave the cache intact.
        if (!"stage".equals(bucket)) memory.evictAll();
        getWritableDatabase().delete("objects", "bucket=?", new String[]{bucket});
    }

    interface Work<T> {
        T run() throws Exception;
    }
}
