/*
 * Drives the shared KeenASR recognizer: it installs an acoustic model bundle, builds named
 * decoding graphs from phrase lists, and keeps listening on one graph at a time. Callers run init
 * first. It copies the bundle into the app data directory, starts the shared recognizer there,
 * registers this object as its listener and sets voice-activity timeouts. After that,
 * initializeLanguageModel builds a graph and startListening turns it on. All start, stop and
 * restart paths share the listening flag and dgName. On each final result the wrapper restarts
 * listening on the same graph, then passes the text and confidence to registered listeners.
 */
package com.jalralor.speechrecognition.keenasr.wrapper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jalralor.speechrecognition.keenasr.exceptions.RNKeenAsrException;
import com.jalralor.speechrecognition.keenasr.wrapper.events.ResultEvent;
import com.zenvovio.keenasr.KASRBundle;
import com.zenvovio.keenasr.KASRDecodingGraph;
import com.zenvovio.keenasr.KASRRecognizer;
import com.zenvovio.keenasr.KASRRecognizerListener;
import com.zenvovio.keenasr.KASRRecognizerTriggerPhraseListener;
import com.zenvovio.keenasr.KASRResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeenAsrWrapper implements KASRRecognizerListener, KASRRecognizerTriggerPhraseListener {
    protected static final String TAG = KeenAsrWrapper.class.getSimpleName();
    /**
     * Name of the graph last passed to startListening; every restart path listens on it again.
     */
    private String dgName;
    /**
     * True between a successful start and the next stop, and used to decide whether to restart
     * after a config change.
     */
    private boolean listening = false;
    private List<KeenAsrWrapperListener> listeners = new ArrayList<>();
    private boolean initialized = false;
    /**
     * Tracks bundles this instance has copied; a model is present only after a fully successful
     * install, so a failed install is tried again on the next call.
     */
    private Map<String, Boolean> installedAsrBundles = new HashMap<>();
    private boolean echoCancellation = false;

    private String acousticModel = "aspireQT16kHz-nnet3chain-en-us";
    // Held weakly to avoid leaking the Activity
    private WeakReference<Activity> activity;

    public KeenAsrWrapper(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Sets the debug log level before the recognizer is created, then does the real setup.
     */
    public void init() throws RNKeenAsrException {
        Log.i(TAG, "Initializing KeenASR recognizer");
        KASRRecognizer.KASRRecognizerLogLevel logLevel = KASRRecognizer.KASRRecognizerLogLevel.KASRRecognizerLogLevelDebug;
        KASRRecognizer.setLogLevel(logLevel);
        initInternal();
    }

    public void initInternal() throws RNKeenAsrException {
        // The activity must still be alive; a collected weak reference makes get() return null
        // here.
        Context context = this.activity.get().getApplicationContext();

        // Install the ASR bundle in the app data directory
        installAsrBundle(acousticModel, context);
        // This path matches where installAsrBundle copied the files, e.g.
        // dataDir/aspireQT16kHz-nnet3chain-en-us/decode.conf for the default model.
        String dataDir = this.activity.get().getApplicationInfo().dataDir;
        String asrBundlePath = dataDir + "/" + acousticModel;

        Log.i(TAG, "*** Application Context: " + this.activity.get().getApplicationContext());
        Log.i(TAG, "Initializing with bundle at path: " + asrBundlePath);
        KASRRecognizer.initWithASRBundleAtPath(asrBundlePath, this.activity.get().getApplicationContext());
        // A null shared instance means the init call above failed, and that is reported as an init
        // exception.
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        if (recognizer == null) {
            Log.e(TAG, "Recognizer wasn't initialized properly");
            throw new RNKeenAsrException(RNKeenAsrException.INIT_EXCEPTION_MESSAGE);
        }
        Log.i(TAG, "Adding listener");
        //Specify listener to obtain partial/final results and/or trigger phrase occurrences
        recognizer.addListener(this);

        // VAD parameters
        float VADTimeoutEndSilenceForGoodMatch = 0.3f;
        // End-of-speech silence is 0.3 for both good and any matches, and an utterance is cut off
        // at 20 or after 5 without speech.
        recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForGoodMatch, VADTimeoutEndSilenceForGoodMatch);
        float VADTimeoutEndSilenceForAnyMatch = 0.3f;
        recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch, VADTimeoutEndSilenceForAnyMatch);

        float VADTimeoutMaxDuration = 20.0f;
        recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutMaxDuration, VADTimeoutMaxDuration);
        float VADTimeoutForNoSpeech = 5.0f;
        recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutForNoSpeech, VADTimeoutForNoSpeech);

        recognizer.setCreateAudioRecordings(true);


        // Set only after every step above succeeded, so any throw leaves it false.
        initialized = true;
    }
    private void installAsrBundle(String acousticModel, Context context) throws RNKeenAsrException {
        // A missing map entry means not yet installed by this instance.
        Boolean installed = installedAsrBundles.get(acousticModel);
        if(installed == null) {
            Log.e(TAG, "Installing ASR bundle for acoustic model " + acousticModel);
            KASRBundle bundle = new KASRBundle(context);

            // Install the ASR bundle in the app data directory
            // (once per acoustic model)
            ArrayList<String> assets = new ArrayList<>();
            assets.add(acousticModel + "/decode.conf");
            assets.add(acousticModel + "/final.dubm");
            assets.add(acousticModel + "/final.ie");
            assets.add(acousticModel + "/final.mat");
            assets.add(acousticModel + "/final.mdl");
            assets.add(acousticModel + "/global_cmvn.stats");
            assets.add(acousticModel + "/ivector_extractor.conf");
            assets.add(acousticModel + "/mfcc.conf");
            assets.add(acousticModel + "/online_cmvn.conf");
            assets.add(acousticModel + "/splice.conf");
            assets.add(acousticModel + "/splice_opts");
            assets.add(acousticModel + "/wordBoundaries.int");
            assets.add(acousticModel + "/words.txt");
            assets.add(acousticModel + "/lang/lexicon.txt");
            assets.add(acousticModel + "/lang/phones.txt");
            assets.add(acousticModel + "/lang/tree");

            // The files are copied in list order; the first file that fails throws and stops the
            // copy, and files already copied stay in the data directory.
            String dataDir = this.activity.get().getApplicationInfo().dataDir;
            try {
                bundle.installASRBundle(assets, dataDir);
                installedAsrBundles.put(acousticModel, true);
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when installing ASR bundle" + e);
                throw new RNKeenAsrException(RNKeenAsrException.INIT_EXCEPTION_MESSAGE, e);
            }
        } else {
            Log.e(TAG, "ASR bundle for acoustic model " + acousticModel + " already installed");
        }
    }

    /**
     * The graph is saved under dgName; the restart below listens again on the stored dgName, so a
     * new graph becomes active only when that name is later passed to startListening, or when it
     * matches the stored name.
     */
    public synchronized void initializeLanguageModel(String dgName, String[] words) throws RNKeenAsrException {
        Log.i(TAG, "Initialize language model: " + dgName);

        // Read before the graph is built, so a failed build throws without touching the current
        // listening session.
        boolean shouldListen = listening;
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

        // Returns false when the recognizer is null (init not done) or has no context; an existing
        // graph with the same name and bundle is deleted before it is built again.
        if (!KASRDecodingGraph.createDecodingGraphFromSentences(words, recognizer, dgName)) {
            throw new RNKeenAsrException(RNKeenAsrException.INIT_LANGUAGE_MODEL_EXCEPTION_MESSAGE);
        }

        if(shouldListen) {
            stopListening();
            startListening(this.dgName);
        }
    }

    public synchronized void startListening(String dgName) throws RNKeenAsrException {
        Log.i(TAG, "Start listening: " + dgName + ", isListening: " + listening);
        //If already listening skip restart
        if(listening && dgName.equals(this.dgName)) {
            Log.i(TAG, "Already listening: " + dgName);
        } else {
            // Any session that is running stops first, so only one graph is active.
            stopListening();
            this.dgName = dgName;
            KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
            // If the recognizer was never initialized, the name is still stored but listening
            // stays false.
            if(recognizer != null) {
                this.listening = true;
                recognizer.prepareForListeningWithCustomDecodingGraphWithName(dgName);
                recognizer.startListening();
            }
        }
    }

    public synchronized void stopListening() {
        Log.i(TAG, "Stop listening: " + dgName);
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        // A no-op when not listening, so repeated stops are harmless.
        if(recognizer != null && listening) {
            this.listening = false;
            recognizer.stopListeningAndReturnFinalResult();
        }
    }

    public synchronized void suspendRecognition() {
        Log.i(TAG, "Suspend recognition");
        stopListening();
    }

    /**
     * Wraps the checked exception so callers need no handler.
     */
    public void resumeRecognition() {
        Log.i(TAG, "Resume recognition: " + dgName);
        try {
            startListening(dgName);
        } catch (RNKeenAsrException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Restarts on the same graph only when a session is active; when idle it does nothing.
     */
    public synchronized void recycleListening() throws RNKeenAsrException {
        Log.i(TAG, "Recycling listening");
        if(listening) {
            stopListening();
            startListening(dgName);
        }
    }

    @Override
    public void onPartialResult(KASRRecognizer recognizer, KASRResult partialResult) {
        String partialResultText = partialResult.getCleanText();
        Log.i(TAG, "   Partial result: " + partialResultText);
    }

    @Override
    public void onTriggerPhrase(KASRRecognizer recognizer) {
        Log.i(TAG, "Trigger phrase occurred!");
    }

    @Override
    public void onFinalResult(KASRRecognizer recognizer, KASRResult finalResult) {
        String finalResultText = finalResult.getCleanText();
        Log.i(TAG, "Final result: " + finalResult);
        ResultEvent resultEvent = new ResultEvent(finalResultText, finalResult.getConfidence());
        listening = false;
        try {
            startListening(dgName);
        } catch (RNKeenAsrException e) {
            throw new RuntimeException(e);
        }
        sendResultEvent(resultEvent);
    }

    /**
     * Skips listeners already registered (by equals), so one listener is never told twice.
     */
    public void addListener(KeenAsrWrapperListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Listeners are called in the order they were registered, on the thread that delivered the
     * final result.
     */
    private void sendResultEvent(ResultEvent resultEvent) {
        for(KeenAsrWrapperListener listener : listeners) {
            listener.onResult(resultEvent);
        }
    }

    /**
     * Later path and context lookups use the new activity.
     */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Points the recognizer at dataDir/model; unlike initInternal, this does not install the
     * bundle, so it must already be in the data directory.
     */
    public void setAcousticModel(String acousticModel) {
        Log.i(TAG, "Set acoustic model to " + acousticModel);
        this.acousticModel = acousticModel;
        String dataDir = this.activity.get().getApplicationInfo().dataDir;
        String asrBundlePath = dataDir + "/" + this.acousticModel;
        KASRRecognizer.initWithASRBundleAtPath(asrBundlePath, this.activity.get().getApplicationContext());
    }

    /**
     * While listening, the session is stopped, the setting applied, then listening restarts on the
     * same graph; when idle the setting is just applied.
     */
    public void setEchoCancellation(boolean useEchoCancellation) throws RNKeenAsrException {
        this.echoCancellation = useEchoCancellation;
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        if(listening) {
            stopListening();
            recognizer.performEchoCancellation(this.echoCancellation);
            startListening(dgName);
        } else {
            recognizer.performEchoCancellation(this.echoCancellation);
        }
    }

    public boolean isEchoCancellationAvailable() {
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        return recognizer.isEchoCancellationAvailable();
    }

    public void deactivateAudioStack() {
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        recognizer.deactivateAudioStack();
    }

    public void activateAudioStack() {
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        recognizer.activateAudioStack();
    }
}
