/*
 * React Native bridge module, reached from JavaScript as RNKeenAsr, that forwards
 * speech-recognition calls to one KeenAsrWrapper and settles each call's Promise. init has to
 * succeed first. It builds the wrapper against the current activity and registers this module as
 * its listener. If no activity exists yet, it retries itself after 50 ms on a timer thread. init,
 * initializeLanguageModel and startListening first make sure RECORD_AUDIO is granted, ask the user
 * if it is not, and reject when the user refuses. Recognition results come back through onResult
 * and go to JavaScript as "Utterance" device events.
 */
package com.jalralor.speechrecognition.keenasr;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.jalralor.speechrecognition.keenasr.exceptions.RNKeenAsrException;
import com.jalralor.speechrecognition.keenasr.permissions.PermissionsRequestCallback;
import com.jalralor.speechrecognition.keenasr.permissions.PermissionsUtils;
import com.jalralor.speechrecognition.keenasr.wrapper.KeenAsrWrapper;
import com.jalralor.speechrecognition.keenasr.wrapper.KeenAsrWrapperListener;
import com.jalralor.speechrecognition.keenasr.wrapper.events.ResultEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

public class RNKeenAsrModule extends ReactContextBaseJavaModule implements KeenAsrWrapperListener {

    /**
     * Log tag shared by every message this module writes.
     */
    static final String TAG = "KeenAsrModule";

    /**
     * Set to this at the start of each init call; the permission callback in init registers this
     * reference as the wrapper's listener.
     */
    private static RNKeenAsrModule instance;

    private final ReactApplicationContext reactContext;

    /**
     * Created by init the first time and set back to null if its init throws. The other bridge
     * methods call into it without a null check, so it must exist before they run.
     */
    private KeenAsrWrapper keenAsrWrapper;

