/*
 * Passes reads through from an underlying stream and copies every chunk returned into the cache
 * sink held by the base class, so the cache holds exactly what the caller consumed. Reaching end
 * of input marks the copy complete through onEndOfInput, while closing before that point aborts
 * the cache entry instead.
 */
package app.core;

import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.http.HttpEngine;

import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;

final class CachingInputStream extends AbstractCacheStream {
    /**
     * Set only when the underlying stream reports end; after that, reads return -1 without
     * touching it, and close no longer aborts the cache.
     */
    private boolean endReached;

    CachingInputStream(InputStream inputStream, CacheRequest cacheRequest, HttpEngine engine) throws IOException {
        super(inputStream, engine, cacheRequest);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        Util.checkOffsetAndCount(buffer.length, offset, length);
        checkNotClosed();
        if (this.input == null || this.endReached) {
            return -1;
        }
        int count = this.input.read(buffer, offset, length);
        if (count == -1) {
            this.endReached = true;
            onEndOfInput();
            return -1;
        }
        // Only count bytes are copied, which can be fewer than length.
        if (this.cacheOut != null) {
            this.cacheOut.write(buffer, offset, count);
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
            if (!this.endReached) {
                abortCache();
            }
        }
    }
}
