/*
 * Runs a single-screen time-lapse video recorder on the legacy android.hardware.Camera and
 * MediaRecorder APIs, with dialogs for its capture, storage and app settings. onCreate loads the
 * general settings and the per-camera settings of the chosen camera, picks a time-lapse
 * CamcorderProfile and builds the layout and button handlers in startApp; onResume then reopens
 * the camera if needed, fits the preview size to the profile and attaches a CameraPreview. A
 * capture click runs prepareVideoRecorder, recDelayTimer and startRec, with timer1 driving an
 * on-screen video clock, and stopRecording undoes that from the button, the back key, recorder
 * callbacks or lifecycle events. Shared fields such as mCamera, mParam, profile, isRecording,
 * isDelay and doReset tie the handlers together. onPause saves settings to SharedPreferences, or
 * clears them all when doReset is set, except while a recording goes on with the screen off.
 */
package com.Sylatra.Singh.DroidTimelapse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.Sylatra.Singh.DroidTimelapse.setup.ActivitySetupHandler;
import com.Sylatra.Singh.DroidTimelapse.startup.ActivityStartupHelper;
import com.Sylatra.Singh.DroidTimelapse.blobs.ActivityBootstrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera, recorder, timers and wake lock are owned by this activity and freed in onPause,
 * onUserLeaveHint and onDestroy, except while a recording continues with the screen off, when
 * stopRecording frees them later.
 */
public class MainActivity extends Activity {

    /**
     * Scratch values shared by the two wizard dialogs: temp holds seconds once a choice is
     * converted, and tempItem the list position to preselect when a dialog opens.
     */
    private int temp, tempItem;
    private RelativeLayout rootView;
    private FrameLayout preview;
    /**
     * doReset makes onPause clear every stored setting instead of saving; isDelay is true while
     * the capture button is locked by noclickTimer or a self-timer is pending; isFocus blocks
     * overlapping autofocus calls; zoomViewOn blocks a second zoom dialog for one second;
     * screenState turns false when onPause runs during a recording with the screen off.
     */
    private boolean                     doReset, isRecording, isDelay, isFocus, zoomViewOn, screenState;
    /**
     * timer1 ticks the recording clock every frameInterval, timer2 runs the self-timer before
     * startRec, and timer3 re-enables the capture button; stopRecording cancels the last two when
     * a stop arrives during the lock.
     */
    private Timer                       timer1, timer2, timer3;
    private PowerManager                pm;
    private PowerManager.WakeLock       wl;
    private TextView                    recTimer;
    private ImageButton                 playButton, camButton, settingsButton, captureButton, qualityButton,
                                        rateButton, durButton;
    private LinearLayout                leftLayout;
    private CameraPreview               mPreview;
    private ProgressBar                 progBar;
    /**
     * timerRun advances the on-screen clock, resizeRun fits the preview frame into the root view,
     * and the focus pair shows or hides the focus hint; each is handed to the UI thread by
     * runOnUiThread or post.
     */
    private Runnable                    timerRun, resizeRun, focusVisible, focusInvisible;
    private NotificationManager         nm;
    /**
     * totTime is the length of video recorded so far in ms, grown by playRate, which is
     * 1000/playback, once per captured frame; pWidth and pHeight hold the root view size read
     * inside resizeRun.
     */
    private int                         totTime, pWidth, pHeight, playRate;
    private ImageView                   focusHint;
    /**
     * Preview size chosen by initPreview or setPreview; resizeRun scales the preview frame to its
     * aspect ratio.
     */
    private Size                        mSize;
    /**
     * Created only when tap-to-focus is enabled in initPrev; checkAutoFocus hands it to autoFocus
     * so the hint is hidden when the pass ends.
     */
    private Camera.AutoFocusCallback    camAF;
    /**
     * File of the current or last recording; the stop paths delete it when a recording fails or
     * turns out too short, and a kept file is sent to the media scanner.
     */
    private File                        outFile;
    private Camera.ErrorCallback        errorCall;
    /**
     * Kept in a field so onWindowFocusChanged can tell the exit confirmation apart from other loss
     * of focus.
     */
    private AlertDialog                 exitDialog;

    /**
     * Also names the general SharedPreferences file; per-camera settings live in files named cam
     * followed by the camera id.
     */
    private static final String TAG = "framelapse";
    /**
     * Written to the preferences as ver; initCamData compares the stored value with this one to
     * show the welcome or update dialog once.
     */
    private static final String VER = "2.1.1";
    /**
     * Label of the positive button in the custom-value editors and the wizard, all of which lead
     * to unlockPro.
     */
    private static final String proString = "Buy Pro";
    private String ver;

    /**
     * Subfolder created under DCIM, or under dirPath when customDir is set, that holds every
     * recording.
     */
    private static final String FOLDER = "Framelapse";
    /**
     * customDir selects dirPath instead of DCIM as the parent of FOLDER.
     */
    private boolean customDir;
    private String  dirPath;

    // helpers
    private Camera mCamera;
    /**
     * Exists only between prepareVideoRecorder and releaseMediaRecorder; every stop path ends with
     * its release.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Working copy of the camera parameters that the menus edit; setParam or the preview setup
     * pushes it to the camera, stopRecording rereads it, and writeCamData stores it flattened.
     */
    private Parameters mParam;

    // app data
    private static int  cameraid;
    /**
     * Camera id saved by writeAppData; initAppData loads it into the static cameraid, which
     * getCameraInstance opens, so a switch takes effect when recreate runs onCreate again.
     */
    private int         nextCam;

    /**
     * appCount grows on each idle onResume and runCount on each recording start; dispHint shows
     * its tips only while runCount is below 8 or appCount below 5.
     */
    private int     appCount, runCount;
    /**
     * Display strings for the info overlay, rebuilt by updateInfo and stored per camera;
     * realtimeInfo equal to init means it was never computed.
     */
    private String  recInfo, durInfo, frameInfo, realtimeInfo;
    /**
     * User switches kept in the general preferences: notification light, info overlay, the
     * performance mode that sets the recording hint, and the shutter sound.
     */
    private boolean soundOn, ledOn, showInfo, perfOn;
    /**
     * Exists only while soundOn is true; recTimerStart checks soundOn before playing captureSound
     * from it.
     */
    private SoundPool   soundPool;
    private int     captureSound;
    private TextView infoView;

    // cam data
    private CamcorderProfile profile;
    /**
     * playback is the output frame rate in fps, playbackItem 0 meaning the profile's own rate;
     * vidRot is the orientation hint in degrees, one of 0, 90, 180 or 270.
     */
    private int playback, playbackItem, vidRot;
    /**
     * Position in getQuality's list, 0 for the high profile up to 4 for 480p, or -1 when no
     * time-lapse profile exists, which makes onCreate close the activity.
     */
    private int vidItem;
    /**
     * The focus, white balance and colour menus rebuild these from the camera's current value each
     * time they open, so they only carry the preselected position.
     */
    private int colorItem;
    private String colorString;
    private int expItem;
    private int focusItem;
    private String focusString;
    /**
     * frameInterval is the time between captured frames in ms; frameItem is its position in
     * getCap, where 8 marks a custom value.
     */
    private int frameInterval, frameItem;
    /**
     * maxDur is the video length limit in ms, 0 for none; durItem 10 marks a custom value.
     */
    private int maxDur, durItem;

    // delay data
    private int delay, delayItem;

    // white balance data
    private int whiteItem;
    private String whiteString;


