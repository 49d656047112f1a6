package unnamed;

import android.graphics.SurfaceTexture;

/** Draws each frame that the decoder renders into the renderer's SurfaceTexture. */
public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final GlRenderer renderer;

    public FrameListener(GlRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called on the renderer's handler; frames arriving before the pending render ran are
        // drawn by that one render.
        renderer.startRendering();
    }
}
