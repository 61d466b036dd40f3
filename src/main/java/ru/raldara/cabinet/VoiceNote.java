/*
 * The voice note screen, started by the bridge's voice action for a result with the extras
 * profile, meeting and hint. Without the speech model it offers the download (GigaSpeech.prefetch,
 * followed through GigaSpeech.DOWNLOAD) and the import of a zip picked with the document picker.
 * With it, it records 16 kHz mono audio into a GigaVoiceDraft in blocks of at most PART samples,
 * offers a draft of the last hour again, and on stop decodes every phrase of GigaSpeech.phrases
 * with one Decoder. The text, edited and confirmed, is kept with review and returned as the "text"
 * extra. Each step is recorded with AssistantDiagnostics.
 */
package ru.raldara.cabinet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the screen through three states: model missing, idle, and recording. controls shows only
 * the buttons each state allows. Because work is a single thread, stopRecording just clears
 * recording and queues transcribe, which runs after the recording loop has appended its last
 * partial block. Discard, confirm and the zip import queue on that thread the same way. draft is
 * shared between that thread and the UI thread and is replaced by every load, append and clear.
 * Once onDestroy sets closed, status and button updates are skipped and the download poll stops.
 */
public final class VoiceNote extends Activity {
    /**
     * Request codes for the archive picker and the microphone permission.
     */
    private static final int IMPORT = 1, MICROPHONE = 2;
    /** Below 1% of full scale a phrase counts as silence. */
    private static final float SILENCE = 0.01f;
    /** Recording, saving and decoding run here one after another. */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private String profile;
    private String hint;
    private TextView status;
    private EditText text;
    private Button download, importModel, record, stop, discard, confirm;
    /**
     * Read and written on both the UI thread and work, hence volatile.
     */
    private volatile GigaVoiceDraft draft;
    private volatile boolean recording;
    private volatile boolean closed;

