package com.norrelia.mytrails.util;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.norrelia.mytrails.MapRenderer;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL pbuffer class.
 * Renders to an in-memory buffer instead of the screen.
 */

public class PixelBuffer {
    /**
     * Thrown by readInto when glReadPixels leaves the start-of-buffer marker untouched.
     */
    public static class GLContextLostException extends RuntimeException {
    }

    /**
     * Holder passed back into readInto so the buffer and bitmap can be reused between calls.
     */
    public static class PixelResult {
        public Bitmap bitmap = null;

        public IntBuffer buffer = null;
    }

    GLSurfaceView.Renderer renderer;

    EGL10 egl;

    EGLDisplay display;

    EGLConfig eglConfig;

    EGLSurface pbuffer;

    EGLContext context;

    GL10 gl;

    public int width;

    public int height;

    /**
     * EGL makes a context current on one thread only, so readInto and setRenderer refuse to draw
     * from any other thread.
     */
    long threadOwner;

    EGLConfig[] configs;

    /**
     * The GL that a host without EGL (the JVM under Robolectric) gives the buffers; null on a
     * device.
     */
    public static GL10 hostGl = null;

    /**
     * The context is made current on the calling thread, and only that thread can render or read
     * pixels afterwards.
     */
    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        if (hostGl != null) {
            gl = hostGl;
            threadOwner = Thread.currentThread().getId();
            return;
        }

