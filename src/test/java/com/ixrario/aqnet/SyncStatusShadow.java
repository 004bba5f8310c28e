/*
 * Replaces ContentResolver's sync status listener registration with a static list, so code in the
 * same package can fire a sync status change by calling notifyObservers. Each callback is itself
 * the handle returned and later removed, and reset clears the list along with the base shadow
 * state so listeners do not carry over between tests.
 */
package com.ixrario.aqnet;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's sync status listeners, which Robolectric's ContentResolver lacks: SyncHost tells them
 * when a sync starts and ends, as Android's sync manager would.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {
    static final List<SyncStatusObserver> observers = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    static void notifyObservers() {
        // Iterating a copy lets an observer add or remove listeners during its callback without a
        // ConcurrentModificationException.
        for (SyncStatusObserver observer : new ArrayList<>(observers)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        observers.clear();
    }
}
