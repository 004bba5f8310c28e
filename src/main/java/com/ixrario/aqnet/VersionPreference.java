/*
 * Preference whose summary shows this app's version name, read from the package manager when the
 * preference is constructed.
 */
package com.ixrario.aqnet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;

public class VersionPreference extends Preference {
    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            String versionName = null;
            try {
                versionName = pm.getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                // versionName remains null.
            }
            // When the package is not found, the summary is set to null.
            setSummary(versionName);
        }

    }

}
