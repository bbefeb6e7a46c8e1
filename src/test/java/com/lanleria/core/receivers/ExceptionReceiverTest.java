/*
 * Tests how ExceptionReceiver turns a broadcast Intent, carrying an ExceptionType ordinal and a
 * message, into an event posted on the bus held by ServiceHelper. The test object registers itself
 * with its Otto @Subscribe methods before each test and unregisters after, collecting each
 * ErrorEvent or ReauthenticationEvent in events. receive builds the Intent, calls onReceive
 * directly and expects exactly one event, which it removes so the list is empty for the next call.
 */
package com.lanleria.core.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanleria.core.App;
import com.lanleria.core.ErrorMessages;
import com.lanleria.core.events.ErrorEvent;
import com.lanleria.core.events.ReauthenticationEvent;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.core.types.ExceptionType;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ExceptionReceiverTest {
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onError(ErrorEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onReauthentication(ReauthenticationEvent event) {
        events.add(event);
    }

    @Before
    public void register() {
        ServiceHelper.getInstance().register(this);
    }

    @After
    public void unregister() {
        ServiceHelper.getInstance().unregister(this);
    }

    private Object receive(ExceptionType type, String message) {
        Intent intent = new Intent();
        // The type travels as its ordinal, so the receiver's result depends on the order of the
        // ExceptionType constants.
        intent.putExtra("broadcast_exception_type", type.ordinal());
        intent.putExtra("broadcast_exception_message", message);
        new ExceptionReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // Posting is expected to be synchronous: the event must already be in the list when
        // onReceive returns.
        assertEquals(1, events.size());
        return events.remove(0);
    }

    @Test
    public void networkAndUnauthorizedPostTheirFixedMessage() {
        assertEquals(App.getAppContext().getString(ErrorMessages.networkError),
                ((ErrorEvent) receive(ExceptionType.NETWORK, "timeout")).getMessage());
        assertEquals(App.getAppContext().getString(ErrorMessages.unauthorized),
                ((ErrorEvent) receive(ExceptionType.UNAUTHORIZED, "401")).getMessage());
    }

    @Test
    public void reauthenticationPostsAReauthenticationEvent() {
        assertTrue(receive(ExceptionType.REAUTHENTICATION_REQUIRED, "changed") instanceof ReauthenticationEvent);
    }

    @Test
    public void otherTypesPostTheRawMessage() {
        assertEquals("boom", ((ErrorEvent) receive(ExceptionType.UNKNOWN, "boom")).getMessage());
        // An Intent with no type extra still yields an ErrorEvent carrying the raw message.
        Intent noType = new Intent().putExtra("broadcast_exception_message", "no type");
        new ExceptionReceiver().onReceive(RuntimeEnvironment.getApplication(), noType);
        assertEquals("no type", ((ErrorEvent) events.remove(0)).getMessage());
    }
}
