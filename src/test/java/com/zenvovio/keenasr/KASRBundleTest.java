/*
 * Checks KASRBundle's asset copying into a temporary folder. Listed assets are copied byte for
 * byte under the same relative paths. Copying stops with an IOException at the first missing
 * asset. The installed check tells one bundle name from another.
 */
package com.zenvovio.keenasr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KASRBundleTest {
    private static final String BUNDLE = "aspireQT16kHz-nnet3chain-en-us";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void installsTheListedAssetsUntilAMissingOneAndTellsWhetherABundleIsInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dataDir = folder.getRoot().getPath();
        KASRBundle bundle = new KASRBundle(context);
        // An empty folder holds no bundle.
        assertFalse(bundle.isASRBundleInstalled(dataDir, BUNDLE));

        assertTrue(bundle.installASRBundle(new ArrayList<>(List.of(BUNDLE + "/decode.conf", BUNDLE + "/lang/tree")), dataDir));
        try (InputStream asset = context.getAssets().open(BUNDLE + "/lang/tree")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(dataDir, BUNDLE + "/lang/tree").toPath()));
        }
        // Two copied files are enough here for the bundle to count as installed.
        assertTrue(bundle.isASRBundleInstalled(dataDir, BUNDLE));
        assertFalse(bundle.isASRBundleInstalled(dataDir, "other-model"));

        ArrayList<String> withMissing = new ArrayList<>(List.of(BUNDLE + "/mfcc.conf", BUNDLE + "/missing", BUNDLE + "/splice.conf"));
        // Assets are copied in list order: mfcc.conf, before the missing one, is kept, and
        // splice.conf, after it, is never written.
        assertThrows(IOException.class, () -> bundle.installASRBundle(withMissing, dataDir));
        assertTrue(new File(dataDir, BUNDLE + "/mfcc.conf").isFile());
        assertFalse(new File(dataDir, BUNDLE + "/splice.conf").exists());
    }
}
