/*
 * Drives whole recordings through the shadowed MediaRecorder and Camera, checking their state and
 * settings and the app's UI and toasts along the way. The helpers chain: startFast sets the
 * shortest frame interval, recordPastNoClickWindow adds a start and a real 800 ms wait, and
 * startWithSelfTimer sets a 1 s delay before starting. Errors are injected by calling the
 * listeners the app registered. assertEndedWith checks the common ending: a toast, both devices
 * released and the activity finishing.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Job 2, recording, and job 12, the errors that end it. */
public class RecordTest extends AppTest {

    /** Starts the app with a 0.1 s frame interval, so that the no-click window is short. */
    private void startFast() {
        start();
        click(R.id.button_rate);
        // Item 0 of the frame interval dialog is 0.1 s, as the info text checked in
        // SettingDialogsTest shows.
        choose(0);
    }

    /** Starts a recording and waits out its no-click window. */
    private void recordPastNoClickWindow() throws InterruptedException {
        startFast();
        click(R.id.button_start);
        // At this interval, 800 ms outlasts the no-click window. A shorter wait would leave the
        // start button guarded.
        sleep(800);
    }

    /** Starts a recording with a 1 s self timer. */
    private void startWithSelfTimer() {
        startFast();
        click(R.id.button_cam);
        tap(R.id.button_delay);
        // Delay item 1 is the 1 s timer. The start below then prepares the recorder without
        // starting it.
        choose(1);
        click(R.id.button_start);
    }

    /** An error's message, and the camera and recorder released as the activity ends. */
    private void assertEndedWith(String message, Camera camera, MediaRecorder recorder) {
        // Callers must capture the camera and recorder before raising the error, because the
        // activity's fields may no longer hold them afterwards.
        assertEquals(message, toast());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(activity.isFinishing());
    }

