/*
 * Handout files kept for sharing with clients live in one cache folder. cleanup removes them:
 * every file on sign-out, or only those older than a day otherwise.
 */
package ru.raldara.cabinet;

import android.content.Context;

import java.io.File;

final class HandoutFile {
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1_000L;

    private HandoutFile() {
    }

    static void cleanup(Context context, boolean all) {
        File[] files = new File(context.getCacheDir(), "handouts").listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (all || now - file.lastModified() > MAX_AGE_MS) file.delete();
        }
    }
}
