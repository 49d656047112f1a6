package my.mivevex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import my.mivevex.session.LinkService;
import my.mivevex.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowUsbManager;

import stubs.CarHeadUnitStandIn;

/**
 * The host's part of the USB cable: UsbManager.openAccessory hands the app one descriptor that is a
 * two-way byte channel (a loopback socket) whose other end the car stand-in holds. When the app closes
 * that descriptor, the cable ends for both sides, as an unplugged one would.
 */
public final class CarCable {
    static volatile ParcelFileDescriptor phoneEnd;
    static volatile FileDescriptor phoneFd;
    static volatile SocketChannel phone;
    public final InputStream carIn;
    public final OutputStream carOut;
    private final SocketChannel car;

    public CarCable() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            car = SocketChannel.open(server.getLocalAddress());
            phone = server.accept();
        }
        Field fd = phone.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        phoneFd = (FileDescriptor) fd.get(phone);
        File file = File.createTempFile("cable", null);
        phoneEnd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        file.delete();
        carIn = car.socket().getInputStream();
        carOut = car.socket().getOutputStream();
    }

    /**
     * Plugs a car in: the USB attach intent reaches MainActivity, the service it asks for is started
     * as the host would, and the returned car stand-in (not yet started) holds the cable's other end.
     */
    public static CarHeadUnitStandIn plugIn(ActivityController<MainActivity> home, int width, int height) throws Exception {
        return plugIn(home, width, height, true);
    }

    /** The service that the last plug-in started, for the intents the host delivers to it later. */
    public static ServiceController<LinkService> service;

    public static CarHeadUnitStandIn plugIn(ActivityController<MainActivity> home, int width, int height, boolean granted) throws Exception {
        CarCable cable = new CarCable();
        UsbAccessory accessory = new UsbAccessory("Proton", "Saga", "head unit", "1.0", "", "0001");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        if (granted) shadowOf(usb).grantPermission(accessory);
        else shadowOf(usb).revokePermission(accessory, RuntimeEnvironment.getApplication().getPackageName());
        home.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        CarCable.service = Robolectric.buildService(LinkService.class, service).create().startCommand(0, 1);
        return new CarHeadUnitStandIn(cable.carIn, cable.carOut, width, height);
    }

    /** Keeps the main looper going until the condition holds or the time is up; returns the condition. */
    public static boolean loopUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** UsbManager.openAccessory gives the phone's end of the cable. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            return phoneEnd;
        }
    }

    /** The phone's end reads and writes the socket; closing it unplugs the cable. */
    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor real;

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return real == phoneEnd ? phoneFd : super.getFileDescriptor();
        }

        @Implementation
        protected void close() throws IOException {
            if (real == phoneEnd) {
                phone.shutdownInput();
                phone.shutdownOutput();
                phone.close();
            }
            super.close();
        }
    }
}
