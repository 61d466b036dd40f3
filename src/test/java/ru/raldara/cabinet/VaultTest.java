/*
 * Checks the encrypted local store in three tests: large byte values are split into encrypted
 * chunk rows and read back whole, a changed or deleted chunk makes the read fail, and a staged
 * snapshot replaces the "server" rows in one transaction. The tests read and edit the `objects`
 * table directly with SQL, next to the `Vault` API.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VaultTest extends AppTest {
    @Test
    public void bytesAreStoredInEncryptedChunksAndReadBack() throws Exception {
        Vault vault = new Vault(RuntimeEnvironment.getApplication());
        byte[] content = new byte[200 * 1024];
        // A fixed seed gives the same 200 KiB on every run, so a failure can be repeated.
        new Random(7).nextBytes(content);
        vault.tx(() -> {
            vault.putBytes("blobs", "photo", content);
            return null;
        });
        assertArrayEquals(content, vault.bytes("blobs", "photo"));
        try (Cursor rows = vault.getReadableDatabase().rawQuery("SELECT n, v FROM objects WHERE k='photo' ORDER BY n", null)) {
            // 200 KiB split into 96 KiB chunks gives 96 + 96 + 8, so three rows with n = 0, 1, 2.
            assertEquals(3, rows.getCount());
            rows.moveToFirst();
            byte[] stored = rows.getBlob(1);
            // The first chunk holds 96 KiB of content, plus 12 bytes before it and 16 bytes after
            // it: 12 + 98,304 + 16 = 98,332 bytes.
            assertEquals(12 + 96 * 1024 + 16, stored.length);
            // The first 64 plain bytes must not appear right after the 12-byte prefix, so the row
            // holds ciphertext and not the content itself.
            assertFalse(Arrays.equals(Arrays.copyOfRange(content, 0, 64), Arrays.copyOfRange(stored, 12, 76)));
        }
    }

    @Test
    public void aTamperedOrMissingChunkIsRefused() throws Exception {
        Vault vault = new Vault(RuntimeEnvironment.getApplication());
        // 150 KiB gives two chunks, 96 KiB and 54 KiB. This write is not wrapped in `tx`.
        vault.putBytes("blobs", "photo", new byte[150 * 1024]);
        byte[] stored;
        try (Cursor rows = vault.getReadableDatabase().rawQuery("SELECT v FROM objects WHERE k='photo' AND n=0", null)) {
            rows.moveToFirst();
            stored = rows.getBlob(0);
        }
        // Flipping one bit at offset 40 falls past the 12-byte prefix, inside chunk 0's encrypted
        // body, so the authentication check rejects it.
        stored[40] ^= 1;
        vault.getWritableDatabase().execSQL("UPDATE objects SET v=? WHERE k='photo' AND n=0", new Object[]{stored});
        try {
            vault.bytes("blobs", "photo");
            fail();
        } catch (AEADBadTagException expected) {
        }
        // With chunk 0 gone only chunk 1 is left, and the read fails with a state error instead of
        // returning partial bytes.
        vault.getWritableDatabase().execSQL("DELETE FROM objects WHERE k='photo' AND n=0");
        try {
            vault.bytes("blobs", "photo");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Повреждена локальная запись", expected.getMessage());
        }
    }

    @Test
    public void aSnapshotReplacesTheServerRowsInOneStep() throws Exception {
        Vault vault = new Vault(RuntimeEnvironment.getApplication());
        vault.put("server", "client:1", new JSONObject().put("v", 1));
        vault.put("server", "client:2", new JSONObject().put("v", 1));
        // Rows start as server `client:1` and `client:2`. Only 1 and 3 are marked seen and staged,
        // so promotion keeps those two with their staged values, drops the unseen `client:2`, and
        // leaves "stage" empty.
        vault.tx(() -> {
            vault.beginSnapshot();
            vault.markSeen("client:1");
            vault.put("stage", "client:1", new JSONObject().put("v", 2));
            vault.markSeen("client:3");
            vault.put("stage", "client:3", new JSONObject().put("v", 1));
            vault.promoteSnapshot();
            return null;
        });
        assertEquals(Arrays.asList("client:1", "client:3"), vault.ids("server"));
        assertEquals(2, vault.get("server", "client:1").getInt("v"));
        assertNull(vault.get("server", "client:2"));
        assertTrue(vault.ids("stage").isEmpty());
    }
}
