package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;

/**
 * Mode 0 only attaches the surface to an already built renderer and starts it; any other mode
 * first builds the EGL and GL state.
 */
public final class SurfaceTextureInitializer extends Action implements ClickAction {
    public final int mode;
    public final GlRenderer renderer;
    public final Surface surface;

    public SurfaceTextureInitializer(final GlRenderer renderer, final Surface surface, final int mode) {
        super();
        this.mode = mode;
        this.renderer = renderer;
        this.surface = surface;
    }

    @Override
    public final Object invoke() {
        final int mode = this.mode;
        final GlRenderer renderer = this.renderer;
        final Surface surface = this.surface;
        switch (mode) {
            case 0: {
                GlRenderer.attachSurface(this.renderer, this.surface);
                this.renderer.startRendering();
                return UnitValue.INSTANCE;
            }
            default: {
                // Offscreen EGL setup: context, textures, shader programs and the input surface
                final EGLDisplay eglDisplay = EGL14.eglGetDisplay(0);
                renderer.eglDisplay = eglDisplay;
                final int[] version = new int[2];
                // Writes the major version into version[0] and the minor into version[1].
                if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                    throw new IllegalStateException("eglInitialize failed");
                }
                // Attribute lists are key/value pairs closed by one terminator; new pairs go
                // before the last entry.
                final int[] configAttribs = { 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12352, 4, 12339, 5, 12610, 1, 12344 };
                final EGLConfig[] configs = new EGLConfig[1];
                final int[] numConfigs = new int[1];
                if (!EGL14.eglChooseConfig(renderer.eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
                    throw new IllegalStateException("no EGL config");
                }
                final EGLConfig eglConfig = renderer.eglConfig = configs[0];
                final EGLContext eglContext = EGL14.eglCreateContext(renderer.eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, new int[] { 12440, 2, 12344 }, 0);
                renderer.eglContext = eglContext;
                final EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(renderer.eglDisplay, renderer.eglConfig, new int[] { 12375, 1, 12374, 1, 12344 }, 0);
                renderer.pbufferSurface = eglSurface;
                // The context becomes current on the calling thread; every GL call below needs it,
                // so this branch has to run on a single thread.
                EGL14.eglMakeCurrent(renderer.eglDisplay, eglSurface, eglSurface, renderer.eglContext);
                final int[] array = new int[2];
                GLES20.glGenTextures(2, array, 0);
                renderer.oesTexture = array[0];
                renderer.texture = array[1];
                // The first texture uses the external target because the SurfaceTexture below
                // writes frames into it; both textures get identical filter and wrap settings.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderer.oesTexture);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 10241, 9729);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 10240, 9729);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 10242, 33071);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 10243, 33071);
                GLES20.glBindTexture(3553, renderer.texture);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                final int glCreateProgram = GLES20.glCreateProgram();
                GLES20.glAttachShader(glCreateProgram, GlRenderer.compileShader("\n            attribute vec4 aPos;\n            attribute vec4 aTex;\n            uniform mat4 uTex;\n            varying vec2 v;\n            void main() { gl_Position = aPos; v = (uTex * aTex).xy; }\n        ", 35633));
                // Sampling an external texture needs this extension directive and
                // samplerExternalOES; the second program reads an ordinary 2D texture with the
                // same vertex shader.
                GLES20.glAttachShader(glCreateProgram, GlRenderer.compileShader("\n            #extension GL_OES_EGL_image_external : require\n            precision mediump float;\n            varying vec2 v;\n            uniform samplerExternalOES s;\n            void main() { gl_FragColor = texture2D(s, v); }\n        ", 35632));
                GLES20.glLinkProgram(glCreateProgram);
                renderer.oesProgram = glCreateProgram;
                final int glCreateProgram2 = GLES20.glCreateProgram();
                GLES20.glAttachShader(glCreateProgram2, GlRenderer.compileShader("\n            attribute vec4 aPos;\n            attribute vec4 aTex;\n            uniform mat4 uTex;\n            varying vec2 v;\n            void main() { gl_Position = aPos; v = (uTex * aTex).xy; }\n        ", 35633));
                GLES20.glAttachShader(glCreateProgram2, GlRenderer.compileShader("\n            precision mediump float;\n            varying vec2 v;\n            uniform sampler2D s;\n            void main() { gl_FragColor = texture2D(s, v); }\n        ", 35632));
                GLES20.glLinkProgram(glCreateProgram2);
                renderer.program = glCreateProgram2;
                // Created only after the external texture exists in the current context; its
                // buffer size is set before it is wrapped in a Surface.
                renderer.surfaceTexture = new SurfaceTexture(renderer.oesTexture);
                renderer.surfaceTexture.setDefaultBufferSize(renderer.width, renderer.height);
                final SurfaceTexture surfaceTexture = renderer.surfaceTexture;
                final FrameListener frameListener = new FrameListener(renderer);
                final Handler handler = renderer.handler;
                // Frame callbacks are delivered on the renderer's handler.
                surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
                renderer.inputSurface = new Surface(renderer.surfaceTexture);
                GlRenderer.attachSurface(renderer, surface);
                renderer.startRendering();
                // The first frame tick runs 250 ms after rendering starts.
                handler.postDelayed(renderer.frameTick, 250L);
                return UnitValue.INSTANCE;
            }
        }
    }
}
