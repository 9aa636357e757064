/*
 * Receives each final recognition result that KeenAsrWrapper sends out.
 */
package com.jalralor.speechrecognition.keenasr.wrapper;

import com.jalralor.speechrecognition.keenasr.wrapper.events.ResultEvent;

public interface KeenAsrWrapperListener {
    void onResult(ResultEvent resultEvent);
}
