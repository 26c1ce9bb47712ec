package com.norrelia.mytrails.util;

import java.io.FileNotFoundException;
import java.io.IOException;

import j.a0;
import j.u;
import k.c_2;
import k.d_2;
import k.g_2;
import k.l_2;
import k.r;

public class ProgressRequestBody extends a0 {

    protected a0 delegate;
    protected ProgressListener listener;
    protected CountingSink sink;

    public ProgressRequestBody(a0 delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    /**
     * Returns -1 when delegate.a() throws IOException.
     */
    @Override
    public long a() {
        try {
            return delegate.a();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public u b() {
        return delegate.b();
    }

    @Override
    public void g(d_2 sink) throws FileNotFoundException {
        // A new CountingSink is made on each call, so a repeated g starts counting from 0.
        this.sink = new CountingSink(sink);
        d_2 bufferedSink = l_2.c(this.sink);
        delegate.g(bufferedSink);
        // Flushing before returning lets bytes still held in bufferedSink pass through
        // CountingSink.
        bufferedSink.flush();
    }

    protected final class CountingSink extends g_2 {
        private long bytesWritten = 0;

        public CountingSink(r delegate) {
            super(delegate);
        }

        @Override
        public void f(c_2 source, long byteCount) {
            super.f(source, byteCount);
            // Bytes are counted only after super.f returns; if it throws, no progress is reported.
            bytesWritten += byteCount;
            // Reports a whole percent, truncated, so 199 of 200 bytes gives 99. a() is queried
            // again on every write.
            listener.onProgress((int) (100F * bytesWritten / ProgressRequestBody.this.a()));
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
