// Stand-in under the short name the app calls: request headers, handing on to OkHttp's Headers.
package c;

import okhttp3.Headers;

public final class q {
    final Headers headers;

    q(Headers headers) {
        this.headers = headers;
    }

    public static final class a_2 {
        private final Headers.Builder builder = new Headers.Builder();

        /** Adds a header. */
        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public q b() {
            return new q(builder.build());
        }
    }
}
