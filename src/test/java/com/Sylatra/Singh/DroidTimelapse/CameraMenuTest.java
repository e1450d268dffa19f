/*
 * Checks the camera menu, and tap and pinch on the preview, by reading the camera's Parameters
 * back after each choice. The focus, white balance, effect and exposure menus are opened from the
 * button_cam dialog and an item is chosen. The wizard, front-camera and zoom tests follow the
 * dialogs that chain off that menu.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

/** Job 6, the camera menu, and job 7, focus and zoom on the preview. */
public class CameraMenuTest extends AppTest {

    private Camera.Parameters params() {
        // Fetched anew on each call, so every assertion sees what the app last set on the camera.
        return camera().getParameters();
    }

    private String[] items() {
        ListView list = dialog().getListView();
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            // String.valueOf turns each adapter item into its label, so the array can be compared
            // with the expected menu order.
            items[i] = String.valueOf(list.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void lockSwitchesSetTheCameraLocks() {
        start();
        click(R.id.button_cam);
        Switch exposure = dialog().findViewById(R.id.exp_switch);
        Switch white = dialog().findViewById(R.id.awb_switch);
        assertFalse(exposure.isChecked());

        // Setting a switch fires its listener directly, so the locks reach the camera without a
        // click or a looper drain.
        exposure.setChecked(true);
        white.setChecked(true);

        assertTrue(params().getAutoExposureLock());
        assertTrue(params().getAutoWhiteBalanceLock());
    }

    @Test
    public void focusWhiteBalanceEffectAndExposureMenusSetTheCamera() {
        start();
        click(R.id.button_cam);
        tap(R.id.button_focus);
        assertArrayEquals(new String[] {"auto", "macro", "infinity"}, items());
        choose(1);
        assertEquals("macro", params().getFocusMode());

        click(R.id.button_cam);
        tap(R.id.button_white);
        choose(3);
        assertEquals("daylight", params().getWhiteBalance());

        click(R.id.button_cam);
        tap(R.id.button_color);
        assertArrayEquals(new String[] {"none", "mono", "negative", "sepia"}, items());
        choose(3);
        assertEquals("sepia", params().getColorEffect());

        click(R.id.button_cam);
        tap(R.id.button_exp);
        choose(0);
        // The list index is not the compensation value: item 0 gives +4 and item 3 gives -2.
        assertEquals(4, params().getExposureCompensation());
        click(R.id.button_cam);
        tap(R.id.button_exp);
        choose(3);
        assertEquals(-2, params().getExposureCompensation());
    }

    @Test
    public void frontCameraHidesFocusMenu() {
        // With nextCam set to 1 in the framelapse store, the app opens camera 1 at start, which
        // these tests treat as the front camera.
        prefs("framelapse").edit().putInt("nextCam", 1).commit();
        start();
        click(R.id.button_cam);

        assertEquals(View.GONE, dialog().findViewById(R.id.button_focus).getVisibility());
    }

    @Test
    public void wizardGoesFromRecordingToVideoDurationToProOffer() {
        start();
        click(R.id.button_cam);
        // The camera menu's negative button opens the setup wizard, starting with the recording
        // duration.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Recording Duration", title());

        choose(0);
        assertEquals("Video Duration", title());
        choose(3);
        // Item 3 is refused against the short recording chosen just before, with a toast naming
        // the 1/3 limit. The positive button below is then pressed on the latest dialog.
        assertEquals("Video duration can be atmost 1/3 of recording duration", toast());

        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Framelapse Pro", title());
        // Confirming leaves the video duration Infinite and moves on to the Pro offer.
        assertTrue(text(R.id.info_view).contains("Video Duration : Infinite"));
    }

    @Test
    public void tapFocusesOnlyInAutoOrMacroMode() {
        start();
        View hint = activity.findViewById(R.id.focus_hint);
        click(R.id.camera_preview);
        // In the starting focus mode a tap requests autofocus and shows the hint.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, hint.getVisibility());

        // Delivering a successful autofocus result hides the hint once the looper runs.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        idle();
        assertEquals(View.GONE, hint.getVisibility());

        click(R.id.button_cam);
        tap(R.id.button_focus);
        choose(2);
        click(R.id.camera_preview);
        // Item 2 is infinity. There a tap neither requests autofocus nor shows the hint.
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void secondFingerOpensZoomThatSetsTheCamera() {
        start();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        // ACTION_POINTER_DOWN, with pointer index 1 shifted into the action, marks a second finger
        // landing. A pointer count of 2 with ids 0 and 1 makes it a consistent two-finger event.
        MotionEvent twoFingers = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, coords, 0, 0, 1, 1,
                0, 0, 0, 0);
        assertTrue(activity.findViewById(R.id.camera_preview).dispatchTouchEvent(twoFingers));

        ((SeekBar) dialog().findViewById(R.id.zoom_bar)).setProgress(2);
        // The bar's progress becomes the camera zoom index unchanged.
        assertEquals(2, params().getZoom());
        // The label for index 2 reads 2.0x, padded with two leading spaces.
        assertEquals("  2.0x", ((TextView) dialog().findViewById(R.id.zoom_text)).getText().toString());
    }
}
