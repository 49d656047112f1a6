package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Scales decoded frames onto an output surface (the encoder's) on its own GL thread. A decoder
 * renders into inputSurface; each new frame is drawn, stretched to the output surface's size.
 */
public final class GlRenderer {
    // Full-screen quad as a triangle strip: positions, then texture coordinates.
    private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

    public final int width;
    public final int height;
    public final Handler handler;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLConfig eglConfig;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface outputSurface = EGL14.EGL_NO_SURFACE;
    public SurfaceTexture surfaceTexture;
    public Surface inputSurface;
    /** The surface drawn into, from the moment it is attached. */
    public volatile Surface attached;
    public int oesTexture;
    public int texture;
    public int oesProgram;
    public int program;
    /** Told the reason when drawing fails (VideoStreamer rebuilds the encoder then). */
    public volatile Function1 errorListener;
    private final float[] texMatrix = new float[16];
    private long lastRender;
    public final Runnable renderRunnable = this::render;
    // Redraws the last frame when none came for 250 ms, so the encoder keeps getting frames while
    // the picture stands still.
    public final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (SystemClock.uptimeMillis() - lastRender >= 250) {
                render();
            }
            handler.postDelayed(this, 250L);
        }
    };

    /** width and height are the decoded picture's size; output is the surface drawn into. */
    public GlRenderer(int width, int height, Surface output) {
        this.width = width;
        this.height = height;
        HandlerThread thread = new HandlerThread("mivevex-gl");
        thread.start();
        handler = new Handler(thread.getLooper());
        queueEvent(new SurfaceTextureInitializer(this, output, 1));
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Runs the task on the GL thread; a failure goes to the error listener. */
    public void queueEvent(Function0 task) {
        handler.post(() -> {
            try {
                task.invoke();
            } catch (Throwable e) {
                fail(e);
            }
        });
    }

    private void fail(Throwable e) {
        String reason = "scaler " + e.getClass().getSimpleName() + " " + e.getMessage();
        Function1 listener = errorListener;
        if (listener != null) {
            listener.invoke(reason);
        } else {
            AppStorage.log("Android Auto " + reason);
        }
    }

    public static int compileShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Points the drawing at a new output surface, dropping the previous one. */
    public static void attachSurface(GlRenderer renderer, Surface surface) {
        renderer.attached = surface;
        EGLDisplay display = renderer.eglDisplay;
        if (!Checks.areEqual(renderer.outputSurface, EGL14.EGL_NO_SURFACE)) {
            EGL14.eglMakeCurrent(display, renderer.pbufferSurface, renderer.pbufferSurface, renderer.eglContext);
            EGL14.eglDestroySurface(display, renderer.outputSurface);
        }
        renderer.outputSurface = EGL14.eglCreateWindowSurface(display, renderer.eglConfig, surface, new int[] { EGL14.EGL_NONE }, 0);
    }

    /** Draws the current frame into the output surface as soon as the GL thread is free. */
    public void startRendering() {
        handler.removeCallbacks(renderRunnable);
        handler.post(renderRunnable);
    }

    private void render() {
        EGLSurface output = outputSurface;
        // Nothing to draw into until a surface is attached, or after drawing into one failed.
        if (Checks.areEqual(output, EGL14.EGL_NO_SURFACE) || surfaceTexture == null) {
            return;
        }
        try {
            EGL14.eglMakeCurrent(eglDisplay, output, output, eglContext);
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            int[] size = new int[2];
            EGL14.eglQuerySurface(eglDisplay, output, EGL14.EGL_WIDTH, size, 0);
            EGL14.eglQuerySurface(eglDisplay, output, EGL14.EGL_HEIGHT, size, 1);
            GLES20.glViewport(0, 0, size[0], size[1]);
            GLES20.glUseProgram(oesProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "s"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(oesProgram, "uTex"), 1, false, texMatrix, 0);
            int position = GLES20.glGetAttribLocation(oesProgram, "aPos");
            int texCoord = GLES20.glGetAttribLocation(oesProgram, "aTex");
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            EGLExt.eglPresentationTimeANDROID(eglDisplay, output, System.nanoTime());
            lastRender = SystemClock.uptimeMillis();
            if (!EGL14.eglSwapBuffers(eglDisplay, output)) {
                throw new IllegalStateException("eglSwapBuffers failed: " + EGL14.eglGetError());
            }
        } catch (RuntimeException e) {
            // The output surface is gone (e.g. its encoder was released): drawing stops until
            // attachSurface gives a new one, so one fault gives one report.
            EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
            EGL14.eglDestroySurface(eglDisplay, output);
            outputSurface = EGL14.EGL_NO_SURFACE;
            fail(e);
        }
    }

    /** Frees the GL state on the GL thread (MediaWorker kind 3), then ends that thread. */
    public void release() {
        queueEvent(new MediaWorker(3, this));
        handler.getLooper().quitSafely();
    }
}
