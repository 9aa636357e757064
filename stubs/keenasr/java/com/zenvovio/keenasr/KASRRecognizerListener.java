/*
 * Stand-in for the speech engine (see README): the native decoder and the microphone cannot be had
 * here. Only the members that RNKeenAsr calls.
 */
package com.zenvovio.keenasr;

/** Gets the results of each listening session. */
public interface KASRRecognizerListener {
    void onPartialResult(KASRRecognizer recognizer, KASRResult partialResult);

    /** Called once the session has ended. */
    void onFinalResult(KASRRecognizer recognizer, KASRResult finalResult);
}
