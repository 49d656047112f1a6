package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ArrayBlockingQueue;

/** The player of one audio channel: whole PCM frames queue up and its own thread (MediaWorker kind 1) writes them. */
public final class AudioChannel {
    public final ChannelConfig config;
    public final AudioTrack track;
    public final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(32);
    /** Bytes in one PCM frame: 16 bits per sample and channel. */
    public final int frameSize;
    /** The part of a frame that came at the end of the last packet. */
    public byte[] leftover = new byte[0];
    public volatile boolean running = true;
    public long bytesPlayed;
    public long lastReportTime;
    private final Thread player;

    public AudioChannel(Context context, ChannelConfig config) {
        this.config = config;
        frameSize = 2 * config.channelCount;
        int mask = config.channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int usage = config.streamType == 3 ? AudioAttributes.USAGE_MEDIA : config.streamType == 1
                ? AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE : AudioAttributes.USAGE_ASSISTANCE_SONIFICATION;
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(config.sampleRate).setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(2 * AudioTrack.getMinBufferSize(config.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT), 8192))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // The car's Bluetooth when it is connected, else the phone's speaker.
        AudioDeviceInfo bluetooth = null;
        for (AudioDeviceInfo device : context.getSystemService(AudioManager.class).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) bluetooth = device;
        }
        if (bluetooth != null) track.setPreferredDevice(bluetooth);
        AppStorage.INSTANCE.post(new StateUpdateFunction(1, bluetooth));
        player = new Thread(new MediaWorker(1, this)::invoke, "mivevex-audio-" + name());
        player.setDaemon(true);
        player.start();
    }

    /** Audio is queued only while the track plays, between the car's start and stop. */
    public boolean getActive() {
        return running && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public String name() {
        return config.streamType == 3 ? "media" : config.streamType == 1 ? "guidance" : "system";
    }

    public void release() {
        running = false;
        queue.clear();
        queue.offer(new byte[0]);
        try {
            player.join(300L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        track.release();
    }
}
