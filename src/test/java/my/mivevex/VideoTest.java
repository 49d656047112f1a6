package my.mivevex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import my.mivevex.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;

import stubs.AndroidAutoServerStandIn;
import stubs.CarHeadUnitStandIn;
import unnamed.AppStorage;
import unnamed.ProfileInstallerCommand;

/** The app's own car screen (no licence token): as far as Robolectric's codec and canvas let it run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarCable.Usb.class, CarCable.Fd.class, VideoTest.Codec.class, VideoTest.Screen.class})
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VideoTest {
    /** Robolectric's codec gives no input surface: this one fails twice, then gives a real one and keeps the codec. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        static volatile int calls;
        static volatile MediaCodec last;
        @RealObject MediaCodec real;

        @Implementation
        protected Surface createInputSurface() {
            if (++calls <= 2) return null;
            last = real;
            return new Surface(new SurfaceTexture(0));
        }
    }

    /** The encoder's surface draws on a recording canvas and keeps the text and touch circles of each frame. */
    @Implements(Surface.class)
    public static class Screen extends ShadowSurface {
        static volatile String text;
        static volatile float[] circle;

        @Implementation
        protected Canvas lockHardwareCanvas() {
            return new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            ShadowCanvas c = Shadow.extract(canvas);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < c.getTextHistoryCount(); i++) s.append(c.getDrawnTextEvent(i).text);
            text = s.toString();
            if (c.getCirclePaintHistoryCount() > 0) circle = new float[]{c.getDrawnCircle(0).centerX, c.getDrawnCircle(0).centerY};
        }
    }

    /**
     * No licence token: the car's config reaches the encoder (size cut to multiples of 16, fps 0 and bitrate 100
     * replaced by 30 and 4000000) after the retries rebuildEncoder logs, and the encoder draws the status text
     * and the car's touch.
     */
    @Before
    public void reset() {
        Codec.calls = 0;
        Codec.last = null;
        Screen.text = null;
        Screen.circle = null;
        AppStorage.INSTANCE.getLogLines().clear();
    }

    @Test
    public void licenceScreenReachesTheEncoder() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CarHeadUnitStandIn car = CarCable.plugIn(home, 808, 488);
        car.fps = 0;
        car.bitrate = 100;
        car.frameRequests = 0;
        car.touches.add(new int[]{2, 120, 90});
        Thread script = car.start();
        assertTrue(CarCable.loopUntil(() -> !script.isAlive() && Screen.circle != null, 20000));
        MediaFormat format = Codec.last.getInputFormat();
        assertEquals(800, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(4000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        String log = String.join("\n", AppStorage.INSTANCE.getLogLines());
        assertTrue(log, log.contains("video encoder not available yet (NullPointerException), retry 2/20"));
        assertFalse(log, log.contains("retry 3/20"));
        assertEquals("Licence not set up. Open Mivevex on the phone with internet, then replug the cable.", Screen.text);
        assertArrayEquals(new float[]{120, 90}, Screen.circle, 0);
        car.close();
    }

    /**
     * Behind the licence with a car whose size Android Auto lacks: Android Auto is asked for 1280x720, the encoder
     * is built at the car's size without the status screen, and the decoder starts after the GL set-up.
     */
    @Test
    public void scalingRouteReachesTheEncoder() throws Exception {
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, new byte[100]);
        ProfileInstallerCommand.headUnitPort = aa.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("lic", 0).edit().putString("state", "paid").putString("token", "t0k3n").commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CarHeadUnitStandIn car = CarCable.plugIn(home, 1024, 600);
        car.frameRequests = 0;
        car.bitrate = 6_000_000;
        Thread script = car.start();
        assertTrue(CarCable.loopUntil(() -> !script.isAlive() && aa.events.contains("session ready"), 30000));
        MediaFormat format = Codec.last.getInputFormat();
        assertEquals(1024, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(592, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(6_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertNull(Screen.text);
        String log = String.join("\n", AppStorage.INSTANCE.getLogLines());
        assertTrue(log, log.contains("Android Auto video started: 1280x720, scaled for the car"));
        assertFalse(log, log.contains("scaler"));
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("mivevex-decoder")));
        car.close();
        aa.stop();
    }
}
