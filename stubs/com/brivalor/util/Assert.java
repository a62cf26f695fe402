// Stand-in for the maker's com.brivalor.util.Assert (not available): logs a failed assertion and never
// throws, since the callers go on after it.
package com.brivalor.util;

public class Assert {
    private static final String TAG = Log.makeTag("Assert");


    public static void fail()                                 { fail(TAG, "Assertion failed"); }
    public static void fail(String msg)                       { fail(TAG, msg); }
    public static void fail(Throwable t)                      { fail(TAG, t); }
    public static void fail(String tag, Throwable t)          { Log.w(tag, t, "Assertion failed"); }
    public static void fail(String tag, String msg)           { Log.e(tag, "Assertion failed: " + msg); }
    public static void failUnhandledValue(String tag, Object value) { fail(tag, "Unhandled value: " + value); }
    public static void failUnhandledValue(String tag, int value)    { fail(tag, "Unhandled value: " + value); }

    public static void assertNotNull(Object o)                { if (o == null) fail("Unexpected null"); }
    public static void assertNotNull(String msg, Object o)    { if (o == null) fail(msg); }
    public static void assertNull(Object o)                   { if (o != null) fail("Expected null: " + o); }
    public static void assertTrue(boolean b)                  { if (!b) fail(); }
    public static void assertTrue(String msg, boolean b)      { if (!b) fail(msg); }

    public static void assertEquals(Object expected, Object actual) {
        if ((expected == null) ? (actual != null) : !expected.equals(actual)) {
            fail("Expected <" + expected + "> but was <" + actual + ">");
        }
    }
}
