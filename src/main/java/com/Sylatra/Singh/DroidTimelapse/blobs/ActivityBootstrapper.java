/*
 * Offers one static entry point, init, which takes the activity and leaves the activity and all
 * other state untouched.
 */
package com.Sylatra.Singh.DroidTimelapse.blobs;

import android.app.Activity;

/**
 * Start-up hook that MainActivity calls first in onCreate. The activity reads no result or
 * effect of it, so it does nothing.
 */
public class ActivityBootstrapper {

    public static void init(Activity activity) {
    }
}
