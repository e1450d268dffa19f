/*
 * Covers the settings dialog, its options page, and how choices persist per camera across restarts
 * and recreation. options() opens settings and takes its negative button into the options dialog.
 * check flips a switch there and drains the looper so the listener's work lands. Outcomes are read
 * from camera parameters, the recorder shadow, the notification manager, started intents, stored
 * preferences and the info text.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Jobs 9, 10 and 11: settings, options, and the settings kept across starts. */
public class SettingsTest extends AppTest {

    private void check(int id, boolean on) {
        ((CompoundButton) dialog().findViewById(id)).setChecked(on);
        // The looper is drained so that work posted by the switch listener is done before any
        // assertion.
        idle();
    }

    private void options() {
        click(R.id.button_settings);
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void shutterSoundPlaysForEachFrameWhenOn() throws Exception {
        start();
        click(R.id.button_settings);
        check(R.id.sound_switch, true);
        click(R.id.button_start);
        // The wait gives the running recording time to capture and play the shutter sound.
        sleep(300);

        // Reads the private soundPool field, on which the capture resource must have been played.
        SoundPool sounds = ReflectionHelpers.getField(activity, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.capture));
    }

    @Test
    public void switchCameraOpensTheOtherOfTwoOrAsksAmongMore() {
        start();
        click(R.id.button_settings);
        tap(R.id.switchcam_button);
        recreated();
        // With the two cameras present by default, switching recreates the activity on camera 1
        // without asking.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Adding a third camera's info makes the app ask instead, listing all three.
        ShadowCamera.addCameraInfo(2, new Camera.CameraInfo());
        click(R.id.button_settings);
        tap(R.id.switchcam_button);
        assertEquals("Select Camera To Open", title());
        assertEquals(3, dialog().getListView().getCount());
    }

    @Test
    public void communityHelpAboutAndProLeadOnward() {
        start();
        click(R.id.button_settings);
        tap(R.id.community_button);
        tap(R.id.gpButton);
        assertEquals("https", shadowOf(app).getNextStartedActivity().getData().getScheme());

        click(R.id.button_settings);
        tap(R.id.help_button);
        assertEquals("Help", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Help's negative button steps from the guide to the FAQ. The FAQ's neutral button starts
        // an email chooser whose inner intent has a mailto URI.
        assertEquals(app.getString(R.string.guide), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.faq), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals("mailto", ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT))
                .getData().getScheme());

        click(R.id.button_settings);
        tap(R.id.about_button);
        assertEquals("About", title());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("What's New", title());

        click(R.id.button_settings);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Framelapse Pro", title());
    }

    @Test
    public void resetClearsStoredSettings() {
        start();
        click(R.id.button_rate);
        choose(3);
        // pause().resume() makes the app store the interval. Item 3 is stored as 5000 ms.
        controller.pause().resume();
        assertEquals(5000, prefs("cam0").getInt("frameInterval", 0));

        click(R.id.button_settings);
        tap(R.id.reset_button);
        assertEquals("Reset App", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // Reset makes the app recreate itself. The new activity has no stored interval, shows the
        // 1 s default and opens the Welcome dialog.
        recreated();

        assertFalse(prefs("cam0").contains("frameInterval"));
        assertTrue(text(R.id.info_view).startsWith("Frame Interval : 1 sec"));
        assertEquals("Welcome", title());
    }

    @Test
    public void optionSwitchesSetPerformanceInfoAndTorch() {
        start();
        options();
        check(R.id.perf_switch, true);
        check(R.id.info_switch, false);
        check(R.id.flash_switch, true);

        Camera.Parameters params = camera().getParameters();
        // Performance mode sets the recording-hint parameter to the string true.
        assertEquals("true", params.get("recording-hint"));
        assertFalse(shown(R.id.info_view));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        check(R.id.flash_switch, false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
    }

    @Test
    public void ledNotificationLightsWhileRecording() {
        start();
        options();
        check(R.id.led_switch, true);
        click(R.id.button_start);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The LED switch makes the app post notification id 1 when recording starts, and its flags
        // must include FLAG_SHOW_LIGHTS.
        Notification light = shadowOf(nm).getNotification(1);
        assertNotNull(light);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, light.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void customStorageDirectoryReceivesTheVideos() {
        start();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File card = new File(dcim, "card");
        card.mkdirs();
        options();
        tap(R.id.storagedir_button);
        assertEquals("Storage Directory", title());
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button opens a folder browser titled with the current path, starting at
        // DCIM. Item 1 then enters card.
        assertEquals(dcim.getPath(), title());
        choose(1);
        assertEquals(card.getPath(), title());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming returns to the options dialog with the custom-directory button checked.
        assertTrue(((CompoundButton) dialog().findViewById(R.id.customdir_button)).isChecked());

        click(R.id.button_start);
        File out = new File(shadowOf(recorder()).getOutputPath());
        // Videos then go into a Framelapse folder under the chosen directory.
        assertEquals(new File(card, "Framelapse"), out.getParentFile());
    }

    @Test
    public void videoFrameRateAndZoomOptionsReachRecorderAndCamera() {
        start();
        options();
        tap(R.id.framerate_button);
        choose(1);
        // Frame rate item 1 is 24 fps, which the recorder later receives in place of 30.
        assertTrue(toast().endsWith("Frame rate : 24 fps"));

        options();
        tap(R.id.zoomview_button);
        ((SeekBar) dialog().findViewById(R.id.zoom_bar)).setProgress(3);
        // The options zoom bar, like the preview zoom, sets the camera zoom index to its progress.
        assertEquals(3, camera().getParameters().getZoom());

        click(R.id.button_start);
        assertEquals(24, shadowOf(recorder()).getVideoFrameRate());
    }

    @Test
    public void settingsAreKeptPerCamera() {
        start();
        click(R.id.button_rate);
        choose(3);
        click(R.id.button_quality);
        choose(3);
        // restart goes through destroy, so interval item 3 (5 s) and resolution item 3 (width
        // 1280) must come back from storage.
        restart();
        assertTrue(text(R.id.info_view).startsWith("Frame Interval : 5 sec"));
        click(R.id.button_start);
        assertEquals(1280, shadowOf(recorder()).getVideoWidth());
        // The second click stops the recording, so the camera switch below starts while idle.
        click(R.id.button_start);

        click(R.id.button_settings);
        tap(R.id.switchcam_button);
        recreated();
        // Camera 1 has its own store with no saved interval, so it shows the 1 s default.
        assertTrue(text(R.id.info_view).startsWith("Frame Interval : 1 sec"));
    }
}
