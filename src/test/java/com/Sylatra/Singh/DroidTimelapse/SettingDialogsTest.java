/*
 * Checks the frame interval, video duration, resolution and rotation dialogs through the info
 * text, the recorder settings and the per-camera stores. The info helper picks an interval and a
 * duration by index and returns the four-line summary. Each summary follows from the 30 fps
 * default: recording time is duration × fps × interval, and speed is fps × interval. rotation()
 * reads the stored angle across a pause.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.NumberPicker;

import org.junit.Test;

/** Jobs 3, 4 and 5: frame interval, video duration, resolution and rotation. */
public class SettingDialogsTest extends AppTest {

    private String info(int interval, int duration) {
        click(R.id.button_rate);
        choose(interval);
        click(R.id.button_duration);
        choose(duration);
        return text(R.id.info_view);
    }

    @Test
    public void presetsSetTheInfoTexts() {
        start();
        click(R.id.button_rate);
        assertEquals("Frame Interval", title());
        click(R.id.button_duration);
        assertEquals("Video Duration", title());

        // Interval item 2 is 1 s and duration item 2 is 10 s. Recording is 10 × 30 × 1 = 300 s,
        // shown as 5 min, and speed is 30 × 1 = 30x.
        assertEquals("Frame Interval : 1 sec\nVideo Duration : 10 sec\nRecording : 5 min"
                + "\nSpeed : 30x", info(2, 2));
    }

    @Test
    public void infoTextsCoverTenthsMinutesHoursAndDays() {
        start();
        // 0.1 s and 7 s give 7 × 30 × 0.1 = 21 s of recording, at a speed of 30 × 0.1 = 3x.
        assertEquals("Frame Interval : 0.1 sec\nVideo Duration : 7 sec\nRecording : 21 sec"
                + "\nSpeed : 3x", info(0, 1));
        // 5 s and 3 min give 180 × 30 × 5 = 27000 s, which is 7 h 30 min, at a speed of 150x.
        assertEquals("Frame Interval : 5 sec\nVideo Duration : 3 min\nRecording : 7 h 30 min"
                + "\nSpeed : 150x", info(3, 5));
        // 1 min and 1 h give 3600 × 30 × 60 = 6480000 s, which is 75 days, at a speed of 1800x.
        assertEquals("Frame Interval : 1 min\nVideo Duration : 1 h\nRecording : 75 days"
                + "\nSpeed : 1800x", info(7, 9));
        // Duration item 0 is Infinite, which makes recording Infinite while speed still follows
        // the interval.
        assertEquals("Frame Interval : 1 min\nVideo Duration : Infinite\nRecording : Infinite"
                + "\nSpeed : 1800x", info(7, 0));
    }

    @Test
    public void everyCustomPickerEndsAtTheProOfferAndChangesNothing() {
        start();
        String before = text(R.id.info_view);
        for (int button : new int[] {R.id.button_rate, R.id.button_duration}) {
            click(button);
            press(AlertDialog.BUTTON_NEUTRAL);
            // The value 20 is set, but the positive button only leads to the Pro offer. before
            // must match afterwards.
            dialog().<NumberPicker>findViewById(R.id.nps).setValue(20);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Framelapse Pro", title());
            press(AlertDialog.BUTTON_NEGATIVE);
        }
        click(R.id.button_cam);
        tap(R.id.button_delay);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Self Timer - HH:MM:SS", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Framelapse Pro", title());

        assertEquals(before, text(R.id.info_view));
        controller.pause();
        // Read after pause, when the delay is stored. A value of 0 shows the custom timer was not
        // applied.
        assertEquals(0, prefs("cam0").getInt("delay", -1));
    }

    @Test
    public void proOfferOpensTheStorePage() {
        start();
        click(R.id.button_rate);
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the market scheme is checked, not the rest of the URI.
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void resolutionChoiceGoesToTheRecorder() throws Exception {
        start();
        click(R.id.button_quality);
        assertEquals("Video Resolution", title());
        choose(3);
        // Item 3 is 1280 × 720 at 30 fps, and the recorder later gets a height of 720.
        assertEquals("Video resolution : 1280 x 720\nFrame rate : 30 fps", toast());

        click(R.id.button_start);
        assertEquals(720, shadowOf(recorder()).getVideoHeight());
    }

    @Test
    public void resolutionTheCameraLacksIsRefusedAndLowFollowsItsFrameRate() {
        prefs("framelapse").edit().putInt("nextCam", 1).commit();
        start();
        click(R.id.button_quality);
        choose(3);
        assertEquals("HD 720p is not supported by your device", toast());
        // A refused choice keeps the dialog showing, so choose(1) below acts on the same list.
        assertTrue(dialog().isShowing());

        choose(1);
        assertEquals("Video resolution : 176 x 144\nFrame rate : 15 fps", toast());
        // On this camera item 1 is 176 × 144 at 15 fps. At the 1 s default interval that makes the
        // speed 15 × 1 = 15x.
        assertTrue(text(R.id.info_view).endsWith("Speed : 15x"));
    }

    /** Chooses a rotation and reads the angle stored for the camera when the app pauses. */
    private int rotation(int camera, int item) {
        click(R.id.button_quality);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Video Rotation", title());
        choose(item);
        // The angle is written to the camera's store on pause, so the test pauses, reads it and
        // then resumes.
        controller.pause();
        int angle = prefs("cam" + camera).getInt("vidRot", -1);
        controller.resume();
        return angle;
    }

    @Test
    public void rotationChoicesMapToAnglesOnBackAndFrontCamera() {
        start();
        // On the back camera, item 1 gives 90 and item 3 gives 270.
        assertEquals(90, rotation(0, 1));
        assertEquals(270, rotation(0, 3));
        // The activity is torn down before nextCam changes, so the next start opens camera 1.
        controller.pause().stop().destroy();

        prefs("framelapse").edit().putInt("nextCam", 1).commit();
        start();
        // On the front camera the angles run the other way: item 1 gives 270 and item 3 gives 90,
        // while item 2 gives 180.
        assertEquals(270, rotation(1, 1));
        assertEquals(180, rotation(1, 2));
        assertEquals(90, rotation(1, 3));
    }
}
