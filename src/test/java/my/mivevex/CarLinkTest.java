package my.mivevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.AndroidAutoServerStandIn;
import stubs.CarHeadUnitStandIn;
import unnamed.*;

/** The car link: the whole path through LinkService with the car stand-in, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarLinkTest.Usb.class, CarCable.Fd.class})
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

    /** A codec that gives its input surface, so the app's own encoder starts. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }
    }

    @Before
    public void setUp() {
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.IDLE, "", 0L, 0));
        app.getSharedPreferences("lic", 0).edit().putString("state", "paid").putString("token", "t0k3n").commit();
    }


    private static boolean event(CarHeadUnitStandIn car, String prefix) {
        synchronized (car.events) {
            for (String e : car.events) if (e.startsWith(prefix)) return true;
        }
        return false;
    }

    /** From the attach intent: the car gets each answer, Home shows the car, Disconnect ends the link; refused, the USB error. */
    @Test
    public void carLinkThroughLinkService() throws Exception {
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, "Android Auto picture".getBytes(StandardCharsets.UTF_8));
        ProfileInstallerCommand.headUnitPort = aa.start();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CarHeadUnitStandIn car = CarCable.plugIn(home, 800, 490, true);
        car.frameRequests = 3;
        Thread script = car.start();
        assertTrue(CarCable.loopUntil(() -> !script.isAlive(), 40000));
        assertTrue(CarCable.loopUntil(() -> MainScreenTest.find(home.get().getWindow().getDecorView(), "Proton Saga", false) != null, 5000));
        assertTrue(event(car, "control 65553 flags 0: {\"pxcVersion\":\"1.0.2\""));
        assertTrue(event(car, "screen 17 id 1: 800x480"));
        assertTrue(event(car, "screen 49 id 2: 5002 1"));
        assertTrue(event(car, "screen 65 id 3"));
        assertTrue(event(car, "screen 32514 id 4"));
        assertEquals(3, car.frames.size());

        ((View) MainScreenTest.find(home.get().getWindow().getDecorView(), "Disconnect", false).getParent()).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.ACTION_STOP, stop.getAction());
        CarCable.service.withIntent(stop).startCommand(0, 2);
        CarCable.loopUntil(() -> false, 200);
        assertEquals(AppPhase.ENDED, AppStorage.INSTANCE.getSnapshot().phase);
        assertTrue(LicenceTest.logged("disconnected by the user"));
        assertNull(CarCable.service.get().link);
        car.close();
        aa.stop();

        CarCable.plugIn(home, 800, 480, false);
        CarCable.loopUntil(() -> false, 200);
        assertEquals(AppPhase.ERROR, AppStorage.INSTANCE.getSnapshot().phase);
        assertNotNull(MainScreenTest.find(home.get().getWindow().getDecorView(), "USB connection refused", false));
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

    /** Each 5 s window of frame requests: Auto and Smooth step the bitrate down on slow cars and up on fast ones, Sharp keeps it. */
    @Test
    @Config(shadows = Codec.class)
    public void bitrateSteps() throws Exception {
        VideoStreamer link = new VideoStreamer(app, null, null);
        link.config = new ScreenConfig(800, 480, 0, 1, 30, 66, 31, 4_000_000, 1, 1, 0, 0, 0, 0);
        link.rebuildEncoder("new config");
        assertNotNull(link.encoder);
        // Frames come from the Android Auto route, which has none yet: every request gets "no frame".
        link.streamReady = true;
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
            sched.bitrate = 0;
            sched.streak = 0;
            int[] got = new int[asks.length];
            for (int w = 0; w < asks.length; w++) {
                int answers = sent.size();
                sched.requests = asks[w] - 1;
                sched.windowStart = System.currentTimeMillis() - 5000;
                video.received(frameRequest());
                for (long end = System.currentTimeMillis() + 5000; (sent.size() == answers || sched.requests != 0) && System.currentTimeMillis() < end; ) Thread.sleep(5);
                assertEquals(answers + 4, sent.size());
                got[w] = sched.bitrate;
            }
            assertArrayEquals(qualities[q].name(), expected[q], got);
        }
        assertArrayEquals(new byte[4], java.util.Arrays.copyOf(sent.toByteArray(), 4));
        link.stop();
        video.end();
        task.join(2000);
    }

    /** Android Auto's size for a car's screen, and a touch on a car of another size reaches Android Auto scaled into it. */
    @Test
    public void touchScaling() throws Exception {
        int[][] profiles = {{800, 480, 1, 800, 480, 1}, {992, 544, 2, 1280, 720, 0}, {1920, 1072, 3, 1920, 1080, 1}, {2560, 1600, 3, 1920, 1080, 0}};
        for (int[] p : profiles) {
            VideoConfig c = Checks.createProfile(p[0], p[1]);
            assertArrayEquals(p, new int[]{p[0], p[1], c.code, c.width, c.height, c.enabled ? 1 : 0});
        }
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, "Android Auto picture".getBytes(StandardCharsets.UTF_8));
        ProfileInstallerCommand.headUnitPort = aa.start();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CarHeadUnitStandIn car = CarCable.plugIn(home, 1000, 545, true);
        car.frameRequests = 0;
        Thread script = car.start();
        assertTrue(CarCable.loopUntil(() -> !script.isAlive(), 40000));
        assertTrue(event(car, "screen 17 id 1: 992x544"));
        assertTrue(aa.await("session ready", 20000));
        car.touch(2, 500, 272);
        car.touch(3, 999, 544);
        assertTrue(aa.await("touch action=0 x=640 y=359", 5000));
        assertTrue(aa.await("touch action=2 x=1278 y=718", 5000));
        car.close();
        aa.stop();
    }
}
