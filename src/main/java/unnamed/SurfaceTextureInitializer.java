/*
 * Runs renderer setup as a callable task chosen by mode. Mode 0 only attaches the given output
 * surface and starts rendering. Any other mode first builds the offscreen GL pipeline on the
 * renderer: EGL display, config, context and pbuffer, an external OES texture and a 2D texture
 * with a shader program for each, and a SurfaceTexture whose Surface becomes the renderer's input.
 * It then attaches the output surface, starts rendering and schedules frameTick.
 */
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
import android.view.Surface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SurfaceTextureInitializer implements Function0 {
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
                // No EGL or GL objects are created on this path. It uses whatever the renderer
                // already holds.
                GlRenderer.attachSurface(this.renderer, this.surface);
                this.renderer.startRendering();
                return Unit.INSTANCE;
            }
            default: {
                // Offscreen EGL setup: context, textures, shader programs and the input surface
                final EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                renderer.eglDisplay = eglDisplay;
                final int[] version = new int[2];
                // Major and minor version land in indices 0 and 1 of the same array. A false
                // return throws.
                if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                    throw new IllegalStateException("eglInitialize failed");
                }
                // Asks for 8 bits per RGBA channel and ES 2 rendering, usable for both window and
                // pbuffer surfaces and flagged recordable. EGL_NONE ends the list.
                final int[] configAttribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
                final EGLConfig[] configs = new EGLConfig[1];
                final int[] numConfigs = new int[1];
                // At most one config is requested. A false return or zero matches throws, so
                // configs[0] is set after this.
                if (!EGL14.eglChooseConfig(renderer.eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
                    throw new IllegalStateException("no EGL config");
                }
                final EGLConfig eglConfig = renderer.eglConfig = configs[0];
                // Requests an ES 2 context to match the ES 2 shaders below, sharing objects with
                // no other context.
                final EGLContext eglContext = EGL14.eglCreateContext(renderer.eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
                renderer.eglContext = eglContext;
                // A 1x1 pbuffer gives the context a surface to be current on before any window
                // surface is attached.
                final EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(renderer.eglDisplay, renderer.eglConfig, new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
                renderer.pbufferSurface = eglSurface;
                // This must come before the GL calls that follow, because they act on this
                // thread's current context.
                EGL14.eglMakeCurrent(renderer.eglDisplay, eglSurface, eglSurface, renderer.eglContext);
                final int[] textures = new int[2];
                // Index 0 becomes the external OES texture fed by the SurfaceTexture. Index 1
                // becomes an ordinary 2D texture.
                GLES20.glGenTextures(2, textures, 0);
                renderer.oesTexture = textures[0];
                renderer.texture = textures[1];
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderer.oesTexture);
                // Uses linear filtering with edge clamping. External OES textures allow neither
                // mipmaps nor repeat wrapping.
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                final int oesProgram = GLES20.glCreateProgram();
                // Both programs share this vertex shader. It passes aPos through and multiplies
                // aTex by the uTex matrix to get the sampled coordinate.
                GLES20.glAttachShader(oesProgram, GlRenderer.compileShader("\n            attribute vec4 aPos;\n            attribute vec4 aTex;\n            uniform mat4 uTex;\n            varying vec2 v;\n            void main() { gl_Position = aPos; v = (uTex * aTex).xy; }\n        ", GLES20.GL_VERTEX_SHADER));
                GLES20.glAttachShader(oesProgram, GlRenderer.compileShader("\n            #extension GL_OES_EGL_image_external : require\n            precision mediump float;\n            varying vec2 v;\n            uniform samplerExternalOES s;\n            void main() { gl_FragColor = texture2D(s, v); }\n        ", GLES20.GL_FRAGMENT_SHADER));
                GLES20.glLinkProgram(oesProgram);
                renderer.oesProgram = oesProgram;
                final int program = GLES20.glCreateProgram();
                GLES20.glAttachShader(program, GlRenderer.compileShader("\n            attribute vec4 aPos;\n            attribute vec4 aTex;\n            uniform mat4 uTex;\n            varying vec2 v;\n            void main() { gl_Position = aPos; v = (uTex * aTex).xy; }\n        ", GLES20.GL_VERTEX_SHADER));
                // Same vertex stage, but this fragment shader samples a regular sampler2D instead
                // of samplerExternalOES.
                GLES20.glAttachShader(program, GlRenderer.compileShader("\n            precision mediump float;\n            varying vec2 v;\n            uniform sampler2D s;\n            void main() { gl_FragColor = texture2D(s, v); }\n        ", GLES20.GL_FRAGMENT_SHADER));
                GLES20.glLinkProgram(program);
                renderer.program = program;
                // The SurfaceTexture streams producer frames into the OES texture. Its default
                // buffer size is set to the renderer's width and height.
                renderer.surfaceTexture = new SurfaceTexture(renderer.oesTexture);
                renderer.surfaceTexture.setDefaultBufferSize(renderer.width, renderer.height);
                final SurfaceTexture surfaceTexture = renderer.surfaceTexture;
                final FrameListener frameListener = new FrameListener(renderer);
                final Handler handler = renderer.handler;
                // Frame-available callbacks run on renderer.handler, the same handler that later
                // runs frameTick.
                surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
                // inputSurface is the producer end: whatever draws into it feeds surfaceTexture
                // and, through it, the OES texture.
                renderer.inputSurface = new Surface(renderer.surfaceTexture);
                // The output surface is attached only after every GL object above exists.
                GlRenderer.attachSurface(renderer, surface);
                renderer.startRendering();
                // frameTick first runs 250 ms after rendering starts.
                handler.postDelayed(renderer.frameTick, 250L);
                return Unit.INSTANCE;
            }
        }
    }
}
