// Stand-in under the short name the app calls: a response body, handing on to OkHttp's ResponseBody.
package c;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class c0 {
    final ResponseBody body;

    c0(ResponseBody body) {
        this.body = body;
    }

    /** The whole body as text. */
    public String J() throws IOException {
        return body.string();
    }

    public d.s B() {
        return new d.s(body.source());
    }

    /** Content length, or -1 when unknown. */
    public long h() {
        return body.contentLength();
    }
}
