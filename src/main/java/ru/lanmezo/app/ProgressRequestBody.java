package ru.lanmezo.app;

import java.io.IOException;

public class ProgressRequestBody extends okhttp3.C_2
{
    protected okhttp3.C_2 delegate;
    protected ProgressRequestBody.ProgressListener listener;
    protected CountingSink sink;

    public ProgressRequestBody(okhttp3.C_2 delegate, ProgressRequestBody.ProgressListener listener)
    {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public long a()
    {
        try
        {
            return this.delegate.a();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public okhttp3.x_2 b()
    {
        return this.delegate.b();
    }

    @Override
    public void g(M2.f_2 p_bufferedSink)
    {
        this.sink = new ProgressRequestBody.CountingSink(p_bufferedSink);
        M2.f_2 l_bufferedSink = M2.p_2.a(this.sink);
        this.delegate.g(l_bufferedSink);
        l_bufferedSink.flush();
    }

    public interface ProgressListener
    {
        void onProgress(long p_current, long p_max);
    }

    protected final class CountingSink extends M2.j_2
    {
        private long bytesWritten =  0;

        public CountingSink(M2.z_2 p_delegate)
        {
            super(p_delegate);
        }

        @Override
        public void Y(M2.e_2 p_source, long p_byteCount)
        {
            super.Y(p_source, p_byteCount);
            this.bytesWritten += p_byteCount;
            ProgressRequestBody.this.listener.onProgress(this.bytesWritten, ProgressRequestBody.this.a());
        }
    }
}
