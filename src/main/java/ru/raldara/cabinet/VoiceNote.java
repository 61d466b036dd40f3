package ru.raldara.cabinet;

import android.app.Activity;
import android.content.Context;

public final class VoiceNote extends Activity {
    static boolean installed(Context context) {
        return GigaSpeech.installed(context);
    }
}
