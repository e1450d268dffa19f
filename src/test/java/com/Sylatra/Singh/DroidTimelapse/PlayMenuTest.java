/*
 * Exercises the play menu against real files in DCIM/Framelapse and rows in the MediaStore video
 * table. Files come from video() in the base class and rows from addRow, so a test can set up
 * files that do or do not have rows. Results are read back as started intents, toasts, file
 * existence and row counts. Gallery picks are answered by feeding a result to the pick intent the
 * activity started.
 */
package com.Sylatra.Singh.DroidTimelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Job 8: the play menu. */
public class PlayMenuTest extends AppTest {

    private Uri addRow(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        // Only the DATA path is stored, which gives a row pointing at the file.
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private int rows() {
        try (Cursor all = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Counts all video rows with no filter.
            return all.getCount();
        }
    }

    private void menu(int button) {
        click(R.id.button_play);
        tap(button);
    }

    @Test
    public void playLatestOpensTheNewestVideoOrSaysFolderIsEmpty() throws Exception {
        start();
        menu(R.id.latestButton);
        // With no file yet, the latest action only toasts its description and the empty-folder
        // note.
        assertEquals("Plays most recent framelapse recording.\nFolder is empty!", toast());

        video("VID_20260101_100000.mp4");
        // Of the two files, the later-named one must be the one opened.
        File newest = video("VID_20260102_100000.mp4");
        menu(R.id.latestButton);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(newest), play.getData());
    }

    @Test
    public void deleteLatestRemovesTheFileWithOrWithoutItsRow() throws Exception {
        start();
        File old = video("VID_20260101_100000.mp4");
        File latest = video("VID_20260102_100000.mp4");
        addRow(old);
        addRow(latest);

        menu(R.id.deleteButton);
        assertEquals("Delete", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Deleted", toast());
        assertFalse(latest.exists());
        // One row remains: the deleted file's row went with it, and the older file's row stayed.
        assertEquals(1, rows());

        // A file with no row is still deleted as the latest. The row count stays 1 because there
        // was no row to remove.
        File unscanned = video("VID_20260103_100000.mp4");
        menu(R.id.deleteButton);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(unscanned.exists());
        assertTrue(old.exists());
        assertEquals(1, rows());
    }

    @Test
    public void galleryPickIsPlayed() {
        start();
        menu(R.id.galleryButton);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The picked URI passes unchanged into the VIEW intent.
        Uri picked = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(picked, play.getData());
    }

    @Test
    public void deleteAllEmptiesTheFolderAndSelectDeletesThePick() throws Exception {
        start();
        File first = video("VID_20260101_100000.mp4");
        addRow(first);
        video("VID_20260102_100000.mp4");
        menu(R.id.deleteAllButton);
        // The neutral button of the delete-all dialog deletes everything, while the positive
        // button opens a picker instead.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Deleted all framelapse videos", toast());
        // Both files go, including the one without a row, and the table ends empty.
        assertEquals(0, videoDir().listFiles().length);
        assertEquals(0, rows());

        File picked = video("VID_20260103_100000.mp4");
        Uri row = addRow(picked);
        menu(R.id.deleteAllButton);
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picked row's URI comes back as the result. The app deletes that file and reports one
        // deletion.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals("1 file deleted", toast());
        assertFalse(picked.exists());
    }
}
