package my.mivevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.AndroidAutoServerStandIn;
import unnamed.AndroidAutoSession;
import unnamed.Checks;
import unnamed.FrameQueue;
import unnamed.CarLinkHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {
    private static final byte[] PICTURE = "Android Auto picture".getBytes(StandardCharsets.UTF_8);
    /** The stand-in's input: an SPS and a PPS (its codec config), then an IDR slice holding the picture. */
    static final byte[] STREAM = concat(frame(0, 0, 0, 1, 0x67, 0x42, 0x80, 0x28, 0xda, 1, 0xe0, 8, 0x9f, 0x96,
            0, 0, 0, 1, 0x68, 0xce, 6, 0xe2, 0, 0, 0, 1, 0x65), PICTURE);
    private final AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, STREAM);
    private final Context app = RuntimeEnvironment.getApplication();
    private AndroidAutoSession session;

    @After
    public void end() {
        if (session != null) session.close();
        aa.stop();
    }

    /** Runs a session straight against the stand-in, up to its "session ready". */
    private FrameQueue connect() throws Exception {
        CarLinkHelpers.headUnitPort = aa.start();
        FrameQueue queue = new FrameQueue();
        session = new AndroidAutoSession(app, CarLinkHelpers.connect(), queue, Checks.createProfile(800, 480), s -> null, s -> null);
        new Thread(() -> {
            try { session.runSession(); } catch (Exception closed) { }
        }).start();
        assertTrue(aa.await("session ready", 30000));
        return queue;
    }

    /** Sends one message and returns the first event from then on that starts with prefix. */
    private String answer(int channel, int type, byte[] body, String prefix) throws Exception {
        int from = aa.events.size();
        aa.send(channel, type, body);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            synchronized (aa.events) {
                for (String e : aa.events.subList(from, aa.events.size())) if (e.startsWith(prefix)) return e.substring(prefix.length());
            }
        }
        return null;
    }

    private static byte[] frame(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return b;
    }

    /** Focus requests 1, 2, 3, 4 get the states 1, 2, 4, 3, ping is echoed, a shutdown is answered and ends the session. */
    @Test
    public void controlAnswers() throws Exception {
        connect();
        int[] expected = {0, 1, 2, 4, 3};
        for (int request = 1; request <= 4; request++) {
            assertEquals("08" + "0" + expected[request] + "1000", answer(0, 18, frame(8, request), "message 19 on channel 0: "));
        }
        assertEquals("08ab02", answer(0, 11, frame(8, 0xab, 2), "message 12 on channel 0: "));
        aa.send(0, 15, frame(8, 1));
        for (long end = System.currentTimeMillis() + 30000; session.running && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertFalse(session.running);
    }

    /** Night from 19:00 to 7:00 when "night_auto" is on, never when it is off. */
    @Test
    public void nightModeSensor() throws Exception {
        connect();
        TimeZone zone = TimeZone.getDefault();
        try {
            int[][] cases = {{19, 1, 1}, {18, 1, 0}, {6, 1, 1}, {7, 1, 0}, {23, 0, 0}};
            for (int[] c : cases) {
                app.getSharedPreferences("mivevex", 0).edit().putBoolean("night_auto", c[1] == 1).commit();
                // a zone whose clock reads c[0]:30 now
                TimeZone.setDefault(new SimpleTimeZone((int) (c[0] * 3_600_000L + 1_800_000L - System.currentTimeMillis() % 86_400_000L), "t"));
                assertEquals("hour " + c[0], String.valueOf(c[2]), answer(1, 32769, frame(8, 10), "sensor event night="));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Frames after the 8-byte header need a start code; the newest with an IDR slice or SPS is kept; a full queue drops the oldest. */
    @Test
    public void keyFrameTracking() throws Exception {
        FrameQueue queue = connect();
        byte[] idr = Arrays.copyOf(frame(0, 0, 0, 1, 0x65), 5 + PICTURE.length);
        System.arraycopy(PICTURE, 0, idr, 5, PICTURE.length);
        assertArrayEquals(idr, queue.lastKeyFrame);
        byte[][] frames = {
                frame(0, 0, 0, 1, 0x41, 1, 2),             // P slice: not a key frame
                frame(0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68), // SPS after a 3-byte start code
                frame(0, 0, 0, 1, 0x41, 0, 0, 2, 0x65),    // P slice, no second start code
                frame(0, 0, 0, 1, 0x41, 7, 0, 0, 1, 0x65, 9), // IDR after a P slice
                frame(0, 0, 0, 1, 0x41),                   // a P slice alone
                frame(1, 2, 3, 4, 5),                      // no start code: dropped
        };
        byte[][] key = {idr, frames[1], frames[1], frames[3], frames[3], frames[3]};
        for (int i = 0; i < frames.length; i++) {
            assertNotNull(answer(3, 0, concat(new byte[8], frames[i]), "message 32772 on channel 3"));
            assertArrayEquals("frame " + i, key[i], queue.lastKeyFrame);
        }
        assertEquals(6, queue.frameCount);  // the stand-in's IDR and 5 of these
        assertEquals(7, queue.frames.size()); // and the codec config
        for (int i = 0; i < 25; i++) answer(3, 0, concat(new byte[8], frame(0, 0, 1, 0x41, i)), "message 32772 on channel 3");
        assertEquals(30, queue.frames.size());
        assertEquals(2, queue.skippedFrames);
        assertFalse(queue.frames.contains(queue.codecConfig));
    }

    /** Only whole PCM frames (4 bytes, 16-bit stereo) reach the media player; the rest waits for the next packet. */
    @Test
    public void wholeAudioFrames() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.writeBytes(data); } });
        connect();
        // the stand-in sent 4098 bytes on channel 4: 2 are held
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.writeBytes(Arrays.copyOf(STREAM, 4098));
        for (int size : new int[]{3, 1, 0, 2, 7}) {
            byte[] pcm = new byte[size];
            for (int i = 0; i < size; i++) pcm[i] = (byte) (sent.size() + i);
            sent.writeBytes(pcm);
            assertNotNull(answer(4, 0, concat(new byte[8], pcm), "message 32772 on channel 4"));
        }
        byte[] expected = Arrays.copyOf(sent.toByteArray(), sent.size() / 4 * 4);
        for (long end = System.currentTimeMillis() + 30000; played.size() < expected.length && System.currentTimeMillis() < end; ) Thread.sleep(10);
        synchronized (played) { assertArrayEquals(expected, played.toByteArray()); }
    }

    /**
     * The microphone opens (answer ready), its PCM goes to Android Auto with a timestamp, and closes (answer ok);
     * opened again, a shutdown ends its reader.
     */
    @Test
    public void microphone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        connect();
        assertEquals("08001001", answer(7, 32773, frame(8, 1), "message 32774 on channel 7: "));
        assertTrue(aa.await("mic data 2048 bytes", 30000));
        assertEquals("08001001", answer(7, 32773, frame(8, 0), "message 32774 on channel 7: "));
        assertTrue(session.framesSent > 0);
        assertEquals("08001001", answer(7, 32773, frame(8, 1), "message 32774 on channel 7: "));
        aa.send(0, 15, frame(8, 1));
        for (long end = System.currentTimeMillis() + 30000; micReading() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertFalse(micReading());
    }

    private static boolean micReading() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("mivevex-mic"));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
