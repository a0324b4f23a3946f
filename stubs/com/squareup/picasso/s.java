// Stand-in under the short name the app calls: Picasso's downloader over the app's HTTP client,
// handing on to Picasso's own OkHttp3Downloader.
package com.squareup.picasso;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class s implements Downloader {
    private final OkHttp3Downloader downloader;

    public s(c.w client) {
        downloader = new OkHttp3Downloader(client.client);
    }

    @Override
    public Response load(Request request) throws IOException {
        return downloader.load(request);
    }

    @Override
    public void shutdown() {
        downloader.shutdown();
    }
}
