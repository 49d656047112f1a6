package my.mivevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import my.mivevex.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidAutoServerStandIn;
import stubs.CarHeadUnitStandIn;
import stubs.LicenceServerStandIn;
import unnamed.AppPhase;
import unnamed.AppStorage;
import unnamed.ProfileInstallerCommand;
import unnamed.Snapshot;
import unnamed.StreamerTask;

/** The licence check against the refusing server, and the 30-minute stop of a "limited" token, through the car link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarCable.Usb.class, CarCable.Fd.class})
public class LicenceTest {
    private final SharedPreferences lic = RuntimeEnvironment.getApplication().getSharedPreferences("lic", 0);

    @Before
    public void idle() {
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.IDLE, "", 0L, 0));
        AppStorage.INSTANCE.getListeners().clear();
        AppStorage.INSTANCE.getLogLines().clear();
    }

    @Test
    public void refusedKeyLeavesNoLicence() throws Exception {
        LicenceServerStandIn server = new LicenceServerStandIn();
        server.start(LicenceServerStandIn.PORT);
        try {
            // A stored paid state: the check on resume reaches the server, whose refusal wipes it and is logged.
            lic.edit().putString("lic", "K-1").putString("state", "paid").putString("token", "abc").commit();
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(CarCable.loopUntil(() -> logged("licence: key refused by the server"), 15000));
            assertEquals("", lic.getString("state", "?"));
            assertEquals("", lic.getString("token", "?"));
            assertTrue(server.requests.get(0).contains("key=K-1&id="));

            // No token: the car link asks once more, then shows the licence screen; Home tells why.
            CarHeadUnitStandIn car = CarCable.plugIn(home, 800, 480);
            car.start();
            View screen = home.get().getWindow().getDecorView();
            assertTrue(CarCable.loopUntil(() -> find(screen, "Licence not set up") != null, 20000));
            assertEquals("licence", AppStorage.INSTANCE.getSnapshot().aaState);
            assertEquals(2, asked(server));
            assertTrue(logged("licence: no token, showing the Mivevex screen"));
            car.close();

            // Settings says so, and Try again reaches the server.
            click(screen, "Settings");
            assertNotNull(find(screen, "Not set up. Need internet once."));
            click(screen, "Try again");
            assertTrue(CarCable.loopUntil(() -> asked(server) == 3, 15000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void limitedTokenStopsAndroidAutoAfter30Minutes() throws Exception {
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, "picture".getBytes(StandardCharsets.UTF_8));
        ProfileInstallerCommand.headUnitPort = aa.start();
        lic.edit().putString("state", "limited").putString("token", "limited").putLong("checked", System.currentTimeMillis()).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        CarHeadUnitStandIn car = CarCable.plugIn(home, 800, 480);
        car.start();
        Message[] stop = new Message[1];
        assertTrue(CarCable.loopUntil(() -> (stop[0] = scheduled()) != null, 20000));
        long delay = stop[0].getWhen() - SystemClock.uptimeMillis();
        assertTrue("stop in " + delay + " ms", delay > 1_790_000 && delay <= 1_800_000);
        assertTrue(aa.await("session ready", 20000));

        // 30 minutes on, the stop closes Android Auto and Home says the limit is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        assertTrue(logged("trial limit reached, Android Auto stopped"));
        assertTrue(aa.await("shutdown request from head unit", 5000));
        assertTrue(CarCable.loopUntil(() -> logged("Android Auto session ended"), 5000));
        assertEquals("limit", AppStorage.INSTANCE.getSnapshot().aaState);
        View screen = home.get().getWindow().getDecorView();
        assertTrue(CarCable.loopUntil(() -> find(screen, "Trial limit reached") != null, 5000));
        car.close();
        aa.stop();
    }

    /** The stop (StreamerTask kind 0) waiting in the main looper's queue, or null. */
    private static Message scheduled() {
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() instanceof StreamerTask && ((StreamerTask) m.getCallback()).kind == 0) return m;
        }
        return null;
    }

    /** The checks that carried this test's key. */
    private static long asked(LicenceServerStandIn server) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains("key=K-1&")).count();
        }
    }

    static boolean logged(String text) {
        synchronized (AppStorage.INSTANCE.getLogLines()) {
            return AppStorage.INSTANCE.getLogLines().stream().anyMatch(l -> l.contains(text));
        }
    }

    /** The first view whose text starts with text, or whose content description is text. */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text) || text.equals(v.getContentDescription())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
