/*
 * Stand-in for the speech engine (see README): the native decoder and the microphone cannot be had
 * here. Only the members that RNKeenAsr calls.
 */
package com.zenvovio.keenasr;

/** Told when an utterance starts with the decoding graph's trigger phrase. */
public interface KASRRecognizerTriggerPhraseListener {
    void onTriggerPhrase(KASRRecognizer recognizer);
}
