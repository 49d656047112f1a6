package my.mivevex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import my.mivevex.link.AdbStream;
import my.mivevex.session.LinkService;
import my.mivevex.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.CarHeadUnitStandIn;
import stubs.LicenceServerStandIn;
import unnamed.*;

/**
 * The car link: the whole path through LinkService with the car stand-in, with no licence (the refusing
 * stand-in) to the licence-screen route, then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarLinkTest.Usb.class, CarCable.Fd.class, EncoderSurface.Codec.class})
public class CarLinkTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** The host opens an accessory only with the user's permission; refused, openAccessory gives no descriptor. */
    @Implements(UsbManager.class)
    public static class Usb extends CarCable.Usb {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            return hasPermission(accessory) ? super.openAccessory(accessory) : null;
        }
    }

    @Before
    public void setUp() {
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.IDLE, "", 0L, 0));
    }


    private static boolean event(CarHeadUnitStandIn car, String prefix) {
        synchronized (car.events) {
            for (String e : car.events) if (e.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * From the attach intent with no licence: the car gets each answer and the Mivevex screen's codec config, its
     * touch is logged, Help shows the car, the stop intent ends the link for the car too; refused, the USB error.
     */
    @Test
    public void carLinkThroughLinkService() throws Exception {
        LicenceServerStandIn licence = LicenceTest.refusing();
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            View screen = home.get().getWindow().getDecorView();
            CarHeadUnitStandIn car = CarCable.plugIn(home, 800, 490, true);
            car.frameRequests = 3;
            car.touches.add(new int[]{2, 400, 245});
            Thread script = car.start();
            assertTrue(CarCable.loopUntil(() -> !script.isAlive(), 60000));
            assertTrue(event(car, "control 65553 flags 0: {\"pxcVersion\":\"1.0.2\""));
            assertTrue(event(car, "screen 17 id 1: 800x480"));
            assertTrue(event(car, "screen 49 id 2: 5002 1"));
            assertTrue(event(car, "screen 65 id 3"));
            assertTrue(event(car, "screen 32514 id 4"));
            assertTrue(LicenceTest.logged("touch 400,245"));
            assertTrue(LicenceTest.logged("video channel open"));
            assertTrue(event(car, "frame 21 bytes: 0000000167"));
            assertEquals(3, car.frames.size());
            MainScreenTest.tab(home.get(), "Help");
            assertTrue(CarCable.loopUntil(() -> MainScreenTest.find(screen, "Proton Saga, 800 × 490", false) != null, 30000));

            // The intent that Disconnect sends (MainScreenTest) reaches the service.
            CarCable.service.withIntent(new Intent(app, LinkService.class).setAction(LinkService.ACTION_STOP)).startCommand(0, 2);
            assertTrue(CarCable.loopUntil(() -> event(car, "link closed"), 30000));
            assertEquals(AppPhase.ENDED, AppStorage.INSTANCE.getSnapshot().phase);
            assertTrue(LicenceTest.logged("disconnected by the user"));
            assertNull(CarCable.service.get().link);

            MainScreenTest.tab(home.get(), "Home");
            CarCable.plugIn(home, 800, 480, false);
            assertTrue(CarCable.loopUntil(() -> MainScreenTest.find(screen, "USB connection refused", false) != null, 30000));
            assertEquals(AppPhase.ERROR, AppStorage.INSTANCE.getSnapshot().phase);
        } finally {
            licence.stop();
        }
    }

    /** A stream as the ADB transport hands it to CarLinkTask, holding what the car wrote; the phone's WRTE data goes to sent. */
    private AdbStream stream(String name, byte[]... fromCar) {
        AdbStream[] s = new AdbStream[1];
        OutputStream out = new OutputStream() {
            public void write(int b) { }
            public void write(byte[] b, int off, int len) { sent.write(b, off + 24, len - 24); }
            public void flush() { s[0].ready(); }
        };
        s[0] = new AdbStream(new AdbConnection(null, out, null, null, null), 1, 1, name);
        for (byte[] b : fromCar) s[0].received(b);
        return s[0];
    }

    private static byte[] control(int type, int check, int flags, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(16 + b.length).putInt(type).putInt(16 + b.length).putInt(check).putInt(flags).put(b).array();
    }

    private static String run(CarLinkTask task) {
        try {
            task.invoke();
            return "ended";
        } catch (Throwable t) {
            return t.getMessage();
        }
    }

    /** Control: a header whose check or length is wrong is refused, first or later; sensitive keys are hidden in the log. */
    @Test
    public void controlRules() throws Exception {
        VideoStreamer link = new VideoStreamer(app, null, null);
        assertEquals("bad control head 0x10000", run(new CarLinkTask(link, stream("control", control(65536, 0, 0, "")), 0)));
        assertEquals("bad control head 0x10000", run(new CarLinkTask(link, stream("control", control(65536, 65536 ^ 8, 0, "")), 0)));
        assertEquals(0, sent.size());

        String command = "{\"HUID\":\"HU-4711\",\"btPin\":\"9876\",\"name\":\"Saga\"}";
        int total = 16 + command.length();
        AdbStream s = stream("control", control(65536, 65536 ^ 16, 0, ""), control(0x2000, 0x2000 ^ total, 7, command),
                control(196656, 196656 ^ 16, 0, ""), control(65552, 0, 0, ""));
        assertEquals("bad control head 0x10010", run(new CarLinkTask(link, s, 0)));
        ByteBuffer answers = ByteBuffer.wrap(sent.toByteArray());
        assertEquals(32, answers.remaining());
        assertArrayEquals(new int[]{65537, 16, 65537 ^ 16, 0, 0x2001, 16, 0x2001 ^ 16, 7},
                new int[]{answers.getInt(), answers.getInt(), answers.getInt(), answers.getInt(), answers.getInt(), answers.getInt(), answers.getInt(), answers.getInt()});
        assertTrue(LicenceTest.logged("car command 0x2000, " + command.length() + " bytes: "));
        assertTrue(LicenceTest.logged("\"HUID\":\"(hidden)\""));
        assertTrue(LicenceTest.logged("\"btPin\":\"(hidden)\""));
        assertTrue(LicenceTest.logged("\"name\":\"Saga\""));
        assertFalse(LicenceTest.logged("HU-4711") || LicenceTest.logged("9876"));
    }

    private static byte[] frameRequest() {
        return ByteBuffer.allocate(8).putShort((short) 114).array();
    }

    /**
     * Each 5 s window of frame requests on the Mivevex screen: Auto and Smooth step the codec's bitrate down on
     * slow cars and up on fast ones, Sharp keeps it.
     */
    @Test
    public void bitrateSteps() throws Exception {
        VideoStreamer link = new VideoStreamer(app, null, null);
        link.config = new ScreenConfig(800, 480, 0, 1, 30, 66, 31, 4_000_000, 1, 1, 0, 0, 0, 0);
        link.rebuildEncoder("new config");
        assertNotNull(link.encoder);
        AdbStream video = stream("video");
        Thread task = new Thread(() -> run(new CarLinkTask(link, video, 2)));
        task.start();
        FrameScheduler sched = link.scheduler;
        int[] asks = {50, 50, 50, 50, 50, 200};
        int[][] expected = {
                {4_000_000, 3_000_000, 2_250_000, 1_687_500, 1_500_000, 1_875_000},
                {2_400_000, 1_800_000, 1_350_000, 1_012_500, 1_000_000, 1_250_000},
                {4_000_000, 4_000_000, 4_000_000, 4_000_000, 4_000_000, 4_000_000}};
        Quality[] qualities = {Quality.AUTO, Quality.SMOOTH, Quality.SHARP};
        for (int q = 0; q < 3; q++) {
            app.getSharedPreferences("mivevex", 0).edit().putString("quality", qualities[q].name()).commit();
            // A new plug-in: a new encoder at the car's bitrate, the scheduler not yet set.
            if (q > 0) link.rebuildEncoder("new config");
            sched.bitrate = 0;
            sched.streak = 0;
            int[] got = new int[asks.length];
            for (int w = 0; w < asks.length; w++) {
                int answers = sent.size();
                sched.requests = asks[w] - 1;
                sched.windowStart = System.currentTimeMillis() - 5000;
                video.received(frameRequest());
                for (long end = System.currentTimeMillis() + 30000; (sent.size() == answers || sched.requests != 0) && System.currentTimeMillis() < end; ) Thread.sleep(5);
                got[w] = EncoderSurface.Codec.bitrate;
            }
            assertArrayEquals(qualities[q].name(), expected[q], got);
        }
        link.stop();
        video.end();
        task.join(2000);
    }

    /** The accessory hands one USB transfer per read and drops what a smaller read leaves: a CNXN and its banner in one transfer arrive whole. */
    @Test
    public void oneTransferHoldsHeaderAndData() throws Exception {
        byte[] banner = "host::car\0".getBytes(StandardCharsets.UTF_8);
        byte[] cnxn = ByteBuffer.allocate(24 + banner.length).order(ByteOrder.LITTLE_ENDIAN).putInt(AdbConnection.CNXN)
                .putInt(0x01000000).putInt(4096).putInt(banner.length).putInt(0).putInt(~AdbConnection.CNXN).put(banner).array();
        InputStream usb = new InputStream() {
            boolean done;
            public int read() { throw new UnsupportedOperationException(); }
            public int read(byte[] b, int off, int len) {
                if (done) return -1;
                done = true;
                System.arraycopy(cnxn, 0, b, off, Math.min(len, cnxn.length));
                return Math.min(len, cnxn.length);
            }
        };
        String[] host = new String[1];
        AdbConnection link = new AdbConnection(usb, sent, text -> null, stream -> null, (id, max) -> { host[0] = (String) id; return null; });
        assertThrows(EOFException.class, link::run);
        assertEquals("host::car", host[0]);
    }
}
