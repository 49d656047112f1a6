package unnamed;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/** Android Auto's video, as H.264 access units, on its way to the car or the scaler. */
public final class FrameQueue {
    public final Object lock = new Object();
    /** At most one second of frames at 30 fps; when full, the oldest goes. */
    public final LinkedBlockingDeque<byte[]> frames = new LinkedBlockingDeque<>(30);
    public long frameCount;
    /** Frames dropped because the queue was full. */
    public long skippedFrames;
    /** The newest frame with an IDR slice or an SPS, and the codec config (SPS/PPS). */
    public byte[] lastKeyFrame;
    public byte[] codecConfig;

    public byte[] poll(long waitMillis) throws InterruptedException {
        return frames.pollFirst(waitMillis, TimeUnit.MILLISECONDS);
    }

    /** Drops the queued frames but keeps what a new decoder starts from: the codec config and the last key frame. */
    public void clear() {
        synchronized (lock) {
            frames.clear();
            if (codecConfig != null) frames.offerLast(codecConfig);
            if (lastKeyFrame != null) frames.offerLast(lastKeyFrame);
        }
    }
}
