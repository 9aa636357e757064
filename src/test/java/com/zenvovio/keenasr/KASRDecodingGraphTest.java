/*
 * Checks when a decoding graph counts as existing. A blank or null name, a null recognizer and a
 * graph never built all count as missing. A built graph stops counting as soon as any one of its
 * three files is gone.
 */
package com.zenvovio.keenasr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalralor.speechrecognition.keenasr.ReactTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KASRDecodingGraphTest {

    @Test
    public void aGraphExistsOnlyWhenItsFolderAndAllItsFilesDo() throws Exception {
        ReactTestHost.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        File bundle = new File(context.getApplicationInfo().dataDir, "aspireQT16kHz-nnet3chain-en-us");
        // An empty folder is enough for initWithASRBundleAtPath, which checks only that the path
        // is a directory.
        assertTrue(bundle.mkdir());
        KASRRecognizer.initWithASRBundleAtPath(bundle.getPath(), context);
        KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
        String[] sentences = {"open the door"};

        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("", recognizer));
        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists(null, recognizer));
        // Building with a null recognizer fails and leaves nothing for the check below to find.
        assertFalse(KASRDecodingGraph.createDecodingGraphFromSentences(sentences, null, "commands"));
        assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("commands", recognizer));
        assertNull(KASRDecodingGraph.getDecodingGraphCreationDate("commands", recognizer));

        // Each round rebuilds the graph, so only one file is missing at a time. The graph folder
        // sits beside the bundle and is named commands- plus the bundle's name.
        for (String file : new String[]{"CREATED", "HCLG.fst", "words.txt"}) {
            assertTrue(KASRDecodingGraph.createDecodingGraphFromSentences(sentences, recognizer, "commands"));
            assertTrue(KASRDecodingGraph.decodingGraphWithNameExists("commands", recognizer));
            assertFalse(KASRDecodingGraph.decodingGraphWithNameExists("commands", null));
            assertNotNull(KASRDecodingGraph.getDecodingGraphCreationDate("commands", recognizer));
            assertTrue(new File(bundle.getParent(), "commands-" + bundle.getName() + "/" + file).delete());
            assertFalse(file, KASRDecodingGraph.decodingGraphWithNameExists("commands", recognizer));
        }
    }
}
