package com.callavex.body.builder.photo.suit.editor.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app signature as the Authorization header to each request that has none.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Authorization") == null && AppUtils.isValidString(AppUtils.signature)) {
            request = request.newBuilder().header("Authorization", AppUtils.signature).build();
        }
        return chain.proceed(request);
    }
}
