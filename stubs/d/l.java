// Stand-in under the short name the app calls: sink factories, handing on to Okio.
package d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import okio.Okio;
import okio.Sink;

public final class l {
    private l() {
    }

    /** A sink that writes the file. */
    public static Sink f(File file) throws FileNotFoundException {
        return Okio.sink(file);
    }

    /** A sink that writes the stream. */
    public static Sink g(OutputStream out) {
        return Okio.sink(out);
    }

    /** A buffered sink over the sink. */
    public static d_2 c(Sink sink) {
        return new d_2(Okio.buffer(sink));
    }
}