    /**
     * Initialize camera and other data
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three helpers receive the activity before any setting is read or the camera is
        // opened.
        ActivityBootstrapper.init(this);
        ActivityStartupHelper.init(this);
        ActivitySetupHandler.init(this);
        // Must run before the camera is opened, since it loads cameraid, the id getCameraInstance
        // uses.
        initAppData();

        // Null means the camera could not be opened; both branches below end the activity unless a
        // profile and the UI can be set up.
        mCamera = getCameraInstance();
        if (mCamera != null) {
            initCamData();

            // After initCamData vidItem is -1 only when neither the high nor the low time-lapse
            // profile exists, so nothing can be recorded and the activity closes.
            if (vidItem != -1) {
                startApp();
            }
            else {
                Toast.makeText(this, "Timelapse mode not supported on this device", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        } else {
            isRecording = false;
            doReset = true;
            Toast.makeText(this, "Camera not available", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Runs after onCreate and each time the activity returns, and needs the wake lock built by
     * startApp. During a recording that went on with the screen off it only marks the screen on
     * and holds the wake lock; when idle it reopens the camera that onPause released and rebuilds
     * the preview.
     */
    @Override
    public void onResume() {
        super.onResume();

        screenState = true;
        isFocus = false;
        // A partial wake lock keeps the CPU running, so the timers and the recorder go on when the
        // screen turns off.
        if(!wl.isHeld()) {
            wl.acquire();
        }

        if (!isRecording) {
            appCount++;
            captureButton.setImageResource(R.drawable.start);
            setScreenLock();

            if (mCamera == null) {
                mCamera = getCameraInstance();
                if (mCamera == null) {
                    Toast.makeText(this, "Camera not available", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            // Set on whichever camera instance is now open, including one reopened just above.
            mCamera.setErrorCallback(errorCall);

            // Drops any CameraPreview left from an earlier resume before a new one is added.
            try {
                preview.removeAllViews();
            } catch (Exception ex) {
            }

            // initPreview applies mParam, including the chosen preview size, to the camera before
            // the new CameraPreview is created on it.
            initPreview();

            mPreview = new CameraPreview(this, mCamera);
            preview.addView(mPreview);

        }

    }


    /*********************************** Main Program ***********************************/
    private void startApp() {
        // Called once from onCreate after initCamData; builds the services, callbacks, layout and
        // every button handler. The wake lock is only created here and is taken in onResume and
        // onPause.
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FOLDER);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Sound settings changed later in getSettings create or release this pool the same way.
        if (soundOn) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            captureSound = soundPool.load(this, R.raw.capture, 1);
        } else {
            soundPool = null;
        }

        // Installed on the camera in onResume. Setting doReset makes the onPause that follows
        // finish clear the stored settings, so the parameters in use at the error are not restored
        // on the next start.
        errorCall = new Camera.ErrorCallback() {
            @Override
            public void onError(int err, Camera camera) {
                if (isRecording) {
                    stopRecording();
                }

                releaseMediaRecorder();
                releaseCamera();
                nm.cancelAll();
                Toast.makeText(MainActivity.this, "Camera error!", Toast.LENGTH_SHORT).show();

                doReset = true;
                finish();
            }
        };

        // Handed to the UI thread by timer1 once per frame interval; it shows totTime and then
        // adds one frame's worth of video time.
        timerRun = new Runnable() {
            @Override
            public void run() {

                // Hundredths come from the last three digits divided by 10. Example: at 30 fps
                // playRate is 33, and when totTime reaches 1485 after 45 ticks, sec is 1 and ms is
                // 48, shown as 01.48.
                int ms  = totTime % 1000 / 10;
                int sec = totTime / 1000;
                int min = sec / 60;
                sec = sec % 60;

                // Minutes appear once the video time reaches 60 s; 61500 ms gives min 1, sec 1 and
                // ms 50, shown as 01:01.50.
                if (min == 0) {
                    recTimer.setText(String.format(" %02d.%02d ", sec, ms));
                } else {
                    recTimer.setText(String.format(" %02d:%02d.%02d ", min, sec, ms));
                }

                totTime += playRate;

                // One step per captured frame; hideLockButtons' counterpart hideLeftButtons sets
                // the bar's maximum to the frame count of the limited video.
                if (maxDur > 0) {
                    progBar.incrementProgressBy(1);
                }

            }
        };

        // The views must exist before initPrev and the lookups below.
        setContentView(R.layout.activity_main);
        setScreenLock();
        if (mCamera == null) {
            mCamera = getCameraInstance();
        }

        initPrev();

        leftLayout  = (LinearLayout)findViewById(R.id.layout_leftbuttons);
        recTimer    = (TextView)findViewById(R.id.rec_timer);
        progBar     = (ProgressBar)findViewById(R.id.prog_bar);
        infoView    = (TextView)findViewById(R.id.info_view);
        // realtimeInfo is init only when no speed string was stored for this camera, so it is
        // computed once here; the other strings come from the stored values or their defaults.
        if (showInfo) {
            if (realtimeInfo.equals("init")) {
                calcRealtimeInfo();
            }
            infoView.setText("Frame Interval :" + frameInfo + "\nVideo Duration :" + durInfo +
                    "\nRecording :" + recInfo + "\nSpeed :" + realtimeInfo);
            infoView.setVisibility(View.VISIBLE);
        }

        focusHint = (ImageView)findViewById(R.id.focus_hint);

        playButton      = (ImageButton)findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the pressed look before the dialog covers the button; the other menu
                // buttons do the same.
                view.setPressed(false);
                playMenu();
            }
        });

        qualityButton   = (ImageButton)findViewById(R.id.button_quality);
        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false);
                getQuality();
            }
        });

        rateButton      = (ImageButton)findViewById(R.id.button_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false);
                // frameItem 8 means the last choice was a custom interval, so the custom editor
                // opens at once instead of the preset list.
                if (frameItem == 8) {
                    showTimeAlert();
                } else {
                    getCap();
                }
            }
        });

        durButton       = (ImageButton)findViewById(R.id.button_duration);
        durButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false);
                // durItem 10 means a custom duration, so the custom editor opens at once.
                if (durItem == 10) {
                    showDurationAlert();
                } else {
                    getDuration();
                }
            }
        });

        camButton       = (ImageButton)findViewById(R.id.button_cam);
        camButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false);
                camMenu();
            }
        });

        settingsButton  = (ImageButton)findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false);
                getSettings();
            }
        });

        captureButton   = (ImageButton)findViewById(R.id.button_start);
        // This listener only swaps images, except that returning true on ACTION_DOWN while isDelay
        // is set consumes the press, so the click handler below does not run during the lock.
        captureButton.setOnTouchListener (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                    if (isRecording) {
                        captureButton.setImageResource(R.drawable.rec_press);
                    } else {
                        captureButton.setImageResource(R.drawable.start_press);
                    }

                    if (isDelay) {
                        if (isRecording) {
                            // A press during the lock cannot stop the recording, so the toast
                            // points to the back key, which acts at once while isDelay is set.
                            Toast.makeText(MainActivity.this, "Very few frames captured, press back to stop", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL ||
                        event.getActionMasked() == MotionEvent.ACTION_UP) {

                    if (isRecording) {
                        captureButton.setImageResource(R.drawable.rec);
                    } else {
                        captureButton.setImageResource(R.drawable.start);
                    }

                }
                // Returning false hands every other event on to the button's own click handling.
                return false;
            }
        });
        // A start needs a prepared recorder before recDelayTimer sets isRecording and arms the
        // self-timer; on failure the partial recorder is released and the start image restored.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopRecording();
                } else {

                    if(profile != null) {
                        if (prepareVideoRecorder()) {
                            recDelayTimer();
                        } else {
                            captureButton.setImageResource(R.drawable.start);
                            releaseMediaRecorder();
                        }
                    }
                    else {
                        captureButton.setImageResource(R.drawable.start);
                        Toast.makeText(MainActivity.this, "Timelapse profile not supported on this device", Toast.LENGTH_SHORT).show();
                    }

                }
                // Locks the button after both a start and a stop; the lock length depends on
                // isRecording as it stands after this click.
                noclickTimer();
            }
        });
    }


    // Initialize preview and view
    private void initPrev() {

        // Looks up the preview containers and installs the resize, focus and zoom handlers; called
        // once from startApp, before onResume first sets mSize.
        rootView = (RelativeLayout)findViewById(R.id.root_view);
        preview = (FrameLayout)findViewById(R.id.camera_preview);

        // Fits the preview frame inside the root view at mSize's aspect ratio. Example: root
        // 1920x1200 and mSize 1280x720 give wid 2133, wider than the root, so the height becomes
        // 720*1920/1280 = 1080 and the frame is 1920x1080.
        resizeRun = new Runnable() {
            public void run() {

                pWidth = rootView.getWidth();
                pHeight = rootView.getHeight();

                int dwidth = pWidth;
                int dheight = pHeight;

                int wid = mSize.width * dheight / mSize.height;
                int hei = mSize.height * dwidth / mSize.width;

                if (wid <= dwidth) {
                    dwidth = wid;
                } else {
                    dheight = hei;
                }

                // Both sizes are 0 when the root view has not been laid out yet, and the layout is
                // then left as it was.
                if (dheight > 0 && dwidth > 0) {
                    ViewGroup.LayoutParams lp = preview.getLayoutParams();
                    lp.height = dheight;
                    lp.width  = dwidth;
                    preview.setLayoutParams(lp);

                    ViewGroup.LayoutParams flp = focusHint.getLayoutParams();
                    // The focus hint is a quarter of the preview frame in each direction.
                    flp.height  = dheight/4;
                    flp.width   = dwidth/4;
                    focusHint.setLayoutParams(flp);
                }

            }
        };

        zoomViewOn = false;

        // Tap-to-focus is wired only when more than one focus mode is offered; camMenu hides the
        // focus button under the same test.
        if (mParam.getSupportedFocusModes().size() > 1) {
            focusVisible = new Runnable() {
                @Override
                public void run() {
                    focusHint.setVisibility(View.VISIBLE);
                }
            };
            focusInvisible = new Runnable() {
                @Override
                public void run() {
                    focusHint.setVisibility(View.INVISIBLE);
                    focusHint.setVisibility(View.GONE);
                }
            };
            // Called when a focus pass ends, successful or not; clearing isFocus allows the next
            // tap, and the hint is hidden through post.
            camAF = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    isFocus = false;
                    focusHint.post(focusInvisible);
                }
            };

            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap is ignored while focus is running, after the camera was released, or
                    // while a pinch is opening the zoom dialog.
                    if (!isFocus &&
                            mCamera != null &&
                            !zoomViewOn) {
                        checkAutoFocus();
                    }

                }
            });
        } else {
            preview.setOnClickListener(null);
        }

        // The zoom gesture opens the dialog only while idle; returning true for multi-touch events
        // keeps them from also counting as a tap-to-focus click.
        if (mParam.isZoomSupported()) {
            preview.setOnTouchListener (new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getPointerCount() > 1 &&
                            !zoomViewOn &&
                            !isRecording) {
                        // ACTION_POINTER_DOWN arrives when a second finger lands, so the dialog
                        // opens once per gesture; zoomViewOn blocks repeats until getZoom's timer
                        // clears it.
                        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                            zoomViewOn = true;
                            getZoom();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

    }


    // Discretionary autofocus
    private void checkAutoFocus() {
        // Only the auto and macro focus modes start a pass; other modes are left alone. isFocus
        // stays true until camAF runs, so repeated calls in that time do nothing.
        if (!isFocus) {
            try {
                if (mParam.getFocusMode().equals(Parameters.FOCUS_MODE_AUTO) ||
                        mParam.getFocusMode().equals(Parameters.FOCUS_MODE_MACRO)) {
                    isFocus = true;
                    focusHint.post(focusVisible);
                    mCamera.autoFocus(camAF);
                }
            } catch (Exception ex) {
                // If autoFocus throws, camAF will not run, so the flag is cleared here to allow
                // the next attempt.
                isFocus = false;
            }
        }
    }


    // Set zoom
    private void getZoom() {

        // Shows a seek bar over the live preview whose positions are the camera's zoom indices, 0
        // to getMaxZoom.
        LayoutInflater zoomFlate = getLayoutInflater();
        View zoomView = zoomFlate.inflate(R.layout.zoom, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(zoomView);

        SeekBar zoomBar = (SeekBar) zoomView.findViewById(R.id.zoom_bar);
        final TextView zoomText = (TextView) zoomView.findViewById(R.id.zoom_text);
        zoomText.setText(String.format("%5.1f", zoomLevel(mParam.getZoom())) + "x");
        zoomBar.setMax(mParam.getMaxZoom());
        zoomBar.setProgress(mParam.getZoom());

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        // Clearing the dim flag keeps the preview fully visible while zooming.
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alert.show();

        zoomBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // onProgressChanged fires for every step; parameters are sent only when the index
                // really changed.
                if (progress != mParam.getZoom()) {
                    mParam.setZoom(progress);
                    setParam();
                    zoomText.setText(String.format("%5.1f", zoomLevel(progress)) + "x");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Lifting the finger refocuses at the new zoom and closes the dialog.
                checkAutoFocus();
                alert.dismiss();
            }
        });

        // After one second zoomViewOn is cleared from the timer thread, letting the next pinch or
        // tap act; the timer cancels itself after that single run.
        final Timer timerZoom = new Timer();
        timerZoom.schedule(new TimerTask() {
            @Override
            public void run() {
                zoomViewOn = false;
                timerZoom.cancel();
                timerZoom.purge();
            }
        }, 1000);
    }


    // Zoom level calculator
    private float zoomLevel(int val) {
        // Zoom ratios are reported in hundredths, so an entry of 150 at the given index shows as
        // 1.5x.
        return (float)mParam.getZoomRatios().get(val)/100;
    }


    // Short static message
    private void dispText(String tmp) {
        Toast.makeText(MainActivity.this, tmp, Toast.LENGTH_SHORT).show();
    }


    // Short message for alerting users
    private void dispHint(String tmp) {
        // Tips reach new users only: while fewer than 8 recordings were started or the app has
        // resumed idle fewer than 5 times.
        if (runCount < 8 || appCount < 5) {
            Toast.makeText(MainActivity.this, tmp, Toast.LENGTH_SHORT).show();
        }
    }


    // Long static message
    private void dispTextLong(String tmp) {
        Toast.makeText(MainActivity.this, tmp, Toast.LENGTH_LONG).show();
    }


    // Read general settings data
    private void initAppData() {
        // General settings live in the preferences file named by TAG. The stored camera id goes
        // both into the static cameraid and into nextCam, so writeAppData saves the same camera
        // unless a switch changed nextCam.
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        cameraid = settings.getInt("nextCam", 0);
        nextCam  = cameraid;

        appCount = settings.getInt("appCount", 0);
        runCount = settings.getInt("runCount", 0);
        ledOn = settings.getBoolean("ledOn", false);
        showInfo = settings.getBoolean("showInfo", true);
        perfOn = settings.getBoolean("perfOn", false);
        soundOn = settings.getBoolean("soundOn", false);

        customDir = settings.getBoolean("customDir", false);
        // The init default is replaced by the DCIM path in initCamData on a first run.
        dirPath = settings.getString("dirPath", "init");

        // ver stays init on a first run, which initCamData turns into the welcome dialog.
        ver = settings.getString("ver", "init");
    }


    // Write general settings data
    private void writeAppData() {
        // Called from onPause when doReset is false. Storing VER here means the update dialog
        // appears only on the first start after the version changes.
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("nextCam", nextCam);
        editor.putInt("appCount", appCount);
        editor.putInt("runCount", runCount);
        editor.putString("ver", VER);
        editor.putBoolean("ledOn", ledOn);
        editor.putBoolean("showInfo", showInfo);
        editor.putBoolean("perfOn", perfOn);
        editor.putBoolean("soundOn", soundOn);
        editor.putBoolean("customDir", customDir);
        editor.putString("dirPath", dirPath);

        // commit writes synchronously, so the values are stored before a recreated instance reads
        // them in onCreate.
        editor.commit();
    }


    // Switch to next camera
    private void getNextCam() {

        // With exactly two cameras the id toggles between 0 and 1; recreate pauses this instance,
        // whose onPause saves nextCam, and the new onCreate opens that camera. With one camera
        // nothing happens, and getSettings hides the switch then.
        if (Camera.getNumberOfCameras() == 2) {
            if (cameraid == 0) {
                nextCam = 1;
            } else {
                nextCam = 0;
            }
            recreate();
        } else if (Camera.getNumberOfCameras() > 2) {
            showMultiCamSelect();
        }

    }


    // Camera selection menu for > 2 cams
    private void showMultiCamSelect() {
        // Builds one entry per camera whose list position equals the camera id; four cameras give
        // Camera 1 to Camera 4 for ids 0 to 3.
        String camString = "Camera";
        List<String> itemList = new ArrayList<>(Arrays.asList(camString + " 1", camString + " 2"));
        for(int i = 3; i <= Camera.getNumberOfCameras(); i++) {
            itemList.add(camString + " " + i);
        }
        final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Camera To Open");
        builder.setSingleChoiceItems(items, cameraid, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                // Choosing the camera already open just closes the list; any other id goes to
                // nextCam and the activity is recreated.
                if (item != cameraid) {
                    nextCam = item;
                    recreate();
                }
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Read and store parameters
    private void initCamData() {
        // Resets the state flags and loads the settings of the current camera; runs only from
        // onCreate, once mCamera is open.
        isRecording = false;
        doReset     = false;
        isDelay     = false;
        screenState = true;
        isFocus     = false;

        // retrieve data
        SharedPreferences settings = getSharedPreferences("cam" + cameraid, Context.MODE_PRIVATE);

        // mParam
        try {
            // The driver's current parameters are the base, and a stored flattened string then
            // overlays earlier choices such as focus, white balance or exposure. They reach the
            // camera later, when initPreview calls setParameters.
            mParam = mCamera.getParameters();
        } catch (Exception ex) {
        }

        // Nothing is stored before the first save or after a reset, and the camera's own values
        // are then used unchanged.
        String mParamString = settings.getString("mParamString", null);
        if (mParamString != null) {
            try {
                mParam.unflatten(mParamString);
            } catch (Exception ex) {
            }
        }

        // frameInfo and recInfo
        frameInterval   = settings.getInt("frameInterval", 1000);
        // Defaults give a 1 s interval, which is position 2 in getCap, no duration limit, and info
        // strings that match.
        frameItem       = settings.getInt("frameItem", 2);
        maxDur          = settings.getInt("maxDur", 0);
        durItem         = settings.getInt("durItem", 0);
        frameInfo       = settings.getString("frameInfo", " 1 sec");
        durInfo         = settings.getString("durInfo", " Infinite");
        recInfo         = settings.getString("recInfo", " Infinite");
        realtimeInfo    = settings.getString("realtimeInfo", "init");

        // delay and exposure
        delay       = settings.getInt("delay", 0);
        // By default there is no self-timer and exposure sits on position 2, the +0 EV item.
        delayItem   = settings.getInt("delayItem", 0);
        expItem     = settings.getInt("expItem", 2);

        // camcorder profile
        vidItem = settings.getInt("vidItem", -1);
        // A stored index whose profile this camera lacks leaves profile null; startApp still runs,
        // but the capture button then reports the profile as unsupported.
        switch (vidItem) {
            case 0:
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                }
                break;

            case 1:
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_LOW)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_LOW);
                }
                break;

            case 2:
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_1080P)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_1080P);
                }
                break;

            case 3:
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
                }
                break;

            case 4:
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_480P)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                }
                break;

            // Reached when nothing was stored (-1): the high profile is preferred, then the low
            // one, and -1 is kept when neither exists.
            default:
                if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                    vidItem = 0;
                } else if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_LOW)) {
                    profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_LOW);
                    vidItem = 1;
                } else {
                    vidItem = -1;
                }
                break;
        }

        // other settings
        if (profile != null) {
            // The playback default is the profile's own frame rate; without a profile it keeps its
            // previous value.
            playback = settings.getInt("playback", profile.videoFrameRate);
        }
        playbackItem    = settings.getInt("playbackItem", 0);
        vidRot          = settings.getInt("vidRot", 0);

        // show update or welcome
        if (!ver.equals(VER)) {
            // ver is init only before the first writeAppData, so the welcome dialog and the DCIM
            // default for dirPath come once; any other stored version that differs from VER shows
            // the update notes.
            if (ver.equals("init")) {
                showWelcome();
                dirPath = Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DCIM).getPath();
            } else {
                showUpdate();
            }
        }

    }


    // Write params to file
    private void writeCamData() {
        // Mirrors initCamData's keys in the current camera's file, so each camera keeps its own
        // parameters, quality, frame rate, rotation, interval, duration, self-timer and exposure.
        // flatten runs inside try so a failure there still lets the other values be written.
        SharedPreferences settings  = getSharedPreferences("cam" + cameraid, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // mParam
        try {
            editor.putString("mParamString", mParam.flatten());
        } catch (Exception ex) {
        }

        // camcorder profile
        editor.putInt("vidItem", vidItem);
        editor.putInt("playback", playback);
        editor.putInt("playbackItem", playbackItem);
        editor.putInt("vidRot", vidRot);

        // frame interval & recording duration
        editor.putInt("frameInterval", frameInterval);
        editor.putInt("frameItem", frameItem);
        editor.putInt("maxDur", maxDur);
        editor.putInt("durItem", durItem);
        editor.putString("frameInfo", frameInfo);
        editor.putString("durInfo", durInfo);
        editor.putString("recInfo", recInfo);
        editor.putString("realtimeInfo", realtimeInfo);

        // delay and exposure
        editor.putInt("delay", delay);
        editor.putInt("delayItem", delayItem);
        editor.putInt("expItem", expItem);

        editor.commit();
    }


    // Reset app data
    private void resetData() {
        // reset general data
        SharedPreferences settings  = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Clears the general file and the file of every camera id from 0 to
        // getNumberOfCameras()-1, so the next onCreate sees first-run defaults, including ver init
        // and therefore the welcome dialog. Runs from onPause in place of the writes when doReset
        // is set.
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        // reset camera data
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            editor = getSharedPreferences("cam" + i, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        }

        // Cleared so a later pause of this same instance saves normally.
        doReset = false;
    }


    // First-run welcome
    private void showWelcome() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.welcome);
        builder.setTitle("Welcome");
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Version update
    private void showUpdate() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.updates);
        builder.setTitle("What's New");
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

        // The message view exists only once the dialog is shown, so its text size is changed
        // afterwards; showGuide and showFaq do the same.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }

    // Set parameters during preview initialization
    private void setCamMode() {
        // For two manufacturers matched by name in Build.MANUFACTURER, sets a vendor cam mode key
        // to 1 and video-size to the profile's frame size as WIDTHxHEIGHT, for example 1920x1080;
        // the second manufacturer gets these only with perfOn. Both branches read profile.
        String manuf = Build.MANUFACTURER;

        if (manuf.toLowerCase(Locale.ENGLISH).contains("samsung")) {
            mParam.set("cam_mode", 1);
            mParam.set("video-size", String.valueOf(profile.videoFrameWidth) + "x" + profile.videoFrameHeight);
        } else if (manuf.toLowerCase(Locale.ENGLISH).contains("htc") && perfOn) {
            mParam.set("cam-mode", 1);
            mParam.set("video-size", String.valueOf(profile.videoFrameWidth) + "x" + profile.videoFrameHeight);
        }

        // Only turns the hint on; the performance switch in getOtherSettings clears it itself when
        // switched off.
        if (perfOn) {
            mParam.setRecordingHint(true);
        }
    }

    /**
     * Initialize/set preview
     **/
    private void initPreview() {

        // Zoom goes back to 0 whenever the preview is set up, so a reopened camera starts
        // unzoomed.
        if (mParam.isZoomSupported()) {
            if (mParam.getZoom() > 0) {
                mParam.setZoom(0);
            }
        }

        // Only the first call takes the camera's current preview size; later calls reuse and
        // overwrite mSize.
        if (mSize == null) {
            mSize = mParam.getPreviewSize();
        }
        // With a profile the target is the profile's frame size, and the preview is chosen to
        // match it.
        if (profile != null) {
            mSize.height = profile.videoFrameHeight;
            mSize.width  = profile.videoFrameWidth;

            List<Size> pSize = mParam.getSupportedPreviewSizes();
            // Ascending area order makes the last aspect-ratio match also the largest one.
            Collections.sort(pSize, new Comparator<Size>() {
                @Override
                public int compare(Size a, Size b) {
                    return a.width * a.height - b.width * b.height;
                }
            });

            // An exact match ends the search; otherwise pos ends on the last, and so largest, size
            // within 0.01 of the profile's aspect ratio.
            int pos = -1;
            float sRatio = (float)profile.videoFrameWidth/profile.videoFrameHeight;

            for (int i = 0; i < pSize.size(); i++) {
                if (pSize.get(i).equals(mSize)) {
                    pos = i;
                    break;
                }

                final float pRatio = (float)pSize.get(i).width/pSize.get(i).height;
                if (Math.abs(pRatio-sRatio) < 0.01) {
                    pos = i;
                }
            }

            // Example: a 1920x1080 profile, ratio 1.78, with supported sizes 640x480, 960x540 and
            // 1280x720 ends on 1280x720. With no match at all mSize keeps the profile's own size.
            if (pos != -1) {
                mSize = pSize.get(pos);
            }
        }

        // setCamMode runs after the size is chosen and before the parameters are sent, so its keys
        // go out in the same setParameters call.
        setCamMode();
        mParam.setPreviewSize(mSize.width, mSize.height);
        // If the camera rejects the parameters, resizePreview is skipped and the preview frame
        // keeps its earlier size.
        try {
            mCamera.setParameters(mParam);
            resizePreview();
        } catch (Exception ex) {
        }
    }


    /**
     * Same size choice as initPreview, for when the preview is already running: called after a
     * quality change and when the performance switch flips.
     */
    private void setPreview() {

        if (mParam.isZoomSupported()) {
            if (mParam.getZoom() > 0) {
                mParam.setZoom(0);
            }
        }

        if (mSize == null) {
            mSize = mParam.getPreviewSize();
        }
        if (profile != null) {
            mSize.height = profile.videoFrameHeight;
            mSize.width  = profile.videoFrameWidth;

            List<Size> pSize = mParam.getSupportedPreviewSizes();
            Collections.sort(pSize, new Comparator<Size>() {
                @Override
                public int compare(Size a, Size b) {
                    return a.width * a.height - b.width * b.height;
                }
            });

            int pos = -1;
            float sRatio = (float)profile.videoFrameWidth/profile.videoFrameHeight;

            for (int i = 0; i < pSize.size(); i++) {
                if (pSize.get(i).equals(mSize)) {
                    pos = i;
                    break;
                }

                final float pRatio = (float)pSize.get(i).width/pSize.get(i).height;
                if (Math.abs(pRatio-sRatio) < 0.01) {
                    pos = i;
                }
            }

            if (pos != -1) {
                mSize = pSize.get(pos);
            }
        }

        setCamMode();
        mParam.setPreviewSize(mSize.width, mSize.height);
        // The preview size can only change while the preview is stopped, so it is stopped around
        // setParameters and restarted after; each step's failure is ignored so the next still
        // runs.
        try {
            mCamera.stopPreview();
        } catch (Exception ex) {
        }

        try {
            mCamera.setParameters(mParam);
            resizePreview();
        } catch (Exception ex) {
        }

        try {
            mCamera.startPreview();
        } catch (Exception ex) {
        }

    }


    // Resize preview view
    private void resizePreview() {
        // Posting defers the resize to the UI queue; with mSize still null there is no aspect
        // ratio to fit.
        if (mSize != null) {
            preview.post(resizeRun);
        }
    }


    // set cam params
    private void setParam() {
        // Used by every menu that changes mParam. A rejected set ends the activity with doReset,
        // so the onPause that follows clears stored settings instead of saving the rejected
        // parameters for the next start.
        try {
            mCamera.setParameters(mParam);
        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            doReset = true;
            finish();
        }
    }


    // Stop recording and release camera
    private void stopRecording() {

        // stop recording and release camera
        try {
            // Every stop comes through here: the capture button, recorder info and error
            // listeners, focus loss, pause, leave hint and the camera error callback. Each catch
            // deletes the file and ends the activity, and isRecording turns false only when that
            // delete succeeds, which later decides whether the file is scanned.
            mMediaRecorder.stop();  // stop the recording
        } catch (IllegalStateException ise) {
            // This catch must stay before the RuntimeException one, since IllegalStateException is
            // its subclass and a later catch of it would not compile.
            if (outFile != null) {
                if (outFile.delete()) {
                    Toast.makeText(MainActivity.this, "Recording stopped before it could start", Toast.LENGTH_SHORT).show();
                    isRecording = false;
                }
            }
            finish();
        } catch (RuntimeException re) {
            if (outFile != null) {
                if (outFile.delete()) {
                    Toast.makeText(MainActivity.this, "Recording stopped too early", Toast.LENGTH_SHORT).show();
                    isRecording = false;
                }
            }
            finish();
        } catch (Exception ex) {
            if (outFile != null) {
                if (outFile.delete()) {
                    isRecording = false;
                }
            }
            Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // isDelay here means the stop came while a self-timer was pending or during noclickTimer's
        // lock after the start; both timers are cancelled before the activity ends.
        if (isDelay) {
            try {
                timer2.cancel();
                timer2.purge();
                timer2 = null;
            } catch (Exception ex) {
            }
            try {
                timer3.cancel();
                timer3.purge();
                timer3 = null;
            } catch (Exception ex) {
            }

            // A stop that succeeded during the lock leaves isRecording true, and that file is
            // deleted as too short.
            if (isRecording) {
                if (outFile != null) {
                    if (outFile.delete()) {
                        Toast.makeText(MainActivity.this, "Error, very few frames captured!", Toast.LENGTH_SHORT).show();
                        isRecording = false;
                    }
                }
            }
            finish();
        }

        // isRecording is still true only when stop succeeded and no delete ran, so only a kept
        // file is sent to the media scanner.
        releaseMediaRecorder(); // release the MediaRecorder object
        if (isRecording) {
            scanFile(outFile);
        }

        // Lock camera
        try {
            // The camera was unlocked for the recorder in prepareVideoRecorder; lock takes it back
            // and mParam is reread so later menu changes start from the camera's current values.
            mCamera.lock();
            mParam = mCamera.getParameters();
            if (ledOn) {
                stopNoti();
            }
        } catch (Exception ex) {
        }

        // stop recording timer
        recTimerStop();

        isRecording = false;

        captureButton.setImageResource(R.drawable.start);
        showLeftButtons();

        // screenState is false when onPause ran during this recording with the screen off and
        // skipped its cleanup, so camera, preview and wake lock are released here instead.
        if (!screenState) {
            releaseCamera();

            // Try to detach preview
            try {
                preview.removeAllViews();
            } catch (Exception ex) {
            }

            if (wl.isHeld()) { wl.release(); };
        }

    }


    // Make a file scannable
    private void scanFile(File recFile) {
        // The broadcast asks the media scanner to index the new file so gallery apps list it.
        Uri contentUri = Uri.fromFile(recFile);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }


    // Self timer
    private void recDelayTimer() {

        // Called after prepareVideoRecorder succeeds. isRecording is set before the recorder
        // starts, so every stop path treats a pending self-timer as a recording; runCount feeds
        // dispHint.
        isRecording = true;
        runCount++;
        captureButton.setImageResource(R.drawable.rec);

        if (delay == 0) {
            recTimer.setText(" 00.00 ");
        } else {
            recTimer.setText(" Delay ");
        }

        hideLeftButtons();
        // Keeps the button locked and back presses unconfirmed until noclickTimer's task clears
        // it, after delay plus one frame interval plus 300 ms.
        isDelay = true;

        if (delay == 0) {
            startRec();
        } else {
            // timer2 hands startRec to the UI thread after delay ms, then clears itself so
            // stopRecording sees no pending start.
            timer2 = new Timer();
            timer2.schedule(new TimerTask()
            {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startRec();
                        }
                    });
                    timer2.cancel();
                    timer2.purge();
                    timer2 = null;
                }
            }, delay);
        }
    }


    // Start recording
    private void startRec() {

        // start recording
        try {
            // Runs on the UI thread, directly or through timer2. On failure isRecording is cleared
            // before stopRecording, so no media scan happens, and doReset makes the pause after
            // finish clear the stored settings.
            mMediaRecorder.start();
        } catch (Exception ex) {
            doReset = true;
            if (outFile != null) {
                outFile.delete();
            }
            isRecording = false;
            Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            stopRecording();
            finish();
        }

        // Reached with isRecording still true only after a successful start; the clock, a fresh
        // focus pass and the notification light follow.
        if (isRecording) {
            try {
                recTimerStart();
                checkAutoFocus();
                if (ledOn) {
                    startNoti();
                }
            } catch (Exception ex) {
            }
        }

    }


    // Time keeping for recording, also plays the capture sound
    private void recTimerStart() {
        // timer1 counts wall-clock time rather than recorder output: it fires at once and then
        // every frameInterval ms, each tick standing for one captured frame.
        timer1 = new Timer();
        totTime = 0;
        // Integer division: 30 fps gives 33 ms and 24 fps gives 41 ms, so 30 ticks at 30 fps show
        // 990 ms of video.
        playRate = 1000/playback;
        timer1.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run() {
                runOnUiThread(timerRun);

                // The shutter sound plays only for intervals of at least 1 s.
                if (soundOn && frameInterval >= 1000) {
                    soundPool.play(captureSound, 1, 1, 1, 0, 1);
                }
            }
        }, 0, frameInterval);
    }


    // Stop timekeeping for recording
    private void recTimerStop() {
        // timer1 is null when no recording clock ran, and the try covers that.
        try {
            timer1.cancel();
            timer1.purge();
            timer1 = null;
        } catch (Exception ex) {
        }
        totTime = 0;
    }


    // Timer to prevent button hammering
    private void noclickTimer() {
        // Lock length: after a start, delay plus frameInterval plus 300 ms, for example 2000 +
        // 1000 + 300 = 3300 ms; after a stop, 300 ms. isRecording is read when the task is
        // scheduled, after the click handler has run.
        isDelay = true;
        captureButton.setClickable(false);
        timer3 = new Timer();
        timer3.schedule(new TimerTask()
        {
            @Override
            public void run() {
                if (timer3 != null) {
                    timer3.cancel();
                    timer3.purge();
                }
                timer3 = null;
                isDelay = false;
                captureButton.setClickable(true);
            }
        }, ((isRecording ? delay+frameInterval : 0)+ 300));
    }


    // Turn on notification LED
    private void startNoti() {
        // Posts a notification with id 1 carrying only the lights flag and an ARGB colour; ledOnMS
        // 1 with ledOffMS 0 asks for a steady light. stopNoti cancels the same id.
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0xFF0033FF;
        notification.ledOnMS = 1;
        notification.ledOffMS = 0;
        nm.notify(1, notification);
    }


    // Stop notification LED
    private void stopNoti() {
        nm.cancel(1);
    }


    // Show/hide buttons, views
    private void hideLeftButtons() {
        // Switches the UI into recording mode. The progress maximum is the number of video frames,
        // playback times the whole seconds of maxDur: 30 fps and 7000 ms give 210, matching
        // timerRun's one step per frame.
        leftLayout.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);
        recTimer.setVisibility(View.VISIBLE);
        if (maxDur > 0) {
            progBar.setProgress(0);
            progBar.setMax(playback*(maxDur/1000));
            progBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses hideLeftButtons after a stop; the bar is hidden only under the same maxDur test
     * that showed it.
     */
    private void showLeftButtons() {
        recTimer.setVisibility(View.INVISIBLE);
        leftLayout.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        if (maxDur > 0) {
            progBar.setVisibility(View.INVISIBLE);
        }
    }


    // Camera settings menu
    private void camMenu() {

        // Collects the per-camera controls; each one is hidden when the current parameters report
        // it unsupported, and the lock switches apply at once through setParam.
        LayoutInflater camFlate = getLayoutInflater();
        View camView = camFlate.inflate(R.layout.camview, null);

        Switch expSwitch = (Switch) camView.findViewById(R.id.exp_switch);
        if (!mParam.isAutoExposureLockSupported()) {
            expSwitch.setVisibility(View.GONE);
            camView.findViewById(R.id.exp_line).setVisibility(View.GONE);
        } else {
            expSwitch.setChecked(mParam.getAutoExposureLock());
            expSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mParam.setAutoExposureLock(isChecked);
                    setParam();
                }
            });
        }

        Switch awbSwitch = (Switch) camView.findViewById(R.id.awb_switch);
        if (!mParam.isAutoWhiteBalanceLockSupported()) {
            awbSwitch.setVisibility(View.GONE);
            camView.findViewById(R.id.awb_line).setVisibility(View.GONE);
        } else {
            awbSwitch.setChecked(mParam.getAutoWhiteBalanceLock());
            awbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mParam.setAutoWhiteBalanceLock(isChecked);
                    setParam();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(camView);
        // Wizard starts the two-step duration helper with no earlier choice.
        builder.setNegativeButton("Wizard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getWizardRec(-1, -1);
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        ImageButton delayButton = (ImageButton)camView.findViewById(R.id.button_delay);
        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // delayItem 4 means a custom self-timer, so the custom editor opens at once.
                if (delayItem == 4) {
                    showDelayAlert();
                } else {
                    getDelay();
                }
                alert.dismiss();
            }
        });
        ImageButton focusButton = (ImageButton)camView.findViewById(R.id.button_focus);
        // Uses the same more-than-one-mode test as tap-to-focus in initPrev.
        if (mParam.getSupportedFocusModes().size() <= 1) {
            focusButton.setVisibility(View.GONE);
        } else {
            focusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFocus();
                    alert.dismiss();
                }
            });
        }
        ImageButton whiteButton = (ImageButton)camView.findViewById(R.id.button_white);
        if (mParam.getWhiteBalance() == null) {
            whiteButton.setVisibility(View.GONE);
        } else {
            whiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getWhite();
                    alert.dismiss();
                }
            });
        }
        ImageButton colorButton = (ImageButton)camView.findViewById(R.id.button_color);
        if (mParam.getColorEffect() == null) {
            colorButton.setVisibility(View.GONE);
        } else {
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getColor();
                    alert.dismiss();
                }
            });
        }
        ImageButton expButton = (ImageButton)camView.findViewById(R.id.button_exp);
        // A range of 0 to 0 means the camera offers no exposure compensation.
        if (mParam.getMaxExposureCompensation() == 0 &&
                mParam.getMinExposureCompensation() == 0) {
            expButton.setVisibility(View.GONE);
        } else {
            expButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getExp();
                    alert.dismiss();
                }
            });
        }

        alert.show();
    }


    // Play menu
    private void playMenu() {

        // Each action closes this menu after starting its own dialog or intent.
        LayoutInflater playFlate = getLayoutInflater();
        View playView = playFlate.inflate(R.layout.playview, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(playView);
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        ImageButton latestButton = (ImageButton) playView.findViewById(R.id.latestButton);
        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playLastVideo();
                alert.dismiss();
            }
        });
        ImageButton deleteButton = (ImageButton) playView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askDelete();
                alert.dismiss();
            }
        });
        ImageButton galleryShowButton = (ImageButton) playView.findViewById(R.id.galleryButton);
        galleryShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGallery();
                alert.dismiss();
            }
        });
        ImageButton deleteAllButton = (ImageButton) playView.findViewById(R.id.deleteAllButton);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askDeleteAll();
                alert.dismiss();
            }
        });

        alert.show();
    }


    // Launches local player for playback
    private void playLastVideo() {

        File latestOut = latestFile();
        if (latestOut != null) {
            Intent intentVid = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(latestOut);
            intentVid.setDataAndType(uri, "video/*");

            try {

                startActivity(intentVid);

            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "Video player not found.\nPlease install a video player!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.this, "Plays most recent framelapse recording.\nFolder is empty!", Toast.LENGTH_SHORT).show();
        }

    }


    // Delete recent
    private void askDelete() {

        // The file to delete is picked by latestFile when OK is pressed, not when the dialog
        // opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete recent video?");
        builder.setTitle("Delete");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                File file = latestFile();
                if (file != null) {
                    deleteFile(file);
                } else {
                    Toast.makeText(MainActivity.this, "No file found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Delete file and remove it from gallery
    private void deleteFile(File file) {
        if (file != null) {
            if (file.exists()) {

                // The MediaStore id is looked up before the file goes, and the gallery row is
                // removed only after the delete succeeds.
                long id = getVideoId(file.toString());
                if (file.delete()) {
                    Toast.makeText(MainActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                    // remove file from video gallery
                    if (id != -1) {
                        getContentResolver().delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media._ID + "='" + id + "'", null);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Unable to delete", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(MainActivity.this, "File does not exist", Toast.LENGTH_SHORT).show();
            }
        }
    }


    // Get video relative id
    private long getVideoId(String filePath) {
        // Finds the MediaStore row whose DATA column matches the path. With no row, moveToFirst
        // leaves the cursor before the first row, getLong throws, and -1 is returned, which
        // callers read as not indexed.
        Uri videosUri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.Media._ID};
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        Cursor cursor = getContentResolver().query(videosUri, projection, selection, new String[]{filePath}, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long fileId = -1;

        try {
            fileId = cursor.getLong(columnIndex);
        } catch (Exception ex) {

        }
        cursor.close();
        return fileId;
    }


    // Show video gallery
    private void showGallery() {

        // Request code 1 tells onActivityResult to play the picked video; showSelectDelete uses 2
        // to delete it.
        Intent intentVid = new Intent(Intent.ACTION_PICK);
        intentVid.setType("video/*");
        try {

            startActivityForResult(intentVid, 1);

        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "Video gallery not found", Toast.LENGTH_SHORT).show();
        }

    }

    // Show video gallery for selecting/deleting files
    private void showSelectDelete() {

        Intent intentVid = new Intent(Intent.ACTION_PICK);
        intentVid.setType("video/*");
        try {

            startActivityForResult(intentVid, 2);

        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "Video gallery not found", Toast.LENGTH_SHORT).show();
        }

    }


    // On video gallery launch
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks do nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri uri = data.getData();
                if (uri != null) {
                    Intent intentVid = new Intent(Intent.ACTION_VIEW);
                    intentVid.setDataAndType(uri, "video/*");
                    try {

                        startActivity(intentVid);

                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "Video player not found\nPlease install a video player", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (requestCode == 2) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Request 2 comes from showSelectDelete: the picked URI is deleted through the
                    // content resolver, and the toast shows the count it returns.
                    int count = getContentResolver().delete(uri, null, null);
                    Toast.makeText(MainActivity.this, count + " file deleted", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    // Delete all
    private void askDeleteAll() {

        // Delete All empties the whole recording folder; Select opens the gallery picker to remove
        // one video.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete framelapse videos?");
        builder.setTitle("Delete");
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setNeutralButton("Delete All", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (deleteAll()) {
                    Toast.makeText(MainActivity.this, "Deleted all framelapse videos", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "No file found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showSelectDelete();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Delete all files
    private boolean deleteAll() {
        // Resolves the same folder as getOutputMediaFile.
        File mediaStorageDir;
        boolean val = false;

        if (!customDir) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
        } else {
            mediaStorageDir = new File(dirPath + File.separator + FOLDER);
        }
        // A missing folder is created, which leaves it empty and the result false; false also
        // comes back when it cannot be created.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return val;
            }
        }

        File[] files = mediaStorageDir.listFiles();
        // The result is true when the folder held any entry, whether or not each delete succeeded.
        if (files.length != 0) {
            val = true;
            for (int i = 0; i < files.length; i++) {
                deleteFiles(files[i]);
            }
        }

        return val;
    }


    // Delete selected file and remove from gallery
    private void deleteFiles(File file) {
        // Silent form of deleteFile for the bulk delete: no toasts, the same id lookup before and
        // row removal after a successful delete.
        if (file != null) {
            if (file.exists()) {
                long id = getVideoId(file.toString());
                if (file.delete()) {
                    // remove file from video gallery
                    if (id != -1) {
                        getContentResolver().delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media._ID + "='" + id + "'", null);
                    }
                }
            }
        }
    }


    // Quality menu
    private void getQuality() {
        // Positions match vidItem and initCamData's switch: 0 high, 1 low, then the 1080p, 720p
        // and 480p time-lapse profiles.
        final CharSequence[] items = {"Highest", "Lowest", "HD 1080p", "HD 720p", "SD 480p"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Resolution");
        builder.setSingleChoiceItems(items, vidItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                // profile is replaced as soon as the device has the chosen quality, even when it
                // is already selected; an unsupported choice leaves profile as it was and the
                // dialog open with a toast.
                boolean validQuality = true;
                switch (item) {
                    case 0:
                        if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH)) {
                            profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                        } else {
                            validQuality = false;
                        }
                        break;

                    case 1:
                        if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_LOW)) {
                            profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_LOW);
                        } else {
                            validQuality = false;
                        }
                        break;

                    case 2:
                        if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_1080P)) {
                            profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_1080P);
                        } else {
                            validQuality = false;
                        }
                        break;

                    case 3:
                        if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
                            profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
                        } else {
                            validQuality = false;
                        }
                        break;

                    case 4:
                        if (CamcorderProfile.hasProfile(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_480P)) {
                            profile = CamcorderProfile.get(cameraid, CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                        } else {
                            validQuality = false;
                        }
                        break;

                }

                if (validQuality) {
                    dialog.dismiss();
                    // Only a different quality updates vidItem and refits the preview to the new
                    // frame size through setPreview.
                    if (vidItem != item) {
                        vidItem = item;

                        // With the default frame rate chosen, playback follows the new profile's
                        // rate and the info strings are rebuilt.
                        if (playbackItem == 0 &&
                                playback != profile.videoFrameRate) {
                            playback = profile.videoFrameRate;
                            updateInfo();
                        }

                        setPreview();
                    }

                    Toast.makeText(MainActivity.this, "Video resolution : " +
                            profile.videoFrameWidth + " x " + profile.videoFrameHeight +
                            "\nFrame rate : " + playback + " fps", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(MainActivity.this, items[item] + " is not supported by your device", Toast.LENGTH_SHORT).show();
                }

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Rotation opens the orientation chooser.
        builder.setPositiveButton("Rotation", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getRot();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    // Frame playback
    private void getPlayback() {
        // Item 0 follows the profile's own rate; prepareVideoRecorder overrides the encoder rate
        // only for items 1 to 3.
        final CharSequence[] items = {"Default (Recommended)", "24 fps",
                "25 fps", "30 fps"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Frame Rate");
        builder.setSingleChoiceItems(items, playbackItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        playback = profile.videoFrameRate;
                        break;

                    case 1:
                        playback = 24;
                        break;

                    case 2:
                        playback = 25;
                        break;

                    case 3:
                        playback = 30;
                        break;

                    default:
                        break;

                }

                // playback is reassigned on every tap, but the info strings are rebuilt only when
                // the item changes.
                if (playbackItem != item) {
                    playbackItem = item;
                    updateInfo();
                }

                Toast.makeText(MainActivity.this, "Video resolution : " +
                        profile.videoFrameWidth + " x " + profile.videoFrameHeight +
                        "\nFrame rate : " + playback + " fps", Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    //  Set  recording orientation
    private void getRot() {
        // Positions map to degrees in vidRot, which prepareVideoRecorder passes to
        // setOrientationHint.
        final CharSequence[] items = {"Landscape (Default)", "Portrait", "Reverse Landscape", "Reverse Portrait"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Rotation");

        int rotItem = 0;
        boolean frontCam = false;
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraid, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            frontCam = true;
        }

        // For a front camera Portrait maps to 270 and Reverse Portrait to 90, the reverse of the
        // back camera; the preselect switch uses the same mapping backwards, so a front-camera
        // Portrait stored as 270 preselects position 1 next time.
        if (frontCam) {
            switch (vidRot) {
                // Any other stored angle preselects Landscape.
                default:
                case 0:
                    rotItem = 0;
                    break;

                case 90:
                    rotItem = 3;
                    break;

                case 180:
                    rotItem = 2;
                    break;

                case 270:
                    rotItem = 1;
                    break;

            }
            builder.setSingleChoiceItems(items, rotItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int item) {
                    switch (item) {
                        default:
                        case 0:
                            vidRot = 0;
                            break;

                        case 1:
                            vidRot = 270;
                            break;

                        case 2:
                            vidRot = 180;
                            break;

                        case 3:
                            vidRot = 90;
                            break;

                    }

                    dialog.dismiss();
                }
            });
        } else {
            // Back camera: positions 0 to 3 map straight to 0, 90, 180 and 270.
            switch (vidRot) {
                default:
                case 0:
                    rotItem = 0;
                    break;

                case 90:
                    rotItem = 1;
                    break;

                case 180:
                    rotItem = 2;
                    break;

                case 270:
                    rotItem = 3;
                    break;

            }
            builder.setSingleChoiceItems(items, rotItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int item) {
                    switch (item) {
                        default:
                        case 0:
                            vidRot = 0;
                            break;

                        case 1:
                            vidRot = 90;
                            break;

                        case 2:
                            vidRot = 180;
                            break;

                        case 3:
                            vidRot = 270;
                            break;

                    }
                    dialog.dismiss();
                }
            });
        }

        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Calculate frame interval
    private void calcFrameInfo() {
        // Builds the interval text from non-zero units only, each part starting with a space.
        // Examples: 1500 ms gives 1.5 sec, 100 ms gives 0.1 sec, and 3723000 ms gives 1 h 2 min 3
        // sec; 0 gives an empty string.
        String recText = new String();
        // Only tenths are kept: 1250 ms gives 2, shown as 1.2 sec.
        int msec = frameInterval % 1000 / 100;
        int sec = frameInterval / 1000;
        int min = sec / 60;
        int hr = min / 60;
        min = min % 60;
        sec = sec % 60;

        if (hr > 0) {
            if (hr == 1) recText = recText.concat(" " + hr + " h");
            else         recText = recText.concat(" " + hr + " h");
        }

        if (min > 0) {
            if (min == 1) recText = recText.concat(" " + min + " min");
            else          recText = recText.concat(" " + min + " min");
        }

        // Seconds appear when either they or the tenths are non-zero, so 100 ms still shows 0.1
        // sec.
        if (sec > 0 || msec > 0) {
            recText = recText.concat(" " + sec);

            if (msec == 0) {
                if (sec <= 1)         recText = recText.concat(" sec");
                else                  recText = recText.concat(" sec");
            } else {
                if (sec <= 1)         recText = recText.concat("." + msec + " sec");
                else                  recText = recText.concat("." + msec + " sec");
            }
        }

        frameInfo = recText;
    }


    // Calculate video duration
    private void calcDurInfo() {
        // Same layout without fractions, e.g. 90000 ms gives 1 min 30 sec; updateInfo calls it
        // only when maxDur is non-zero.
        String recText = new String();
        int sec = maxDur / 1000;
        int min = sec / 60;
        int hr = min / 60;
        min = min % 60;
        sec = sec % 60;

        if (hr > 0) {
            if (hr == 1) recText = recText.concat(" " + hr + " h");
            else         recText = recText.concat(" " + hr + " h");
        }

        if (min > 0) {
            if (min == 1) recText = recText.concat(" " + min + " min");
            else          recText = recText.concat(" " + min + " min");
        }

        if (sec > 0) {
            if (sec <= 1) recText = recText.concat(" " + sec + " sec");
            else          recText = recText.concat(" " + sec + " sec");
        }

        durInfo = recText;
    }


    // Calculate recording duration
    private void calcRecInfo() {
        // Real time needed to fill the video: whole seconds of maxDur times playback gives the
        // frame count, each frame taking frameInterval ms. Example: 10000 ms at 30 fps is 300
        // frames, and at 5000 ms per frame that is 1500 s, shown as 25 min.
        long recTime = (maxDur / 1000);
        recTime = recTime * playback;
        // The long type matters: one hour at 30 fps is 108000 frames, and 108000 times 60000
        // exceeds the int range before the division; the result is 6480000 s, shown as 75 days.
        recTime = frameInterval * recTime / 1000;

        String recText = new String(" ");
        long sec = recTime;
        long min = sec / 60;
        long hr = min / 60;
        long day = hr / 24;
        hr = hr % 24;
        min = min % 60;
        sec = sec % 60;

        // Only the two largest units are shown: days and hours, hours and minutes, or minutes and
        // seconds.
        if (day > 0) {
            if (day == 1)   recText = recText.concat(day + " day");
            else            recText = recText.concat(day + " days");

            if (hr > 0) {
                if (hr == 1)  recText = recText.concat(" " + hr + " h");
                else          recText = recText.concat(" " + hr + " h");
            }
        } else if (hr > 0) {
            if (hr == 1)  recText = recText.concat(hr + " h");
            else          recText = recText.concat(hr + " h");

            if (min > 0) {
                if (min == 1) recText = recText.concat(" " + min + " min");
                else          recText = recText.concat(" " + min + " min");
            }

        } else if (min > 0) {
            if (min == 1) recText = recText.concat(min + " min");
            else          recText = recText.concat(min + " min");

            if (sec > 0) {
                if (sec == 1) recText = recText.concat(" " + sec + " sec");
                else          recText = recText.concat(" " + sec + " sec");
            }
        } else {
            if (sec == 1) recText = recText.concat(sec + " sec");
            else          recText = recText.concat(sec + " sec");
        }

        recInfo = recText;
    }


    // Calculate speed ratio
    private void calcRealtimeInfo() {
        // Ratio of real time to video time: frames per second times the interval in tenths, over
        // 10. Example: 30 fps and 1000 ms give 30*10/10 = 30x, while 24 fps and 100 ms give
        // 24*1/10 = 2 after integer truncation.
        int realtime = playback * (frameInterval/100) / 10;
        realtimeInfo = " " + realtime + "x";
    }


    // Update data
    private void updateInfo() {

        // Called after any change of interval, duration, frame rate or quality; the overlay text
        // changes only when it is shown, and turning it on calls this again.
        calcFrameInfo();
        calcRealtimeInfo();

        // maxDur 0 means unlimited, so both duration strings become Infinite instead of being
        // computed.
        if (maxDur != 0) {
            calcDurInfo();
            calcRecInfo();
        } else {
            durInfo = " Infinite";
            recInfo = " Infinite";
        }

        if (showInfo) {
            infoView.setText("Frame Interval :" + frameInfo + "\nVideo Duration :" + durInfo
                    + "\nRecording :" + recInfo + "\nSpeed :" + realtimeInfo);
        }

    }


    // Show recording duration toast when a duration is set and the info view is hidden
    private void infoRecToast() {
        if (maxDur > 0 && !showInfo) {
            dispText("Recording Duration : " + recInfo);
        }
    }


    // Ask if upgrade
    private void unlockPro() {

        // Offers the Pro version; Check It Out opens its store listing through an ACTION_VIEW
        // intent and shows a toast when no app handles the URI.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.buypro);
        builder.setTitle("Framelapse Pro");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("Check It Out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Uri uri = Uri.parse("market://details?id=PRO_APP_ID_PLACEHOLDER");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {

                    startActivity(goToMarket);

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Play store not found.", Toast.LENGTH_LONG).show();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    // Input capture rate menu
    private void getCap() {

        // Positions 0 to 7 map to fixed intervals in ms; position 8 opens the custom editor and
        // leaves frameInterval and frameItem as they were.
        final CharSequence[] items = {"0.1 second",
                "0.5 second",
                "1 second",
                "5 seconds",
                "10 seconds",
                "15 seconds",
                "30 seconds",
                "60 seconds",
                "User defined"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Frame Interval");
        builder.setSingleChoiceItems(items, frameItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        frameInterval = 100;
                        break;

                    case 1:
                        frameInterval = 500;
                        break;

                    case 2:
                        frameInterval = 1000;
                        break;

                    case 3:
                        frameInterval = 5000;
                        break;

                    case 4:
                        frameInterval = 10000;
                        break;

                    case 5:
                        frameInterval = 15000;
                        break;

                    case 6:
                        frameInterval = 30000;
                        break;

                    case 7:
                        frameInterval = 60000;
                        break;

                    case 8:
                        showTimeAlert();
                        break;

                    default:
                        frameInterval = 1000;
                        frameItem = 2;
                        break;

                }

                // Only a preset commits frameItem and refreshes the info strings, with a toast of
                // the new recording time when the overlay is hidden.
                if (item >= 0 && item <= 7) {
                    frameItem = item;

                    updateInfo();
                    infoRecToast();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Custom", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTimeAlert();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Capture rate hh:mm:ss:zz input
    private void showTimeAlert() {
        // Editor for an interval in hours, minutes, seconds and tenths, preloaded from
        // frameInterval. Its buttons lead to cancel, back to the preset list, or to the Pro
        // prompt.
        LayoutInflater inflater = getLayoutInflater();
        View intervalView = inflater.inflate(R.layout.timealert, null);

        final NumberPicker.Formatter fm = new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        // Splits frameInterval into picker values; 90500 ms gives 0 h, 1 min, 30 s and 5 tenths.
        int msec = frameInterval % 1000 / 100;

        int sec = frameInterval / 1000;
        int mins = sec / 60;
        int hr = mins / 60;
        mins = mins % 60;
        sec = sec % 60;

        final NumberPicker nph = (NumberPicker) intervalView.findViewById(R.id.nph);
        nph.setMaxValue(23);
        nph.setMinValue(0);
        nph.setValue(hr);
        nph.setFormatter(fm);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // change by scrolling rather than typing.
        nph.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final NumberPicker npm = (NumberPicker) intervalView.findViewById(R.id.npm);
        npm.setMaxValue(59);
        npm.setMinValue(0);
        npm.setValue(mins);
        npm.setFormatter(fm);
        npm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final NumberPicker nps = (NumberPicker) intervalView.findViewById(R.id.nps);
        nps.setMaxValue(59);
        nps.setMinValue(0);
        nps.setValue(sec);
        nps.setFormatter(fm);
        nps.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final TextView textms = (TextView) intervalView.findViewById(R.id.textViewMs);
        final NumberPicker npms = (NumberPicker) intervalView.findViewById(R.id.npms);
        npms.setMaxValue(9);
        npms.setMinValue(0);
        npms.setValue(msec);
        npms.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The tenths picker is shown when the current interval has a tenths part; the title button
        // toggles it later.
        if(msec != 0){
            npms.setVisibility(View.VISIBLE);
            textms.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View titleView = getLayoutInflater().inflate(R.layout.interval_title, null);
        builder.setCustomTitle(titleView);
        builder.setView(intervalView);

        ImageButton switchms = (ImageButton)titleView.findViewById(R.id.button_showms);
        switchms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hiding the tenths picker also sets it back to 0.
                if(npms.getVisibility() == View.VISIBLE) {
                    npms.setVisibility(View.GONE);
                    textms.setVisibility(View.GONE);
                    npms.setValue(0);
                } else {
                    npms.setVisibility(View.VISIBLE);
                    textms.setVisibility(View.VISIBLE);
                }

            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Presets", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCap();
            }
        });
        builder.setPositiveButton(proString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                unlockPro();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    // Duration input menu
    private void getDuration() {

        // Positions 0 to 9 map to limits in ms, 0 meaning none; 10 opens the custom editor and
        // keeps the current limit.
        final CharSequence[] items = {"Infinite",
                "7 seconds",
                "10 seconds",
                "30 seconds",
                "1 minute",
                "3 minutes",
                "5 minutes",
                "10 minutes",
                "30 minutes",
                "1 hour",
                "User defined"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Duration");
        builder.setSingleChoiceItems(items, durItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                switch (item) {
                    default:
                    case 0:
                        maxDur = 0;
                        break;

                    case 1:
                        maxDur = 7000;
                        break;

                    case 2:
                        maxDur = 10000;
                        break;

                    case 3:
                        maxDur = 30000;
                        break;

                    case 4:
                        maxDur = 60000;
                        break;

                    case 5:
                        maxDur = 180000;
                        break;

                    case 6:
                        maxDur = 300000;
                        break;

                    case 7:
                        maxDur = 600000;
                        break;

                    case 8:
                        maxDur = 1800000;
                        break;

                    case 9:
                        maxDur = 3600000;
                        break;

                    case 10:
                        showDurationAlert();
                        break;

                }

                // Only a preset commits durItem and refreshes the info strings and the toast.
                if (item != 10) {
                    durItem = item;

                    updateInfo();
                    infoRecToast();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Custom", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDurationAlert();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Video duration input
    private void showDurationAlert() {
        // Same picker layout as showTimeAlert without tenths, preloaded from maxDur: 5400000 ms
        // shows 01:30:00. Hours stop at 23.
        LayoutInflater inflater = getLayoutInflater();
        View durationView = inflater.inflate(R.layout.durationalert, null);

        final NumberPicker.Formatter fm = new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        int sec = maxDur / 1000;
        int mins = sec / 60;
        int hr = mins / 60;
        mins = mins % 60;
        sec = sec % 60;

        final NumberPicker nph = (NumberPicker) durationView.findViewById(R.id.nph);
        nph.setMaxValue(23);
        nph.setMinValue(0);
        nph.setValue(hr);
        nph.setFormatter(fm);
        nph.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final NumberPicker npm = (NumberPicker) durationView.findViewById(R.id.npm);
        npm.setMaxValue(59);
        npm.setMinValue(0);
        npm.setValue(mins);
        npm.setFormatter(fm);
        npm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final NumberPicker nps = (NumberPicker) durationView.findViewById(R.id.nps);
        nps.setMaxValue(59);
        nps.setMinValue(0);
        nps.setValue(sec);
        nps.setFormatter(fm);
        nps.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Duration - HH:MM:SS");
        builder.setView(durationView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Presets", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDuration();
            }
        });
        builder.setPositiveButton(proString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                unlockPro();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    // Auto timer menu
    private void getDelay() {
        // Positions 0 to 3 set the self-timer in ms, which recDelayTimer waits before startRec;
        // position 4 opens the custom editor.
        final CharSequence[] items = {"Off",
                "1 second",
                "2 seconds",
                "10 seconds",
                "User defined"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Self Timer");
        builder.setSingleChoiceItems(items, delayItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        delay = 0;
                        break;

                    case 1:
                        delay = 1000;
                        break;

                    case 2:
                        delay = 2000;
                        break;

                    case 3:
                        delay = 10000;
                        break;

                    case 4:
                        showDelayAlert();
                        break;

                    default:
                        delay = 0;
                        break;
                }

                // Position 4 leaves both delay and delayItem as they were.
                if (item != 4) {
                    delayItem = item;
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Custom", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDelayAlert();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Self timer hh:mm:ss input
    private void showDelayAlert() {
        // Same picker layout, preloaded from delay: 10000 ms shows 00:00:10.
        LayoutInflater inflater = getLayoutInflater();
        View delayView = inflater.inflate(R.layout.delayalert, null);

        final NumberPicker.Formatter fm = new NumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        int sec = delay / 1000;
        int mins = sec / 60;
        int hr = mins / 60;
        mins = mins % 60;
        sec = sec % 60;

        final NumberPicker nph = (NumberPicker) delayView.findViewById(R.id.nph);
        nph.setMaxValue(23);
        nph.setMinValue(0);
        nph.setValue(hr);
        nph.setFormatter(fm);
        nph.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final NumberPicker npm = (NumberPicker) delayView.findViewById(R.id.npm);
        npm.setMaxValue(59);
        npm.setMinValue(0);
        npm.setValue(mins);
        npm.setFormatter(fm);
        npm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final NumberPicker nps = (NumberPicker) delayView.findViewById(R.id.nps);
        nps.setMaxValue(59);
        nps.setMinValue(0);
        nps.setValue(sec);
        nps.setFormatter(fm);
        nps.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Self Timer - HH:MM:SS");
        builder.setView(delayView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Presets", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDelay();
            }
        });
        builder.setPositiveButton(proString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                unlockPro();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    // Auto focus menu
    @SuppressWarnings({ "deprecation" })
    private void getFocus() {
        // Lists the supported focus modes with the current one preselected; if the current mode is
        // not listed, focusItem keeps its last value.
        List<String> mode = mParam.getSupportedFocusModes();

        if(mode != null) {
            // Continuous-picture is removed before the array is built, so positions refer to the
            // filtered list.
            if(mode.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mode.remove(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            final CharSequence[] items = mode.toArray(new CharSequence[mode.size()]);
            focusString = mParam.getFocusMode();

            for(int i = 0; i < mode.size(); i++) {
                if(items[i].equals(focusString)) {
                    focusItem = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Auto Focus Mode");
            builder.setSingleChoiceItems(items, focusItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int item) {

                    // A new mode is applied at once and a focus pass requested, which
                    // checkAutoFocus starts only for auto and macro.
                    if(focusItem != item) {
                        focusItem = item;
                        focusString = items[item].toString();
                        mParam.setFocusMode(focusString);
                        setParam();
                        checkAutoFocus();
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();

        } else {
            Toast.makeText(MainActivity.this, "Focus mode is not supported on this device", Toast.LENGTH_SHORT).show();
        }

    }


    // White balance menu
    @SuppressWarnings({ "deprecation" })
    private void getWhite() {
        // Same pattern for white balance: the current value is preselected and a change applied
        // through setParam.
        List<String> mode = mParam.getSupportedWhiteBalance();

        if(mode != null) {
            final CharSequence[] items = mode.toArray(new CharSequence[mode.size()]);
            whiteString = mParam.getWhiteBalance();

            for(int i = 0; i < mode.size(); i++) {
                if(items[i].equals(whiteString)) {
                    whiteItem = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("White Balance");
            builder.setSingleChoiceItems(items, whiteItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int item) {

                    if(whiteItem != item) {
                        whiteItem = item;
                        whiteString = items[item].toString();
                        mParam.setWhiteBalance(whiteString);
                        setParam();
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();

        } else {
            Toast.makeText(MainActivity.this, "White balance not supported on this device", Toast.LENGTH_SHORT).show();
        }

    }


    // Color effects menu
    @SuppressWarnings({ "deprecation" })
    private void getColor() {
        // Same pattern for colour effects, with the blackboard and whiteboard effects left out of
        // the list.
        List<String> mode = mParam.getSupportedColorEffects();

        if(mode != null) {
            // remove blackboard and whiteboard effects
            if (mode.contains(Parameters.EFFECT_BLACKBOARD)) {
                mode.remove(Parameters.EFFECT_BLACKBOARD);
            }
            if (mode.contains(Parameters.EFFECT_WHITEBOARD)) {
                mode.remove(Parameters.EFFECT_WHITEBOARD);
            }

            final CharSequence[] items = mode.toArray(new CharSequence[mode.size()]);
            colorString = mParam.getColorEffect();

            for(int i = 0; i < mode.size(); i++) {
                if(items[i].equals(colorString)) {
                    colorItem = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Filter Effects");
            builder.setSingleChoiceItems(items, colorItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int item) {

                    if(colorItem != item) {
                        colorItem = item;
                        colorString = items[item].toString();
                        mParam.setColorEffect(colorString);
                        setParam();
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();

        } else {
            Toast.makeText(MainActivity.this, "Filter effects are not supported on this device", Toast.LENGTH_SHORT).show();
        }

    }


    // Exposure compensation menu
    private void getExp() {

        // Maps the five items onto the camera's own compensation range as max, max/2, 0, min/2 and
        // min. Example: a range of -12 to 12 gives 12, 6, 0, -6 and -12; with a max of 3, +1 EV
        // gives 1 by integer division.
        final CharSequence[] items = {"+2 EV",
                "+1 EV",
                "+0 EV",
                "-1 EV",
                "-2 EV"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exposure Compensation");
        builder.setSingleChoiceItems(items, expItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                int emax = mParam.getMaxExposureCompensation();
                int emin = mParam.getMinExposureCompensation();
                int val;
                switch(item) {
                    case 0:
                        val = emax;
                        break;

                    case 1:
                        val = emax/2;
                        break;

                    // The default branch sits among the cases and covers item 2, the zero setting.
                    default:
                        val = 0;
                        break;

                    case 3:
                        val = emin/2;
                        break;

                    case 4:
                        val = emin;
                        break;

                }

                // Applied on every tap, even when the item is unchanged.
                expItem = item;
                mParam.setExposureCompensation(val);
                setParam();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    // Set window flags for lock screen and screen-on behaviour
    private void setScreenLock() {
        // Called from startApp, an idle onResume and the light switch. Only the keyguard-dismiss
        // flag depends on ledOn: cleared when the light is on, added otherwise.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);             // show over lock screen
        if(ledOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);               // keep screen on
    }


    // Community menu
    private void showCommunity() {

        // Two buttons open community pages in other apps; the first tries an app URI and falls
        // back to a web page when no app handles it.
        LayoutInflater communityFlate = getLayoutInflater();
        final View communityView = communityFlate.inflate(R.layout.community, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Framelapse Community");
        builder.setView(communityView);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        ImageButton fbButton = (ImageButton) communityView.findViewById(R.id.fbButton);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/PAGE_ID_PLACEHOLDER"));
                    startActivity(intent);
                } catch (Exception ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://www.facebook.com/example.page")));
                }
                alert.dismiss();
            }
        });
        ImageButton gpButton = (ImageButton) communityView.findViewById(R.id.gpButton);
        gpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/communities/COMMUNITY_ID_PLACEHOLDER"));
                startActivity(intent);
                alert.dismiss();
            }
        });

        alert.show();
    }


    // Settings menu
    private void getSettings() {
        LayoutInflater settingsFlate = getLayoutInflater();
        final View settingsView = settingsFlate.inflate(R.layout.settings, null);

        // Keeps soundPool in step with soundOn, creating it and loading the sample when switched
        // on and releasing it when switched off.
        Switch soundSwitch = (Switch)settingsView.findViewById(R.id.sound_switch);
        soundSwitch.setChecked(soundOn);
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    soundOn = true;
                    dispHint("Shutter sound on for intervals greater than 1 second");
                } else {
                    soundOn = false;
                    dispHint("Shutter sound off, only start & stop will be played");
                }

                if(soundOn) {
                    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    captureSound = soundPool.load(MainActivity.this, R.raw.capture, 1);
                } else {
                    if (soundPool != null) {
                        soundPool.release();
                    }
                    soundPool = null;
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingsView);
        View titleView = getLayoutInflater().inflate(R.layout.settings_title, null);
        builder.setCustomTitle(titleView);

        // Options opens the second settings page and Pro the upgrade prompt.
        builder.setNegativeButton("Options", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getOtherSettings();
            }
        });
        builder.setNeutralButton("Pro", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlockPro();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        TextView switchcamView = (TextView) settingsView.findViewById(R.id.switchcam_button);
        // Switching is offered only with more than one camera, matching getNextCam's cases.
        if(Camera.getNumberOfCameras() > 1) {
            switchcamView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getNextCam();
                    alert.dismiss();
                }
            });
        } else {
            switchcamView.setVisibility(View.GONE);
            settingsView.findViewById(R.id.switchcam_line).setVisibility(View.GONE);
        }

        TextView communityView = (TextView) settingsView.findViewById(R.id.community_button);
        communityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommunity();
                alert.dismiss();
            }
        });
        TextView resetView = (TextView) settingsView.findViewById(R.id.reset_button);
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askReset();
                alert.dismiss();
            }
        });
        TextView helpView = (TextView) settingsView.findViewById(R.id.help_button);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
                alert.dismiss();
            }
        });
        TextView aboutView = (TextView) settingsView.findViewById(R.id.about_button);
        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInfo();
                alert.dismiss();
            }
        });

        alert.show();
    }


    // Secondary settings menu
    private void getOtherSettings() {
        LayoutInflater settingsFlate = getLayoutInflater();
        View otherSettingsView = settingsFlate.inflate(R.layout.settings_other, null);

        // The recording hint follows the switch either way, then setPreview resends every
        // parameter around a preview restart.
        Switch perfSwitch = (Switch)otherSettingsView.findViewById(R.id.perf_switch);
        perfSwitch.setChecked(perfOn);
        perfSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    perfOn = true;
                } else {
                    perfOn = false;
                }

                mParam.setRecordingHint(perfOn);
                setPreview();
            }
        });

        // Turning the overlay on rebuilds its text first, because updateInfo leaves the view
        // untouched while it is hidden.
        Switch showInfoSwitch = (Switch)otherSettingsView.findViewById(R.id.info_switch);
        showInfoSwitch.setChecked(showInfo);
        showInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    showInfo = true;
                    updateInfo();
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    showInfo = false;
                    infoView.setVisibility(View.GONE);
                }

            }
        });

        // Window flags are set again so the keyguard choice in setScreenLock follows the new
        // value.
        Switch ledSwitch = (Switch)otherSettingsView.findViewById(R.id.led_switch);
        ledSwitch.setChecked(ledOn);
        ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    ledOn = true;
                    dispHint("Notification light on during sleep mode");
                } else {
                    ledOn = false;
                }

                setScreenLock();
            }
        });

        Switch flashSwitch = (Switch)otherSettingsView.findViewById(R.id.flash_switch);
        // The torch switch appears only when the camera lists torch mode, and starts from the
        // current flash mode.
        if (checkFlashTorch()) {
            if (mParam.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
                flashSwitch.setChecked(true);
            } else {
                flashSwitch.setChecked(false);
            }

            flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        mParam.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    } else {
                        mParam.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }

                    setParam();
                }
            });
        } else {
            flashSwitch.setVisibility(View.GONE);
            otherSettingsView.findViewById(R.id.flashview_line).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(otherSettingsView);
        builder.setNeutralButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSettings();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        // The note about SD card writes shows only on API level 19 and above, and only to new
        // users through dispHint.
        TextView storageDirView = (TextView) otherSettingsView.findViewById(R.id.storagedir_button);
        storageDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dirSelector();

                // warn about the android 4.4+ sd card write restriction
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dispHint("Caution: Android 4.4+ does not allow apps to write to external SD card");
                }

                alert.dismiss();
            }
        });

        TextView framerateView = (TextView) otherSettingsView.findViewById(R.id.framerate_button);
        framerateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlayback();
                alert.dismiss();
            }
        });

        // Opening zoom from here sets zoomViewOn as a pinch does, and getZoom's one-second timer
        // clears it.
        TextView zoomView = (TextView) otherSettingsView.findViewById(R.id.zoomview_button);
        if(mParam.isZoomSupported()) {
            zoomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    dispHint("Simply multi-touch on preview to zoom");
                    zoomViewOn = true;
                    getZoom();
                }
            });
        } else {
            zoomView.setVisibility(View.GONE);
            otherSettingsView.findViewById(R.id.zoomview_line).setVisibility(View.GONE);
        }

        alert.show();
    }



    // Check flash torch
    private boolean checkFlashTorch() {
        // A null list means the camera has no flash modes to choose.
        if(mParam.getSupportedFlashModes() != null) {
            if (mParam.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH)) {
                return true;
            }
        }

        return false;
    }


    // Show help
    private void showHelp() {
        // Help, guide and FAQ dialogs link to one another and to sendEmail through their buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.help);
        builder.setTitle("Help");
        builder.setNegativeButton("Guide", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showGuide();
            }
        });
        builder.setNeutralButton("FAQ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showFaq();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Show guide
    private void showGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.guide);
        builder.setNegativeButton("FAQ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showFaq();
            }
        });
        builder.setNeutralButton("Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendEmail();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }


    // Show frequently asked questions
    private void showFaq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.faq);
        builder.setNegativeButton("Guide", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showGuide();
            }
        });
        builder.setNeutralButton("Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendEmail();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(14);

    }


    // Reset dialog
    private void askReset() {

        // OK leads to resetApp; only the stored settings are cleared, recordings stay.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to reset app data?" +
                "\nAll videos will remain safe.\n");
        builder.setTitle("Reset App");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resetApp();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Reset app
    private void resetApp() {
        // recreate pauses this instance; onPause sees doReset and runs resetData instead of
        // saving, and the new instance starts from first-run defaults.
        releaseMediaRecorder();
        releaseCamera();
        doReset = true;
        recreate();
    }


    // About
    private void getInfo() {

        // About dialog with shortcuts to sendEmail and the update notes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.info);
        builder.setTitle("About");
        builder.setNegativeButton("Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendEmail();
            }
        });
        builder.setNeutralButton("What's New", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showUpdate();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    // Send feedback, queries etc. to dev
    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI; the body is prefilled with manufacturer, model, product
        // and Android release. A chooser is shown, and with no mail app a toast appears.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setType("text/plain");
        i.setData(Uri.parse("mailto:support@mail.example"));
        i.putExtra(Intent.EXTRA_SUBJECT, "Framelapse Query");
        i.putExtra(Intent.EXTRA_TEXT   , "Hi, I am using Framelapse on " + Build.MANUFACTURER + " " +
                        Build.MODEL + " " + Build.PRODUCT +
                        ", Android " + Build.VERSION.RELEASE + ".\n\nMy Query:\n");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(i, "Send Email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, "There are no email clients installed", Toast.LENGTH_SHORT).show();
        }

    }


    // Record duration
    private void getWizardRec(int val, int selection) {

        // First wizard step. From camMenu both arguments are -1 and the defaults are 60 s with
        // item 0; Back from the second step passes its earlier seconds and item, so that choice is
        // preselected again.
        if (val != -1 && selection != -1) {
            temp = val;
            tempItem = selection;
        } else {
            temp = 60;
            tempItem = 0;
        }
        final CharSequence[] items = {"1 minute",
                "5 minutes",
                "10 minutes",
                "30 minutes",
                "1 hour",
                "2 hours",
                "6 hours",
                "12 hours",
                "1 day",
                "3 days"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Recording Duration");
        builder.setSingleChoiceItems(items, tempItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {
                switch (item) {
                    default:
                    case 0:
                        temp = 1;
                        break;

                    case 1:
                        temp = 5;
                        break;

                    case 2:
                        temp = 10;
                        break;

                    case 3:
                        temp = 30;
                        break;

                    case 4:
                        temp = 60;
                        break;

                    case 5:
                        temp = 120;
                        break;

                    case 6:
                        temp = 360;
                        break;

                    case 7:
                        temp = 720;
                        break;

                    case 8:
                        temp = 1440;
                        break;

                    case 9:
                        temp = 4320;
                        break;

                }
                // Choices are in minutes and stored as seconds: 2 hours is 120 * 60 = 7200.
                // Picking an item moves straight to the second step.
                temp = temp*60;
                tempItem = item;
                getWizardDur(temp, tempItem);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Next carries on with the preselected or default value.
                getWizardDur(temp, tempItem);
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Video duration
    private void getWizardDur(int val, int selection) {

        // Second step: recDur and recItem keep the first step's answer for the check and for Back.
        // Video durations are in seconds, starting at 3 s with item 0.
        final int recDur = val;
        final int recItem = selection;
        tempItem = 0;
        temp = 3;
        final CharSequence[] items = {"3 seconds",
                "7 seconds",
                "10 seconds",
                "30 seconds",
                "1 minute",
                "3 minutes",
                "5 minutes",
                "10 minutes",
                "30 minutes",
                "1 hour"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Duration");
        builder.setSingleChoiceItems(items, tempItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {
                switch (item) {
                    default:
                    case 0:
                        temp = 3;
                        break;

                    case 1:
                        temp = 7;
                        break;

                    case 2:
                        temp = 10;
                        break;

                    case 3:
                        temp = 30;
                        break;

                    case 4:
                        temp = 60;
                        break;

                    case 5:
                        temp = 180;
                        break;

                    case 6:
                        temp = 300;
                        break;

                    case 7:
                        temp = 600;
                        break;

                    case 8:
                        temp = 1800;
                        break;

                    case 9:
                        temp = 3600;
                        break;

                }

                tempItem = item;
                // Warns when the recording is shorter than three times the video, e.g. 300 s of
                // recording against a 180 s video, which needs 540 s; picking does not close the
                // dialog.
                if(recDur < (temp * 3)) {
                    dispText("Video duration can be atmost 1/3 of recording duration");
                }
            }
        });
        builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getWizardRec(recDur, recItem);
            }
        });
        builder.setNeutralButton(android.R.string.cancel, null);
        // As in the custom editors, the positive button leads to the Pro prompt.
        builder.setPositiveButton(proString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                unlockPro();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /*********************************** Helpers ***********************************/
    /**
     * Get Camera instance
     **/
    public static Camera getCameraInstance() {
        // Opens the camera whose id is in the static cameraid. Camera.open throws when the camera
        // is missing or held elsewhere, and null is returned instead.
        Camera c = null;
        try {

            c = Camera.open(cameraid);

        } catch (Exception e) {
        }
        return c;
    }


    /**
     * Release Camera
     **/
    private void releaseCamera() {
        // Does nothing once mCamera is null, so the many callers can run it in any order; the
        // preview views go since their camera is released.
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;

            // Try to detach preview
            try {
                preview.removeAllViews();
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Initialize recorder
     **/
    private boolean prepareVideoRecorder() {
        // Configures the recorder in the order its state machine needs: camera, video source,
        // profile, then limits, output file and orientation, then prepare. Each failure releases
        // the recorder and returns false, after which the click handler restores the start image.
        boolean prepared = false;
        mMediaRecorder = new MediaRecorder();
        // The surface comes from the CameraPreview created in onResume.
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Step 1: Unlock and set mCamera to MediaRecorder
        try {
            // The camera must be unlocked from this process before MediaRecorder can use it;
            // stopRecording locks it again.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "Restart camera", Toast.LENGTH_SHORT).show();
            releaseMediaRecorder();
            return prepared;
        }

        // Step 2: Set sources and profile
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setProfile(profile);
        // A value of 0 means no limit. The capture rate set next is in frames per second from the
        // interval: 1030.0/1000 gives 1.03 and 1030.0/5000 gives 0.206.
        mMediaRecorder.setMaxDuration(maxDur);

        // Capture rate derived from the frame interval
        mMediaRecorder.setCaptureRate(1030.0/frameInterval);

        // Alter framerate for received frames
        if (playbackItem != 0) {
            // Only a non-default playback rate overrides the rate the profile already set.
            mMediaRecorder.setVideoFrameRate(playback);
        }

        // Step 3: Set output file
        outFile = getOutputMediaFile();
        // Null means the recording folder could not be created.
        if (outFile == null) {
            dispText("Error in creating new file, make sure storage is available!");

            // Error occurs, release the MediaRecorder object again
            releaseMediaRecorder();

        } else {
            mMediaRecorder.setOutputFile(outFile.toString());

            // Step 4: Set shot rotation hint
            try {
                // If the hint is refused, vidRot goes back to 0 so the next start uses landscape.
                mMediaRecorder.setOrientationHint(vidRot);
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "Orientation not supported, resetting to default now", Toast.LENGTH_SHORT).show();
                vidRot = 0;

                releaseMediaRecorder();
                return prepared;
            }

            // Step 5: Prepare configured MediaRecorder
            try {
                mMediaRecorder.prepare();
            } catch (IllegalStateException | IOException e) {
                // Error occurs, release the MediaRecorder object again
                releaseMediaRecorder();
                return prepared;
            }

            // Step 6: Set recorder event listeners
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                // Any info event stops the recording; reaching the maximum duration also shows a
                // toast.
                public void onInfo(MediaRecorder mr, int what, int extra) {

                    // When max duration is reached
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Toast.makeText(MainActivity.this, "Maximum duration reached", Toast.LENGTH_SHORT).show();
                        stopRecording();
                    } else {
                        stopRecording();
                    }

                }
            });

            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                // Unlike the camera error callback this path leaves doReset alone, so the settings
                // are still saved on the pause that follows finish.
                public void onError(MediaRecorder mr, int id, int pid) {
                    Toast.makeText(MainActivity.this, "Error!", Toast.LENGTH_SHORT).show();

                    if (isRecording) {
                        stopRecording();
                    }

                    releaseMediaRecorder();
                    releaseCamera();
                    nm.cancelAll();
                    finish();
                }
            });

            prepared = true;
        }

        return prepared;
    }


    /**
     * Release Recorder
     **/
    private void releaseMediaRecorder() {
        // reset returns the recorder to its idle state before release; the field is nulled so
        // later calls do nothing.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();  // release the recorder object
            mMediaRecorder = null;
        }
    }


    /**
     * Find most recent video file
     **/
    public File latestFile() {
        // Picks the newest recording by name order, since getOutputMediaFile names files VID_ plus
        // a yyyyMMdd_HHmmss stamp. Returns null when the folder cannot be created or is empty.
        File mediaStorageDir;
        File file = null;

        // get appropriate location
        if (!customDir) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
        } else {
            mediaStorageDir = new File(dirPath + File.separator + FOLDER);
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return file;
            }
        }

        // find most recent file from path
        File[] files = mediaStorageDir.listFiles();
        // Sorting by path puts the latest stamp last; any other file that sorts after the VID_
        // names would be returned instead.
        if (files.length != 0) {
            Arrays.sort(files);
            file = files[files.length - 1];
        }

        return file;
    }


    /**
     * Output file
     **/
    private File getOutputMediaFile() {
        // Only builds the path; the folder is created here if missing, and null tells
        // prepareVideoRecorder it could not be.
        File mediaStorageDir;

        // get appropriate location
        if (!customDir) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
        } else {
            mediaStorageDir = new File(dirPath + File.separator + FOLDER);
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The stamp has one-second resolution, so two starts within the same second produce the
        // same name.
        File file = new File(mediaStorageDir.getPath() + File.separator +
                "VID_"+ timeStamp + ".mp4");


        return file;
    }


    // Choose custom directory dialog
    private void chooseDir(final String path) {
        // One dialog per directory: a ... entry for the parent when there is one, then the visible
        // subdirectories in name order. Tapping an entry reopens this dialog on it.
        final File mDir = new File(path);
        List<String> strings = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        // adding ... for parent
        if (mDir.getParentFile() != null) {
            strings.add("...");
            files.add(mDir.getParentFile());
        }

        // adding all files
        File[] allFiles = mDir.listFiles();
        if (allFiles != null) {
            Arrays.sort(allFiles);

            for (int i = 0; i < allFiles.length; i++) {
                if (allFiles[i].isDirectory() && !allFiles[i].isHidden()) {
                    strings.add(allFiles[i].getName());
                    files.add(allFiles[i]);
                }
            }
        }

        // build selection list
        final CharSequence[] items = strings.toArray(new CharSequence[strings.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mDir.getPath());
        // files holds the target of each position, in step with the labels, so entry 0 is the
        // parent when one exists.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {

                chooseDir(files.get(item).getPath());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dirSelector();
            }
        });
        // Default moves the browser to DCIM without changing the setting.
        builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String defPath = Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DCIM).getPath();
                chooseDir(defPath);
            }
        });
        // Stores this directory as dirPath; recordings then go to its FOLDER subfolder, and the
        // selector reopens to show the choice.
        builder.setPositiveButton("Select This Directory", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dirPath = mDir.getPath();
                customDir = true;
                dirSelector();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    // Directory selector dialog
    private void dirSelector() {
        // Two radio buttons, default DCIM and custom dirPath, each showing the folder path
        // recordings would use.
        LayoutInflater dirFlate = getLayoutInflater();
        View dirView = dirFlate.inflate(R.layout.customdir, null);

        final RadioButton defButton = (RadioButton)dirView.findViewById(R.id.defaultdir_button);
        TextView defPath = (TextView)dirView.findViewById(R.id.defaultdir_path);
        final RadioButton cusButton = (RadioButton)dirView.findViewById(R.id.customdir_button);
        TextView cusPath = (TextView)dirView.findViewById(R.id.customdir_path);

        defButton.setChecked(!customDir);
        cusButton.setChecked(customDir);
        defPath.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getPath() + File.separator + FOLDER);
        cusPath.setText(dirPath + File.separator + FOLDER);

        // The listeners keep the buttons exclusive by hand. Checking custom sets customDir and
        // unchecks default; default's listener then also sets customDir true, finds custom checked
        // and stops, so the calls do not loop.
        defButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    customDir = false;
                    if(cusButton.isChecked()) {
                        cusButton.setChecked(false);
                    }
                } else {
                    customDir = true;
                    if(!cusButton.isChecked()) {
                        cusButton.setChecked(true);
                    }
                }

            }
        });
        cusButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    customDir = true;
                    if(defButton.isChecked()) {
                        defButton.setChecked(false);
                    }
                } else {
                    customDir = false;
                    if(!defButton.isChecked()) {
                        defButton.setChecked(true);
                    }
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Storage Directory");
        builder.setView(dirView);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton("Edit Custom Path", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooseDir(dirPath);
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }


    /*********************************** Reactive methods ***********************************/
    // Back key
    @Override
    public void onBackPressed() {


        // While recording outside the lock window, back asks first; during the lock or when idle
        // it acts at once.
        if (isRecording && !isDelay) {
            // Kept in exitDialog so onWindowFocusChanged ignores the focus this dialog takes; OK
            // goes on with the normal back handling.
            exitDialog = new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    MainActivity.super.onBackPressed();
                    }
                }).create();
            exitDialog.show();
        } else {
            super.onBackPressed();
        }

    }


    // Activity states
    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves, for example with Home, before onPause; the recording is
        // stopped and the camera freed. nm and wl are null if startApp never ran, which the try
        // covers.
        super.onUserLeaveHint();

        if (isRecording) {
            stopRecording();
        }

        releaseMediaRecorder();
        releaseCamera();

        try {
            nm.cancelAll();
            if (wl.isHeld()) { wl.release(); }
        } catch (Exception ex) {
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // exitDialog is null until back is first pressed during a recording, which the condition
        // checks before asking isShowing.
        super.onWindowFocusChanged(hasFocus);

        // Losing window focus while recording stops the recording, unless the exit confirmation
        // took it: cancelling that keeps the recording.
        if (!hasFocus && isRecording && (exitDialog == null || !exitDialog.isShowing())) {
            stopRecording();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        // A pause with the screen on (another app, or leaving) stops the recording; with the
        // screen off it goes on below.
        if (isRecording && pm.isScreenOn()) {
            stopRecording();
        }

        // Idle pause: settings are saved, or cleared when doReset is set, then recorder, camera,
        // preview and wake lock are freed for onResume to rebuild.
        if (!isRecording) {
            if (!doReset) {
                writeCamData();
                writeAppData();
            } else {
                resetData();    // don't write, data is being reset
            }

            releaseMediaRecorder();
            releaseCamera();

            // Try to detach preview
            try {
                preview.removeAllViews();
            } catch (Exception ex) {
            }

            if (wl.isHeld()) { wl.release(); }

        } else {
            // Recording with the screen off: the wake lock keeps the timers and recorder running,
            // and screenState false tells stopRecording to do the cleanup skipped here.
            if(!wl.isHeld()) {
                wl.acquire();
            }

            screenState = false;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Final release; each call is skipped when already done. wl is null if startApp never ran,
        // which the try covers.
        releaseMediaRecorder();
        releaseCamera();

        try {
            if (soundPool != null) {
                soundPool.release();
            }
            soundPool = null;

            if (wl.isHeld()) { wl.release(); }
        } catch (Exception ex) {
        }

    }
}
