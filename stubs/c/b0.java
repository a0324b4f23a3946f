// Stand-in under the short name the app calls: an HTTP response, handing on to OkHttp's Response.
package c;

import okhttp3.Response;

public final class b0 {
    final Response response;

    b0(Response response) {
        this.response = response;
    }

    /** True for a 2xx code. */
    public boolean N() {
        return response.isSuccessful();
    }

    public c0 c() {
        return new c0(response.body());
    }

    public void close() {
        response.close();
    }
}
