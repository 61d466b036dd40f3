/*
 * Stand-in for the sherpa-onnx Android library: the audio handed to one recognition, with the
 * hotwords it was opened with.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public class OfflineStream {
    final String hotwords;
    float[] samples = new float[0];
    int sampleRate;

    OfflineStream(String hotwords) { this.hotwords = hotwords; }

    public void acceptWaveform(float[] values, int rate) {
        int start = samples.length;
        samples = Arrays.copyOf(samples, start + values.length);
        System.arraycopy(values, 0, samples, start, values.length);
        sampleRate = rate;
    }

    public void release() { samples = new float[0]; }
}
