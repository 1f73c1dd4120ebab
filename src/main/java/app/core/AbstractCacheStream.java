package app.core;

import com.squareup.okhttp.internal.http.HttpEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;

/**
 * A response body stream that can copy what it reads into a cache request.
 */
abstract class AbstractCacheStream extends InputStream {
    protected final InputStream input;
    protected final OutputStream cacheOut;
    protected boolean closed;
    private final HttpEngine engine;
    private final CacheRequest cacheRequest;

    AbstractCacheStream(InputStream input, HttpEngine engine, CacheRequest cacheRequest) throws IOException {
        this.input = input;
        this.engine = engine;
        this.cacheRequest = cacheRequest;
        this.cacheOut = cacheRequest != null ? cacheRequest.getBody() : null;
    }

    @Override
    public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    protected final void checkNotClosed() throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
    }

    /**
     * The whole body was read: the cache entry is complete and the connection can be reused.
     */
    protected final void onEndOfInput() throws IOException {
        if (cacheOut != null) {
            cacheOut.close();
        }
        if (engine != null) {
            engine.release(false);
        }
    }

    /**
     * The body was not read to its end: the cache entry is dropped and the connection closed.
     */
    protected final void abortCache() {
        if (cacheRequest != null) {
            cacheRequest.abort();
        }
        if (engine != null) {
            engine.release(true);
        }
    }
}
