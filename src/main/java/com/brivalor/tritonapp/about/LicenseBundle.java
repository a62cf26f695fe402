/*
 * Keys for license item bundles: the raw text resource id and the library names.
 */
package com.brivalor.tritonapp.about;

import com.brivalor.tritonapp.data.TdBundle;

public abstract class LicenseBundle extends TdBundle {
    public static final String INT_RAW_RESID = "RawResId";
    public static final String STR_LIBS = "Libraries";
}
