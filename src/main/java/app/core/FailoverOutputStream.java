package app.core;

import com.squareup.okhttp.internal.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An stream wrapper that buffers writes and hands off to a new stream if the current one
 * closed by an exception. Useful for supporting reconnectable streams.
 *
 */
public abstract class FailoverOutputStream
        extends SingleByteOutputStream
{
    private OutputStream target;
    private final int bufferLimit;
    /**
     * Holds every byte written so far, so it can be replayed into a replacement stream. It becomes
     * null once it outgrows the limit, which turns failover off for good.
     */
    public ByteArrayOutputStream buffer;

    public FailoverOutputStream(int limit, OutputStream stream)
    {

        // Failover therefore only works while the total bytes written stay within the limit.
        bufferLimit = limit;
        buffer = new ByteArrayOutputStream(bufferLimit);

        target = stream;
    }

    @Override
    public final void write(byte[] buff, int off, int len)
            throws IOException
    {

        if (closed) throw new IOException("stream closed");

        Util.checkOffsetAndCount(buff.length, off, len);

        while (true)
        {
            try
            {
                // Bytes are buffered only after the target accepts them. A failed chunk is retried
                // on the new target after the replay.
                target.write(buff, off, len);

                if (buffer != null)
                {
                    // With limit 8192 and 8000 bytes buffered, writing 300 gives 8300 > 8192, so the
                    // buffer is dropped and later failures are rethrown.
                    if (buffer.size() + len > bufferLimit)
                    { // too much data for buffering, drop support
                        buffer = null;
                    } else
                    {
                        buffer.write(buff, off, len);
                    }
                }

                return;
            } catch (IOException e)
            {
                // Once recover has swapped the target, the loop repeats the same call on the new
                // stream.
                if (!recover(e)) throw e;
            }
        }
    }

    @Override
    public final void flush()
            throws IOException
    {

        if (closed) return;

        while (true)
        {
            try
            {
                target.flush();
                return;
            } catch (IOException e)
            {
                if (!recover(e)) throw e;
            }
        }
    }

    @Override
    public final void close()
            throws IOException
    {
        if (closed) return;

        while (true)
        {
            try
            {
                target.close();
                // closed is set only after the target closes without error.
                closed = true;
                return;
            } catch (IOException e)
            {
                if (!recover(e)) throw e;
            }
        }
    }

    private boolean recover(IOException e)
    {

        if (buffer == null) return false;

        // Keeps asking for fallback streams until one accepts the replay. Each failure becomes the
        // cause passed to the next request.
        while (true)
        {
            OutputStream recoveryStream = null;

            try
            {
                recoveryStream = createFallbackStream(e);

                if (recoveryStream == null) return false;

                replaceTarget(recoveryStream);
                return true;
            } catch (IOException ee)
            {
                e = ee;
                Util.closeQuietly(recoveryStream);
            }
        }
    }

    public final void replaceTarget(OutputStream stream)
            throws IOException
    {

        if (buffer == null) throw new IllegalStateException();

        if (target == stream) return;

        // Replays before swapping. If this throws, the old target is kept.
        buffer.writeTo(stream); // may throw IOException

        Util.closeQuietly(target);

        target = stream;
    }

    /**
     * Return null to give up, so the caller rethrows the original exception.
     */
    public abstract OutputStream createFallbackStream(IOException e)
            throws IOException;
}
