// Stand-in under the short name the app calls: a byte source, handing on to Okio's Source.
package d;

import java.io.IOException;

import okio.Source;

public final class s {
    final Source source;

    public s(Source source) {
        this.source = source;
    }

    /** Reads up to count bytes into the buffer; -1 at the end. */
    public long m(c_2 buffer, long count) throws IOException {
        return source.read(buffer.buffer, count);
    }

    public void close() throws IOException {
        source.close();
    }
}
