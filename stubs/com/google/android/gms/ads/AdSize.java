// Stand-in for Google Mobile Ads' AdSize (not available here): a banner size in dp.
package com.google.android.gms.ads;

public class AdSize {
    private final int mWidth;
    private final int mHeight;


    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }


    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
