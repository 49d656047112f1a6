package my.mivevex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.net.ServerSocket;

import my.mivevex.ui.MainActivity;
import my.mivevex.ui.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidAutoServerStandIn;
import unnamed.CarLinkHelpers;

/** "Test Android Auto on this phone" on Help opens the preview, which runs a head unit session on the phone. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void previewRunsAHeadUnitSession() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        LicenceTest.click(home.get().getWindow().getDecorView(), "Help");

        // No server: the preview says why.
        try (ServerSocket closed = new ServerSocket(0)) {
            CarLinkHelpers.headUnitPort = closed.getLocalPort();
        }
        View none = open(home).get().getWindow().getDecorView();
        assertTrue(CarCable.loopUntil(() -> LicenceTest.find(none, "Android Auto is not answering") != null, 30000));

        // With the stand-in: a session, a touch on the picture reaches it, and finishing closes the session.
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, AndroidAutoTest.STREAM);
        CarLinkHelpers.headUnitPort = aa.start();
        ActivityController<PreviewActivity> preview = open(home);
        assertTrue(aa.await("session ready", 30000));
        View picture = ((ViewGroup) ((ViewGroup) preview.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(picture instanceof SurfaceView);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 20, 0));
        assertTrue(aa.await("touch action=1", 30000));
        assertTrue(aa.await("touch action=0", 30000));
        preview.pause().stop().destroy();
        assertTrue(aa.await("shutdown request from head unit", 30000));
        aa.stop();
    }

    /** Taps the button on Help and starts the activity it asks for. */
    private static ActivityController<PreviewActivity> open(ActivityController<MainActivity> home) {
        LicenceTest.click(home.get().getWindow().getDecorView(), "Test Android Auto on this phone");
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(PreviewActivity.class, next).setup();
    }
}
