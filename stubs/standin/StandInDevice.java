/*
 * The back camera gets time-lapse profiles up to 1080p plus flash and zoom values. The front one
 * gets only high, low and 480p profiles, fixed focus and no zoom. The provider and the file-scheme
 * scan receiver are registered on the given context, so scan broadcasts with file uris add media
 * store rows.
 */
package standin;

import static android.media.CamcorderProfile.QUALITY_TIME_LAPSE_1080P;
import static android.media.CamcorderProfile.QUALITY_TIME_LAPSE_480P;
import static android.media.CamcorderProfile.QUALITY_TIME_LAPSE_720P;
import static android.media.CamcorderProfile.QUALITY_TIME_LAPSE_HIGH;
import static android.media.CamcorderProfile.QUALITY_TIME_LAPSE_LOW;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone the app runs on, made with Robolectric's shadows: a back camera (id 0)
 * and a front camera (id 1) with their parameters and time-lapse camcorder profiles, the media
 * store ({@link MediaStoreProvider}) and the media scanner ({@link MediaScannerReceiver}).
 */
public final class StandInDevice {

    public static final int BACK = 0;
    public static final int FRONT = 1;

    private StandInDevice() {
    }

    public static void install(Context context) {
        addCamera(BACK, CameraInfo.CAMERA_FACING_BACK, 90);
        Camera.Parameters back = parameters(BACK);
        back.set("focus-mode-values", "auto,macro,infinity,continuous-picture");
        back.set("focus-mode", "auto");
        back.set("flash-mode-values", "off,on,auto,torch");
        back.set("flash-mode", "off");
        back.set("zoom-supported", "true");
        back.set("max-zoom", 4);
        back.set("zoom", 0);
        back.set("zoom-ratios", "100,150,200,250,300");

        addCamera(FRONT, CameraInfo.CAMERA_FACING_FRONT, 270);
        Camera.Parameters front = parameters(FRONT);
        front.set("focus-mode-values", "fixed");
        front.set("focus-mode", "fixed");
        front.set("zoom-supported", "false");

        addProfile(BACK, QUALITY_TIME_LAPSE_HIGH, 1920, 1080, 30);
        addProfile(BACK, QUALITY_TIME_LAPSE_LOW, 176, 144, 15);
        addProfile(BACK, QUALITY_TIME_LAPSE_1080P, 1920, 1080, 30);
        addProfile(BACK, QUALITY_TIME_LAPSE_720P, 1280, 720, 30);
        addProfile(BACK, QUALITY_TIME_LAPSE_480P, 720, 480, 30);
        addProfile(FRONT, QUALITY_TIME_LAPSE_HIGH, 1280, 720, 30);
        addProfile(FRONT, QUALITY_TIME_LAPSE_LOW, 176, 144, 15);
        addProfile(FRONT, QUALITY_TIME_LAPSE_480P, 720, 480, 30);

        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        context.registerReceiver(new MediaScannerReceiver(), scan, Context.RECEIVER_EXPORTED);
    }

    // Settings both cameras share; Robolectric keeps these Parameters for every later open.
    private static void addCamera(int id, int facing, int orientation) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);

        Camera.Parameters p = parameters(id);
        p.set("preview-size-values", "1920x1080,1280x720,720x480,640x480,176x144");
        p.set("preview-size", "640x480");
        p.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
        p.set("whitebalance", "auto");
        p.set("effect-values", "none,mono,negative,sepia,blackboard,whiteboard");
        p.set("effect", "none");
        p.set("max-exposure-compensation", 4);
        p.set("min-exposure-compensation", -4);
        p.set("exposure-compensation", 0);
        p.set("exposure-compensation-step", "0.5");
        p.set("auto-exposure-lock-supported", "true");
        p.set("auto-exposure-lock", "false");
        p.set("auto-whitebalance-lock-supported", "true");
        p.set("auto-whitebalance-lock", "false");
    }

    private static Camera.Parameters parameters(int id) {
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        camera.release();
        return p;
    }

    private static void addProfile(int id, int quality, int width, int height, int fps) {
        ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                0, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                width * height * 6, fps, width, height, MediaRecorder.AudioEncoder.AAC, 96000,
                44100, 1));
    }
}
