// Stand-in under the short name the app calls: a byte buffer, handing on to Okio's Buffer.
package d;

import okio.Buffer;

public final class c_2 {
    final Buffer buffer;

    c_2(Buffer buffer) {
        this.buffer = buffer;
    }
}
