/*
 * Runs the voice-note flow end to end under Robolectric. It creates model files of the expected
 * sizes, feeds the shadow microphone five seconds of synthetic speech, and drives the `VoiceNote`
 * screen by clicking its children by index. It then checks that a closed screen keeps the
 * recording as a draft, hands the confirmed text back to the page, and checks that the outcome
 * updates the meeting, sample and task records and logs diagnostics. A second test checks the
 * message shown when the model download fails.
 */
package ru.raldara.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

public class VoiceTest extends AppTest {
    /**
     * Each entry is "file name:byte length". The test creates files of exactly these lengths so
     * the model counts as installed.
     */
    private static final String[] MODEL = {"encoder.int8.onnx:224570820", "decoder.onnx:4600132",
            "joiner.onnx:2712896", "tokens.txt:13354", "LICENSE:1070"};

    /**
     * Returns the screen's root layout, the first child of the content view. Tests reach its
     * widgets by position: 0 is the status text and 6 the editable transcript.
     */
    static LinearLayout layout(Activity screen) {
        return (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Polls the status text until `done` accepts it and returns that text, or fails with the
     * current text after 60 real seconds. Each pass advances the main looper by 100 ms and sleeps
     * 20 ms so background work can go on.
     */
    static String until(Activity screen, Predicate<String> done) throws Exception {
        TextView status = (TextView) layout(screen).getChildAt(0);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.test(status.getText().toString())) {
            assertTrue("screen says: " + status.getText(), System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return status.getText().toString();
    }

    /** Five seconds at 16 kHz: two tones, as two phrases, between silences. */
    static short[] speech() {
        // 5 × 16,000 = 80,000 samples.
        short[] audio = new short[5 * 16_000];
        for (int i = 0; i < audio.length; i++) {
            double second = i / 16_000.0;
            // Voiced from 1.0 to 2.5 s and from 3.5 to 4.5 s. For example, i = 24,000 is 1.5 s, so
            // it is voiced; i = 48,000 is 3.0 s, so it is silent.
            boolean voiced = second >= 1 && second < 2.5 || second >= 3.5 && second < 4.5;
            // A 220 Hz sine at amplitude 10,000 fits in a short; silences are exact zeros.
            audio[i] = voiced ? (short) (10_000 * Math.sin(2 * Math.PI * 220 * second)) : 0;
        }
        return audio;
    }

    @Test
    public void recordingIsKeptTranscribedByPhraseAndTheConfirmedTextIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File directory = GigaSpeech.directory(app);
        directory.mkdirs();
        for (String file : MODEL) try (RandomAccessFile model = new RandomAccessFile(new File(directory, file.split(":")[0]), "rw")) {
            model.setLength(Long.parseLong(file.split(":")[1]));
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        short[] audio = speech();
        AtomicInteger position = new AtomicInteger();
        // Serves the audio array once from the shared `position` and then returns 0 for every
        // later read, so the recorder sees the end of the input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Gives the smaller of the requested size and the samples left. At the end this is
                // 0, or negative if more was read than exists, and both return 0.
                int count = Math.min(size, audio.length - position.get());
                if (count <= 0) return 0;
                System.arraycopy(audio, position.get(), data, offset, count);
                position.addAndGet(count);
                return count;
            }
        });
        Page page = RecordsTest.signedIn();
        assertTrue(page.call("state", null).getBoolean("voiceInstalled"));
        String client = RecordsTest.save(page, "client", "", "", new JSONObject().put("name", "Мария"));
        RecordsTest.save(page, "meeting", "", "", new JSONObject().put("title", "Консультация").put("status", "planned")
                .put("date", RecordsTest.TODAY).put("clientId", client).put("notes", "Пришла вовремя."));
        // The meeting's version is kept for the outcome's `baseVersion` below.
        JSONObject meeting = record(RecordsTest.synced(page), "meeting:1");

        // The call id is used later to fetch the page's reply. The hint name is the one expected
        // at the end of the transcript.
        int call = page.activity.call("voice", new JSONObject().put("profileId", "17").put("meetingId", "meeting:1")
                .put("hint", "Мария").toString());
        Page.idle();
        // The same start intent builds both screen instances below.
        Intent opened = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        ActivityController<VoiceNote> first = Robolectric.buildActivity(VoiceNote.class, opened).setup();
        until(first.get(), text -> text.startsWith("Нажмите «Записать»"));
        layout(first.get()).getChildAt(3).performClick();
        while (position.get() < audio.length) Thread.sleep(20);
        layout(first.get()).getChildAt(4).performClick();
        until(first.get(), text -> text.startsWith("Проверьте текст"));
        String heard = ((EditText) layout(first.get()).getChildAt(6)).getText().toString();
        // Two voiced stretches should give two phrases. Splitting "a фраза b фраза c" gives three
        // pieces, so two occurrences. A text ending in "фраза" would lose one piece, because
        // `split` drops trailing empties; this text ends with the hint.
        assertEquals(2, heard.split("фраза").length - 1);
        assertTrue(heard, heard.endsWith("с Мария"));
        // The first screen is torn down without confirming, so the recording should stay as a
        // draft.
        first.pause().stop().destroy();

        ActivityController<VoiceNote> again = Robolectric.buildActivity(VoiceNote.class, opened).setup();
        // The reopened screen reports the kept draft and its five-second length.
        assertTrue(until(again.get(), text -> text.startsWith("Черновиков")).contains("Последний — 5 с"));
        layout(again.get()).getChildAt(4).performClick();
        until(again.get(), text -> text.startsWith("Проверьте текст"));
        ((EditText) layout(again.get()).getChildAt(6)).setText("Подобрали уход, нужна сыворотка.");
        layout(again.get()).getChildAt(7).performClick();
        // Waits up to 20 s for the screen to finish after confirming.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!again.get().isFinishing() && System.currentTimeMillis() < deadline) {
            Page.idle();
            Thread.sleep(20);
        }
        ShadowActivity result = shadowOf(again.get());
        // Hands the screen's result to the page activity manually, as it would arrive from the
        // platform.
        shadowOf(page.activity).receiveResult(opened, result.getResultCode(), result.getResultIntent());
        String text = page.reply(call).getString("text");
        assertEquals("Подобрали уход, нужна сыворотка.", text);

