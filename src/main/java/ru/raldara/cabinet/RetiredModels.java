/*
 * Deletes two retired model files and their partial downloads from a no-backup folder, then
 * removes the folder if nothing else is in it, and clears the matching preferences file.
 */
package ru.raldara.cabinet;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Удаляет файлы устаревших встроенных моделей и их настройки.
 */
final class RetiredModels {
	private RetiredModels() {}

	static void cleanup(Context context) {
		File root = new File(context.getNoBackupFilesDir(), "raldara-qwen");
		for (String name : new String[]{"qwen3.5-2b-Q4_K_M.gguf", "qwen3.5-4b-Q4_K_M.gguf"}) {
			delete(new File(root, name));
			delete(new File(root, name + ".part"));
		}
		// list returns null when the folder does not exist, so a missing folder is simply left
		// alone.
		String[] leftovers = root.list();
		if (leftovers != null && leftovers.length == 0) root.delete();
		context.deleteSharedPreferences("assistant-device");
	}

	private static void delete(File file) {
		if (file.isFile() && !file.delete())
			Log.w("Cabinet", "Очистка старой модели будет повторена при запуске.");
	}
}
