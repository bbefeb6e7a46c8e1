/*
 * Turns exception broadcasts into events posted through ServiceHelper. onReceive reads a message
 * and a type from the intent extras and passes both to dispatch, which chooses the event by type.
 * Network and unauthorized errors post an ErrorEvent carrying a fixed resource string. A
 * reauthentication error posts a ReauthenticationEvent. Every other type posts an ErrorEvent with
 * the raw message.
 */
package com.lanleria.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanleria.core.ErrorMessages;
import com.lanleria.core.events.ErrorEvent;
import com.lanleria.core.events.ReauthenticationEvent;
import com.lanleria.core.types.ExceptionType;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.helpers.ServiceHelper;

public class ExceptionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {

            // getStringExtra returns null when the extra is absent, and that null is logged and,
            // in the default branch, becomes the event's text.
            String exceptionMessage = intent.getStringExtra("broadcast_exception_message");
            // A missing type extra falls back to UNKNOWN's ordinal before the conversion.
            ExceptionType exceptionType = ExceptionType.fromOrdinal(intent.getIntExtra("broadcast_exception_type", ExceptionType.UNKNOWN.ordinal()));
            dispatch(exceptionType, exceptionMessage);
        }
    }

    public void dispatch(ExceptionType exceptionType, String exceptionMessage) {
        // Of all the branches, only the default one forwards the broadcast message itself in the
        // event.
        switch (exceptionType) {
            case NETWORK:
                handleNetworkException(exceptionMessage);
                break;
            case REAUTHENTICATION_REQUIRED:
                Log.d("ExceptionReceiver", "Credential changed on server exception: " + exceptionMessage);
                ServiceHelper.getInstance().post(new ReauthenticationEvent());
                break;
            case UNAUTHORIZED:
                Log.d("ExceptionReceiver", "Unauthorized exception: " + exceptionMessage);
                ServiceHelper.getInstance().post(new ErrorEvent(ResourceHelper.getString(ErrorMessages.unauthorized)));
                break;
            default:
                Log.d("ExceptionReceiver", "Exception: " + exceptionMessage);
                ServiceHelper.getInstance().post(new ErrorEvent(exceptionMessage));
                break;
        }
    }

    /**
     * The message is only logged here; the posted event never carries it.
     */
    public void handleNetworkException(String exceptionMessage) {
        Log.d("ExceptionReceiver", "Network exception: " + exceptionMessage);
        ServiceHelper.getInstance().post(new ErrorEvent(ResourceHelper.getString(ErrorMessages.networkError)));
    }
}
