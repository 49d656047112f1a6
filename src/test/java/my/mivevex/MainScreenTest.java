package my.mivevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import my.mivevex.session.LinkService;
import my.mivevex.ui.MainActivity;
import my.mivevex.ui.PreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LicenceServerStandIn;
import unnamed.AppPhase;
import unnamed.AppStorage;
import unnamed.MicStateMessage;
import unnamed.SessionEvent;
import unnamed.Snapshot;

/** Each tab of MainActivity opens and its buttons do their jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The Robolectric application; its shadow records the services and activities started, and it
     * holds the preferences the tests read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private LicenceServerStandIn licence;

    /** A user with no licence, the refusing stand-in answering the check made on resume; the link idle. */
    @Before
    public void noLicenceAndIdle() throws Exception {
        licence = LicenceTest.refusing();
        // AppStorage.INSTANCE is a shared singleton, so it is reset here; otherwise a snapshot
        // left by an earlier test would still be on screen.
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.IDLE, "", 0L, 0));
    }

    @After
    public void stopLicence() {
        licence.stop();
    }

    /** The first TextView whose text (or hint) is text, or only contains it. */
    static View find(View v, String text, boolean exact) {
        // Depth-first, with a view checked before its children, so the result is the first match
        // in tree order.
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The hint is added only when the text is empty. String.valueOf turns a missing hint
            // into "null", so an empty TextView with no hint reads as "null"; text "" with hint
            // "Name" reads as "Name".
            String shown = t.getText() + (t.getText().length() == 0 ? String.valueOf(t.getHint()) : "");
            // tap() asks for an exact match and shows() for a substring, so shows(a, "42") also
            // matches "1420".
            if (exact ? shown.equals(text) : shown.contains(text)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        // Reached for a plain View with no match and for a group in which no child matched.
        return null;
    }

    static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, false) != null;
    }

    /**
     * The exact match keeps a label from hitting a longer text that merely contains it. The loop
     * then climbs to the nearest clickable ancestor, so a label inside a clickable row triggers
     * the row's own click.
     */
    static void tap(View root, String text) {
        View v = find(root, text, true);
        // The label serves as the failure message, so a missing view is reported by its text.
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Click handlers may post UI updates, dialogs or intents; idling runs them before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /**
     * Tabs are found by content description rather than text. findViewsWithText matches a
     * case-insensitive substring, and only the first hit is clicked; with no hit, get(0) throws.
     */
    static void tab(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity open() {
        // setup() takes the activity through create, start and resume, which includes the licence
        // check made on resume; the idle then runs whatever those steps posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private MainActivity openHome() {
        // Going by firstRunOpensSetupWithItsStepsGuidesAndActions, a fresh install opens on Setup.
        // Setting car_seen makes open() land on Home instead.
        app.getSharedPreferences("mivevex", 0).edit().putBoolean("car_seen", true).apply();
        return open();
    }

    /**
     * Builds from a blank idle snapshot and changes only the phase, the Android Auto state, the
     * error and the final flags argument; every other field stays null or zero.
     */
    private static void set(MainActivity a, AppPhase phase, String aaState, String error) {
        Snapshot s = new Snapshot(AppPhase.IDLE, "", 0L, 0);
        AppStorage.INSTANCE.setSnapshot(Snapshot.copy(s, phase, null, null, null, null, null, null, null, false,
                0L, 0L, 0L, 0L, null, 0, 0, aaState, null, null, 0, error, 0x3BFFFE));
        // Called directly so that the assertions after each set() see the new snapshot without
        // waiting on anything else.
        a.refreshUi();
    }

    @Test
    public void homeShowsConnectedAndDisconnectAsksTheServiceToStop() {
        // The snapshot is in place before the activity opens, so the first drawing of Home already
        // shows it. The "1280x720" field appears on screen as "1280 × 720".
        AppStorage.INSTANCE.setSnapshot(Snapshot.copy(new Snapshot(AppPhase.IDLE, "Proton / Saga", 0L, 0),
                AppPhase.VIDEO, null, "HU1", "Proton", "Saga", null, "1280x720", null, false,
                0L, 0L, 0L, 0L, null, 0, 30, "video", null, null, 0, null, 0x7FFFFF & ~0x600B9));
        MainActivity a = openHome();
        assertTrue(shows(a, "Connected"));
        assertTrue(shows(a, "Proton Saga"));
        assertTrue(shows(a, "1280 × 720"));
        assertTrue(shows(a, "Smooth"));
        tap(a, "Disconnect");
        // Disconnect starts the link service with ACTION_STOP instead of stopping it;
        // getNextStartedService also takes that intent off Robolectric's queue.
        assertEquals(LinkService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void homeStatusFollowsPhaseAndAndroidAutoState() {
        MainActivity a = openHome();
        assertTrue(shows(a, "Ready"));
        assertTrue(shows(a, "Before you drive"));
        set(a, AppPhase.CABLE, "", "");
        assertTrue(shows(a, "Cable detected. Waiting for the car."));
        set(a, AppPhase.VIDEO, "handshake", "");
        assertTrue(shows(a, "step 1 of 3"));
        set(a, AppPhase.VIDEO, "licence", "");
        assertTrue(shows(a, "Licence not set up"));
        set(a, AppPhase.VIDEO, "stuck", "");
        assertTrue(shows(a, "Android Auto is stuck"));
        set(a, AppPhase.VIDEO, "off", "");
        assertTrue(shows(a, "Needs attention"));
        // The "off" state offers a button that opens the app's details page in system settings;
        // only the intent action is checked.
        tap(a, "Open Android Auto");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        tap(a, "Help");
        assertTrue(shows(a, "Connection check"));
        // Tapping Help switched to the Help tab, so the test goes back to Home before the
        // remaining states.
        tab(a, "Home");
        set(a, AppPhase.ENDED, "", "gone");
        // ENDED with a non-empty error shows "Disconnected", and with an empty error it falls back
        // to "Ready".
        assertTrue(shows(a, "Disconnected"));
        set(a, AppPhase.ENDED, "", "");
        assertTrue(shows(a, "Ready"));
        set(a, AppPhase.VIDEO, "limit", "");
        // The "limit" state offers "Enter a key". The dialog it opens is checked for existence,
        // while "Video quality" is looked for in the activity's own window.
        tap(a, "Enter a key");
        assertTrue(shows(a, "Video quality"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedCableShowsTheErrorAndTryAgainStartsTheLinkWithTheCable() {
        MainActivity a = openHome();
        // The refusal arrives as a dispatched event rather than a replaced snapshot, and the idle
        // lets the store's update reach the screen.
        AppStorage.INSTANCE.dispatch(SessionEvent.USB_REFUSED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(a, "Needs attention"));
        assertTrue(shows(a, "USB connection refused"));
        UsbAccessory cable = new UsbAccessory("Proton", "Saga", "head unit", "1.0", "", "0001");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // An attached accessory with permission granted is what lets "Try again" start the link;
        // the started intent must carry that same accessory.
        shadowOf(usb).setAttachedUsbAccessory(cable);
        shadowOf(usb).grantPermission(cable);
        tap(a, "Try again");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(cable, start.getParcelableExtra(LinkService.EXTRA_ACCESSORY));
    }

    @Test
    public void firstRunOpensSetupWithItsStepsGuidesAndActions() {
        // No seen flags are stored yet, so the app opens on Setup at its first step.
        MainActivity a = open();
        assertTrue(shows(a, "1 of 5"));
        tap(a, "Pair your car's Bluetooth");
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pair your car's Bluetooth", shadowOf(guide).getTitle().toString());
        guide.dismiss();
        tap(a, "Open Android Auto");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The on-phone test button is absent at step 1.
        assertTrue(!shows(a, "Test Android Auto on this phone"));

        // With three steps marked as seen, switching away and back builds Setup again from the new
        // flags, and it now stands at step 4 of 5.
        app.getSharedPreferences("mivevex", 0).edit().putBoolean("server_seen", true).putBoolean("car_seen", true)
                .putBoolean("bt_seen", true).apply();
        tab(a, "Home");
        tab(a, "Setup");
        assertTrue(shows(a, "4 of 5"));
        tap(a, "Allow");
        // Allow requests the microphone permission; the shadow keeps the last permission request
        // so it can be checked.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        tap(a, "Test Android Auto on this phone");
        assertEquals(PreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsTheChecksAndCopiesTheReportWithTheLog() {
        // 42 is the first of the four counters; it turns up later under Technical details as the
        // "Frames sent" value.
        AppStorage.INSTANCE.setSnapshot(Snapshot.copy(new Snapshot(AppPhase.IDLE, "Proton / Saga", 0L, 0),
                AppPhase.VIDEO, null, null, null, null, null, null, null, false,
                42L, 0L, 0L, 0L, null, 0, 0, "video", null, null, 0, null, 0x7FFFFF & ~0x40801));
        MainActivity a = openHome();
        tab(a, "Help");
        assertTrue(shows(a, "Car detected"));
        AppStorage.INSTANCE.post(new MicStateMessage(true));
        AppStorage.log("marker line for the report");
        // Runs both the posted mic message and the logged line before the Help checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(a, "Listening, level 0%"));

        tap(a, "Copy report");
        // The report is read back from the system clipboard's primary clip.
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith("Mivevex report"));
        assertTrue(report, report.contains("marker line for the report"));
        tap(a, "Send report");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        tap(a, "Test Android Auto on this phone");
        assertEquals(PreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(a, "Technical details");
        assertTrue(shows(a, "Frames sent"));
        assertTrue(shows(a, "42"));
        // The same TextView holds the logged marker and, after Copy report, a "user copied report"
        // entry, so copying is itself logged.
        assertTrue(((TextView) find(a.getWindow().getDecorView(), "marker line", false)).getText().toString().contains("user copied report"));
    }

    @Test
    public void settingsStoreQualityAndNightModeAndShowNoLicence() {
        MainActivity a = openHome();
        tab(a, "Settings");
        SharedPreferences prefs = app.getSharedPreferences("mivevex", 0);
        tap(a, "Sharp");
        assertEquals("SHARP", prefs.getString("quality", ""));
        assertTrue(shows(a, "Highest picture quality"));
        tap(a, "Night mode");
        // The default passed here is true, so a missing key would fail the test; tapping Night
        // mode has to store false.
        assertEquals(false, prefs.getBoolean("night_auto", true));
        assertTrue(shows(a, "Not set up. Need internet once."));

        // The two link rows are told apart by their intents: one is a generic ACTION_VIEW, the
        // other targets a fixed package.
        tap(a, "Threads");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        tap(a, "Telegram");
        assertEquals("org.telegram.messenger", shadowOf(app).getNextStartedActivity().getPackage());
    }
}
