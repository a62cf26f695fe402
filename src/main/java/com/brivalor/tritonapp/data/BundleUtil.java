/*
 * Static helpers for Bundles. They keep a main item and a list of items in step, fill in whichever
 * of start time, end time or duration is missing, print a bundle's contents without the class
 * wrapper, and compare two bundles by their values.
 */
package com.brivalor.tritonapp.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Objects;

public abstract class BundleUtil {

    /**
     * This will allow data to work with or without an array
     * We will always end up with an array and a main item
     */
    public static void syncArrayAndMainItem(Bundle data, String arrayName, String mainItemName) {
        if (data == null) {
            return;
        }

        Bundle mainItem = data.getBundle(mainItemName);
        ArrayList<Bundle> allItems = data.getParcelableArrayList(arrayName);

        // The main item takes precedence: it becomes element 0 of the list, whether the list is
        // missing, empty or already filled.
        if (mainItem != null) {// main item specified
            if (allItems == null) {
                allItems = new ArrayList<>();
                allItems.add(mainItem);
                data.putParcelableArrayList(arrayName, allItems);
            } else if (allItems.isEmpty()) {
                allItems.add(mainItem);
            } else {// overwrite the 0th element
                allItems.set(0, mainItem);
            }
        } else {
            //All items specified
            if (allItems != null && !allItems.isEmpty()) {
                // With no main item, the first list entry becomes the main item; an absent or
                // empty list leaves the bundle unchanged.
                data.putBundle(mainItemName, allItems.get(0));
            }
        }
    }

    public static void normalizeStartEndDuration(Bundle bundle, String secondsStartTimeAttrName, String secondsEndTimeAttrName, String durationAttrName) {
        // Integer.MIN_VALUE marks a missing value, so a value that really equals it is treated as
        // absent. The times are read as longs, while the duration is read as an int.
        long secondsEndTime = bundle.getLong(secondsEndTimeAttrName, Integer.MIN_VALUE);
        long secondsStartTime = bundle.getLong(secondsStartTimeAttrName, Integer.MIN_VALUE);
        long duration = bundle.getInt(durationAttrName, Integer.MIN_VALUE);

        // Start plus duration wins and overwrites any stored end. Example: start 100 and duration
        // 30 give an end of 130.
        if (secondsStartTime != Integer.MIN_VALUE && duration != Integer.MIN_VALUE) {
            bundle.putLong(secondsEndTimeAttrName, secondsStartTime + duration);
        } else if (secondsEndTime != Integer.MIN_VALUE && duration != Integer.MIN_VALUE) {
            bundle.putLong(secondsStartTimeAttrName, secondsEndTime - duration);
        } else if (secondsEndTime != Integer.MIN_VALUE && secondsStartTime != Integer.MIN_VALUE) {
            // Only reached when the duration is missing. The difference is narrowed to an int.
            bundle.putInt(durationAttrName, (int) (secondsEndTime - secondsStartTime));
        }
    }

    public static String bundleToStr(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }

        String str = bundle.toString();
        // Cuts the first eight characters and the last two, so a string such as "Bundle[{a=1}]"
        // becomes "a=1".
        return str.substring("Bundle[{".length(), str.length() - 2);
    }

    public static boolean bundleEquals(Bundle bundle1, Bundle bundle2) {
        if (bundle1 == null && bundle2 == null) {
            return true;
        } else if (bundle1 == null || bundle2 == null) {
            return false;
        } else if (bundle1.size() != bundle2.size()) {
            return false;
        } else {
            for (String key : bundle1.keySet()) {
                Object value1 = bundle1.get(key);
                Object value2 = bundle2.get(key);

                // Nested bundles are compared recursively by this same method, not by reference.
                if (value1 instanceof Bundle && value2 instanceof Bundle) {
                    if (!bundleEquals((Bundle) value1, (Bundle) value2)) {
                        return false;
                    }
                } else {
                    if (value1 == null) {
                        // A null value matches only when bundle2 holds the same key, also with a
                        // null value.
                        if (value2 != null || !bundle2.containsKey(key)) {
                            return false;
                        }
                    } else {
                        // deepEquals compares arrays by their elements, so two equal int[] values
                        // match.
                        if (!Objects.deepEquals(value1, value2)) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }
}
