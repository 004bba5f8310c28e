/*
 * Bound service that returns the binder of one SyncAdapter shared by all instances of this service
 * in the process.
 */
package com.ixrario.aqnet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    /**
     * Static so one adapter outlives service instances; the lock keeps two onCreate calls from
     * both creating it.
     */
    private static SyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

}
