/*
 * Runs the car link as a foreground service: it takes the USB accessory handed over in the start
 * intent, opens it, wraps its one file descriptor in an input and an output stream for a
 * VideoStreamer, and runs that on its own thread. The same onStartCommand handles stopping,
 * because an intent carrying ACTION_STOP goes straight to teardown. The link and
 * accessoryDescriptor fields are the state shared between the start path and teardown. The start
 * path sets them only once the accessory has opened, and teardown clears them again. Every path
 * returns START_NOT_STICKY, so the system does not recreate the service on its own after killing
 * it.
 */
package my.mivevex.session

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.os.ParcelFileDescriptor
import my.mivevex.R
import my.mivevex.ui.MainActivity
import unnamed.AppPhase
import unnamed.AppStorage
import unnamed.LinkLoop
import unnamed.PostRunnable
import unnamed.SessionEvent
import unnamed.Snapshot
import unnamed.VideoStreamer
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * The foreground service that holds the car link over the USB accessory
 * connection.
 */
class LinkService : Service() {

    /**
     * MenuAction builds its start intent with EXTRA_ACCESSORY and its stop intent with
     * ACTION_STOP, so these values tie the two classes together.
     */
    companion object {
        const val ACTION_STOP: String = "my.mivevex.STOP"
        const val EXTRA_ACCESSORY: String = "accessory"
        const val CHANNEL_ID: String = "link"
        const val NOTIFICATION_ID: Int = 1

        const val flags: Int = 0
    }

    /** The running link, or null when none is up. */
    @Volatile
    @JvmField
    var link: VideoStreamer? = null

    /** The open accessory descriptor the link reads from and writes to. */
    @JvmField
    var accessoryDescriptor: ParcelFileDescriptor? = null

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // The link keeps running; the request is only noted.
        if (link != null) {
            AppStorage.log("system asked to free memory (level $level)")
        }
    }

    /**
     * Binding is not supported, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * teardown runs even when no link is up, so a descriptor that was left open is still closed
     * and the phase is still settled.
     */
    override fun onDestroy() {
        // A live link here means the system stopped the service.
        if (link != null) {
            AppStorage.log("service stopped by the system")
        }
        teardown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path returns before AppStorage.init and before startForeground, so it changes
        // no notification state except what teardown removes.
        if (intent?.action == ACTION_STOP) {
            AppStorage.log("disconnected by the user")
            teardown()
            return START_NOT_STICKY
        }

        // Storage is initialised on every start command, before the snapshot writes and log calls
        // below.
        AppStorage.init(filesDir)

        // The microphone type is only declared once the permission is granted.
        val audioGranted: Boolean = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        // For example, with the permission granted the type is CONNECTED_DEVICE or MICROPHONE, and
        // without it the type is CONNECTED_DEVICE alone.
        var serviceType: Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        if (audioGranted) {
            serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }

        createNotificationChannel()
        // startForeground comes before every early return below. A service started through
        // startForegroundService must call it promptly, whether or not an accessory arrives.
        startForeground(NOTIFICATION_ID, buildNotification(), serviceType)

        // The activity hands the authorized cable over through the intent.
        var accessory: UsbAccessory? = null
        if (intent != null) {
            accessory = intent.getParcelableExtra(EXTRA_ACCESSORY)
        }
        if (accessory == null) {
            return START_NOT_STICKY
        }
        // A second start while a link is running keeps the current link and ignores the accessory
        // in the new intent.
        if (link != null) {
            // The link is already up.
            return START_NOT_STICKY
        }

        val usbManager: UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // For example, manufacturer "A" and model "B" give "A / B" as the summary stored in the
        // snapshot.
        val accessorySummary = accessory.manufacturer + " / " + accessory.model

        // The new CABLE snapshot is written while holding the AppStorage monitor. The current
        // value is then read back and posted to AppStorage.handler.
        synchronized(AppStorage) {
            AppStorage.snapshot = Snapshot(
                AppPhase.CABLE,
                accessorySummary,
                System.currentTimeMillis(),
                0,
            )
        }
        AppStorage.handler.post(PostRunnable(AppStorage.snapshot, 1))
        AppStorage.log(
            "cable detected: " + accessory.manufacturer + ", " + accessory.model +
                ", version " + accessory.version,
        )

        // openAccessory gives null when the connection cannot be opened. USB_REFUSED is then
        // dispatched before teardown, so teardown's phase check sees whatever phase that event
        // leaves behind.
        val descriptor: ParcelFileDescriptor? = usbManager.openAccessory(accessory)
        if (descriptor == null) {
            AppStorage.log("could not open the USB connection")
            AppStorage.dispatch(SessionEvent.USB_REFUSED)
            teardown()
            return START_NOT_STICKY
        }

        accessoryDescriptor = descriptor
        // Both streams share the one descriptor. It is kept in accessoryDescriptor so that
        // teardown can close it after stopping the link.
        val loop = VideoStreamer(
            this,
            FileInputStream(descriptor.fileDescriptor),
            FileOutputStream(descriptor.fileDescriptor),
        )
        link = loop
        // The link runs on a new thread, so onStartCommand returns without waiting for it.
        thread(name = "mivevex-link", block = LinkLoop(loop, this, 0))
        return START_NOT_STICKY
    }

    /**
     * Stops the link, closes the descriptor and takes the service down.
     */
    fun teardown() {
        // The volatile field is read once into a local, so stop is called on the same object that
        // the null check saw.
        val loop = link
        if (loop != null) {
            loop.stop()
        }
        link = null
        try {
            // Any Throwable from close is swallowed, so the field is still cleared and the rest of
            // teardown always runs.
            accessoryDescriptor?.close()
        } catch (t: Throwable) {
            // Closing is best effort.
        }
        accessoryDescriptor = null

        // Error and idle stay as they are; any other phase is moved to ended.
        val phase = AppStorage.snapshot.phase
        // stopSelf leads to onDestroy, which calls teardown again. By then link and descriptor are
        // already null, but this phase check runs a second time.
        val errorPhases = setOf(AppPhase.ERROR, AppPhase.IDLE)
        if (!errorPhases.contains(phase)) {
            AppStorage.dispatch(SessionEvent.ENDED)
        }
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Creates the notification channel the foreground notification is posted in.
     */
    private fun createNotificationChannel() {
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists keeps the existing channel, so running this
        // on every start is harmless. IMPORTANCE_LOW posts without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Car connection",
            NotificationManager.IMPORTANCE_LOW,
        )
        notificationManager.createNotificationChannel(channel)
    }

    /** Builds the ongoing notification that opens the app when tapped. */
    private fun buildNotification(): android.app.Notification {
        // Recent Android versions require a mutability flag on every PendingIntent, and
        // FLAG_IMMUTABLE stops receivers from altering the wrapped intent.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // setOngoing keeps the user from swiping the notification away while the service is in the
        // foreground.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Mivevex")
            .setContentText("Connecting to your car")
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }
}
