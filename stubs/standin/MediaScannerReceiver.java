/*
 * Each scan adds a new video row holding only the file path.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Stand-in for the phone's media scanner: a scanned file becomes a video row of the media store.
 */
public class MediaScannerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, intent.getData().getPath());
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
