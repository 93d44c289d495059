// Stand-in for the CyberLink stack's org.cybergarage.util.Debug: the served class has no d(),
// which AmlogicCP logs through. It takes the served class's place, so it also holds the members
// that the served stack's own classes call. Everything goes to android.util.Log.
package org.cybergarage.util;

import android.util.Log;

public final class Debug {
    private static final String TAG = "CyberLink";

    public static boolean enabled = false;

    public static boolean isOn() {
        return enabled;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void message(String s) {
        if (enabled)
            Log.d(TAG, s);
    }

    public static void warning(String s) {
        Log.w(TAG, s);
    }

    public static void warning(Exception e) {
        Log.w(TAG, e);
    }

    public static void warning(String s, Exception e) {
        Log.w(TAG, s, e);
    }
}
