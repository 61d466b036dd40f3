/*
 * Stand-in for the sherpa-onnx Android library (not served by the registry here): the voice
 * activity detector's settings, with only the members the app sets.
 */
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    int sampleRate = 16000;
    int numThreads = 1;
    private final SileroVadModelConfig silero = new SileroVadModelConfig();

    public void setSampleRate(int value) { sampleRate = value; }
    public void setNumThreads(int value) { numThreads = value; }
    public SileroVadModelConfig getSileroVadModelConfig() { return silero; }

    public static class SileroVadModelConfig {
        String model = "";
        float threshold = 0.5f;
        float minSilenceDuration = 0.25f;
        float minSpeechDuration = 0.25f;
        int windowSize = 512;
        float maxSpeechDuration = 5.0f;

        public void setModel(String value) { model = value; }
        public void setThreshold(float value) { threshold = value; }
        public void setMinSilenceDuration(float value) { minSilenceDuration = value; }
        public void setMinSpeechDuration(float value) { minSpeechDuration = value; }
        public void setWindowSize(int value) { windowSize = value; }
        public void setMaxSpeechDuration(float value) { maxSpeechDuration = value; }
    }
}
