// Stand-in under the short name the app calls: an interceptor, run inside OkHttp as a real Interceptor.
package c;

import java.io.IOException;

import okhttp3.Interceptor;

public interface u {
    b0 a(a chain) throws IOException;

    final class a {
        final Interceptor.Chain chain;

        a(Interceptor.Chain chain) {
            this.chain = chain;
        }

        /** The request. */
        public z c() {
            return new z(chain.request());
        }

        /** Proceeds with the request. */
        public b0 b(z request) throws IOException {
            return new b0(chain.proceed(request.request));
        }
    }
}
