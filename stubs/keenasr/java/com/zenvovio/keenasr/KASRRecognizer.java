/*
 * Stand-in for the speech engine's recognizer (see README): the native decoder and the microphone
 * cannot be had here. The microphone is a UTF-8 text file named by the system property
 * keenasr.microphone when a session starts: each line is one utterance, heard in order, and lines
 * already heard from the same file are skipped. Decoding keeps the words of the utterance that the
 * loaded decoding graph holds. Only the members that RNKeenAsr calls.
 */
package com.zenvovio.keenasr;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KASRRecognizer {

    static {
        // KASRDecodingGraph's native methods
        System.loadLibrary("keenasr");
    }

    public enum KASRRecognizerLogLevel {
        KASRRecognizerLogLevelDebug
    }

    public enum KASRVadParameter {
        KASRVadTimeoutEndSilenceForGoodMatch,
        KASRVadTimeoutEndSilenceForAnyMatch,
        KASRVadTimeoutMaxDuration,
        KASRVadTimeoutForNoSpeech
    }

    /** Marks the trigger phrase's line in the stand-in's HCLG.fst. */
    private static final String TRIGGER_PHRASE_PREFIX = "#trigger ";

    private static final String TAG = "KeenASR." + KASRRecognizer.class.getSimpleName();
    private static volatile KASRRecognizerLogLevel logLevel;
    private static KASRRecognizer sharedInstance;

    private final List<KASRRecognizerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * VAD timeouts are only stored here and never read, so none of them ends or shortens a
     * session; in the speech engine these timeouts decide when listening stops after speech,
     * silence or a maximum duration.
     */
    private final Map<KASRVadParameter, Float> vadParameters = new EnumMap<>(KASRVadParameter.class);
    private final Map<String, Integer> linesHeard = new HashMap<>();
    /** Runs the sessions one after the other. */
    private final ExecutorService engine = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "KASRRecognizer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String asrBundlePath;
    private volatile Context appContext;
    /**
     * Stored but never read, so no audio recording is written when this is on, unlike the speech
     * engine, which records each response.
     */
    private boolean createAudioRecordings;
    private boolean echoCancellation;
    private boolean audioStackActive = true;
    private Set<String> graphWords;
    private List<String> triggerPhrase;
    private Session session;

    /** One listening session: the graph and the utterances it started with, and what it heard. */
    private static class Session {
        final Set<String> words;
        final List<String> triggerPhrase;
        final String microphone;
        final List<String> utterances;
        KASRResult heard;

        Session(Set<String> words, List<String> triggerPhrase, String microphone, List<String> utterances) {
            this.words = words;
            this.triggerPhrase = triggerPhrase;
            this.microphone = microphone;
            this.utterances = utterances;
        }
    }

    public static void setLogLevel(KASRRecognizerLogLevel level) {
        logLevel = level;
    }

    public static synchronized void initWithASRBundleAtPath(String asrBundlePath, Context context) {
        if (!new File(asrBundlePath).isDirectory()) {
            Log.e(TAG, "No ASR bundle at " + asrBundlePath);
            return;
        }
        if (sharedInstance == null) {
            sharedInstance = new KASRRecognizer();
        }
        sharedInstance.asrBundlePath = asrBundlePath;
        sharedInstance.appContext = context;
        debug("Initialized with ASR bundle at " + asrBundlePath);
    }

    public static synchronized KASRRecognizer sharedInstance() {
        return sharedInstance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAsrBundlePath() {
        return asrBundlePath;
    }

    public String getASRBundleName() {
        return new File(asrBundlePath).getName();
    }

    public void addListener(KASRRecognizerListener listener) {
        listeners.add(listener);
    }

    public synchronized void setVADParameter(KASRVadParameter parameter, float value) {
        vadParameters.put(parameter, value);
    }

    public synchronized void setCreateAudioRecordings(boolean createAudioRecordings) {
        this.createAudioRecordings = createAudioRecordings;
    }

    public synchronized void performEchoCancellation(boolean echoCancellation) {
        this.echoCancellation = echoCancellation;
    }

    public boolean isEchoCancellationAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    /** Loads the words and the trigger phrase of the named graph, as a decoder loads its graph. */
    public synchronized boolean prepareForListeningWithCustomDecodingGraphWithName(String dgName) {
        if (!KASRDecodingGraph.decodingGraphWithNameExists(dgName, this)) {
            Log.w(TAG, "Can't prepare for listening: no decoding graph named " + dgName);
            return false;
        }
        String graphPath = KASRDecodingGraph.getDecodingGraphPath(
                KASRDecodingGraph.getDecodingGraphRootPath(appContext), dgName, this);
        try {
            Set<String> words = new HashSet<>();
            for (String line : Files.readAllLines(new File(graphPath, "words.txt").toPath(), StandardCharsets.UTF_8)) {
                words.add(line.split(" ")[0]);
            }
            List<String> trigger = null;
            for (String line : Files.readAllLines(new File(graphPath, "HCLG.fst").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(TRIGGER_PHRASE_PREFIX)) {
                    trigger = wordsOf(line.substring(TRIGGER_PHRASE_PREFIX.length()));
                }
            }
            graphWords = words;
            triggerPhrase = trigger;
        } catch (IOException e) {
            Log.w(TAG, "Can't read decoding graph " + dgName, e);
            return false;
        }
        debug("Prepared for listening with decoding graph " + dgName);
        return true;
    }

    /** Starts a session on the engine thread, unless not prepared, deactivated or already listening. */
    public synchronized boolean startListening() {
        if (graphWords == null || !audioStackActive || session != null) {
            Log.w(TAG, "Can't start listening (prepared: " + (graphWords != null) + ", audio stack active: "
                    + audioStackActive + ", listening: " + (session != null) + ")");
            return false;
        }
        String microphone = System.getProperty("keenasr.microphone");
        List<String> utterances = Collections.emptyList();
        if (microphone != null) {
            try {
                utterances = Files.readAllLines(new File(microphone).toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                debug("Nothing to hear from " + microphone + ": " + e);
            }
        }
        Session started = new Session(graphWords, triggerPhrase, microphone, utterances);
        session = started;
        engine.execute(() -> listen(started));
        return true;
    }

    /** Ends the session at once, without calling the listeners, and returns what it heard. */
    public synchronized KASRResult stopListeningAndReturnFinalResult() {
        Session stopped = session;
        session = null;
        return stopped != null && stopped.heard != null ? stopped.heard : new KASRResult("", 0);
    }

    public synchronized void deactivateAudioStack() {
        session = null;
        audioStackActive = false;
    }

    public synchronized void activateAudioStack() {
        audioStackActive = true;
    }

    /** Hears the session's next utterance, if there is one; no lock is held while listeners run. */
    private void listen(Session listening) {
        boolean trigger;
        synchronized (this) {
            int heard = linesHeard.getOrDefault(listening.microphone, 0);
            if (session != listening || heard >= listening.utterances.size()) {
                return;
            }
            linesHeard.put(listening.microphone, heard + 1);
            List<String> spoken = wordsOf(listening.utterances.get(heard));
            List<String> recognized = new ArrayList<>(spoken);
            recognized.retainAll(listening.words);
            double confidence = spoken.isEmpty() ? 0 : (double) recognized.size() / spoken.size();
            listening.heard = new KASRResult(String.join(" ", recognized), confidence);
            trigger = listening.triggerPhrase != null && spoken.size() >= listening.triggerPhrase.size()
                    && spoken.subList(0, listening.triggerPhrase.size()).equals(listening.triggerPhrase);
            debug("Heard '" + listening.heard.getCleanText() + "' (" + confidence + ")");
        }
        for (KASRRecognizerListener listener : listeners) {
            if (trigger && listener instanceof KASRRecognizerTriggerPhraseListener) {
                ((KASRRecognizerTriggerPhraseListener) listener).onTriggerPhrase(this);
            }
        }
        for (KASRRecognizerListener listener : listeners) {
            listener.onPartialResult(this, listening.heard);
        }
        synchronized (this) {
            if (session != listening) {
                return;
            }
            session = null;
        }
        for (KASRRecognizerListener listener : listeners) {
            listener.onFinalResult(this, listening.heard);
        }
    }

    private static List<String> wordsOf(String text) {
        String trimmed = text.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? new ArrayList<>() : Arrays.asList(trimmed.split("\\s+"));
    }

    private static void debug(String message) {
        if (logLevel == KASRRecognizerLogLevel.KASRRecognizerLogLevelDebug) {
            Log.d(TAG, message);
        }
    }
}
