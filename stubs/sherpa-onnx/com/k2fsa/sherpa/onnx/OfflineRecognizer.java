/*
 * Stand-in for the sherpa-onnx Android library's offline recognizer; a speech model engine is not
 * rebuilt here. It refuses model files that are missing, as the real one does, and its "text" is
 * computed from the samples it was given: the phrase's length in seconds, followed by the hotwords
 * when beam search with hotwords was asked for.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Locale;

public class OfflineRecognizer {
    private final OfflineRecognizerConfig config;

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        OfflineRecognizerConfig.OfflineModelConfig model = config.getModelConfig();
        OfflineRecognizerConfig.OfflineTransducerModelConfig parts = model.getTransducer();
        for (String path : new String[]{model.tokens, parts.encoder, parts.decoder, parts.joiner})
            if (!new File(path).isFile()) throw new IllegalArgumentException("Model file not found: " + path);
        if (!model.bpeVocab.isEmpty() && !new File(model.bpeVocab).isFile())
            throw new IllegalArgumentException("BPE vocabulary not found: " + model.bpeVocab);
        this.config = config;
    }

    public OfflineStream createStream() { return new OfflineStream(""); }

    public OfflineStream createStream(String hotwords) { return new OfflineStream(hotwords); }

    public void decode(OfflineStream stream) {
        if (stream.samples.length > 0 && stream.sampleRate != config.getFeatConfig().sampleRate)
            throw new IllegalArgumentException("Unexpected sample rate " + stream.sampleRate);
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        float seconds = stream.samples.length / (float) config.getFeatConfig().sampleRate;
        String text = String.format(Locale.ROOT, "фраза %.1f с", seconds);
        if ("modified_beam_search".equals(config.decodingMethod) && !stream.hotwords.isEmpty())
            text += " " + stream.hotwords;
        return new OfflineRecognizerResult(text);
    }

    public void release() {}

    public static class OfflineRecognizerResult {
        private final String text;

        OfflineRecognizerResult(String text) { this.text = text; }

        public String getText() { return text; }
    }
}
