/*
 * Holds the key name for a list of sort Bundles.
 */
package com.brivalor.tritonapp;

public abstract class SortListWidget extends BundleListWidget {
    public static final String ARG_ARRAYLIST_SORTBUNDLE = "Bundles";
}
