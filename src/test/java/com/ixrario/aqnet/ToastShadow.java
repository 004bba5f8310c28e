package com.ixrario.aqnet;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: Android's Toast.makeText accepts null text (ChartFragment.setupChart passes it), but
 * Robolectric's ShadowToast.makeText calls text.toString(); this shadow passes "" instead.
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Only null is replaced; any other text, empty included, is passed on unchanged.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
