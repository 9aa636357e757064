/*
 * Checked exception for KeenASR wrapper failures; its two constants are the messages used when
 * recognizer setup or decoding graph creation fails.
 */
package com.jalralor.speechrecognition.keenasr.exceptions;

public class RNKeenAsrException extends Exception{

  public static final String INIT_EXCEPTION_MESSAGE = "Unable to initialize Keen ASR Wrapper.";
  public static final String INIT_LANGUAGE_MODEL_EXCEPTION_MESSAGE = "Unable to initialize language model.";

  public RNKeenAsrException(String message) {
    super(message);
  }

  public RNKeenAsrException(String message, Throwable t) {
    super(message, t);
  }
}
