package my.mivevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import my.mivevex.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CarHeadUnitStandIn;
import stubs.LicenceServerStandIn;
import unnamed.AppPhase;
import unnamed.AppStorage;
import unnamed.Snapshot;

/** The licence check against the refusing server, through Settings and the car link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarCable.Usb.class, CarCable.Fd.class, EncoderSurface.Codec.class})
public class LicenceTest {
    // These preferences hold the key under "lic" and the outcome under "state" and "token"; the
    // test reads them to see what a refusal leaves behind.
    private final SharedPreferences lic = RuntimeEnvironment.getApplication().getSharedPreferences("lic", 0);

    @Before
    public void idle() {
        // AppStorage is a process-wide singleton, so each test starts from IDLE with no listeners
        // and an empty log; otherwise logged() could match lines from earlier tests.
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.IDLE, "", 0L, 0));
        AppStorage.INSTANCE.getListeners().clear();
        AppStorage.INSTANCE.getLogLines().clear();
    }

    /** The refusing licence stand-in on its port, which the last test's may still be giving up. */
    static LicenceServerStandIn refusing() throws Exception {
        LicenceServerStandIn server = new LicenceServerStandIn();
        // A BindException means the port is still held. The test waits 500 ms between tries and
        // rethrows on the 62nd failure, after about 30 s of waiting.
        for (int i = 0; ; i++) {
            try {
                server.start(LicenceServerStandIn.PORT);
                return server;
            } catch (java.net.BindException e) {
                if (i > 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void refusedKeyLeavesNoLicence() throws Exception {
        LicenceServerStandIn server = refusing();
        try {
            // The check on resume (no key yet) is refused first.
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            View screen = home.get().getWindow().getDecorView();
            assertTrue(CarCable.loopUntil(() -> logged("licence: key refused by the server"), 30000));
            // Clearing the log lets the next wait see only the refusal of the typed key, not this
            // first one.
            AppStorage.INSTANCE.getLogLines().clear();

            // A key typed in Settings is stored trimmed and checked: the refusal leaves no licence.
            click(screen, "Settings");
            click(screen, "Enter a key");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) MainScreenTest.find(dialog.getWindow().getDecorView(), "KM-XXXXX-XXXXX-XXXXX-X", true)).setText("  K-1  ");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The key typed as "  K-1  " must be stored as "K-1"; asked() counts requests
            // containing "key=K-1&", so only the trimmed form is counted.
            assertEquals("K-1", lic.getString("lic", null));
            assertTrue(CarCable.loopUntil(() -> asked(server) == 1 && logged("licence: key refused by the server"), 30000));
            // The default "?" makes the test fail if state or token is missing, rather than
            // written as empty.
            assertEquals("", lic.getString("state", "?"));
            assertEquals("", lic.getString("token", "?"));
            assertNotNull(find(screen, "Not set up. Need internet once."));

            // No token: the car link asks once more, then shows the licence screen; Home tells why.
            CarHeadUnitStandIn car = CarCable.plugIn(home, 800, 480);
            car.start();
            click(screen, "Home");
            assertTrue(CarCable.loopUntil(() -> find(screen, "Licence not set up") != null, 30000));
            assertEquals("licence", AppStorage.INSTANCE.getSnapshot().aaState);
            // A count of 2 means the car link checked the same key once more before falling back
            // to the licence screen.
            assertEquals(2, asked(server));
            assertTrue(logged("licence: no token, showing the Mivevex screen"));
            car.close();

            // Try again in Settings reaches the server.
            click(screen, "Settings");
            click(screen, "Try again");
            // Each press of Try again should send one more request carrying the key, so the count
            // reaches 3.
            assertTrue(CarCable.loopUntil(() -> asked(server) == 3, 30000));
        } finally {
            server.stop();
        }
    }

    /** The checks that carried this test's key. */
    private static long asked(LicenceServerStandIn server) {
        // The server thread adds to requests, so they are read under the list's own lock.
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains("key=K-1&")).count();
        }
    }

    static boolean logged(String text) {
        // The log is read under the list's lock, since other threads append to it while the looper
        // runs.
        synchronized (AppStorage.INSTANCE.getLogLines()) {
            return AppStorage.INSTANCE.getLogLines().stream().anyMatch(l -> l.contains(text));
        }
    }

    /** The first view whose text starts with text, or whose content description is text. */
    static View find(View v, String text) {
        // && binds tighter than ||: text views match by prefix, while any view matches by exact
        // content description; the search is depth-first and returns the first hit.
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
        // Running the main looper applies the work the click posted before the caller's next find.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