        JSONObject outcome = new JSONObject().put("profileId", "17").put("submissionId", Cabinet.uuid())
                .put("meetingId", "meeting:1").put("baseVersion", meeting.getString("version")).put("note", text)
                .put("sample", new JSONObject().put("title", "Сыворотка").put("date", RecordsTest.TODAY))
                .put("task", new JSONObject().put("title", "Узнать о сыворотке").put("date", RecordsTest.TODAY));
        assertTrue(page.call("voiceOutcome", outcome).getBoolean("ok"));
        JSONObject state = RecordsTest.synced(page);
        // The confirmed note is appended to the existing notes after one blank line.
        assertEquals("Пришла вовремя.\n\nПодобрали уход, нужна сыворотка.",
                record(state, "meeting:1").getJSONObject("data").getString("notes"));
        // The sample takes its client from the meeting, and the task below takes the meeting's id.
        assertEquals("client:1", record(state, "sample:1").getJSONObject("data").getString("clientId"));
        assertEquals("meeting:1", record(state, "task:1").getJSONObject("data").getString("meetingId"));

        JSONArray events = Cabinet.instance(app).db.get("assistant-diagnostics", "17").getJSONArray("events");
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < events.length(); i++) codes.append(events.getJSONObject(i).getString("code")).append(' ');
        // The four codes must appear together and in this order among the logged events.
        assertTrue(codes.toString(), codes.toString().contains("voice.open voice.record voice.decode voice.ready"));
    }

    @Test
    public void withoutTheModelTheDownloadFailsHereAndTheScreenSaysSo() throws Exception {
        RecordsTest.signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceNote.class).putExtra("profile", "17");
        VoiceNote screen = Robolectric.buildActivity(VoiceNote.class, intent).setup().get();
        until(screen, text -> text.startsWith("Для записи нужна модель"));
        // Child 1 starts the model download, which fails in this setup.
        layout(screen).getChildAt(1).performClick();
        until(screen, text -> text.startsWith("Не удалось скачать модель"));
        assertTrue(GigaSpeech.DOWNLOAD.failed());
    }
}
