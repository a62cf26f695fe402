// Stand-in for the maker's com.brivalor.util.Debug (not available): debug mode comes from the JVM
// property "brivalor.debug" (-Dbrivalor.debug=true shows the debug screens).
package com.brivalor.util;

public class Debug {

    public static boolean isDebugMode() {
        return Boolean.getBoolean("brivalor.debug");
    }


    public static void renameThread(String name) {
        Thread.currentThread().setName(name);
    }
}
