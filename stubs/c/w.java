// Stand-in under the short name the app calls: the HTTP client, handing on to OkHttp's OkHttpClient.
// The setting: when the system property gallery.server is set (e.g. http://127.0.0.1:8080), every
// request, whatever host it names, goes to that base with its path and query kept.
package c;

import java.io.IOException;
import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class w {
    /** The OkHttp client that does the work (Picasso's downloader uses it too). */
    public final OkHttpClient client;

    public w() {
        this(new b().builder);
    }

    w(OkHttpClient.Builder builder) {
        client = builder.build();
    }

    public e a(z request) {
        return new e(client.newCall(request.request));
    }

    private static Response toServer(Interceptor.Chain chain) throws IOException {
        String server = System.getProperty("gallery.server");
        HttpUrl base = server == null ? null : HttpUrl.parse(server);
        if (base == null) {
            return chain.proceed(chain.request());
        }
        HttpUrl url = chain.request().url().newBuilder()
                .scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }

    public static final class b {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(w::toServer);

        /** Sets the connection specs. */
        public b d(List<k> specs) {
            ConnectionSpec[] list = new ConnectionSpec[specs.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = specs.get(i).spec;
            }
            builder.connectionSpecs(java.util.Arrays.asList(list));
            return this;
        }

        /** Adds an interceptor. */
        public b a(final u interceptor) {
            builder.addInterceptor(chain -> interceptor.a(new u.a(chain)).response);
            return this;
        }

        public w b() {
            return new w(builder);
        }
    }
}
