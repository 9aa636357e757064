/*
 * Exercises KeenAsrWrapper directly, without the React module. Each test starts from a fresh
 * process state and a wrapper initialized on a plain Robolectric activity. One test checks that
 * switching the acoustic model moves graph lookups to the new bundle's name. The other checks that
 * trigger-phrase detection fires only for an utterance that begins with the phrase.
 */
package com.jalralor.speechrecognition.keenasr.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalralor.speechrecognition.keenasr.ReactTestHost;
import com.jalralor.speechrecognition.keenasr.wrapper.events.ResultEvent;
import com.zenvovio.keenasr.KASRDecodingGraph;
import com.zenvovio.keenasr.KASRRecognizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeenAsrWrapperTest {
    private static final String BUNDLE = "aspireQT16kHz-nnet3chain-en-us";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KeenAsrWrapper wrapper;
    private String dataDir;

    @Before
    public void setUp() throws Exception {
        ReactTestHost.newProcess();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dataDir = activity.getApplicationInfo().dataDir;
        wrapper = new KeenAsrWrapper(activity);
        // init leaves a shared recognizer behind, and the trigger test relies on it.
        wrapper.init();
    }

    private static long triggerPhrasesLogged() {
        // Counts exact log messages under the wrapper's tag, the only visible sign that its
        // trigger callback ran.
        return ShadowLog.getLogsForTag("KeenAsrWrapper").stream()
                .filter(log -> log.msg.equals("Trigger phrase occurred!")).count();
    }

    @Test
    public void setAcousticModelLooksGraphsUpUnderTheNewBundle() throws Exception {
        // The recognizer accepts only an existing folder as a bundle, so an empty one is made for
        // the new model.
        assertTrue(new File(dataDir, "other-model").mkdir());
        wrapper.setAcousticModel("other-model");
        wrapper.initializeLanguageModel("commands", new String[]{"open the door"});
        assertTrue(KASRDecodingGraph.decodingGraphExistsAtPath(dataDir + "/commands-other-model"));
        // The graph is named after the new bundle, and nothing is built under the old one.
        assertFalse(new File(dataDir, "commands-" + BUNDLE).exists());
    }

    @Test
    public void anUtteranceStartingWithTheTriggerPhraseReachesOnTriggerPhrase() throws Exception {
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        String[] sentences = {"open the door"};
        // An empty trigger phrase is refused and leaves no graph folder behind.
        assertFalse(KASRDecodingGraph.createDecodingGraphFromSentencesWithTriggerPhrase(sentences, "", recognizer, "none"));
        assertFalse(new File(dataDir, "none-" + BUNDLE).exists());
        assertTrue(KASRDecodingGraph.createDecodingGraphFromSentencesWithTriggerPhrase(sentences, "Hey Computer", recognizer, "commands"));

        BlockingQueue<ResultEvent> results = new LinkedBlockingQueue<>();
        wrapper.addListener(results::add);
        ReactTestHost.speak(folder.newFile(), "hey computer open the door", "open the door hey computer");
        wrapper.startListening("commands");
        // Both whole utterances come back, so the trigger phrase's words are in the graph. Both
        // come from one start, so listening restarts after each result.
        assertEquals("hey computer open the door", results.poll(5, TimeUnit.SECONDS).getText());
        assertEquals("open the door hey computer", results.poll(5, TimeUnit.SECONDS).getText());
        // Only the first utterance begins with hey computer; the second has it at the end, which
        // does not count.
        assertEquals(1, triggerPhrasesLogged());
    }
}
