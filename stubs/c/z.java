// Stand-in under the short name the app calls: an HTTP request, handing on to OkHttp's Request.
package c;

import okhttp3.Request;

public final class z {
    final Request request;

    z(Request request) {
        this.request = request;
    }

    /** A builder that starts from this request. */
    public a_2 h() {
        return new a_2(request.newBuilder());
    }

    public static final class a_2 {
        private final Request.Builder builder;

        public a_2() {
            this(new Request.Builder());
        }

        a_2(Request.Builder builder) {
            this.builder = builder;
        }

        public a_2 j(String url) {
            builder.url(url);
            return this;
        }

        public a_2 k(t url) {
            builder.url(url.url);
            return this;
        }

        /** Replaces all headers. */
        public a_2 h(q headers) {
            builder.headers(headers.headers);
            return this;
        }

        /** Adds a header. */
        public a_2 a(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        /** GET. */
        public a_2 d() {
            builder.get();
            return this;
        }

        public z b() {
            return new z(builder.build());
        }
    }
}