    private boolean inMediaStore(String path) {
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.DATA + " = ?", new String[] {path}, null)) {
            // Exactly one row whose DATA equals the path means the file was added once.
            return row.getCount() == 1;
        }
    }

    @Test
    public void captureRecordsWithProfileAndStopHandsFileToScanner() throws Exception {
        startFast();
        click(R.id.button_start);

        MediaRecorder recorder = recorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // The recorder uses the app's own camera object with 1080p profile values: width 1920 and
        // 30 fps. A max duration of 0 means no limit.
        assertEquals(camera(), shadow.getCamera());
        assertEquals(1920, shadow.getVideoWidth());
        assertEquals(30, shadow.getVideoFrameRate());
        assertEquals(0, shadow.getMaxDuration());
        File out = new File(shadow.getOutputPath());
        assertEquals(videoDir(), out.getParentFile());
        // The name is VID_, eight digits, an underscore, six digits and .mp4, inside
        // DCIM/Framelapse.
        assertTrue(out.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertFalse(shown(R.id.layout_leftbuttons));
        // While recording, the left buttons are hidden and the timer is shown.
        assertTrue(shown(R.id.rec_timer));

        sleep(800);
        // After 800 ms the timer must have moved off its zero reading.
        assertNotEquals(" 00.00 ", text(R.id.rec_timer));
        click(R.id.button_start);

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Stopping releases the recorder and clears the field, and the file is then found in the
        // MediaStore.
        assertNull(recorder());
        assertTrue(shown(R.id.layout_leftbuttons));
        assertTrue(inMediaStore(out.getPath()));
    }

    @Test
    public void maximumDurationStopsTheRecording() throws Exception {
        startFast();
        click(R.id.button_duration);
        // Duration item 2 is 10 s. The recorder gets a 10000 ms limit, and the bar's max of 300 is
        // those 10 s at 30 fps counted as frames.
        choose(2);
        click(R.id.button_start);
        MediaRecorder recorder = recorder();
        assertEquals(10000, shadowOf(recorder).getMaxDuration());
        ProgressBar bar = activity.findViewById(R.id.prog_bar);
        assertTrue(shown(R.id.prog_bar));
        assertEquals(300, bar.getMax());

        sleep(800);
        assertTrue(bar.getProgress() > 0);
        // Sends the event the recorder raises at its limit. The app stops and releases the
        // recorder but keeps running.
        shadowOf(recorder).getInfoListener()
                .onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();

        assertEquals("Maximum duration reached", toast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeEndingARecordingAndLeavingStopsIt() throws Exception {
        recordPastNoClickWindow();
        MediaRecorder recorder = recorder();

        activity.onBackPressed();
        assertEquals("Exit", title());
        // The dialog takes the window's focus, and gives it back when cancelled.
        controller.windowFocusChanged(false);
        press(AlertDialog.BUTTON_NEGATIVE);
        controller.windowFocusChanged(true);
        assertFalse(activity.isFinishing());
        // Cancelling the exit dialog leaves the recording running.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

        activity.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        Camera camera = camera();
        // The user-leaving hint alone releases the recorder and the camera, before any pause.
        controller.userLeaving();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void buttonIsGuardedInsideTheNoClickWindow() {
        startFast();
        click(R.id.button_start);

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // Inside the window a touch on the start button is consumed and answered with a toast, and
        // the recording goes on.
        assertTrue(activity.findViewById(R.id.button_start).dispatchTouchEvent(down));
        assertEquals("Very few frames captured, press back to stop", toast());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
    }

    @Test
    public void selfTimerStartsLaterAndBackInsideItEndsWithoutRecording() throws Exception {
        startWithSelfTimer();
        MediaRecorder recorder = recorder();
        assertEquals(" Delay ", text(R.id.rec_timer));
        // During the delay the recorder is prepared but not started, and the timer shows Delay.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(recorder).getState());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // After back and pause, and once the 1 s delay has passed, the recorder must be released.
        controller.pause();
        sleep(1300);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void selfTimerStartsTheRecorderWhenItRunsOut() throws Exception {
        startWithSelfTimer();

        // 1500 ms passes the 1 s delay with margin, and by then the recorder is recording.
        sleep(1500);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
    }

    @Test
    @Config(shadows = FailingStart.class)
    public void selfTimerWhoseRecorderFailsToStartEnds() throws Exception {
        startWithSelfTimer();

        sleep(1500);
        assertEquals("Something went wrong!", toast());
        assertTrue(activity.isFinishing());
    }

    /** A recorder whose start fails, as when the camera can't record. */
    @Implements(MediaRecorder.class)
    public static class FailingStart extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Thrown from every start call in a test that installs this shadow.
            throw new IllegalStateException();
        }
    }

    @Test
    public void captureWithoutProfileIsRefused() {
        // The front camera has no 1080p profile.
        prefs("framelapse").edit().putInt("nextCam", 1).commit();
        // vidItem 2 in the cam1 store selects the profile this camera lacks, so start is refused
        // and no recorder is created.
        prefs("cam1").edit().putInt("vidItem", 2).commit();
        start();
        click(R.id.button_start);

        assertEquals("Timelapse profile not supported on this device", toast());
        assertNull(recorder());
    }

    @Test
    public void cameraErrorReleasesAllAndEnds() throws Exception {
        recordPastNoClickWindow();
        Camera camera = camera();
        MediaRecorder recorder = recorder();

        // The camera keeps the app's callback in mErrorCallback. Reading it by reflection lets the
        // test raise a server-died error.
        Camera.ErrorCallback callback = ReflectionHelpers.getField(camera, "mErrorCallback");
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);

        assertEndedWith("Camera error!", camera, recorder);
    }

    @Test
    public void recorderErrorReleasesAllAndEnds() throws Exception {
        recordPastNoClickWindow();
        Camera camera = camera();
        MediaRecorder recorder = recorder();

        // The recorder's error listener gets a server-died error, and the app ends with the plain
        // Error! toast.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);

        assertEndedWith("Error!", camera, recorder);
    }
}
