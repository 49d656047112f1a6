/*
 * Holds the bodies of background jobs. Kind 0 runs an H.264 decode loop: it feeds frames from a
 * StreamDecoder's queue into a MediaCodec that renders to the renderer's input surface. Kind 1
 * writes byte chunks from an AudioChannel's queue into its track and logs playback figures at most
 * every ten seconds. Kind 2 logs and closes a ChannelHandler, and kind 3 releases a GlRenderer's
 * surfaces and its EGL state. Kinds 0 and 1 loop while the object's running flag is true.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.media.AudioDeviceInfo;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Process;
import android.view.Surface;

import java.nio.ByteBuffer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one of several background jobs chosen by kind. data holds the object the job works on and
 * is cast per case; every case returns Unit.INSTANCE.
 */
public final class MediaWorker implements Function0 {
    public final Object data;
    public final int kind;

    public MediaWorker(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                StreamDecoder decoder = (StreamDecoder) this.data;
                // Display priority, so decoding keeps pace with rendering.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                MediaCodec codec = null;
                try {
                    // If creation fails, the catch below handles it; codec is then still null, so
                    // the finally block skips stop and release.
                    codec = MediaCodec.createDecoderByType("video/avc");
                    Intrinsics.checkNotNullExpressionValue(codec, "createDecoderByType(...)");
                    VideoConfig config = decoder.config;
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", config.width, config.height);
                    // The low-latency key is set only on API 30 (R) and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        format.setInteger("low-latency", 1);
                    }
                    // Priority 0 asks the codec for real-time rather than best-effort handling.
                    format.setInteger("priority", 0);
                    // The renderer's input surface must already be set. If it is not, Kotlin's
                    // uninitialized-property exception reaches the catch below.
                    Surface surface = decoder.renderer.inputSurface;
                    if (surface == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("inputSurface");
                        throw null;
                    }
                    // With a surface configured, decoded frames are rendered to it when their
                    // output buffers are released.
                    codec.configure(format, surface, null, 0);
                    codec.start();
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    while (decoder.running) {
                        byte[] frame = decoder.frameQueue.poll(50L);
                        if (frame != null) {
                            boolean queued = false;
                            // Retries until an input buffer is free or running turns false,
                            // draining output between attempts.
                            while (decoder.running && !queued) {
                                // Waits up to 10,000 µs (10 ms) for a free input buffer; a
                                // negative index means none became free in that time.
                                int inputIndex = codec.dequeueInputBuffer(10000L);
                                if (inputIndex >= 0) {
                                    ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                                    Intrinsics.checkNotNull(inputBuffer);
                                    inputBuffer.clear();
                                    inputBuffer.put(frame);
                                    // Frames whose NAL type is 7 are queued with
                                    // BUFFER_FLAG_CODEC_CONFIG, so the codec takes them as
                                    // configuration data; all other frames use no flags.
                                    int flags = StreamDecoder.nalType(frame) == 7 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
                                    // The presentation time is the monotonic clock in microseconds
                                    // (nanoTime / 1000), so frames are timed by when they are
                                    // queued.
                                    codec.queueInputBuffer(inputIndex, 0, frame.length, System.nanoTime() / 1000, flags);
                                    queued = true;
                                }
                                // Drains without waiting. A changed output format is skipped
                                // and the loop goes on; any other negative index means nothing is
                                // ready.
                                while (true) {
                                    int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
                                    if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        if (outputIndex < 0) {
                                            break;
                                        }
                                        // Passing true renders the buffer to the surface as it is
                                        // released.
                                        codec.releaseOutputBuffer(outputIndex, true);
                                    }
                                }
                            }
                        }
                        // Drains again after every poll, including one that returned no frame, so
                        // decoded output keeps reaching the surface while input is idle.
                        while (true) {
                            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);
                            if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                if (outputIndex < 0) {
                                    break;
                                }
                                codec.releaseOutputBuffer(outputIndex, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged only while running is still true, so exceptions raised
                    // after a stop go unlogged.
                    if (decoder.running) {
                        AppStorage.log("Android Auto scaler failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
                    }
                } finally {
                    // stop and release are guarded separately, so a failing stop still lets
                    // release run.
                    if (codec != null) {
                        try {
                            codec.stop();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (codec != null) {
                        try {
                            codec.release();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // Holds the underrun total from the last report, used to compute the increase. It
                // starts at 0, so the first report counts every underrun since the track began.
                int underrunCount = 0;
                while (((AudioChannel) this.data).running) {
                    AudioChannel audioChannel = (AudioChannel) this.data;
                    Object taken;
                    try {
                        // Any Throwable from take is wrapped in ErrorResult and then turned into
                        // null, which ends the loop just as an empty chunk does.
                        taken = audioChannel.queue.take();
                    } catch (Throwable error) {
                        taken = new ErrorResult(error);
                    }
                    if (taken instanceof ErrorResult) {
                        taken = null;
                    }
                    byte[] chunk = (byte[]) taken;
                    // A null or zero-length chunk ends playback even while running is still true.
                    if (chunk == null || chunk.length == 0) {
                        break;
                    }
                    int offset = 0;
                    // write can accept fewer bytes than asked, so offset advances until the chunk
                    // is done. Example: a 4096-byte chunk accepted as 3000 and then 1096 takes two
                    // passes.
                    while (offset < chunk.length) {
                        AudioChannel current = (AudioChannel) this.data;
                        if (!current.running) {
                            break;
                        }
                        int written = current.track.write(chunk, offset, chunk.length - offset);
                        // A zero or negative result abandons the rest of this chunk, and the outer
                        // loop takes the next one.
                        if (written <= 0) {
                            AppStorage.log("audio " + ((AudioChannel) this.data).name() + ": write failed " + written);
                            break;
                        }
                        offset += written;
                    }
                    ((AudioChannel) this.data).bytesPlayed += chunk.length;
                    long now = System.currentTimeMillis();
                    // A report is made at most once every 10,000 ms of wall-clock time.
                    if (now - ((AudioChannel) this.data).lastReportTime > 10000) {
                        ((AudioChannel) this.data).lastReportTime = now;
                        int currentUnderruns = ((AudioChannel) this.data).track.getUnderrunCount();
                        // Example: 3 underruns at the last report and 5 now give " UNDERRUN +2";
                        // an unchanged count gives an empty note.
                        String underrunNote = currentUnderruns != underrunCount ? " UNDERRUN +" + (currentUnderruns - underrunCount) : "";
                        String channelName = ((AudioChannel) this.data).name();
                        // Integer division keeps whole kilobytes only, so 5000 bytes show as 4 KB.
                        long playedKb = ((AudioChannel) this.data).bytesPlayed / 1024;
                        AudioDeviceInfo routedDevice = ((AudioChannel) this.data).track.getRoutedDevice();
                        String output;
                        // Maps the routed device type to a label. Unrecognised types show their
                        // number, and a missing routed device shows "unknown".
                        if (routedDevice != null) {
                            int type = routedDevice.getType();
                            if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                output = "phone speaker";
                            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                output = "Bluetooth";
                            } else if (type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX) {
                                output = "Android Auto (loop, no sound)";
                            } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_ACCESSORY) {
                                output = "USB";
                            } else {
                                output = "type " + type;
                            }
                            if (output == null) {
                                output = "unknown";
                            }
                        } else {
                            output = "unknown";
                        }
                        AppStorage.log("audio " + channelName + ": " + playedKb + " KB played, underruns " + currentUnderruns + underrunNote + ", output " + output);
                        underrunCount = currentUnderruns;
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                ChannelHandler channelHandler = (ChannelHandler) this.data;
                AppStorage.log("unsupported channel: " + channelHandler.channelId);
                channelHandler.close();
                return Unit.INSTANCE;
            }
            case 3: {
                GlRenderer glRenderer = (GlRenderer) this.data;
                // Any pending post of renderRunnable is removed before the objects it uses are
                // released.
                glRenderer.handler.removeCallbacks(glRenderer.renderRunnable);
                try {
                    // The inner try lets the input surface still be released when releasing the
                    // SurfaceTexture throws or it was never set.
                    try {
                        SurfaceTexture surfaceTexture = glRenderer.surfaceTexture;
                        if (surfaceTexture == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surfaceTexture");
                            throw null;
                        }
                        surfaceTexture.release();
                    } catch (Throwable ignored) {
                    }
                    Surface surface = glRenderer.inputSurface;
                    if (surface == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("inputSurface");
                        throw null;
                    }
                    surface.release();
                } catch (Throwable ignored) {
                }
                // Each EGL surface is destroyed only when it is not EGL_NO_SURFACE, so a surface
                // that was never created is skipped.
                if (!Intrinsics.areEqual(glRenderer.outputSurface, EGL14.EGL_NO_SURFACE)) {
                    EGL14.eglDestroySurface(glRenderer.eglDisplay, glRenderer.outputSurface);
                }
                if (!Intrinsics.areEqual(glRenderer.pbufferSurface, EGL14.EGL_NO_SURFACE)) {
                    EGL14.eglDestroySurface(glRenderer.eglDisplay, glRenderer.pbufferSurface);
                }
                EGLDisplay display = glRenderer.eglDisplay;
                EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                // Unbinds the surfaces and context from this thread before the context is
                // destroyed and the display terminated.
                EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroyContext(glRenderer.eglDisplay, glRenderer.eglContext);
                EGL14.eglTerminate(glRenderer.eglDisplay);
                return Unit.INSTANCE;
            }
            // Any other kind treats data as a Function0 and runs it.
            default:
                ((Function0) this.data).invoke();
                return Unit.INSTANCE;
        }
    }
}
