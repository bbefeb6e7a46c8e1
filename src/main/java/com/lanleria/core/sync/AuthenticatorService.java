package com.lanleria.core.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service wrapper around the {@link Authenticator} class, exposing its binder
 * to the OS account manager.
 **/
public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        // The platform runs onCreate before any onBind, so onBind always finds the authenticator
        // set.
        authenticator = new Authenticator(this);
    }
}
