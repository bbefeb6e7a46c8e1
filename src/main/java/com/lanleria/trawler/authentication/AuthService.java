package com.lanleria.trawler.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthService extends Service {
    private AuthBinder authBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return this.authBinder.getIBinder();
    }

    @Override
    public void onCreate() {
        this.authBinder = new AuthBinder(this);
    }
}
