package com.zenvovio.keenasr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;

/**
 * The **KASRDecodingGraph** class is used to create and interact with decoding graph files
 * that are used by shared instances of **KASRRecognizer**.
 *
 */

public class KASRDecodingGraph {

    private static String LOG_TAG = "KeenASR." + KASRDecodingGraph.class.getSimpleName();

    /**
     * Creates a new decoding graph from the corresponding **sentences** and saves it with the name **dgName**.
     * The **recognizer** instance is used to retrieve information about the working directory for the
     * ASR bundle information
     *
     * @param sentences List of list of words we would like to build our decoding graph from
     * @param recognizer  Shared KASRRecognizer instance which has a reference to the working directory
     * @param dgName Name which the decoding graph will be saved under
     */
    public static boolean createDecodingGraphFromSentences(String[] sentences, KASRRecognizer recognizer, String dgName) {
        if (recognizer == null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
            return false;
        }
        Context context = recognizer.getAppContext();
        if (context == null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }
        String decodingGraphRootPath = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphRootPath, dgName, recognizer);
        // Only a complete graph is deleted first. A partial folder without CREATED is left for the
        // native call to write into.
        if (decodingGraphExistsAtPath(decodingGraphPath)) {
            Log.w(LOG_TAG, "Deleting existing decoding graph at path " + decodingGraphPath);
            deleteRecursive(new File(decodingGraphPath));
        }
        Log.i(LOG_TAG, "Creating decoding graph at " + decodingGraphPath);
        // Native code builds the graph from the bundle the recognizer was initialized with.
        return jniCreateDecodingGraph(decodingGraphPath, sentences, recognizer.getAsrBundlePath());
    }

    /**
     * Creates a new decoding graph from the passed in sentences and trigger phrase
     * Saves the decoding graph with the name **dgName**
     * The **recognizer** instance is used to retrieve information about the working directory for the
     * ASR bundle information
     *
     * @param sentences List of list of words we would like to build our decoding graph from
     * @param triggerPhrase Trigger phrase; must not be null or empty
     * @param recognizer  Shared KASRRecognizer instance which has a reference to the working directory
     * @param dgName Name which the decoding graph will be saved under
     */
    public static boolean createDecodingGraphFromSentencesWithTriggerPhrase(String[] sentences, String triggerPhrase, KASRRecognizer recognizer, String dgName) {
        if (recognizer == null) {
            Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
            return false;
        }
        Context context = recognizer.getAppContext();
        if (context == null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }
        // The trigger phrase is checked before anything on disk is touched.
        if (triggerPhrase == null || triggerPhrase.isEmpty()) {
            Log.w(LOG_TAG, "Unable to create decoding graph with an empty trigger phrase");
            return false;
        }
        String decodingGraphRootPath = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphRootPath, dgName, recognizer);
        if (decodingGraphExistsAtPath(decodingGraphPath)) {
            Log.w(LOG_TAG, "Deleting existing decoding graph at path " + decodingGraphPath);
            deleteRecursive(new File(decodingGraphPath));
        }
        Log.i(LOG_TAG, "Creating decoding graph with trigger phrase '" + triggerPhrase + "'. It will be stored at " + decodingGraphPath);
        return jniCreateDecodingGraphWithTriggerPhrase(decodingGraphPath, sentences, triggerPhrase, recognizer.getAsrBundlePath());
    }

    /**
     * Checks to see if the decoding graph configuration with the name **dgName** exists
     *
     * @param dgName Name of our decoding graph
     * @param recognizer Shared KASRRecognizer instance which has a reference to the working directory
     */
    public static boolean decodingGraphWithNameExists(String dgName, KASRRecognizer recognizer) {
        // An empty or null name gives false rather than a path under the root.
        if (dgName == null || dgName.length() == 0) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
            return false;
        }
        if (recognizer == null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
            return false;
        }
        Context context = recognizer.getAppContext();
        if (context == null) {
            Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
            return false;
        }
        String decodingGraphRootPath = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphRootPath, dgName, recognizer);
        return decodingGraphExistsAtPath(decodingGraphPath);
    }

    /**
     * A graph counts as complete only when the folder, CREATED, HCLG.fst and words.txt all exist.
     * The first missing one is logged and false is returned.
     */
    public static boolean decodingGraphExistsAtPath(String decodingGraphPath) {

        // check for directory existence
        File dir = new File(decodingGraphPath);
        if (!dir.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: directory doesn't exist (path: " + decodingGraphPath + ")");
            return false;
        }

        // check for creation file
        String createdFilePath = decodingGraphPath + "/CREATED";
        File createdFile = new File(createdFilePath);
        if (!createdFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: CREATED file doesn't exist (path: " + createdFilePath + ")");
            return false;
        }

        // check for existence of HCLG file
        String hclgFilePath = decodingGraphPath + "/HCLG.fst";
        File hclgFile = new File(hclgFilePath);
        if (!hclgFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: HCLG file doesn't exist (path: " + hclgFilePath + ")");
            return false;
        }

        // check for existence of words file
        String wordsFilePath = decodingGraphPath + "/words.txt";
        File wordsFile = new File(wordsFilePath);
        if (!wordsFile.exists()) {
            Log.w(LOG_TAG, "Incomplete decoding graph: words.txt file doesn't exist (path: " + wordsFilePath + ")");
            return false;
        }

        return true;
    }

    /**
     * Retrieves the date of creation for a decoding graph configuration with the name **dgName**
     *
     * @param dgName Name of our decoding graph
     * @param recognizer Shared KASRRecognizer instance which has a reference to the working directory
     */
    public static Date getDecodingGraphCreationDate(String dgName, KASRRecognizer recognizer) {
        if (dgName == null || dgName.length() == 0) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
            return null;
        }
        if (recognizer == null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
            return null;
        }

        Context context = recognizer.getAppContext();
        if (context == null) {
            Log.w(LOG_TAG, "Unable to check decoding graph creation date. Context does not appear to be set in recognizer");
            return null;
        }
        String decodingGraphRootPath = getDecodingGraphRootPath(context);
        String decodingGraphPath = getDecodingGraphPath(decodingGraphRootPath, dgName, recognizer);
        // Only the folder is checked, not the CREATED marker. A partial graph therefore still
        // yields a date.
        File file = new File(decodingGraphPath);
        if (!file.exists()) {
            Log.i(LOG_TAG, "Decoding graph doesn't exist at path: " + decodingGraphPath);
            return null;
        }
        // Uses the folder's modification time, which can change after creation when files inside
        // are added or removed.
        long timeInMilliseconds = file.lastModified();

        return new Date(timeInMilliseconds);
    }

    // Generates a path to a decoding graph directory
    static String getDecodingGraphPath(String decodingGraphRootPath, String dgName, KASRRecognizer recognizer) {
        // For example, root "/data/app", graph "cmds" and bundle name "B" give
        // "/data/app/cmds-B/". The trailing slash makes later joins contain "//", which
        // java.io.File collapses.
        return decodingGraphRootPath + "/" + dgName + "-" + recognizer.getASRBundleName() + "/";
    }

    static String getDecodingGraphRootPath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    // Cleanup procedure
    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because a directory can only be removed once it is empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Native methods implemented by the native library.
     */
    private static native boolean jniCreateDecodingGraphWithTriggerPhrase(String decodingGraphPath, String[] sentences, String triggerPhrase, String bundlePath);
    private static native boolean jniCreateDecodingGraph(String decodingGraphPath, String[] sentences, String bundlePath);
}
