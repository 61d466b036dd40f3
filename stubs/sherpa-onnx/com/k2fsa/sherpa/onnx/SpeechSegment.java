/*
 * Stand-in for the sherpa-onnx Android library: one detected stretch of speech, its first
 * sample's position in the whole stream and its samples.
 */
package com.k2fsa.sherpa.onnx;

public class SpeechSegment {
    private final int start;
    private final float[] samples;

    SpeechSegment(int start, float[] samples) {
        this.start = start;
        this.samples = samples;
    }

    public int getStart() { return start; }
    public float[] getSamples() { return samples; }
}
