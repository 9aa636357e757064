/*
 * Stand-in for the speech engine (see README): the native decoder and the microphone cannot be had
 * here. Only the members that RNKeenAsr calls.
 */
package com.zenvovio.keenasr;

/** A recognition result: the recognized words and the confidence in them. */
public class KASRResult {
    private final String cleanText;
    private final double confidence;

    KASRResult(String cleanText, double confidence) {
        this.cleanText = cleanText;
        this.confidence = confidence;
    }

    public String getCleanText() {
        return cleanText;
    }

    public double getConfidence() {
        return confidence;
    }
}