    public RNKeenAsrModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void init(final String acousticModel, final boolean echoCancellation, final boolean useVad, final Promise promise) {
        Log.i(TAG, "KeenAsrModule init()");

        instance = this;

        // Read once per call. A retry calls init again, so it reads the activity afresh instead of
        // reusing this captured value.
        final Activity activity = getCurrentActivity();

        // When RECORD_AUDIO is missing, setup happens only inside the callback, after the user
        // grants it; when already granted, the else branch below does the same setup straight
        // away.
        if (!PermissionsUtils.isPermissionGranted(getReactApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            PermissionsUtils.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionsRequestCallback() { @Override
            public void granted(boolean granted) {
                if (granted) {
                    // The permission was granted, but the activity read at the start of this call
                    // was null, so the whole init is tried again in 50 ms.
                    if (activity == null) {
                        Log.i(TAG, "Current activity is null, attempt Keen ASR Module re-initialize in 50 milliseconds ...");
                        // Each retry gets a new Timer, and run cancels it so its thread ends after
                        // one attempt. The retried init runs on that timer thread and settles the
                        // same promise, repeating every 50 ms until an activity exists.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                init(acousticModel, echoCancellation, useVad, promise);
                            }
                        }, 50);
                    } else {
                        Log.i(TAG, "Initializing Keen ASR Module");
                        // A repeated init keeps the existing wrapper and its listener and only
                        // points it at the new activity, so the module is not added as a listener
                        // twice.
                        if (keenAsrWrapper == null) {
                            Log.i(TAG, "Keen ASR wrapper is null, initialize ...");
                            keenAsrWrapper = new KeenAsrWrapper(activity);
                            try {
                                keenAsrWrapper.init();
                                keenAsrWrapper.addListener(instance);
                                promise.resolve("");
                            } catch (RNKeenAsrException exception) {
                                Log.e(TAG, exception.getMessage(), exception);
                                // Clearing the field lets a later init build a new wrapper instead
                                // of keeping the one whose init failed.
                                keenAsrWrapper = null;
                                promise.reject(exception);
                            }
                        } else {
                            Log.i(TAG, "Keen ASR wrapper is not null, update activity reference.");
                            keenAsrWrapper.setActivity(activity);
                            promise.resolve("");
                        }
                    }
                } else {
                    promise.reject(new Exception("Record audio permission denied."));
                }
            }
            });
        }

        else {
            // Same setup as in the permission callback, but run on the calling thread, and it
            // registers this directly instead of the static instance.
            if (activity == null) {
                Log.i(TAG, "Current activity is null, attempt Keen ASR Module re-initialize in 50 milliseconds ...");
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        init(acousticModel, echoCancellation, useVad, promise);
                    }
                }, 50);
            } else {
                Log.i(TAG, "Initializing Keen ASR Module");
                if (keenAsrWrapper == null) {
                    Log.i(TAG, "Keen ASR wrapper is null, initialize ...");
                    keenAsrWrapper = new KeenAsrWrapper(activity);
                    try {
                        keenAsrWrapper.init();
                        keenAsrWrapper.addListener(this);
                        promise.resolve("");
                    } catch (RNKeenAsrException exception) {
                        Log.e(TAG, exception.getMessage(), exception);
                        keenAsrWrapper = null;
                        promise.reject(exception);
                    }
                } else {
                    Log.i(TAG, "Keen ASR wrapper is not null, update activity reference.");
                    keenAsrWrapper.setActivity(activity);
                    promise.resolve("");
                }
            }
        }
    }

    @ReactMethod
    public void initializeLanguageModel(String languageModelId, ReadableArray wordsArray, final Promise promise) {
        // Copies the JavaScript string list into a Java array before any permission prompt; for
        // example, ["yes", "no"] becomes a String[] of length 2.
        final String[] words = new String[wordsArray.size()];

        for (int i = 0; i < wordsArray.size(); i++) {
            words[i] = wordsArray.getString(i);
        }

        if (!PermissionsUtils.isPermissionGranted(getReactApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            // The callback reads keenAsrWrapper only when the user answers, so it uses whatever
            // wrapper the field holds at that moment.
            PermissionsUtils.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.RECORD_AUDIO},  new PermissionsRequestCallback() {
            @Override
            public void granted(boolean granted) {
                if (granted) {
                    try {
                        keenAsrWrapper.initializeLanguageModel(languageModelId, words);
                        promise.resolve( "");
                    } catch (RNKeenAsrException exception) {
                        promise.reject(exception);
                    }
                } else {
                    promise.reject(new Exception("Record audio permission denied."));
                }
            }
            });
        }

        else {
            try {
                keenAsrWrapper.initializeLanguageModel(languageModelId, words);
                promise.resolve("");
            } catch (RNKeenAsrException exception) {
                promise.reject(exception);
            }
        }
    }

    @ReactMethod
    public void startListening(final String dgName, final Promise promise) {
        // Captures the wrapper now, so the permission callback uses this wrapper even if the field
        // changes while the user is being asked; the already-granted branch reads the field
        // directly.
        final KeenAsrWrapper wrapperForCallback = this.keenAsrWrapper;

        if (!PermissionsUtils.isPermissionGranted(getReactApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            PermissionsUtils.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.RECORD_AUDIO},  new PermissionsRequestCallback() {
            @Override
            public void granted(boolean granted) {
                if (granted) {
                    try {
                        wrapperForCallback.startListening(dgName);
                        promise.resolve("");
                    } catch (RNKeenAsrException exception) {
                        promise.reject(exception);
                    }
                } else {
                    promise.reject(new Exception("Record audio permission denied."));
                }
            }
            });
        }

        else {
            try {
                keenAsrWrapper.startListening(dgName);
                promise.resolve("");
            } catch (RNKeenAsrException exception) {
                promise.reject(exception);
            }
        }
    }

    @ReactMethod
    public void stopListening(final Promise promise) {
        // Like the wrapper calls below that lack a try block, the promise is resolved only if the
        // call returns normally, and it relies on init having set keenAsrWrapper.
        keenAsrWrapper.stopListening();
        promise.resolve("");
    }

    @ReactMethod
    public void resumeRecognition(final Promise promise) {
        Log.i(TAG, "Resume recognition");
        keenAsrWrapper.resumeRecognition();
        promise.resolve("");
    }

    @ReactMethod
    public void suspendRecognition(final Promise promise) {
        Log.i(TAG, "Suspend recognition");
        keenAsrWrapper.suspendRecognition();
        promise.resolve("");
    }

    @ReactMethod
    public void setVadThreshold(final  Float value, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void setAudioMode(final String audioMode, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void recycleListening(final Promise promise)
    {
        // Failures from the wrapper are logged under TAG and handed to JavaScript as the rejection
        // reason.
        try {
            keenAsrWrapper.recycleListening();
            promise.resolve("");
        }
        catch (RNKeenAsrException exception)
        {
            Log.e(TAG, exception.getMessage(), exception);
            promise.reject(exception);
        }
    }

    @ReactMethod
    public void setSecondsOfSilenceToDetect(final  Float seconds, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void setAggressive(final  Boolean aggressive, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void setBluetoothCompatibility(final  Integer compat, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void setBluetoothCompatibility2(final  boolean disablePreferredBufferSize, final  boolean disablePreferredSampleRate, final  boolean disablePreferredChannelNumber, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void setAcousticModel(final  String acousticModel, final Promise promise)
    {
        promise.resolve("");
    }

    @ReactMethod
    public void setEchoCancellation(final  boolean echoCancellation, final Promise promise)
    {
        try {
            // Uses the same log-and-reject handling as recycleListening.
            keenAsrWrapper.setEchoCancellation(echoCancellation);
            promise.resolve("");
        }
        catch (RNKeenAsrException exception)
        {
            Log.e(TAG, exception.getMessage(), exception);
            promise.reject(exception);
        }
    }

    @ReactMethod
    public void isEchoCancellationAvailable(final Promise promise)
    {
        // Resolves with the wrapper's own result, not a fixed value, so JavaScript receives the
        // availability answer directly.
        promise.resolve(keenAsrWrapper.isEchoCancellationAvailable());
    }

    @ReactMethod
    public void deactivateAudioStack(final  Promise promise)
    {
        // Called outside a try block, so anything thrown here escapes before the promise is
        // settled.
        keenAsrWrapper.deactivateAudioStack();
        promise.resolve("");
    }

    @ReactMethod
    public void activateAudioStack(final Promise promise)
    {
        keenAsrWrapper.activateAudioStack();
        promise.resolve("");
    }

    /**
     * Called by the wrapper for each recognition result, after init has registered the module. For
     * example, text "hello" with confidence 0.9 is sent as {"utterance": {"cleanText": "hello",
     * "confidence": 0.9}}.
     */
    @Override
    public void onResult(ResultEvent event) {
        Log.i(TAG, "Sending result event to react");
        WritableMap params = Arguments.createMap();
        WritableMap utterance = Arguments.createMap();
        utterance.putString("cleanText", event.getText());
        utterance.putDouble("confidence", event.getConfidence());
        params.putMap("utterance", utterance);
        // Sent through RCTDeviceEventEmitter, so JavaScript gets results by listening for the
        // "Utterance" event name, not through any promise.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("Utterance", params);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module in NativeModules.
        return "RNKeenAsr";
    }
}
