package app.core;

import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.http.HttpEngine;

import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;

/**
 * Input stream that copies every byte read into the cache request.
 */
final class CachingInputStream extends AbstractCacheStream {
    private boolean endReached;

    CachingInputStream(InputStream inputStream, CacheRequest cacheRequest, HttpEngine session) throws IOException {
        super(inputStream, session, cacheRequest);
    }

    @Override
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        Util.checkOffsetAndCount(bArr.length, i, i2);
        checkNotClosed();
        // After end of input, reads return -1 without touching the source again, so onEndOfInput
        // runs once.
        if (this.input == null || this.endReached) {
            return -1;
        }
        int count = this.input.read(bArr, i, i2);
        if (count == -1) {
            this.endReached = true;
            onEndOfInput();
            return -1;
        }
        if (this.cacheOut != null) {
            // Only the count actually read is copied, not the requested length.
            this.cacheOut.write(bArr, i, count);
        }
        return count;
    }

    @Override
    public final int available() throws IOException {
        checkNotClosed();
        return this.input == null ? 0 : this.input.available();
    }

    @Override
    public final void close() {
        if (!this.closed) {
            this.closed = true;
            // Closing before end of input aborts the cache entry. A second close does nothing.
            if (!this.endReached) {
                abortCache();
            }
        }
    }
}
