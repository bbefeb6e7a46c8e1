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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RequestSyncAdapterTest {
    private ServerSocket server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** A one-thread HTTP server on 127.0.0.1 that answers every request with 200 and a body. */
    @Before
    public void startServer() throws IOException {
        server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) break;
                        head.append((char) c);
                    }
                    received.add(head.toString().split(" ")[1]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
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

        assertEquals(java.util.Arrays.asList("/first", "/second"), received);
        assertEquals(0, SyncHelper.getPendingCount());
    }

    @Test
    public void anItemThatIsNoRequestIsDroppedAndEndsThePass() {
        SyncHelper.addPending("not a request");
        SyncHelper.addPending(request("/later"));

        sync();

        assertEquals(0, received.size());
        assertEquals(1, SyncHelper.getPendingCount());

        sync();

        assertEquals(Collections.singletonList("/later"), received);
        assertEquals(0, SyncHelper.getPendingCount());
    }
}
