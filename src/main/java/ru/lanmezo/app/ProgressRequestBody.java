/*
 * Wraps an OkHttp request body so that each chunk written out is reported to a listener as bytes
 * sent so far against the total length. writeTo routes the delegate's output through a
 * CountingSink inside a fresh buffer and then flushes it, so all bytes are counted before writeTo
 * returns.
 */
package ru.lanmezo.app;

import java.io.IOException;

public class ProgressRequestBody extends okhttp3.RequestBody
{
    protected okhttp3.RequestBody delegate;
    protected ProgressRequestBody.ProgressListener listener;
    protected CountingSink sink;

    public ProgressRequestBody(okhttp3.RequestBody delegate, ProgressRequestBody.ProgressListener listener)
    {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public long contentLength()
    {
        try
        {
            return this.delegate.contentLength();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // -1 is OkHttp's value for an unknown length, and it is what the listener receives as max
        // when the delegate throws.
        return -1;
    }

    @Override
    public okhttp3.MediaType contentType()
    {
        return this.delegate.contentType();
    }

    @Override
    public void writeTo(okio.BufferedSink p_bufferedSink) throws IOException
    {
        // A new sink on each call restarts the count at zero whenever the body is written again.
        this.sink = new ProgressRequestBody.CountingSink(p_bufferedSink);
        okio.BufferedSink l_bufferedSink = okio.Okio.buffer(this.sink);
        this.delegate.writeTo(l_bufferedSink);
        l_bufferedSink.flush();
    }

    public interface ProgressListener
    {
        void onProgress(long p_current, long p_max);
    }

    protected final class CountingSink extends okio.ForwardingSink
    {
        private long bytesWritten =  0;

        public CountingSink(okio.Sink p_delegate)
        {
            super(p_delegate);
        }

        @Override
        public void write(okio.Buffer p_source, long p_byteCount) throws IOException
        {
            super.write(p_source, p_byteCount);
            this.bytesWritten += p_byteCount;
            // The listener is called without a null check, after the bytes have been passed on.
            ProgressRequestBody.this.listener.onProgress(this.bytesWritten, ProgressRequestBody.this.contentLength());
        }
    }
}
