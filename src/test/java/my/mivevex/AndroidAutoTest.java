package my.mivevex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import my.mivevex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.AndroidAutoServerStandIn;
import stubs.CarHeadUnitStandIn;
import unnamed.AppStorage;
import unnamed.ProfileInstallerCommand;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarCable.Usb.class, CarCable.Fd.class})
public class AndroidAutoTest {
    private ActivityController<MainActivity> home() {
        RuntimeEnvironment.getApplication().getSharedPreferences("lic", 0).edit()
                .putString("state", "paid").putString("token", "t0k3n").commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The car gets Android Auto's very bytes, a car touch reaches Android Auto scaled, Home shows Connected. */
    @Test
    public void androidAutoReachesTheCar() throws Exception {
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, "Android Auto picture".getBytes(StandardCharsets.UTF_8));
        ProfileInstallerCommand.headUnitPort = aa.start();
        ActivityController<MainActivity> home = home();
        CarHeadUnitStandIn car = CarCable.plugIn(home, 800, 480);
        car.touches.add(new int[]{2, 400, 240});
        car.frameRequests = 2;
        assertTrue(aa.await("session ready", 20000));
        Thread script = car.start();
        assertTrue(CarCable.loopUntil(() -> !script.isAlive(), 30000));
        CarCable.loopUntil(() -> false, 500);
        synchronized (AppStorage.INSTANCE.getLogLines()) { for (String l : AppStorage.INSTANCE.getLogLines()) System.out.println(l); }
        assertEquals(2, car.frames.size());
        for (int i = 0; i < 2; i++) assertArrayEquals(aa.videoSent.get(i), car.frames.get(i));
        assertTrue(aa.await("touch action=0 x=400 y=240", 2000));
        assertTrue(shows(home.get().getWindow().getDecorView(), "Connected"));
        car.close();
        aa.stop();
    }
}
