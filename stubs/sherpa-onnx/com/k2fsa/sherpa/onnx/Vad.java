/*
 * Stand-in for the sherpa-onnx Android library's voice activity detector. It needs the model
 * asset to exist, as the real one does, but judges each window by its energy instead of running
 * the model: a window is speech when min(1, 10 * RMS) reaches the threshold. Speech ends after the
 * minimum silence, is kept only when it lasts the minimum speech, and is cut at the maximum speech.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Samples are gathered into windows of the configured size. Step takes each full window, advances
 * the running sample count and keeps the window in a buffer whose first sample sits at
 * bufferStart, then opens or closes the current segment. Close copies a segment out of that buffer
 * into the ready queue, which empty, front and pop read. Flush runs any partial last window and
 * closes a segment still open.
 */
public class Vad {
    private final int window;
    private final float threshold;
    private final int minSilence;
    private final int minSpeech;
    private final int maxSpeech;
    private final ArrayDeque<SpeechSegment> ready = new ArrayDeque<>();
    private float[] pending;
    private int pendingLength;
    /** Samples kept from bufferStart on, enough to cut the open segment. */
    private float[] buffer = new float[0];
    private int bufferLength;
    private int bufferStart;
    private int processed;
    private boolean triggered;
    private int speechStart;
    private int silenceStart = -1;

    public Vad(AssetManager assets, VadModelConfig config) {
        VadModelConfig.SileroVadModelConfig silero = config.getSileroVadModelConfig();
        try (InputStream model = assets.open(silero.model)) {
            if (model.read() < 0) throw new IllegalArgumentException("Empty VAD model");
        } catch (IOException missing) {
            throw new IllegalArgumentException("VAD model not found: " + silero.model, missing);
        }
        window = silero.windowSize;
        threshold = silero.threshold;
        minSilence = Math.round(silero.minSilenceDuration * config.sampleRate);
        minSpeech = Math.round(silero.minSpeechDuration * config.sampleRate);
        maxSpeech = Math.round(silero.maxSpeechDuration * config.sampleRate);
        pending = new float[window];
    }

    public void acceptWaveform(float[] samples) {
        for (float sample : samples) {
            pending[pendingLength++] = sample;
            if (pendingLength == window) {
                step(pending);
                pendingLength = 0;
            }
        }
    }

    private void step(float[] samples) {
        int position = processed;
        keep(samples);
        processed += samples.length;
        double energy = 0;
        for (float sample : samples) energy += sample * sample;
        boolean speech = Math.min(1.0, 10 * Math.sqrt(energy / samples.length)) >= threshold;
        if (speech) {
            if (!triggered) {
                triggered = true;
                speechStart = position;
            }
            silenceStart = -1;
        } else if (triggered) {
            if (silenceStart < 0) silenceStart = position;
            if (processed - silenceStart >= minSilence) close(silenceStart);
        }
        if (triggered && processed - speechStart >= maxSpeech) close(processed);
        if (!triggered) drop(processed);
    }

    private void keep(float[] samples) {
        if (bufferLength + samples.length > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, bufferLength + samples.length));
        System.arraycopy(samples, 0, buffer, bufferLength, samples.length);
        bufferLength += samples.length;
    }

    private void drop(int from) {
        bufferLength = 0;
        bufferStart = from;
    }

    private void close(int end) {
        if (end - speechStart >= minSpeech)
            ready.add(new SpeechSegment(speechStart, Arrays.copyOfRange(buffer,
                    speechStart - bufferStart, end - bufferStart)));
        triggered = false;
        silenceStart = -1;
    }

    public void flush() {
        if (pendingLength > 0) {
            step(Arrays.copyOf(pending, pendingLength));
            pendingLength = 0;
        }
        if (triggered) close(silenceStart < 0 ? processed : silenceStart);
    }

    public boolean empty() { return ready.isEmpty(); }
    public SpeechSegment front() { return ready.peek(); }
    public void pop() { ready.poll(); }
    public void release() { ready.clear(); buffer = new float[0]; bufferLength = 0; }
}
