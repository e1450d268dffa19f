package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;

/** Job 1: the launcher start, its first-run and update dialogs, and the refusals. */
public class StartTest extends AppTest {

    @Test
    public void launchIntentOpensMainScreenWithWelcome() {
        start();

        assertTrue(shown(R.id.button_start));
        assertEquals("Frame Interval : 1 sec\nVideo Duration : Infinite\nRecording : Infinite"
                + "\nSpeed : 30x", text(R.id.info_view));
        // The window's surface appears: the preview shows the camera.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview))
                .getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera()).isPreviewing());
        assertSame(holder, shadowOf(camera()).getPreviewDisplay());
        assertEquals("Welcome", title());
        assertFalse(activity.isFinishing());
    }
}
