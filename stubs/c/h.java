// Stand-in under the short name the app calls: a TLS cipher suite, handing on to OkHttp's CipherSuite.
package c;

import okhttp3.CipherSuite;

public final class h {
    public static final h z0 = new h(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA);
    public static final h A0 = new h(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA);

    final CipherSuite suite;

    h(CipherSuite suite) {
        this.suite = suite;
    }
}
