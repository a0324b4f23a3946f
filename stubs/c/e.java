// Stand-in under the short name the app calls: a prepared call, handing on to OkHttp's Call.
package c;

import java.io.IOException;

import okhttp3.Call;

public final class e {
    final Call call;

    e(Call call) {
        this.call = call;
    }

    /** Executes the call. */
    public b0 c() throws IOException {
        return new b0(call.execute());
    }
}
