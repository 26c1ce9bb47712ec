package com.norrelia.mytrails.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected RequestBody delegate;
    protected ProgressListener listener;
    protected CountingSink sink;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    /**
     * Returns -1 when delegate.contentLength() throws IOException.
     */
    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink is made on each call, so a repeated writeTo starts counting from 0.
        this.sink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(this.sink);
        delegate.writeTo(bufferedSink);
        // Flushing before returning lets bytes still held in bufferedSink pass through
        // CountingSink.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Bytes are counted only after super.write returns; if it throws, no progress is reported.
            bytesWritten += byteCount;
            // Reports a whole percent, truncated, so 199 of 200 bytes gives 99. contentLength() is queried
            // again on every write.
            listener.onProgress((int) (100F * bytesWritten / ProgressRequestBody.this.contentLength()));
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
