// Stand-in under the short name the app calls: an HTTP URL, handing on to OkHttp's HttpUrl.
package c;

import okhttp3.HttpUrl;

public final class t {
    final HttpUrl url;

    t(HttpUrl url) {
        this.url = url;
    }

    /** The URL, or null when the text isn't an http or https URL. */
    public static t r(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed == null ? null : new t(parsed);
    }
}
