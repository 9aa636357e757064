/*
 * Drives the module through one whole session as a JavaScript caller would. It runs init, builds
 * the "commands" graph from the sentences file and starts listening. It then waits for as many
 * Utterance events as the microphone file has lines and stops. Every promise outcome and every
 * event is printed to standard output.
 */
package com.jalralor.speechrecognition.keenasr;

import static android.Manifest.permission.RECORD_AUDIO;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.jalralor.audio.session.bluetooth.BluetoothHeadsetUtils;
import com.jalralor.audio.session.permissions.PermissionsUtils;
import com.jalralor.speechrecognition.keenasr.ReactTestHost.Outcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The example (see README): JavaScript's side of RNKeenAsr, run as React Native would run the
 * module. -Dsentences=FILE holds the language model's sentences, one a line; -Dkeenasr.microphone=FILE
 * the utterances heard, one a line; -Dpermission=denied makes the user deny the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class RNKeenAsrExample {

    @Test
    public void run() throws Exception {
        // Any value of the permission property other than denied makes the activity grant the
        // microphone when asked.
        ReactTestHost host = new ReactTestHost(!"denied".equals(System.getProperty("permission")));
        host.context.addJavaScriptListener((eventName, data) ->
                System.out.println("JavaScript got " + eventName + ": " + ((WritableMap) data).toHashMap()));

        Outcome init = new Outcome();
        host.module.init("aspireQT16kHz-nnet3chain-en-us", false, false, init);
        System.out.println("init: " + init);
        System.out.println("audio session: microphone permission " + PermissionsUtils.isPermissionGranted(host.context, RECORD_AUDIO)
                + ", Bluetooth headset connected " + BluetoothHeadsetUtils.isConnected());
        // Without a successful init there is no recognizer to build a graph for, so the run ends
        // here.
        if (init.error != null) {
            return;
        }

        // The sentences property is required; without it Paths.get receives null and the run
        // throws.
        List<String> sentences = Files.readAllLines(Paths.get(System.getProperty("sentences")));
        Outcome languageModel = new Outcome();
        host.module.initializeLanguageModel("commands", Arguments.fromList(sentences), languageModel);
        System.out.println("initializeLanguageModel " + sentences + ": " + languageModel);

        Outcome start = new Outcome();
        host.module.startListening("commands", start);
        System.out.println("startListening: " + start);
        String microphone = System.getProperty("keenasr.microphone");
        int utterances = microphone == null ? 0 : Files.readAllLines(Paths.get(microphone)).size();
        int heard = 0;
        // Each wait lasts at most ten seconds, and the first one that times out ends the loop, so
        // a silent recognizer ends the run after a single ten-second wait.
        while (heard < utterances && host.nextUtterance(10000) != null) {
            heard++;
        }

        Outcome stop = new Outcome();
        host.module.stopListening(stop);
        System.out.println("stopListening: " + stop);
    }
}
