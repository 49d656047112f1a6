package my.mivevex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import my.mivevex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.AndroidAutoServerStandIn;
import stubs.CarHeadUnitStandIn;
import stubs.LicenceServerStandIn;
import unnamed.AppStorage;
import unnamed.CarLinkHelpers;

/**
 * Starts the app in its host, Robolectric, and does the host's part: launches MainActivity as the
 * launcher would, starts the Android Auto and licence stand-ins, delivers the USB attach intent wired
 * to the car stand-in, gives the video encoder its surface, keeps the main looper going while the link
 * runs, then saves a PNG of the screen (-Dpng=...) and of the last picture drawn for the car
 * (-Dcarpng=...) and prints the app's log. Settings: -Dcar.width, -Dcar.height, -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarCable.Usb.class, CarCable.Fd.class, EncoderSurface.Codec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        int width = Integer.getInteger("car.width", 800), height = Integer.getInteger("car.height", 480);
        LicenceServerStandIn licence = new LicenceServerStandIn();
        licence.start(LicenceServerStandIn.PORT);
        AndroidAutoServerStandIn aa = new AndroidAutoServerStandIn(0, AndroidAutoTest.STREAM);
        CarLinkHelpers.headUnitPort = aa.start();

        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        CarHeadUnitStandIn car = CarCable.plugIn(home, width, height);
        car.touches.add(new int[]{2, width / 2, height / 2});
        car.touches.add(new int[]{1, width / 2, height / 2});
        Thread script = car.start();
        CarCable.loopUntil(() -> !script.isAlive(), 1000L * Integer.getInteger("seconds", 30));
        CarCable.loopUntil(() -> false, 1000);

        View screen = home.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (EncoderSurface.picture != null) {
            try (FileOutputStream out = new FileOutputStream(System.getProperty("carpng", "target/car.png"))) {
                EncoderSurface.picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("---- app log ----");
        synchronized (AppStorage.INSTANCE.getLogLines()) {
            for (String line : AppStorage.INSTANCE.getLogLines()) System.out.println(line);
        }
        car.close();
        aa.stop();
        licence.stop();
    }
}
