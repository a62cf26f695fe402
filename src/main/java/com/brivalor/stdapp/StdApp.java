/*
 * Application class that initializes analytics on creation and builds the station skin from the
 * station bundle. initStationSkinColors derives opaque, faint and gradient variants of the
 * station's primary and secondary colors, keeps them in fields, and maps the app's placeholder
 * color resources to them. initStationSkinDrawables then turns those fields into color, gradient,
 * tinted and state-list drawables registered under drawable resource ids. The drawable step reads
 * fields set by the color step, and the state-list drawables fetch the single-state drawables
 * through getSkinDrawable.
 */
package com.brivalor.stdapp;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.util.AnalyticsTracker;

@SuppressWarnings("ConstantConditions")
@SuppressLint("InlinedApi")
public class StdApp extends TritonApp {
    /**
     * Alpha bytes ORed onto 24-bit RGB values: 0xff is opaque, while 0x2c is 44/255, about 17%
     * opacity, used for the disabled primary and the secondary overlay.
     */
    private static final int ALPHA_FLAG_DISABLED = 0x2c000000;
    private static final int ALPHA_FLAG_ENABLED = 0xff000000;
    private static final int ALPHA_FLAG_OVERLAY = 0x2c000000;
    /**
     * StateListDrawable picks the first entry whose states all match. The empty STATE_DISABLED set
     * matches any state, so it is always added last as the fallback.
     */
    private static final int[] STATE_ENABLED = new int[]{android.R.attr.state_enabled};
    private static final int[] STATE_ENABLED_ACTIVATED = new int[]{android.R.attr.state_enabled, android.R.attr.state_activated};
    private static final int[] STATE_ENABLED_CHECKED = new int[]{android.R.attr.state_enabled, android.R.attr.state_checked};
    private static final int[] STATE_ENABLED_PRESSED = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
    private static final int[] STATE_DISABLED = new int[]{};

