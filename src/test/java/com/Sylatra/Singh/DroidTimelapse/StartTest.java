/*
 * Checks how the app starts and when it refuses to. It checks the main screen's default info text
 * and first-run dialog, and that the camera preview binds once the surface exists. It checks the
 * version-keyed What's New dialog. It also checks that the app ends itself with a toast when the
 * time-lapse profile or a camera is missing, including when the camera is lost between pause and
 * resume. NoCamera makes Camera.open fail for any id at or past the registered count, so clearing
 * the camera info turns every open into a failure.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** Job 1: the launcher start, its first-run and update dialogs, and the refusals. */
public class StartTest extends AppTest {

    @Test
    public void launchIntentOpensMainScreenWithWelcome() {
        start();

        assertTrue(shown(R.id.button_start));
        assertEquals("Frame Interval : 1 sec\nVideo Duration : Infinite\nRecording : Infinite"
                + "\nSpeed : 30x", text(R.id.info_view));
        assertEquals("Welcome", title());

        // The window's surface appears: the preview shows the camera.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview))
                .getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric's fake holder only records callbacks, so each registered one is told by hand
        // that the surface exists, as the platform would do.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera()).isPreviewing());
        // assertSame proves the preview was bound to this very holder, not merely to some display.
        assertSame(holder, shadowOf(camera()).getPreviewDisplay());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedOlderVersionShowsWhatsNewAndSameVersionNothing() {
        // A stored "ver" older than the app's marks an update, so What's New shows in place of
        // Welcome.
        prefs("framelapse").edit().putString("ver", "2.0").commit();
        start();
        assertEquals("What's New", title());

        dialog().dismiss();
        // The first start left the current version stored, so after the restart no dialog may be
        // showing.
        restart();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void withoutTimelapseProfileTheAppEnds() {
        // Clearing the shadow profiles leaves no time-lapse profile at all.
        ShadowCamcorderProfile.reset();
        // Only create runs, because the check and the finish must already happen there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals("Timelapse mode not supported on this device", toast());
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutCameraTheAppEnds() {
        // With no camera info the count is 0, so NoCamera's open throws for every id.
        ShadowCamera.clearCameraInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals("Camera not available", toast());
        assertTrue(main.isFinishing());
        // The app ends before any Welcome or What's New dialog is made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void returningWhileAnotherAppHoldsTheCameraEnds() {
        start();
        controller.pause();
        // Opening now fails, as it does while another app holds the camera.
        ShadowCamera.clearCameraInfo();
        // Resume reopens the camera, which now throws, and that must end the activity with the
        // same toast.
        controller.resume();

        assertEquals("Camera not available", toast());
        assertTrue(activity.isFinishing());
    }

    /** Opening a camera that the phone lacks fails, as on a phone. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            // Ids within the count fall through to Robolectric's own open.
            if (id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }
    }
}
