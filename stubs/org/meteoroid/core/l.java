/*
 * Stand-in for the host program: org.meteoroid.core.l, which gives the J2ME runtime for Android's
 * Activity and UI-thread Handler. The host (or a test) sets them.
 */
package org.meteoroid.core;

import android.app.Activity;
import android.os.Handler;

public final class l {
    public static Activity activity;
    public static Handler handler;

    public static Activity getActivity() {
        return activity;
    }

    public static Handler getHandler() {
        return handler;
    }
}
