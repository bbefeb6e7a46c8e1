/*
 * Tests RequestSyncAdapter replaying the SyncHelper pending queue against a local server that
 * answers at once, recording each request path in received. Before each test the static
 * SyncService.pendingRequests is cleared and the queue re-created, so items from an earlier test
 * do not carry over. sync calls onPerformSync directly with a null account and provider.
 */
package com.lanleria.core.sync;

import static org.junit.Assert.assertEquals;

import android.content.SyncResult;
import android.os.Bundle;

import com.lanleria.core.App;
import com.lanleria.core.helpers.SyncHelper;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RequestSyncAdapterTest {
    private ServerSocket server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** An HTTP server on 127.0.0.1 that answers every request at once with 200 and a body. */
    @Before
    public void startServer() throws IOException {
        server = com.lanleria.trawler.TestSupport.answeringServer(received, 0);
        SyncService.pendingRequests = null;
        SyncHelper.initSyncQueue();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private Request request(String path) {
        return new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort() + path).build();
    }

    private void sync() {
        new RequestSyncAdapter(RuntimeEnvironment.getApplication(), true, false)
                .onPerformSync(null, new Bundle(), "authority", null, new SyncResult());
    }

    @Test
    public void replaysQueuedRequestsInOrderAndEmptiesTheQueue() {
        SyncHelper.addPending(request("/first"));
        SyncHelper.addPending(request("/second"));

        sync();

        // Replay keeps the order in which items were queued.
        assertEquals(java.util.Arrays.asList("/first", "/second"), received);
        assertEquals(0, SyncHelper.getPendingCount());
    }

    @Test
    public void anItemThatIsNoRequestIsDroppedAndEndsThePass() {
        // A non-Request item at the head is removed, and the pass stops without sending the item
        // behind it.
        SyncHelper.addPending("not a request");
        SyncHelper.addPending(request("/later"));

        sync();

        assertEquals(0, received.size());
        // So one item remains after the first pass, and only a second pass sends it.
        assertEquals(1, SyncHelper.getPendingCount());

        sync();

        assertEquals(Collections.singletonList("/later"), received);
        assertEquals(0, SyncHelper.getPendingCount());
    }
}
