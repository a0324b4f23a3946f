/*
 * Redirects the requests of a client it is added to when the gallery.server system property holds
 * a URL that HttpUrl can parse; otherwise requests pass through unchanged. The property is read on
 * every request, so setting or clearing it affects the next call without rebuilding the client,
 * and an unparseable value acts like no value.
 */
package com.jalrira.stalkerg.ap2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The setting gallery.server: when this system property is set (e.g. http://127.0.0.1:8080), every
 * request of the client it is added to, whatever host it names, goes to that base with its path
 * and query kept.
 */
class ServerSetting implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String server = System.getProperty("gallery.server");
        HttpUrl base = server == null ? null : HttpUrl.parse(server);
        if (base == null) {
            return chain.proceed(chain.request());
        }
        HttpUrl url = chain.request().url().newBuilder()
                .scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
