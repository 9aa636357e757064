/*
 * Runs the React module end to end on Robolectric against the recognizer and the bundled assets.
 * It covers permission handling and bundle install in init, graph building, the listening
 * lifecycle (start, stop, suspend, resume, recycle), echo cancellation and the audio stack switch.
 * Each test starts from a fresh process state and speaks by appending lines to a microphone file.
 * It reads what JavaScript would receive as Utterance events from the host's queue. Promise
 * outcomes are compared through their toString, so a rejection's exact message is part of what is
 * checked.
 */
package com.jalralor.speechrecognition.keenasr;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.audiofx.AudioEffect;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.jalralor.speechrecognition.keenasr.ReactTestHost.Outcome;
import com.zenvovio.keenasr.KASRRecognizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class RNKeenAsrModuleTest {
    private static final String BUNDLE = "aspireQT16kHz-nnet3chain-en-us";
    /**
     * Outcome prints "resolved: '" + value + "'", so this matches a resolve with a value that
     * prints as nothing; a resolve(null) would print null and fail.
     */
    private static final String RESOLVED = "resolved: ''";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dataDir = app.getApplicationInfo().dataDir;
    private File microphone;

    @Before
    public void setUp() throws Exception {
        // Clears the shared recognizer and the microphone property that a previous test may have
        // left.
        ReactTestHost.newProcess();
        microphone = new File(folder.getRoot(), "microphone.txt");
    }

    private static Outcome init(ReactTestHost host) {
        Outcome init = new Outcome();
        host.module.init(BUNDLE, false, false, init);
        return init;
    }

    private static Outcome initializeLanguageModel(ReactTestHost host, String... sentences) {
        Outcome outcome = new Outcome();
        host.module.initializeLanguageModel("commands", Arguments.fromList(Arrays.asList(sentences)), outcome);
        return outcome;
    }

    /** A module with RECORD_AUDIO granted, initialized, and the graph "commands" built. */
    private ReactTestHost initialized(String... sentences) {
        // Granted up front, since a host built with false grants nothing when asked.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ReactTestHost host = new ReactTestHost(false);
        assertEquals(RESOLVED, init(host).toString());
        assertEquals(RESOLVED, initializeLanguageModel(host, sentences).toString());
        return host;
    }

    private static String heard(ReactTestHost host) throws InterruptedException {
        Map<String, Object> utterance = host.nextUtterance(5000);
        // Fails the test rather than returning null when nothing arrives within five seconds.
        assertNotNull("no Utterance event", utterance);
        return (String) utterance.get("cleanText");
    }

    @Test
    public void registersOneModuleNamedRNKeenAsr() {
        ReactApplicationContext context = new ReactApplicationContext(app);
        List<NativeModule> modules = new RNKeenAsrPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("RNKeenAsr", modules.get(0).getName());
        assertTrue(new RNKeenAsrPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void initInstallsTheBundleAndASecondInitReusesTheWrapper() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ReactTestHost host = new ReactTestHost(false);
        assertEquals(RESOLVED, init(host).toString());
        File bundle = new File(dataDir, BUNDLE);
        // All 16 regular files of the bundle must be copied under the app's data folder, and the
        // recognizer must point at that folder.
        assertEquals(16, Files.walk(bundle.toPath()).filter(Files::isRegularFile).count());
        assertEquals(bundle.getPath(), KASRRecognizer.sharedInstance().getAsrBundlePath());

        File decodeConf = new File(bundle, "decode.conf");
        // Deleting a file and calling init again must leave it missing, which shows the second
        // init does not reinstall the bundle.
        assertTrue(decodeConf.delete());
        assertEquals(RESOLVED, init(host).toString());
        assertFalse("the wrapper that installed the bundle is reused", decodeConf.exists());
    }

    @Test
    public void initAsksTheActivityForRecordAudio() {
        // Three hosts in turn: one that grants nothing, one that would grant but whose request is
        // interrupted, and one that grants. The bundle must not appear until permission is in
        // hand.
        assertEquals("rejected: Record audio permission denied.", init(new ReactTestHost(false)).toString());
        ReactTestHost interrupted = new ReactTestHost(true);
        ReactTestHost.HostActivity.interrupted = true;
        assertEquals("rejected: Record audio permission denied.", init(interrupted).toString());
        assertFalse(new File(dataDir, BUNDLE).exists());
        assertEquals(RESOLVED, init(new ReactTestHost(true)).toString());
        assertTrue(new File(dataDir, BUNDLE + "/lang/tree").isFile());
    }

    @Test
    public void initRejectsWhenTheBundleCannotBeInstalledAndAnInitAfterThatInitializes() throws Exception {
        File finalMdl = new File(dataDir, BUNDLE + "/final.mdl");
        // With askFirst true, RECORD_AUDIO comes through the activity's request; with false, it is
        // held before init, so both paths into the install are covered.
        for (boolean askFirst : new boolean[]{true, false}) {
            if (!askFirst) {
                shadowOf(app).grantPermissions(RECORD_AUDIO);
            }
            // The file from the previous round is still there and mkdirs would fail on it; a
            // folder where final.mdl belongs then makes the copy fail.
            finalMdl.delete();
            assertTrue(finalMdl.mkdirs());
            ReactTestHost host = new ReactTestHost(askFirst);
            assertEquals("rejected: Unable to initialize Keen ASR Wrapper.", init(host).toString());
            // A failed install must leave no recognizer behind.
            assertNull(KASRRecognizer.sharedInstance());

            assertTrue(finalMdl.delete());
            // On the same host with the obstacle removed, this init must install and initialize
            // rather than keep a failed state.
            assertEquals(RESOLVED, init(host).toString());
            assertTrue(finalMdl.isFile());
            assertNotNull(KASRRecognizer.sharedInstance());
            // Reset before the second round, which would otherwise find this round's recognizer.
            ReactTestHost.newProcess();
        }
    }

    @Test
    public void initWithNoActivityWaitsForOneWithoutPilingUpTimerThreads() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ReactTestHost host = new ReactTestHost(false);
        // A null activity leaves the context with no current activity, so init has to wait for
        // one.
        host.context.onHostResume(null);
        Outcome init = init(host);
        Thread.sleep(500);
        host.context.onHostResume(host.activity);
        // Polls up to 100 times at 50 ms, five seconds in all, until init resolves and every
        // Timer- thread has ended.
        for (int wait = 0; wait < 100 && (init.value == null || timerThreads() > 0); wait++) {
            Thread.sleep(50);
        }
        assertEquals(RESOLVED, init.toString());
        assertEquals(0, timerThreads());
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts the live ones.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void initializeLanguageModelBuildsTheGraph() {
        ReactTestHost host = initialized("Open the door", "close the window");
        // The graph is stored under the data folder as the graph name, a hyphen and the bundle
        // name.
        for (String file : new String[]{"CREATED", "HCLG.fst", "words.txt"}) {
            assertTrue(file, new File(dataDir, "commands-" + BUNDLE + "/" + file).isFile());
        }
        assertEquals("rejected: Unable to initialize language model.", initializeLanguageModel(host).toString());
    }

    @Test
    public void eachUtteranceHeardBecomesAnUtteranceEventAndListeningGoesOn() throws Exception {
        ReactTestHost host = initialized("Open the door", "close the window");
        // The graph's words are open, the, door, close and window. The second utterance keeps 3 of
        // its 4 words, with garden dropped, so its confidence is 0.75. The utterance hello keeps
        // none of its 1 word, giving empty text and 0.0. Capitalized sentences must still match
        // lowercase speech.
        ReactTestHost.speak(microphone, "open the door", "close the garden window", "hello");
        Outcome start = new Outcome();
        host.module.startListening("commands", start);
        assertEquals(RESOLVED, start.toString());
        // All three results come from one startListening call, so listening must go on after each
        // final result.
        assertEquals(Map.of("cleanText", "open the door", "confidence", 1.0), host.nextUtterance(5000));
        assertEquals(Map.of("cleanText", "close the window", "confidence", 0.75), host.nextUtterance(5000));
        assertEquals(Map.of("cleanText", "", "confidence", 0.0), host.nextUtterance(5000));
    }

    @Test
    public void rebuildingTheGraphBeingListenedToRestartsListeningOnIt() throws Exception {
        ReactTestHost host = initialized("open the door");
        ReactTestHost.speak(microphone, "open the door");
        host.module.startListening("commands", new Outcome());
        assertEquals("open the door", heard(host));

        // On the old graph of open, the and door, this would be heard as "the" at one third
        // confidence; hearing the whole phrase shows listening restarted on the rebuilt graph.
        ReactTestHost.speak(microphone, "close the window");
        assertEquals(RESOLVED, initializeLanguageModel(host, "open the door", "close the window").toString());
        assertEquals("close the window", heard(host));
    }

    @Test
    public void stopSuspendResumeAndRecycleListening() throws Exception {
        ReactTestHost host = initialized("open the door", "close the window");
        // Each speak appends one new line, and the recognizer skips lines it already heard from
        // the file, so every heard call below gets exactly the line just spoken.
        ReactTestHost.speak(microphone, "open the door");
        host.module.startListening("commands", new Outcome());
        assertEquals("open the door", heard(host));

        host.module.stopListening(new Outcome());
        ReactTestHost.speak(microphone, "close the door");
        host.module.resumeRecognition(new Outcome());
        assertEquals("close the door", heard(host));

        host.module.suspendRecognition(new Outcome());
        ReactTestHost.speak(microphone, "open the window");
        host.module.recycleListening(new Outcome());
        // Recycling while suspended must not start listening, so nothing arrives in half a second.
        assertNull("recycling restarts only while listening", host.nextUtterance(500));
        host.module.resumeRecognition(new Outcome());
        assertEquals("open the window", heard(host));

        ReactTestHost.speak(microphone, "close the window");
        // Recycling while listening restarts on the same graph and hears the next line.
        host.module.recycleListening(new Outcome());
        assertEquals("close the window", heard(host));
    }

    @Test
    public void echoCancellationRestartsListeningAndItsAvailabilityIsTheEngines() throws Exception {
        ReactTestHost host = initialized("open the door");
        Outcome available = new Outcome();
        host.module.isEchoCancellationAvailable(available);
        assertEquals(false, available.value);
        // Registering an acoustic echo canceler effect with the shadow makes the platform report
        // one available, and the module's answer must follow.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "AEC", "test"));
        host.module.isEchoCancellationAvailable(available);
        assertEquals(true, available.value);

        ReactTestHost.speak(microphone, "open the door");
        host.module.startListening("commands", new Outcome());
        assertEquals("open the door", heard(host));
        ReactTestHost.speak(microphone, "the door");
        Outcome echoCancellation = new Outcome();
        host.module.setEchoCancellation(true, echoCancellation);
        assertEquals(RESOLVED, echoCancellation.toString());
        // This reply arrives with no other start after setEchoCancellation, which shows that the
        // call restarted listening.
        assertEquals("the door", heard(host));
    }

    @Test
    public void nothingIsHeardWhileTheAudioStackIsDeactivated() throws Exception {
        ReactTestHost host = initialized("open the door");
        host.module.deactivateAudioStack(new Outcome());
        ReactTestHost.speak(microphone, "open the door");
        host.module.startListening("commands", new Outcome());
        // With the audio stack off, the start does not take, so nothing is heard.
        assertNull(host.nextUtterance(500));

        host.module.activateAudioStack(new Outcome());
        // Reactivating and then recycling must start listening again and hear the waiting line.
        host.module.recycleListening(new Outcome());
        assertEquals("open the door", heard(host));
    }

    @Test
    public void theSettersThatOnlyResolveResolve() {
        RNKeenAsrModule module = new ReactTestHost(false).module;
        List<Outcome> outcomes = new ArrayList<>();
        // Each call gets a fresh Outcome recorded in order, so the count below proves every setter
        // was handed one.
        Supplier<Outcome> promise = () -> {
            outcomes.add(new Outcome());
            return outcomes.get(outcomes.size() - 1);
        };
        module.setVadThreshold(0.5f, promise.get());
        module.setAudioMode("default", promise.get());
        module.setSecondsOfSilenceToDetect(1.5f, promise.get());
        module.setAggressive(true, promise.get());
        module.setBluetoothCompatibility(1, promise.get());
        module.setBluetoothCompatibility2(true, false, true, promise.get());
        module.setAcousticModel("other", promise.get());
        assertEquals(7, outcomes.size());
        for (Outcome outcome : outcomes) {
            assertEquals(RESOLVED, outcome.toString());
        }
    }
}
