// Stand-in under the short name the app calls: a connection spec, handing on to OkHttp's ConnectionSpec.
package c;

import java.util.ArrayList;
import java.util.List;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;

public final class k {
    /** Modern TLS. */
    public static final k d = new k(ConnectionSpec.MODERN_TLS);
    /** Unencrypted HTTP. */
    public static final k f = new k(ConnectionSpec.CLEARTEXT);

    final ConnectionSpec spec;

    k(ConnectionSpec spec) {
        this.spec = spec;
    }

    /** The spec's cipher suites. */
    public List<h> b() {
        List<h> suites = new ArrayList<h>();
        for (CipherSuite suite : spec.cipherSuites()) {
            suites.add(new h(suite));
        }
        return suites;
    }

    public static final class a {
        private final ConnectionSpec.Builder builder;

        public a(k spec) {
            builder = new ConnectionSpec.Builder(spec.spec);
        }

        /** Sets the cipher suites. */
        public a c(h... suites) {
            CipherSuite[] list = new CipherSuite[suites.length];
            for (int i = 0; i < suites.length; i++) {
                list[i] = suites[i].suite;
            }
            builder.cipherSuites(list);
            return this;
        }

        public k a() {
            return new k(builder.build());
        }
    }
}
