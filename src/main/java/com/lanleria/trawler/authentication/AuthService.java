/*
 * Bound service exposing the binder of an Authenticator made in onCreate; the Service lifecycle
 * runs onCreate before onBind, so onBind always finds it set.
 */
package com.lanleria.trawler.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanleria.core.sync.Authenticator;

public class AuthService extends Service {
    private Authenticator authBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return this.authBinder.getIBinder();
    }

    @Override
    public void onCreate() {
        this.authBinder = new Authenticator(this);
    }
}
