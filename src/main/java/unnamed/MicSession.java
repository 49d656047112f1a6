package unnamed;

import android.content.Context;
import android.media.AudioRecord;

import java.util.Arrays;
import kotlin.jvm.functions.Function1;

/**
 * The microphone while Android Auto has it open: the reader thread ("mivevex-mic") takes 16000 Hz mono
 * PCM from the AudioRecord and hands each block to the sender (StateUpdateFunction kind 2).
 */
public final class MicSession {
    public final Context context;
    public final Function1 sender;
    public volatile boolean isOpen;
    public volatile AudioRecord record;
    public volatile Thread thread;

    public MicSession(Context context, Function1 sender) {
        this.context = context;
        this.sender = sender;
    }

    public void readLoop(AudioRecord record) {
        // 1024 samples, 64 ms
        byte[] buffer = new byte[2048];
        long lastLevel = 0;
        while (isOpen) {
            int read = record.read(buffer, 0, buffer.length);
            if (read <= 0) break;
            sender.invoke(Arrays.copyOf(buffer, read));
            long now = System.currentTimeMillis();
            if (now - lastLevel >= 250) {
                lastLevel = now;
                int peak = 0;
                for (int i = 0; i + 1 < read; i += 2) {
                    peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | buffer[i + 1] << 8)));
                }
                // percent of full scale
                AppStorage.INSTANCE.post(new MicLevelEvent(peak * 100 / 32768, 0));
            }
        }
    }
}
