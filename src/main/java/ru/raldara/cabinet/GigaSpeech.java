/*
 * Manages an offline Russian speech model: it downloads or imports the model files, splits
 * recorded audio into phrases with a voice activity detector, and turns each phrase into text. The
 * download path is prefetch, then DOWNLOAD, then install, and the import path is installZip. Both
 * write into a staging folder and rename it into place only once every file has passed its size
 * and SHA-256 check, so installed can test sizes alone. Long drafts from GigaVoiceDraft are
 * streamed part by part through the detector, while short ones are joined and cut whole. Decoder
 * wraps one recognizer that is reused across phrases and must be closed.
 */
package ru.raldara.cabinet;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GigaSpeech {

    static final int SAMPLE_RATE = 16_000;

    private static final String MIRROR =
            "https://downloads.example/clients/workspace/android/models/";

    private static final String MODEL = "gigaam-v3-punct-rnnt-2025-12-16";

    private static final String SOURCE =
            "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-transducer-punct-giga"
                    + "-am-v3-russian-2025-12-16/resolve/"
                    + "a6039be7cee829a9044a69ac0ebaf1c191217c97/";

    /**
     * Equals the sum of the five file sizes below, so progress reaches exactly 100 once all files
     * are counted.
     */
    private static final long TOTAL_BYTES = 231_898_272L;

    private static final ModelFile[] FILES = {
        new ModelFile("encoder.int8.onnx", 224_570_820L,
                "369f35a71bf288d3b8e0391fabd8dba5f2314088d440bca474056b7b4b6e66bf"),
        new ModelFile("decoder.onnx", 4_600_132L,
                "38fc7475443ea2a26f63211ca350f73ac50fff824ab7a3876ee2bd610c53bbc4"),
        new ModelFile("joiner.onnx", 2_712_896L,
                "602ff7017a93311aad34df1437c8d7f49911353c13d6eae7a6ee7b041339465c"),
        new ModelFile("tokens.txt", 13_354L,
                "39abae20e692998290c574e606f11a9edef2902a1995463fcff63d1490cf22b7"),
        new ModelFile("LICENSE", 1_070L,
                "f00de6715714c7a63d08639cdbfaa40224eefc407302614bd19f1a8b98c875aa")
    };

    /**
     * A single worker thread, so background installs run one at a time.
     */
    static final GigaModelDownload DOWNLOAD = new GigaModelDownload(
            Executors.newSingleThreadExecutor(),
            SystemClock::elapsedRealtime);

    private GigaSpeech() {
    }

    static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), MODEL);
    }

    /**
     * Checks only presence and exact size, not hashes, because files reach this folder only
     * through activate after verification.
     */
    static boolean installed(Context context) {
        File directory = directory(context);
        for (ModelFile model : FILES) {
            File file = new File(directory, model.name);
            if (!file.isFile() || file.length() != model.size) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns at once when the files are already present; otherwise it hands the install to
     * DOWNLOAD, using the application context so no shorter-lived context is held by the
     * background task.
     */
    static void prefetch(Context context, boolean network) {
        if (installed(context)) {
            return;
        }
        Context app = context.getApplicationContext();
        DOWNLOAD.start(network, progress -> {
            try {
                install(app, progress::accept);
            } catch (Exception error) {
                Log.w("CabinetGigaAM", "Model setup failed", error);
                // Rethrown after logging so DOWNLOAD still sees the failure.
                throw error;
            }
        });
    }

    /**
     * Synchronized on the class, so this method and installZip never share the staging folder at
     * the same time.
     */
    static synchronized void install(Context context, Progress progress)
            throws Exception {
        if (installed(context)) {
            return;
        }
        File staging = staging(context);
        long loaded = 0L;
        for (ModelFile model : FILES) {
            File destination = new File(staging, model.name);
            // Files already verified in staging from an earlier attempt are skipped, so an
            // interrupted install resumes rather than starting over.
            if (!VoiceDownload.verified(destination, model.size, model.sha256)) {
                VoiceDownload.Progress report = report(loaded, progress);
                try {
                    // The mirror is tried first, and only an IOException from it falls back to the
                    // source URL with the same size and hash checks.
                    VoiceDownload.fetch(
                            new URL(MIRROR + MODEL + "/" + model.name),
                            destination, model.size, model.sha256, report);
                } catch (IOException mirrorError) {
                    VoiceDownload.fetch(
                            new URL(SOURCE + model.name + "?download=true"),
                            destination, model.size, model.sha256, report);
                }
            }
            // Skipped files are counted too. For example, after the encoder the value is
            // 224,570,820 × 100 / 231,898,272, which is 96 percent.
            loaded += model.size;
            progress.update((int) (loaded * 100L / TOTAL_BYTES));
        }
        activate(context, staging);
    }

    /**
     * Imports the same five files from a zip stream into staging, rejecting anything else, and
     * activates them only if the archive supplied every file.
     */
    static synchronized void installZip(Context context, InputStream source,
                                        Progress progress) throws Exception {
        if (installed(context)) {
            return;
        }
        if (source == null) {
            throw new IOException("model archive");
        }
        File staging = staging(context);
        Set<String> seen = new HashSet<>();
        long loaded = 0L;
        try (ZipInputStream archive = new ZipInputStream(source)) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                String name = entry.getName();
                // Directory entries and repeated names are refused, so each model file can be
                // written at most once per import.
                if (entry.isDirectory() || !seen.add(name)) {
                    throw new IOException("model archive entry");
                }
                ModelFile target = null;
                // The loop does not stop at the first hit; names are unique in FILES, so at most
                // one entry matches.
                for (ModelFile model : FILES) {
                    if (model.name.equals(name)) {
                        target = model;
                    }
                }
                if (target == null) {
                    throw new IOException("unknown model file");
                }
                // Data goes to a separate ".import" file and is moved onto the final name only
                // after verification, so a bad archive never leaves a half-written file under the
                // real name.
                File part = new File(staging, target.name + ".import");
                try {
                    VoiceDownload.append(archive, part, 0L, target.size,
                            report(loaded, progress));
                    VoiceDownload.verifyAndMove(part, new File(staging, target.name),
                            target.size, target.sha256);
                    // Removes any leftover ".part" file for the same name, so it cannot sit beside
                    // the imported copy.
                    new File(staging, target.name + ".part").delete();
                } finally {
                    part.delete();
                }
                loaded += target.size;
            }
        }
        // Names are unique, limited to FILES, and every size is positive, so the total matches
        // only if all five files arrived.
        if (loaded != TOTAL_BYTES) {
            throw new IOException("incomplete model archive");
        }
        activate(context, staging);
    }

    /**
     * The staging folder lives next to the live folder in no-backup storage and survives failures,
     * which is what allows resuming.
     */
    private static File staging(Context context) throws IOException {
        File staging = new File(context.getNoBackupFilesDir(), MODEL + ".staging");
        if (!staging.isDirectory() && !staging.mkdirs()) {
            throw new IOException("model folder");
        }
        return staging;
    }

    /**
     * Deletes only the known files and then the folder. If the folder holds anything else, the
     * folder delete fails and activation stops with an error.
     */
    private static void activate(Context context, File staging) throws IOException {
        File destination = directory(context);
        if (destination.isDirectory()) {
            for (ModelFile model : FILES) {
                File old = new File(destination, model.name);
                if (old.exists() && !old.delete()) {
                    throw new IOException("old model file");
                }
            }
            if (!destination.delete()) {
                throw new IOException("old model folder");
            }
        }
        // A single rename swaps in the complete set of files, so readers never see a mix of old
        // and new files.
        if (!staging.renameTo(destination)) {
            throw new IOException("model activation");
        }
    }

    /**
     * Turns a byte count within the current file into an overall percentage by adding the bytes
     * already done before this file. Only changed values are reported; previous starts at -1 so
     * the first callback always reports.
     */
    private static VoiceDownload.Progress report(long loaded, Progress progress) {
        return new VoiceDownload.Progress() {
            private int previous = -1;

            @Override
            public void transferred(long bytes) {
                int value = (int) ((loaded + bytes) * 100L / TOTAL_BYTES);
                if (value != previous) {
                    previous = value;
                    progress.update(value);
                }
            }
        };
    }

    /**
     * Opens a recognizer without hints for one decode and releases it at once; for many phrases, a
     * reused Decoder avoids reloading the model.
     */
    static String transcribe(File directory, float[] samples) {
        try (Decoder decoder = new Decoder(directory, null)) {
            return decoder.decode(samples, "");
        }
    }

    /**
     * Copies the bundled vocabulary asset into the cache on every call, replacing any earlier
     * copy, so that Decoder gets a real file path.
     */
    static File vocabulary(Context context) throws IOException {
        File output = new File(context.getCacheDir(), "gigaam-v3-e2e-rnnt.vocab");
        try (InputStream source = context.getAssets().open(
                "speech/gigaam-v3-e2e-rnnt.vocab")) {
            Files.copy(source, output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return output;
    }

    private static final int VAD_WINDOW = 512;

    /**
     * A fresh detector each time, since detector state carries across windows. The durations are
     * in seconds, and speech is forced to split at 20 s, which keeps every phrase shorter than the
     * 26 s ring used in phrases.
     */
    private static Vad detector(Context context) {
        VadModelConfig config = new VadModelConfig();
        config.setSampleRate(SAMPLE_RATE);
        config.setNumThreads(1);
        config.getSileroVadModelConfig().setModel("speech/silero_vad.onnx");
        config.getSileroVadModelConfig().setThreshold(0.4f);
        config.getSileroVadModelConfig().setMinSilenceDuration(0.5f);
        config.getSileroVadModelConfig().setMinSpeechDuration(0.2f);
        config.getSileroVadModelConfig().setWindowSize(VAD_WINDOW);
        config.getSileroVadModelConfig().setMaxSpeechDuration(20.0f);
        return new Vad(context.getAssets(), config);
    }

    /**
     * Feeds the audio to the detector in 512-sample windows, collects every segment including
     * those released by flush, and then pads each one with nearby audio.
     */
    static List<float[]> segments(Context context, float[] audio) {
        Vad vad = detector(context);
        List<SpeechSegment> found = new ArrayList<>();
        try {
            for (int index = 0; index < audio.length; index += VAD_WINDOW) {
                // copyOfRange pads the last window with zeros past the end of the audio, so the
                // detector always gets full windows.
                vad.acceptWaveform(
                        Arrays.copyOfRange(audio, index, index + VAD_WINDOW));
                while (!vad.empty()) {
                    found.add(vad.front());
                    vad.pop();
                }
            }
            // Flush releases a segment that is still open when the audio ends.
            vad.flush();
            while (!vad.empty()) {
                found.add(vad.front());
                vad.pop();
            }
        } finally {
            vad.release();
        }
        // Widen each speech segment with some leading and trailing audio
        // without overlapping the previous one.
        List<float[]> spoken = new ArrayList<>(found.size());
        int collected = 0;
        // Example: a segment starting at 16,000 with 8,000 samples and the next one at 26,000
        // gives a gap of 2,000, so the tail is min(3,200, 1,000) and to is 25,000. The start
        // becomes max(collected, 10,400).
        for (int index = 0; index < found.size(); index++) {
            SpeechSegment item = found.get(index);
            int start = item.getStart();
            int end = start + item.getSamples().length;
            int next = index + 1 < found.size()
                    ? found.get(index + 1).getStart()
                    : audio.length;
            int pre = 5_600;
            int post = 3_200;
            // Using collected as a lower bound keeps the clips from overlapping and from repeating
            // audio already given to an earlier clip.
            int from = Math.max(collected, start - pre);
            int to = Math.min(audio.length,
                    end + Math.min(post, Math.max(0, next - end) / 2));
            if (from < to) {
                spoken.add(Arrays.copyOfRange(audio, from, to));
                collected = to;
            }
        }
        return spoken;
    }

    /**
     * Passes each spoken phrase of a draft to consumer in order. Drafts of at most 23 s (368,000
     * samples), and all legacy drafts, are loaded whole and cut by segments; longer drafts are
     * streamed.
     */
    static void phrases(Context context, String owner, GigaVoiceDraft draft,
                        PhraseConsumer consumer) throws Exception {
        if (draft.legacy || draft.length <= 23 * SAMPLE_RATE) {
            float[] whole = draft.legacy
                    ? draft.read(context, owner, 0)
                    : new float[draft.length];
            if (!draft.legacy) {
                int position = 0;
                for (int index = 0; index < draft.parts; index++) {
                    float[] part = draft.read(context, owner, index);
                    System.arraycopy(part, 0, whole, position, part.length);
                    position += part.length;
                }
            }
            List<float[]> parts = segments(context, whole);
            // When nothing is detected, a short recording is still passed on whole, so quiet
            // speech is not lost; a longer one with no speech yields nothing.
            if (parts.isEmpty() && whole.length <= 23 * SAMPLE_RATE) {
                consumer.accept(whole);
            }
            for (float[] part : parts) {
                consumer.accept(part);
            }
            return;
        }
        // Long recordings are streamed through the VAD, keeping recent audio
        // in a ring buffer to cut the detected phrases from.
        Vad vad = detector(context);
        // Holds the last 26 s (416,000 samples) of audio, enough to cut any detected segment
        // together with its lead-in.
        float[] ring = new float[26 * SAMPLE_RATE];
        // Collects samples across part boundaries until a full detector window is ready.
        float[] pending = new float[VAD_WINDOW];
        int pendingLength = 0;
        int written = 0;
        int released = 0;
        try {
            for (int index = 0; index < draft.parts; index++) {
                float[] part = draft.read(context, owner, index);
                int position = 0;
                while (position < part.length) {
                    int copy = Math.min(
                            VAD_WINDOW - pendingLength, part.length - position);
                    System.arraycopy(part, position, pending, pendingLength, copy);
                    // Each sample goes into the ring at its absolute position modulo the ring
                    // length, so written is the absolute index where the next sample will go.
                    for (int offset = 0; offset < copy; offset++) {
                        ring[(written + offset) % ring.length] =
                                part[position + offset];
                    }
                    written += copy;
                    pendingLength += copy;
                    position += copy;
                    if (pendingLength == VAD_WINDOW) {
                        vad.acceptWaveform(pending);
                        released = emitSpeech(vad, ring, written, released,
                                consumer);
                        pendingLength = 0;
                    }
                }
            }
            // The final partial window is zero-padded, since the detector is always given full
            // windows.
            if (pendingLength > 0) {
                Arrays.fill(pending, pendingLength, VAD_WINDOW, 0f);
                vad.acceptWaveform(pending);
            }
            vad.flush();
            emitSpeech(vad, ring, written, released, consumer);
        } finally {
            vad.release();
        }
    }

    /**
     * Cuts every ready segment out of the ring with 5,600 samples of lead-in and 3,200 of tail,
     * clipped at what is written so far. It returns the new released position so later phrases
     * never repeat audio.
     */
    private static int emitSpeech(Vad vad, float[] ring, int written,
                                  int released, PhraseConsumer consumer)
            throws Exception {
        while (!vad.empty()) {
            SpeechSegment item = vad.front();
            int start = item.getStart();
            // written minus ring.length is the oldest sample not yet overwritten, so the clip
            // never reads stale ring data.
            int from = Math.max(released,
                    Math.max(written - ring.length, start - 5_600));
            int to = Math.min(written, start + item.getSamples().length + 3_200);
            if (to > from) {
                float[] audio = new float[to - from];
                for (int index = 0; index < audio.length; index++) {
                    audio[index] = ring[(from + index) % ring.length];
                }
                consumer.accept(audio);
                released = to;
            }
            vad.pop();
        }
        return released;
    }

    interface PhraseConsumer {
        void accept(float[] audio) throws Exception;
    }

    interface Progress {
        void update(int percent);
    }

    private static final class ModelFile {
        final String name;
        final long size;
        final String sha256;

        ModelFile(String name, long size, String sha256) {
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * Builds a transducer recognizer from the installed files. Hint support, meaning beam search
     * with hotwords, is enabled only when a vocabulary file is given.
     */
    static final class Decoder implements AutoCloseable {
        private final OfflineRecognizer recognizer;
        private final boolean usesHints;

        Decoder(File directory, File vocabulary) {
            OfflineRecognizerConfig config = new OfflineRecognizerConfig();
            config.getFeatConfig().setSampleRate(SAMPLE_RATE);
            config.getFeatConfig().setFeatureDim(64);
            config.getModelConfig().setNumThreads(2);
            config.getModelConfig().setModelType("nemo_transducer");
            config.getModelConfig().setTokens(
                    new File(directory, "tokens.txt").getAbsolutePath());
            config.getModelConfig().getTransducer().setEncoder(
                    new File(directory, "encoder.int8.onnx").getAbsolutePath());
            config.getModelConfig().getTransducer().setDecoder(
                    new File(directory, "decoder.onnx").getAbsolutePath());
            config.getModelConfig().getTransducer().setJoiner(
                    new File(directory, "joiner.onnx").getAbsolutePath());
            usesHints = vocabulary != null;
            if (usesHints) {
                config.getModelConfig().setModelingUnit("bpe");
                config.getModelConfig().setBpeVocab(vocabulary.getAbsolutePath());
                config.setDecodingMethod("modified_beam_search");
                config.setMaxActivePaths(3);
                config.setHotwordsScore(0.9f);
            }
            recognizer = new OfflineRecognizer(null, config);
        }

        /**
         * A hint is used only if the decoder was built with a vocabulary and the hint is
         * non-empty; otherwise a plain stream is decoded. Samples are expected at 16 kHz in the
         * range -1 to 1.
         */
        String decode(float[] samples, String hint) {
            OfflineStream stream = usesHints && !hint.isEmpty()
                    ? recognizer.createStream(hint)
                    : recognizer.createStream();
            try {
                stream.acceptWaveform(samples, SAMPLE_RATE);
                recognizer.decode(stream);
                return recognizer.getResult(stream).getText().trim();
            } finally {
                stream.release();
            }
        }

        @Override
        public void close() {
            recognizer.release();
        }
    }
}