    private int mPrimaryColor;
    private int mPrimaryColorDisabled;
    private int mSecondaryColor;
    private int mSecondaryColorOverlay;
    /**
     * Three stops: [0] is the base lightened by 0.1, [1] is the opaque base, and [2] is the base
     * lightened by -0.1.
     */
    private final int[] mPrimaryColorGradient = new int[3];
    private final int[] mSecondaryColorGradient = new int[3];

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsTracker.getTracker(this, true).initialize();
    }

    @Override
    protected void initStationSkinColors(Bundle station) {
        // With no station, the fields and skin colors keep their previous values (0 before any
        // station).
        if (station == null)
            return;

        Resources res = getResources();

        // Default colors
        int defaultDarkForegroundColor = res.getColor(R.color.stdapp_bright_foreground_dark) & 0xffffff;
        // Masking with 0xffffff strips alpha, so the alpha flags below set it explicitly.
        int defaultLightForegroundColor = res.getColor(R.color.stdapp_bright_foreground_light) & 0xffffff;

        // Primary station colors
        int primaryColor = station.getInt("PrimaryColor") & 0xffffff;

        // -1 marks an absent foreground, which is then chosen from the background with
        // ColorUtil.isDark: a dark background takes the dark-theme foreground. A stored opaque
        // white (0xffffffff) also equals -1 and takes the same path.
        int primaryForegroundColor = station.getInt("PrimaryForegroundColor", -1);
        if (primaryForegroundColor == -1)
            primaryForegroundColor = ColorUtil.isDark(primaryColor) ? defaultDarkForegroundColor : defaultLightForegroundColor;
        else
            primaryForegroundColor = primaryForegroundColor & 0xffffff;

        // Secondary station colors
        int secondaryColor = station.getInt("SecondaryColor") & 0xffffff;

        int secondaryForegroundColor = station.getInt("SecondaryForegroundColor", -1);
        if (secondaryForegroundColor == -1)
            secondaryForegroundColor = ColorUtil.isDark(secondaryColor) ? defaultDarkForegroundColor : defaultLightForegroundColor;
        else
            secondaryForegroundColor = secondaryForegroundColor & 0xffffff;

        // Enable alpha
        primaryForegroundColor |= ALPHA_FLAG_ENABLED;
        secondaryForegroundColor |= ALPHA_FLAG_ENABLED;

        // Primary colors
        mPrimaryColor = primaryColor | ALPHA_FLAG_ENABLED;
        // Example: primaryColor 0x3366cc gives mPrimaryColor 0xff3366cc and mPrimaryColorDisabled
        // 0x2c3366cc.
        mPrimaryColorDisabled = primaryColor | ALPHA_FLAG_DISABLED;

        mPrimaryColorGradient[1] = mPrimaryColor;
        mPrimaryColorGradient[0] = ColorUtil.lighten(mPrimaryColorGradient[1], 0.1f);
        mPrimaryColorGradient[2] = ColorUtil.lighten(mPrimaryColorGradient[1], -0.1f);

        // Secondary colors
        mSecondaryColor = secondaryColor | ALPHA_FLAG_ENABLED;
        mSecondaryColorOverlay = secondaryColor | ALPHA_FLAG_OVERLAY;

        mSecondaryColorGradient[1] = mSecondaryColor;
        mSecondaryColorGradient[0] = ColorUtil.lighten(mSecondaryColorGradient[1], 0.1f);
        mSecondaryColorGradient[2] = ColorUtil.lighten(mSecondaryColorGradient[1], -0.1f);

        // Put station color in skin content
        putSkinColor(res.getColor(R.color.stdapp_station_primary), mPrimaryColor);
        putSkinColor(res.getColor(R.color.stdapp_station_primary_foreground), primaryForegroundColor);
        putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_start), mPrimaryColorGradient[0]);
        putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_end), mPrimaryColorGradient[2]);

        putSkinColor(res.getColor(R.color.stdapp_station_secondary), mSecondaryColor);
        putSkinColor(res.getColor(R.color.stdapp_station_secondary_foreground), secondaryForegroundColor);
        putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_start), mSecondaryColorGradient[0]);
        putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_end), mSecondaryColorGradient[2]);
    }

    @Override
    protected void initStationSkinDrawables(Bundle station) {
        // The single-state drawables are put before the selectors that read them through
        // getSkinDrawable. A selector moved above them would get whatever was registered before.
        initSkin_stdapp_frame_station_secondary();
        initSkin_stdapp_btn_state_disabled_station();
        initSkin_stdapp_btn_state_normal_station();
        initSkin_stdapp_btn_state_pressed();
        initSkin_stdapp_btn_state_pressed_overlay();
        initSkin_stdapp_gradient_station_primary();
        initSkin_stdapp_btn_selector_checkable_station();
        initSkin_stdapp_btn_selector_checkable_station_overlay();
        initSkin_stdapp_btn_selector_checkable_station_transparent();
        initSkin_stdapp_btn_selector_station();
        initSkin_stdapp_btn_selector_station_transparent();
    }

    private void initSkin_stdapp_frame_station_secondary() {
        // Tint drawable based on the secondary color
        Drawable stdapp_frame_station_secondary = getResources().getDrawable(R.drawable.stdapp_frame_station_secondary);
        // SRC_ATOP paints the secondary color only over the drawable's visible pixels, keeping its
        // shape and transparency.
        stdapp_frame_station_secondary.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
        putSkinDrawable(R.drawable.stdapp_frame_station_secondary, stdapp_frame_station_secondary);
    }

    private void initSkin_stdapp_btn_state_disabled_station() {
        ColorDrawable statePrimaryDisabled = new ColorDrawable(mPrimaryColorDisabled);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_station, statePrimaryDisabled);
    }

    private void initSkin_stdapp_btn_state_normal_station() {
        ColorDrawable statePrimary = new ColorDrawable(mPrimaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_normal_station, statePrimary);
    }

    private void initSkin_stdapp_btn_state_pressed() {
        ColorDrawable stateSecondary = new ColorDrawable(mSecondaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed, stateSecondary);
    }

    private void initSkin_stdapp_btn_state_pressed_overlay() {
        ColorDrawable stateSecondaryOverlay = new ColorDrawable(mSecondaryColorOverlay);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay, stateSecondaryOverlay);
    }

    private void initSkin_stdapp_gradient_station_primary() {
        // TOP_BOTTOM with three stops: the top uses the +0.1 variant, the middle the base, and the
        // bottom the -0.1 variant.
        GradientDrawable gradientPrimary = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mPrimaryColorGradient);
        putSkinDrawable(R.drawable.stdapp_gradient_station_primary, gradientPrimary);
    }

    private void initSkin_stdapp_btn_selector_checkable_station() {
        StateListDrawable buttonSelectorStation = new StateListDrawable();
        // Pressed, activated and checked share the secondary color. Any other enabled state shows
        // the primary color, and everything else falls to the disabled entry.
        buttonSelectorStation.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        buttonSelectorStation.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        buttonSelectorStation.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        buttonSelectorStation.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        buttonSelectorStation.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station, buttonSelectorStation);
    }

    private void initSkin_stdapp_btn_selector_checkable_station_overlay() {
        StateListDrawable buttonSelectorStationOverlay = new StateListDrawable();
        // Without an enabled or fallback entry, the idle state draws nothing; only the faint
        // overlay appears when pressed, activated or checked.
        buttonSelectorStationOverlay.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        buttonSelectorStationOverlay.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        buttonSelectorStationOverlay.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_overlay, buttonSelectorStationOverlay);
    }

    private void initSkin_stdapp_btn_selector_checkable_station_transparent() {
        StateListDrawable buttonSelectorStationTransparent = new StateListDrawable();
        // Like the overlay selector, but with the fully opaque secondary color.
        buttonSelectorStationTransparent.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        buttonSelectorStationTransparent.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        buttonSelectorStationTransparent.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_transparent, buttonSelectorStationTransparent);
    }

    private void initSkin_stdapp_btn_selector_station() {
        StateListDrawable buttonSelectorStation = new StateListDrawable();
        // Same as the checkable selector, without the activated and checked states.
        buttonSelectorStation.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        buttonSelectorStation.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        buttonSelectorStation.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station, buttonSelectorStation);
    }

    private void initSkin_stdapp_btn_selector_station_transparent() {
        StateListDrawable buttonSelectorStationTransparent = new StateListDrawable();
        // Only the pressed state draws; every other state is transparent.
        buttonSelectorStationTransparent.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station_transparent, buttonSelectorStationTransparent);
    }
}
