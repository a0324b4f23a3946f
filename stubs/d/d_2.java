// Stand-in under the short name the app calls: a buffered sink, handing on to Okio's BufferedSink.
package d;

import java.io.IOException;

import okio.BufferedSink;

public final class d_2 {
    final BufferedSink sink;

    d_2(BufferedSink sink) {
        this.sink = sink;
    }

    /** Writes all of the source; returns the byte count. */
    public long i(s source) throws IOException {
        return sink.writeAll(source.source);
    }

    /** The sink's buffer. */
    public c_2 a() {
        return new c_2(sink.buffer());
    }

    /** Emits the buffered bytes to the underlying sink. */
    public d_2 r() throws IOException {
        sink.emit();
        return this;
    }

    public void flush() throws IOException {
        sink.flush();
    }

    public void close() throws IOException {
        sink.close();
    }
}
