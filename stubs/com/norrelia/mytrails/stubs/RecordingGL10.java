package com.norrelia.mytrails.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device's OpenGL ES 1.0 driver (javax.microedition.khronos.opengles.GL10),
 * which the JVM and Robolectric lack. {@link #gl} records every call it gets in {@link #calls} and
 * answers the few calls whose results are read: glGenTextures hands out ids 1, 2, 3...,
 * glReadPixels fills the buffer with the last glClearColor (as util/PixelBuffer reads it back),
 * glGetError reports no error; other calls return 0/false/null.
 */
public class RecordingGL10 {

    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    public final List<Call> calls = new ArrayList<Call>();
    public final GL10 gl;

    int nextTexture = 1;
    int clearColor = 0xFF000000;

    public RecordingGL10() {
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    return "RecordingGL10";
                }
                return onGl(method, args);
            }
        });
    }

    /**
     * Number of recorded calls with this name, e.g. count("glDrawArrays").
     */
    public synchronized int count(String name) {
        int n = 0;
        for (Call c : calls)
            if (c.name.equals(name))
                n++;
        return n;
    }

    public synchronized List<Call> calls(String name) {
        List<Call> list = new ArrayList<Call>();
        for (Call c : calls)
            if (c.name.equals(name))
                list.add(c);
        return list;
    }

    public synchronized void clear() {
        calls.clear();
    }

    synchronized Object onGl(Method method, Object[] args) {
        String name = method.getName();
        calls.add(new Call(name, args));
        if (name.equals("glGenTextures")) {
            int n = (Integer) args[0];
            int[] textures = (int[]) args[1];
            int offset = (Integer) args[2];
            for (int i = 0; i < n; i++)
                textures[offset + i] = nextTexture++;
        } else if (name.equals("glClearColor")) {
            clearColor = (Math.round((Float) args[3] * 255) << 24) | (Math.round((Float) args[2] * 255) << 16)
                    | (Math.round((Float) args[1] * 255) << 8) | Math.round((Float) args[0] * 255);
        } else if (name.equals("glReadPixels")) {
            // RGBA bytes of each pixel, read as one little-endian int: R in the low byte.
            int pixels = (Integer) args[2] * (Integer) args[3];
            Buffer b = (Buffer) args[6];
            for (int i = 0; i < pixels; i++)
                if (b instanceof IntBuffer)
                    ((IntBuffer) b).put(i, clearColor);
                else if (b instanceof ByteBuffer)
                    ((ByteBuffer) b).putInt(i * 4, clearColor);
        } else if (name.equals("glGetString")) {
            return "RecordingGL10";
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == float.class)
            return 0f;
        return null;
    }
}
