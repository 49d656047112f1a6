package my.mivevex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the host's video encoder, a part of the device like the USB cable: Robolectric's MediaCodec
 * gives no input surface and no output. Codec gives a surface (after failing the first `failures` calls, as a
 * codec still held elsewhere would), follows its bitrate, and hands out one output, the codec config (SPS and
 * PPS that jcodec's H.264 encoder makes for its size); it makes no frames from the surface. What the app draws
 * on that surface goes into a bitmap of the codec's size; the last canvas and picture are kept. A test may hold
 * the codec's start at `gate`.
 */
public final class EncoderSurface {
    static volatile Canvas canvas;
    static volatile Bitmap picture;

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        static volatile int failures, calls, bitrate;
        static volatile MediaCodec last;
        static volatile Semaphore gate;
        @RealObject MediaCodec real;
        private volatile byte[] config, output;

        @Implementation
        protected Surface createInputSurface() {
            if (++calls <= failures) return null;
            if (gate != null) gate.acquireUninterruptibly();
            MediaFormat format = real.getInputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            last = real;
            // A key frame starts with the SPS and PPS: they run up to the IDR slice's start code.
            ByteBuffer key = H264Encoder.createH264Encoder().encodeFrame(Picture.create(width, height, ColorSpace.YUV420J),
                    ByteBuffer.allocate(width * height * 3)).getData();
            byte[] bytes = Arrays.copyOfRange(key.array(), key.position(), key.limit());
            int idr = 4;
            while (bytes[idr] != 0 || bytes[idr + 1] != 0 || bytes[idr + 2] != 1 || (bytes[idr + 3] & 0x1f) != 5) idr++;
            config = Arrays.copyOf(bytes, idr - 1);
            return new Surface(new SurfaceTexture(0)) {
                private Bitmap drawing;

                @Override
                public Canvas lockHardwareCanvas() {
                    drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    return new Canvas(drawing);
                }

                @Override
                public void unlockCanvasAndPost(Canvas drawn) {
                    canvas = drawn;
                    picture = drawing;
                }
            };
        }

        @Implementation
        protected void setParameters(Bundle params) {
            bitrate = params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        }

        @Implementation
        protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            output = config;
            config = null;
            if (output != null) {
                info.set(0, output.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                return 0;
            }
            try {
                Thread.sleep(timeoutUs / 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }

        @Implementation
        protected ByteBuffer getOutputBuffer(int index) {
            return ByteBuffer.wrap(output);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
        }
    }
}