        int[] version = new int[2];
        // EGL attribute lists are key/value pairs ended by EGL_NONE.
        int[] attribList = new int[]{EGL10.EGL_WIDTH, width,
                EGL10.EGL_HEIGHT, height,
                EGL10.EGL_NONE};

        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, version);

        eglConfig = chooseConfig();

        context = egl.eglCreateContext(display, eglConfig,
                EGL10.EGL_NO_CONTEXT, null);
        pbuffer = egl.eglCreatePbufferSurface(display, eglConfig, attribList);
        egl.eglMakeCurrent(display, pbuffer, pbuffer, context);

        gl = (GL10) context.getGL();

        threadOwner = Thread.currentThread().getId(); // Record which thread created the context
    }

    /**
     * Asks for RGBA 8888 with no depth or stencil, which matches the GL_RGBA read and the
     * ARGB_8888 bitmap in readInto.
     */
    private EGLConfig chooseConfig() {
        int[] attribList = new int[]{
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_NONE
        };

        int[] numConfig = new int[1];
        // The first call passes no array and only fills in the number of matching configs, which
        // sizes the array for the second call.
        egl.eglChooseConfig(display, attribList, null, 0, numConfig);

        int configSize = numConfig[0];
        configs = new EGLConfig[configSize];
        egl.eglChooseConfig(display, attribList, configs, configSize,
                numConfig);

        // The first matching config is used.
        return configs[0];
    }

    /**
     * Returns null whenever readInto returns false. A fresh PixelResult is used on every call, so
     * nothing is reused.
     */
    public Bitmap getBitmap(long timeout, AsyncTask task) {
        final PixelResult result = new PixelResult();
        if (readInto(result, timeout, task)) {
            return result.bitmap;
        }
        return null;
    }

    /**
     * Renders the current state into a bitmap.
     * <p>
     * The result is available in {@code result}.  {@code result.bitmap} is the
     * bitmap, {@code result.buffer} is the intermediate buffer;  if you
     * supply a {@code result} from a previous invocation of
     * {@code getBitmapPersistent}, it may re-use the bitmap and/or
     * buffer rather than allocating new ones.
     *
     * @param result  The {@code PixelResult} instance that will hold the
     *                results.
     * @param timeout Time in milliseconds to wait for the renderer.
     * @return true if the bitmap is usable.
     */
    public boolean getBitmapPersistent(final PixelResult result, long timeout) {
        return readInto(result, timeout, null);
    }

    /**
     * Returns false if no renderer is set, on the wrong thread, or on cancel, timeout or
     * interrupt. Throws GLContextLostException if the read leaves the marker in place.
     */
    public boolean readInto(PixelResult result, long timeout, AsyncTask task) {
        if (renderer == null) {
            Logger.error("PixelBuffer: ", "getBitmap: Renderer was not set.");
            return false;
        }

        if (Thread.currentThread().getId() != threadOwner) {
            Logger.error("PixelBuffer: ", "getBitmap: This thread does not own the OpenGL context.");
            return false;
        }

        // Always draws one frame first; a renderer that is not a MapRenderer is read after that
        // single frame.
        renderer.onDrawFrame(gl);

        if (renderer instanceof MapRenderer) {
            // Keep redrawing until the map renderer reports it is ready, the task is cancelled or the timeout expires
            MapRenderer mapRenderer = (MapRenderer) renderer;

            // elapsedRealtime is monotonic. Readiness is polled every 200 ms, so a wait can run
            // about one sleep plus one draw past the timeout.
            long start = SystemClock.elapsedRealtime();
            while (!mapRenderer.isReady()) {
                if (task != null && task.isCancelled()) {
                    return false;
                }

                if (SystemClock.elapsedRealtime() - start > timeout) {
                    Logger.debug("MyTrails", "PixelBuffer: getBitmap timeout: " + (SystemClock.elapsedRealtime() - start));
                    return false;
                }
                Logger.debug("MyTrails", "PixelBuffer: getBitmap waiting for renderer");

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Logger.debugWithThrowable("MyTrails", "PixelBuffer: getBitmap", e);
                    return false;
                }

                mapRenderer.onDrawFrame(gl);
            }
            // Checked again because cancellation can arrive during the last draw, after the loop
            // has stopped polling.
            if (task != null && task.isCancelled()) {
                return false;
            }
        }


        // Reused only if it holds exactly one int per pixel, e.g. 256 x 256 gives 65536.
        if (result.buffer == null || result.buffer.capacity() != width * height) {
            result.buffer = IntBuffer.allocate(width * height);
        }
        result.buffer.put(0, 0xdeadbe00);   // Put something that isn't 0 at the beginning in case the glReadPixels() call fails
        gl.glFlush();
        result.buffer.rewind();
        // GL_RGBA with GL_UNSIGNED_BYTE writes four bytes per pixel, so each pixel fills one int.
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, result.buffer);
        Logger.debug("MyTrails", "PixelBuffer: getBitmapPersistent " + gl.glGetError());

        if (result.buffer.get(0) == 0xdeadbe00) {
            // glReadPixels() left the marker untouched: the GL context was lost.
            throw new GLContextLostException();
        }

        // See if we can recycle the bitmap.
        if (result.bitmap == null || !result.bitmap.isMutable()
                || result.bitmap.getWidth() != width
                || result.bitmap.getHeight() != height) {

            result.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // Starts the copy from position 0.
        result.buffer.rewind();
        // Bytes are copied as they are; the RGBA byte order from the read matches the ARGB_8888
        // memory layout.
        result.bitmap.copyPixelsFromBuffer(result.buffer);
        return true;
    }

    public GL10 getGl() {
        return gl;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // The renderer is stored even when called from another thread, but the surface callbacks
        // below run only on the owning thread.
        this.renderer = renderer;

        if (Thread.currentThread().getId() != threadOwner) {
            Logger.error("PixelBuffer: ", "setRenderer: This thread does not own the OpenGL context.");
            return;
        }

        // onSurfaceCreated runs before onSurfaceChanged, the same order GLSurfaceView uses.
        this.renderer.onSurfaceCreated(gl, eglConfig);
        this.renderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public String toString() {
        return "PixelBuffer {" +
          "width=" + width +
          ", height=" + height +
          ", mThreadOwner='" + threadOwner + '\'' +
          '}';
    }
}
