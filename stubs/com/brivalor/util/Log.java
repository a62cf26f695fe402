// Stand-in for the maker's com.brivalor.util.Log (not available): hands on to android.util.Log.
package com.brivalor.util;

public class Log {

    /**
     * Deterministic tag: callers use it as a SharedPreferences file name.
     */
    public static String makeTag(String name) {
        return "Td" + name;
    }


    public static void v(String tag, String msg) { android.util.Log.v(tag, msg); }
    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
    public static void w(String tag, Throwable t) { android.util.Log.w(tag, t); }
    public static void w(String tag, Throwable t, String msg) { android.util.Log.w(tag, msg, t); }

    public static void w(String tag, Throwable t, Object... args) {
        android.util.Log.w(tag, java.util.Arrays.toString(args), t);
    }
}
