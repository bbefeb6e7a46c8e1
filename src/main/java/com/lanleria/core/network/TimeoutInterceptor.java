package com.lanleria.core.network;

import b.e.a.s;
import b.e.a.x;
import b.e.a.z;

import com.lanleria.core.helpers.SyncHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Listens for a SocketTimeout during a request and adds the pending request to the sync queue.
 */
public class TimeoutInterceptor implements s {
    @Override
    public z a(s.a_2 chain) throws IOException {
        x request = chain.a();
        z response = null;

        try {
            response = chain.b(request);
        } catch (Throwable e) {
            if (e instanceof SocketTimeoutException) {
                SyncHelper.addPending(request);
            }
        }
        return response;
    }
}
