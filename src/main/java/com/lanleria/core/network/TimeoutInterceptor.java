package com.lanleria.core.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.lanleria.core.helpers.SyncHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Listens for a SocketTimeout during a request and adds the pending request to the sync queue.
 */
public class TimeoutInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;

        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            if (e instanceof SocketTimeoutException) {
                SyncHelper.addPending(request);
            }
            throw e;
        }
        return response;
    }
}
