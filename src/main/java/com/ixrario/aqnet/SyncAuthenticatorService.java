/*
 * Bound service that creates a SyncAuthenticator in onCreate and returns its binder to each client
 * that binds.
 */
package com.ixrario.aqnet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAuthenticatorService extends Service {

    private SyncAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new SyncAuthenticator(this);
    }

}
