/*
 * Base class for the app's Robolectric UI tests. Each test installs the device setup, launches
 * MainActivity through the package's launch intent, and then acts through helpers that click
 * views, pick dialog items and buttons, and read toasts, texts and private fields. Every action
 * helper drains the main looper afterwards, so posted work and newly shown dialogs are in place
 * before the next assertion. The controller and activity fields are shared state: start, restart
 * or recreated must set them before any view helper is used.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInDevice;

/** Starts the app from its launch intent on the stand-in device and drives it as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void installDevice() {
        app = RuntimeEnvironment.getApplication();
        // This runs before any start, so the activity created later already finds the installed
        // setup.
        StandInDevice.install(app);
    }

    protected MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the activity is on
        // screen when start returns.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Leaves the app, as pressing home does, and starts it again. */
    protected MainActivity restart() {
        // The full lifecycle runs down to destroy. Anything the activity saves on pause or stop is
        // therefore stored before the new launch reads it.
        controller.userLeaving().pause().stop().destroy();
        return start();
    }

    /** Takes the activity that the app's own recreate() made. */
    protected void recreated() {
        // After recreate() the controller hands back the newest instance, so the stale one is
        // dropped here. Call this after any action that makes the app recreate itself.
        activity = controller.get();
        idle();
    }

    protected void idle() {
        // Runs every task queued on the paused main looper. Without it, work posted by a click,
        // and the dialogs it shows, would not have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    protected void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Clicks a view of the latest dialog's own layout. */
    protected void tap(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected Camera camera() {
        // Reads the private mCamera field by name, so renaming that field breaks every test that
        // calls this.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    protected MediaRecorder recorder() {
        // Reads the private mMediaRecorder field by name. Tests expect it to be null once a
        // recording has stopped.
        return ReflectionHelpers.getField(activity, "mMediaRecorder");
    }

    /** Waits out the capture button's no-click window (and timer ticks) in real time. */
    protected void sleep(long ms) throws InterruptedException {
        // The looper is drained after the wait, so callbacks that came due during it run before
        // the next assertion.
        Thread.sleep(ms);
        idle();
    }

    protected File videoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Framelapse");
    }

    protected File video(String name) throws IOException {
        File file = new File(videoDir(), name);
        // Creates DCIM/Framelapse when it is absent. createNewFile leaves an existing file as it
        // is, so two calls with one name give one empty file.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    protected SharedPreferences prefs(String name) {
        // Uses the same store names as the app, such as framelapse or cam0. A test can seed values
        // before start or read them after pause.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
