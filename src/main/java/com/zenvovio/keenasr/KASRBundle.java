package com.zenvovio.keenasr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The **KASRBundle** class is used to install ASR bundle assets into the application container.
 *
 */
public class KASRBundle {
    private final AssetManager assetManager;  // Helper utility to access assets bundles within the app
    private static final String TAG = "KeenASR." + KASRBundle.class.getSimpleName();

    /**
     * Constructor for a new KASRBundle instance.
     *
     * @param context Application context
     */
    public KASRBundle(Context context) {
        assetManager = context.getAssets();
    }

    /**
     * Installs a list of ASR bundle assets passed through the **assets** param to the **dataDir** location
     *
     * @param assets An ArrayList of asset resources
     * @param dataDir Path to install assets into
     * @return Boolean value of install success
     */
    public boolean installASRBundle(ArrayList<String> assets, String dataDir) throws IOException {
        // Returns true or throws; it never returns false.
        Log.i(TAG, String.format("Installing ASR Bundle to %s (total of %d assets)", dataDir, assets.size()));
        syncAssets(assets, dataDir);
        return true;
    }

    /**
     * Tells whether the ASR bundle with the given **bundleName** is installed at the passed
     * **dataDir** location, that is, whether dataDir/bundleName is an existing folder.
     *
     * @param dataDir      Path to the root container
     * @param bundleName  Name of the bundle
     *
     */
    public boolean isASRBundleInstalled(String dataDir, String bundleName) {
        return new File(dataDir, bundleName).isDirectory();
    }

    // Library specific private helpers
    // ---------------------

    private boolean copy(String source, String dataDir)throws IOException {
        // The asset path is reused relative to dataDir. For example "m/lang/tree" lands at
        // dataDir/m/lang/tree.
        InputStream is = assetManager.open(new File(source).getPath());
        try {
            File destFile = new File(dataDir, source);
            // Creates missing folders such as "lang" before the file is opened.
            destFile.getParentFile().mkdirs();
            // An existing file is truncated, so a reinstall overwrites the earlier copy.
            OutputStream os = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[1024*1024];
                int nread;

                while ((nread = is.read(buffer)) != -1) {
                    // A zero-length read is followed by a single-byte read, so the loop cannot spin
                    // forever without progress.
                    if (nread == 0) {
                        nread = is.read();
                        if (nread < 0) {
                            break;
                        }
                        os.write(nread);
                        continue;
                    }
                    os.write(buffer, 0, nread);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
        return true;
    }

    private boolean syncAssets(ArrayList<String> assets, String dataDir) throws IOException {
        // Stops at the first failed asset. Files already copied stay on disk.
        for (String file : assets) {
            try {
                copy(file, dataDir);
            } catch (IOException e) {
                Log.w(TAG, String.format("Unable to copy asset %s to %s", file, dataDir));
                throw e;
            }
            Log.i(TAG, String.format("Copying asset %s to %s", file, dataDir));
        }
        return true;
    }
}
