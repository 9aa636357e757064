/*
 * Wires a Robolectric activity, a React application context and the module together the way React
 * Native would. It collects the Utterance events the module emits into a queue that tests drain
 * with a timeout. The activity's behaviour is set through static flags because Robolectric
 * constructs it, so the most recently built host decides it for all hosts. Static helpers feed the
 * recognizer's microphone file and reset process-wide state between tests.
 */
package com.jalralor.speechrecognition.keenasr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.zenvovio.keenasr.KASRRecognizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays React Native's and JavaScript's part for the tests and the example: an activity that
 * answers permission requests, a context with it as the current activity, the module from
 * RNKeenAsrPackage, and the Utterance events that reach JavaScript.
 */
public class ReactTestHost {

    /**
     * Asks the user: with grantOnRequest the user grants all, else the answer is what the app holds.
     * An interrupted request answers with empty arrays, as Android does.
     */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        /**
         * Static because Robolectric creates the activity; the constructor sets it before building
         * one.
         */
        static boolean grantOnRequest;
        /**
         * Every new host resets it to false; tests set it afterwards to make the next request
         * interrupted.
         */
        public static boolean interrupted;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            if (interrupted) {
                listener.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
                return;
            }
            if (grantOnRequest) {
                // Granting first means every check below reads granted.
                shadowOf(getApplication()).grantPermissions(permissions);
            }
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // PERMISSION_GRANTED or PERMISSION_DENIED for each permission, from what the app
                // holds at this moment.
                grantResults[i] = checkSelfPermission(permissions[i]);
            }
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** A promise as JavaScript holds it. */
    public static class Outcome implements Promise {
        /**
         * Volatile because the module may settle a promise on another thread while the test reads
         * it.
         */
        public volatile Object value;
        public volatile Throwable error;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(Throwable throwable) {
            this.error = throwable;
        }

        @Override
        public String toString() {
            // A rejection wins over any value, and only its message is shown, so tests compare
            // exact messages.
            return error != null ? "rejected: " + error.getMessage() : "resolved: '" + value + "'";
        }
    }

    public final HostActivity activity;
    public final ReactApplicationContext context;
    public final RNKeenAsrModule module;
    private final BlockingQueue<Object> utterances = new LinkedBlockingQueue<>();

    public ReactTestHost(boolean grantOnRequest) {
        HostActivity.grantOnRequest = grantOnRequest;
        HostActivity.interrupted = false;
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Makes the activity the context's current one, which init uses for its permission
        // request.
        context.onHostResume(activity);
        module = (RNKeenAsrModule) new RNKeenAsrPackage().createNativeModules(context).get(0);
        // Only Utterance events are queued; each entry is the event's utterance map, holding
        // cleanText and confidence.
        context.addJavaScriptListener((eventName, data) -> {
            if (eventName.equals("Utterance")) {
                utterances.add(((WritableMap) data).toHashMap().get("utterance"));
            }
        });
    }

    /** The next Utterance event's {cleanText, confidence}, or null when none comes within the wait. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> nextUtterance(long millis) throws InterruptedException {
        return (Map<String, Object>) utterances.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Adds these utterances to the microphone file, and points the speech engine at it. */
    public static void speak(File microphone, String... utterances) throws IOException {
        // Appends rather than overwrites, since the recognizer skips lines it already heard from
        // the same file; the file is created on first use.
        Files.write(microphone.toPath(), Arrays.asList(utterances), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The recognizer reads this property when a session starts, so a change made while
        // listening takes effect only at the next start.
        System.setProperty("keenasr.microphone", microphone.getPath());
    }

    /** Each test starts as a new app process does: with no recognizer and no microphone. */
    public static void newProcess() throws ReflectiveOperationException {
        // Clears the recognizer's private static singleton through reflection, so that field must
        // keep the name sharedInstance. Files already written to the data folder are left in
        // place.
        Field sharedInstance = KASRRecognizer.class.getDeclaredField("sharedInstance");
        sharedInstance.setAccessible(true);
        sharedInstance.set(null, null);
        System.clearProperty("keenasr.microphone");
    }
}
