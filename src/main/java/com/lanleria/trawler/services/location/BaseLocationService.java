/*
 * Base for location services that hold one Rx subscription, which is disposed when the service is
 * destroyed.
 */
package com.lanleria.trawler.services.location;

import android.app.Service;

public abstract class BaseLocationService extends Service {

    protected io.reactivex.disposables.Disposable subscription;

    /**
     * Nulling the field after dispose makes repeat calls no-ops.
     */
    protected void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeSubscription();
    }

}
