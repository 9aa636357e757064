/*
 * Checks that a single permission check follows what the app holds, and that requestPermissions
 * hands its callback true only when every permission asked for ends up granted.
 */
package com.jalralor.audio.session;

import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.jalralor.audio.session.permissions.PermissionsUtils;
import com.jalralor.speechrecognition.keenasr.ReactTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {

    @Test
    public void requestPermissionsReportsTrueOnlyWhenEveryPermissionIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        String[] permissions = {RECORD_AUDIO, MODIFY_AUDIO_SETTINGS};
        List<Boolean> answers = new ArrayList<>();
        // This host's activity grants nothing on request; it answers with what the app already
        // holds.
        Activity activity = new ReactTestHost(false).activity;

        assertFalse(PermissionsUtils.isPermissionGranted(context, RECORD_AUDIO));
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertTrue(PermissionsUtils.isPermissionGranted(context, RECORD_AUDIO));

        // Four requests give one answer each: no activity gives false, only RECORD_AUDIO held
        // gives false, both held gives true, and an interrupted request gives false even though
        // both are held.
        PermissionsUtils.requestPermissions(null, permissions, answers::add);
        PermissionsUtils.requestPermissions(activity, permissions, answers::add);
        shadowOf(app).grantPermissions(MODIFY_AUDIO_SETTINGS);
        PermissionsUtils.requestPermissions(activity, permissions, answers::add);
        // The interrupted answer carries empty arrays, and that must count as a refusal, not as
        // nothing refused.
        ReactTestHost.HostActivity.interrupted = true;
        PermissionsUtils.requestPermissions(activity, permissions, answers::add);
        assertEquals(List.of(false, false, true, false), answers);
    }
}