    static boolean installed(Context context) {
        return GigaSpeech.installed(context);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        profile = String.valueOf(getIntent().getStringExtra("profile"));
        // A missing hint becomes empty. An empty hint later makes transcribe build the decoder
        // without a vocabulary.
        hint = getIntent().getStringExtra("hint") == null ? "" : getIntent().getStringExtra("hint").trim();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setPadding(24, 24, 24, 24);
        layout.addView(status);
        // Starts the download, then polls its progress through follow.
        download = button(layout, "Скачать модель распознавания", value -> {
            GigaSpeech.prefetch(this, true);
            follow();
        });
        // The picked zip is handled in onActivityResult under IMPORT.
        importModel = button(layout, "Выбрать архив модели", value -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), IMPORT));
        record = button(layout, "Записать", value -> record());
        stop = button(layout, "Остановить и распознать", value -> stopRecording());
        discard = button(layout, "Удалить запись", value -> discard());
        text = new EditText(this);
        text.setHint("Текст заметки");
        layout.addView(text);
        confirm = button(layout, "Подтвердить текст", value -> confirm());
        setContentView(layout);
        note("voice.open");
        prepare();
    }

    private Button button(LinearLayout layout, String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        layout.addView(button);
        return button;
    }

    /**
     * Diagnostics run on Cabinet.LOCAL, so they are not queued behind recording or decoding on
     * work.
     */
    private void note(String code) {
        Cabinet.LOCAL.execute(() -> {
            try {
                AssistantDiagnostics.record(Cabinet.instance(this), profile, code);
            } catch (Exception ignored) {
                // Diagnostics never stop the recording.
            }
        });
    }

    private void say(String message) {
        // May be called from any thread; the text is set on the UI thread.
        runOnUiThread(() -> {
            if (!closed) status.setText(message);
        });
    }

    private void failed(String code, Exception error) {
        note(code);
        say(Cabinet.message(error));
    }

    /**
     * With model true, only download and import show. stop shows while recording or while a draft
     * exists, and discard and confirm also need the screen to be idle. For example,
     * controls(false,false) during a first recording with no draft shows only stop.
     */
    private void controls(boolean model, boolean idle) {
        runOnUiThread(() -> {
            if (closed) return;
            download.setVisibility(model ? View.VISIBLE : View.GONE);
            importModel.setVisibility(model ? View.VISIBLE : View.GONE);
            record.setVisibility(!model && idle ? View.VISIBLE : View.GONE);
            stop.setVisibility(!model && (recording || draft != null) ? View.VISIBLE : View.GONE);
            discard.setVisibility(!model && idle && draft != null ? View.VISIBLE : View.GONE);
            confirm.setVisibility(!model && idle && draft != null ? View.VISIBLE : View.GONE);
        });
    }

    /** Offers the model, or the draft kept from the last hour. */
    private void prepare() {
        // Without a model, the screen offers only download and import.
        if (!installed(this)) {
            note("voice.model_missing");
            say("Для записи нужна модель распознавания речи (около 230 МБ). Скачайте её или выберите архив.");
            controls(true, true);
            return;
        }
        // Loads the kept draft on work, away from the UI thread.
        work.execute(() -> {
            try {
                draft = GigaVoiceDraft.load(this, profile);
                int kept = GigaVoiceDraft.history(this, profile).size();
                GigaVoiceDraft current = draft;
                if (current == null) say("Нажмите «Записать» и расскажите о встрече.");
                else {
                    // length in samples divided by the sample rate gives whole seconds. For
                    // example, 480 000 samples at 16 000 per second read as 30 с.
                    say("Черновиков за последний час: " + kept + ". Последний — " + current.length
                            / GigaSpeech.SAMPLE_RATE + " с: допишите его, распознайте или удалите.");
                    // Brings back text already saved with the draft.
                    if (!current.text.isEmpty()) runOnUiThread(() -> text.setText(current.text));
                }
            } catch (Exception error) {
                failed("voice.error", error);
            }
            // Reached after both success and failure, so the screen returns to idle.
            controls(false, true);
        });
    }

    /** Checks the download every half second until it ends. */
    private void follow() {
        // Each poll runs on the UI thread through status.postDelayed. Polling ends when the screen
        // is closed, when the model appears (prepare then runs), or when the download stops
        // without a model.
        if (closed) return;
        if (installed(this)) {
            prepare();
        } else if (GigaSpeech.DOWNLOAD.running()) {
            say("Скачиваем модель: " + GigaSpeech.DOWNLOAD.progress() + "%");
            status.postDelayed(this::follow, 500);
        } else {
            note("voice.install_failed");
            say("Не удалось скачать модель. Проверьте связь и попробуйте ещё раз.");
        }
    }

    private void record() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The permission result calls record again from onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE);
            return;
        }
        AudioRecord input;
        try {
            // The minimum buffer is in bytes and is raised to at least 3 200 bytes, which is 1 600
            // 16-bit samples, the most each read asks for. AudioRecord gets four times that.
            int size = Math.max(AudioRecord.getMinBufferSize(GigaSpeech.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3_200);
            input = new AudioRecord(MediaRecorder.AudioSource.MIC, GigaSpeech.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 4);
            // A recorder that failed to initialize is reported like any other microphone failure.
            if (input.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("Микрофон недоступен.");
            input.startRecording();
        } catch (Exception error) {
            failed("voice.mic_failed", error);
            return;
        }
        // Set before the loop is queued, so the loop starts running, and before controls, so stop
        // shows.
        recording = true;
        note("voice.record");
        say("Идёт запись…");
        controls(false, false);
        work.execute(() -> {
            // filled counts the samples in block. Each read asks for at most 1 600 samples, or
            // what is left of the block, so an append always gets exactly PART samples and the
            // block is then reused.
            short[] block = new short[GigaVoiceDraft.PART];
            int filled = 0;
            try {
                while (recording) {
                    int read = input.read(block, filled, Math.min(1_600, block.length - filled));
                    if (read < 0) throw new IOException("Микрофон перестал отвечать.");
                    filled += read;
                    if (filled == block.length) {
                        draft = GigaVoiceDraft.append(this, profile, draft, block, filled);
                        filled = 0;
                    }
                }
                // After stop, the samples left in a partly filled block are appended too.
                if (filled > 0) draft = GigaVoiceDraft.append(this, profile, draft, block, filled);
            } catch (Exception error) {
                // Clears recording so that later controls calls no longer treat the screen as
                // recording.
                recording = false;
                failed("voice.mic_failed", error);
            } finally {
                // The microphone is stopped and released however the loop ends.
                input.stop();
                input.release();
            }
        });
    }

    private void stopRecording() {
        recording = false;
        // Queued behind the recording loop on the same thread, so transcribe sees the final draft.
        work.execute(this::transcribe);
    }

    /** Decodes every phrase of the draft with one decoder; silent phrases are passed over. */
    private void transcribe() {
        GigaVoiceDraft current = draft;
        if (current == null) {
            note("voice.empty");
            say("Запись пустая. Нажмите «Записать».");
            controls(false, true);
            return;
        }
        note("voice.decode");
        say("Распознаём запись…");
        StringBuilder result = new StringBuilder();
        // A one-element array, because the phrase callback can only change a captured value
        // through a reference.
        int[] heard = {0};
        // The decoder is closed after all phrases, or on any failure.
        try (GigaSpeech.Decoder decoder = new GigaSpeech.Decoder(GigaSpeech.directory(this),
                hint.isEmpty() ? null : GigaSpeech.vocabulary(this))) {
            GigaSpeech.phrases(this, profile, current, audio -> {
                // For example, a phrase whose loudest sample is 0.008 is skipped, while one at
                // 0.02 is decoded and counted.
                float peak = 0;
                for (float sample : audio) peak = Math.max(peak, Math.abs(sample));
                if (peak < SILENCE) return;
                heard[0]++;
                String phrase = decoder.decode(audio, hint);
                // Non-empty phrases are joined with single spaces.
                if (!phrase.isEmpty()) result.append(result.length() == 0 ? "" : " ").append(phrase);
            });
        } catch (Exception error) {
            failed("voice.error", error);
            controls(false, true);
            return;
        }
        // No loud phrase means no signal; loud phrases with no text mean the speech was not
        // recognized.
        if (heard[0] == 0) {
            note("voice.no_signal");
            say("Голос не слышен. Проверьте микрофон и запишите ещё раз.");
        } else if (result.length() == 0) {
            note("voice.empty");
            say("Речь не распознана. Запишите ещё раз или напишите текст сами.");
        } else {
            note("voice.ready");
            runOnUiThread(() -> text.setText(result));
            say("Проверьте текст и подтвердите его.");
        }
        controls(false, true);
    }

    private void discard() {
        GigaVoiceDraft current = draft;
        if (current == null) return;
        work.execute(() -> {
            try {
                // Removes the stored draft by its token, then clears the field and the text box.
                GigaVoiceDraft.clear(this, profile, current.token);
                draft = null;
                runOnUiThread(() -> text.setText(""));
                say("Запись удалена.");
            } catch (Exception error) {
                failed("voice.error", error);
            }
            controls(false, true);
        });
    }

    private void confirm() {
        // The text is read on the UI thread; the review is saved on work.
        String value = text.getText().toString().trim();
        GigaVoiceDraft current = draft;
        if (value.isEmpty() || current == null) {
            say("Сначала запишите и распознайте заметку.");
            return;
        }
        work.execute(() -> {
            try {
                current.review(this, profile, value, "", false);
                runOnUiThread(() -> {
                    // MainActivity.onActivityResult returns this text extra to the page as the
                    // voice call's reply.
                    setResult(RESULT_OK, new Intent().putExtra("text", value));
                    finish();
                });
            } catch (Exception error) {
                failed("voice.error", error);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != MICROPHONE) return;
        // When permission is granted, record runs again and now passes the check.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) record();
        else {
            note("voice.mic_denied");
            say("Нет доступа к микрофону. Разрешите его в настройках Android.");
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only a confirmed archive pick is handled; other results do nothing.
        if (code != IMPORT || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri archive = data.getData();
        say("Устанавливаем модель из архива…");
        work.execute(() -> {
            try (InputStream source = getContentResolver().openInputStream(archive)) {
                // Progress percentages are shown as installation proceeds, then prepare runs on
                // the UI thread.
                GigaSpeech.installZip(this, source, percent -> say("Устанавливаем модель: " + percent + "%"));
                runOnUiThread(this::prepare);
            } catch (Exception error) {
                note("voice.install_failed");
                // Any failure shows the same message.
                say("Архив не подошёл: нужны файлы модели GigaAM v3 без папок.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        closed = true;
        // Ends the recording loop, which then appends its remainder and releases the microphone.
        // shutdown lets queued tasks finish but accepts no new ones.
        recording = false;
        note("voice.closed");
        work.shutdown();
        super.onDestroy();
    }
}
