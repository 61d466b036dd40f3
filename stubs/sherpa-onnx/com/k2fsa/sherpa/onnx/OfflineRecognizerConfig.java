/*
 * Stand-in for the sherpa-onnx Android library: the offline recognizer's settings, with only the
 * members the app sets.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Nested settings objects are created once and their getters return them for setting in place. The
 * stub recognizer reads the package-private fields directly, and the setters store values without
 * any checks.
 */
public class OfflineRecognizerConfig {
    private final FeatureConfig featConfig = new FeatureConfig();
    private final OfflineModelConfig modelConfig = new OfflineModelConfig();
    String decodingMethod = "greedy_search";
    int maxActivePaths = 4;
    float hotwordsScore = 1.5f;

    public FeatureConfig getFeatConfig() { return featConfig; }
    public OfflineModelConfig getModelConfig() { return modelConfig; }
    public void setDecodingMethod(String value) { decodingMethod = value; }
    public void setMaxActivePaths(int value) { maxActivePaths = value; }
    public void setHotwordsScore(float value) { hotwordsScore = value; }

    public static class FeatureConfig {
        int sampleRate = 16000;
        int featureDim = 80;

        public void setSampleRate(int value) { sampleRate = value; }
        public void setFeatureDim(int value) { featureDim = value; }
    }

    public static class OfflineModelConfig {
        private final OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
        int numThreads = 1;
        String modelType = "";
        String tokens = "";
        String modelingUnit = "";
        String bpeVocab = "";

        public OfflineTransducerModelConfig getTransducer() { return transducer; }
        public void setNumThreads(int value) { numThreads = value; }
        public void setModelType(String value) { modelType = value; }
        public void setTokens(String value) { tokens = value; }
        public void setModelingUnit(String value) { modelingUnit = value; }
        public void setBpeVocab(String value) { bpeVocab = value; }
    }

    public static class OfflineTransducerModelConfig {
        String encoder = "";
        String decoder = "";
        String joiner = "";

        public void setEncoder(String value) { encoder = value; }
        public void setDecoder(String value) { decoder = value; }
        public void setJoiner(String value) { joiner = value; }
    }
}
