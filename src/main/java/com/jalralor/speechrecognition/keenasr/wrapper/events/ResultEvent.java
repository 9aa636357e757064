/*
 * An immutable value handed to the wrapper's listeners: both fields are final, set once in the
 * constructor and only read afterwards.
 */
package com.jalralor.speechrecognition.keenasr.wrapper.events;

/**
 * One final recognition result: the clean text and the recognizer's confidence in it.
 */
public class ResultEvent {
    private final String text;
    private final double confidence;

    public ResultEvent(String text, double confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public double getConfidence() {
        return confidence;
    }
}
