/*
 * Key names for a link's target URL and display label inside a link Bundle.
 */
package com.brivalor.tritonapp;

import com.brivalor.tritonapp.data.TdBundle;

public abstract class LinkBundle extends TdBundle
{
    public static final String STR_URL = "Url";
    public static final String STR_LABEL = "Label";
}
