package my.mivevex;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's part of the USB cable: UsbManager.openAccessory hands the app one descriptor that is a
 * two-way byte channel (a loopback socket) whose other end the car stand-in holds.
 */
public final class CarCable {
    static volatile ParcelFileDescriptor phoneEnd;
    static volatile FileDescriptor phoneFd;
    public final InputStream carIn;
    public final OutputStream carOut;
    private final SocketChannel phone, car;

    public CarCable() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            car = SocketChannel.open(server.getLocalAddress());
            phone = server.accept();
        }
        Field fd = phone.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        phoneFd = (FileDescriptor) fd.get(phone);
        phoneEnd = ParcelFileDescriptor.open(File.createTempFile("cable", null), ParcelFileDescriptor.MODE_READ_ONLY);
        carIn = car.socket().getInputStream();
        carOut = car.socket().getOutputStream();
    }

    /** UsbManager.openAccessory gives the phone's end of the cable. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            return phoneEnd;
        }
    }

    /** The phone's end reads and writes the socket. */
    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor real;

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return real == phoneEnd ? phoneFd : super.getFileDescriptor();
        }
    }
}
