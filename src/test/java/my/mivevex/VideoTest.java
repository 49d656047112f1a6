package my.mivevex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.MediaFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import stubs.CarHeadUnitStandIn;
import stubs.LicenceServerStandIn;
import unnamed.AppStorage;
import unnamed.ScreenConfig;
import unnamed.VideoStreamer;

/** The app's own car screen (no licence token): as far as Robolectric's codec and canvas let it run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarCable.Usb.class, CarCable.Fd.class, EncoderSurface.Codec.class})
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VideoTest {
    // The EncoderSurface fields are static, so the call count, the last codec and the canvas are
    // cleared here. Clearing the log lines means the log checks see only this test's lines.
    @Before
    public void reset() {
        EncoderSurface.Codec.calls = 0;
        EncoderSurface.Codec.last = null;
        EncoderSurface.canvas = null;
        AppStorage.INSTANCE.getLogLines().clear();
    }

    /** The text and the touch circles drawn into the encoder's last picture. */
    private static ShadowCanvas drawn() {
        // Stays null until the encoder's surface has been drawn; extracting the shadow gives the
        // recorded draw history.
        return EncoderSurface.canvas == null ? null : Shadow.extract(EncoderSurface.canvas);
    }

    /**
     * No licence token: the car's config reaches the encoder (size cut to multiples of 16, fps 0 and bitrate 100
     * replaced by 30 and 4000000) after the retries rebuildEncoder logs, and the encoder draws the status text
     * and the car's touch.
     */
    @Test
    public void licenceScreenReachesTheEncoder() throws Exception {
        // Two failed encoder starts give the log retries 1 and 2 but no retry 3, which the log
        // assertions check.
        EncoderSurface.Codec.failures = 2;
        // With no licence token the app draws its licence message for the car rather than a
        // picture.
        LicenceServerStandIn licence = LicenceTest.refusing();
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            // 808x488 is cut down to multiples of 16: 808 becomes 800 (50 × 16) and 488 becomes
            // 480 (30 × 16).
            CarHeadUnitStandIn car = CarCable.plugIn(home, 808, 488);
            car.fps = 0;
            car.bitrate = 100;
            car.frameRequests = 0;
            car.touches.add(new int[]{2, 120, 90});
            Thread script = car.start();
            // Waits up to 30 s until the car script has ended and at least one circle has been
            // drawn, so the touch has reached the picture.
            assertTrue(CarCable.loopUntil(() -> !script.isAlive() && drawn() != null && drawn().getCirclePaintHistoryCount() > 0, 30000));
            // The format the app configured, read from the last codec the shadow saw.
            MediaFormat format = EncoderSurface.Codec.last.getInputFormat();
            assertEquals(800, format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
            assertEquals(4000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
            String log = String.join("\n", AppStorage.INSTANCE.getLogLines());
            assertTrue(log, log.contains("video encoder not available yet (NullPointerException), retry 2/20"));
            assertFalse(log, log.contains("retry 3/20"));
            ShadowCanvas c = drawn();
            StringBuilder text = new StringBuilder();
            // The drawn text events are joined in order and must equal the whole message, however
            // many pieces it was drawn in.
            for (int i = 0; i < c.getTextHistoryCount(); i++) text.append(c.getDrawnTextEvent(i).text);
            assertEquals("Licence not set up. Open Mivevex on the phone with internet, then replug the cable.", text.toString());
            // A tolerance of 0 requires the circle to sit exactly at the car's touch (120, 90),
            // with no scaling from 808x488 to 800x480.
            assertArrayEquals(new float[]{120, 90}, new float[]{c.getDrawnCircle(0).centerX, c.getDrawnCircle(0).centerY}, 0);
            car.close();
        } finally {
            // Reset in finally, so a failed assertion cannot leave two failures in place for later
            // tests.
            EncoderSurface.Codec.failures = 0;
            licence.stop();
        }
    }

    /** stop() while a rebuild is starting an encoder: the rebuild ends first, then stop releases what it built. */
    @Test
    public void stopDuringARebuildLeavesNoEncoder() throws Exception {
        // The /dev/null streams keep the car link silent, so only the encoder's life cycle is
        // exercised.
        VideoStreamer streamer = new VideoStreamer(RuntimeEnvironment.getApplication(), new FileInputStream("/dev/null"), new FileOutputStream("/dev/null"));
        streamer.config = new ScreenConfig(800, 480, 30, 1, 0, 0, 0, 4000000, 0, 0, 0, 0, 0, 0);
        // A gate with no permits. It is released only once stop() is waiting, so the rebuild's
        // encoder start and stop() overlap.
        EncoderSurface.Codec.gate = new Semaphore(0);
        try {
            Thread rebuild = new Thread(() -> streamer.rebuildEncoder("test"));
            rebuild.start();
            // Polls until the shadow has counted a codec call, meaning the rebuild has reached the
            // encoder.
            for (long end = System.currentTimeMillis() + 30000; EncoderSurface.Codec.calls == 0 && System.currentTimeMillis() < end; ) Thread.sleep(10);
            Thread stop = new Thread(streamer::stop);
            stop.start();
            // BLOCKED means the stop thread is waiting to enter a monitor, which here is one held
            // by the rebuild. The loop also ends if stop finishes or 30 s pass.
            for (long end = System.currentTimeMillis() + 30000; stop.isAlive() && stop.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end; ) Thread.sleep(10);
            EncoderSurface.Codec.gate.release();
            rebuild.join(30000);
            stop.join(30000);
            // A null encoder shows that stop ran after the rebuild finished and released what the
            // rebuild built.
            assertNull(streamer.encoder);
        } finally {
            // Cleared in finally so that codec calls in other tests are not held.
            EncoderSurface.Codec.gate = null;
        }
    }
}
