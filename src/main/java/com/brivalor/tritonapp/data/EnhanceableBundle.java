/*
 * Declares three public string constants usable as bundle keys, and holds no state or methods.
 */
package com.brivalor.tritonapp.data;

public abstract class EnhanceableBundle {
    public static final String STR_NPE_ID = "NpeId";
    public static final String BOOL_ENHANCED = "NpeDone";
    public static final String STR_NPE_STATIC_URL = "NpeStaticUrl";
}
