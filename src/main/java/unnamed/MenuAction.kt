/*
 * Carries out the main screen's tap actions: invoke switches on actionId, performs one side effect
 * on the activity and returns Unit. Several ids share a branch body, for example 5, 8, 20 and 21
 * all open Android Auto. Every page switch does its steps in the same order: set page, set
 * lastRenderKey to null, then call refreshUi. Starting and stopping the link goes through intents
 * to LinkService, so this class never holds the link itself.
 */
package unnamed

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.provider.Settings
import my.mivevex.R
import my.mivevex.session.LinkService
import my.mivevex.ui.MainActivity
import my.mivevex.ui.PreviewActivity

/**
 * The tap actions of the main screen; [actionId] picks the one that runs.
 */
class MenuAction(val activity: MainActivity, val actionId: Int) : () -> Any? {

    override fun invoke(): Any? {
        val b = activity
        return when (actionId) {
            0 -> {
                // The report is built when the tap happens, and the chooser lets the user pick the
                // app that sends it.
                b.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Mivevex report")
                            putExtra(Intent.EXTRA_TEXT, b.buildReport())
                        },
                        "Send report",
                    )
                )
                Unit
            }
            1 -> {
                val clipboard = b.getSystemService(
                    ClipboardManager::class.java,
                )!!
                // The toast is shown only after the report has been placed on the clipboard.
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "Mivevex report", b.buildReport(),
                    )
                )
                b.showToast("Report copied")
                Unit
            }
            2 -> {
                b.startActivity(Intent(b, PreviewActivity::class.java))
                Unit
            }
            3 -> {
                // Id 3 switches to page 3 and then also opens the licence dialog, while id 10 only
                // switches.
                b.page = 3
                b.lastRenderKey = null
                b.refreshUi()
                b.showLicenceDialog()
                Unit
            }
            4 -> {
                b.page = 2
                b.lastRenderKey = null
                b.refreshUi()
                Unit
            }
            5 -> {
                MainActivity.openAndroidAuto(b)
                Unit
            }
            6 -> {
                b.page = 2
                b.lastRenderKey = null
                b.refreshUi()
                Unit
            }
            7 -> {
                val usbManager = activity.getSystemService(
                    Context.USB_SERVICE,
                ) as UsbManager
                // A null accessory list counts as no cable, and only the first accessory is used.
                val cable = usbManager.accessoryList?.firstOrNull()
                when {
                    cable == null ->
                        activity.showToast("No cable detected. Plug the phone into the car.")
                    // Checking permission here keeps LinkService from trying openAccessory on a
                    // cable the user has not authorised.
                    !usbManager.hasPermission(cable) ->
                        activity.showToast("Unplug and replug the cable, then choose Mivevex.")
                    else -> {
                        // startForegroundService obliges LinkService to call startForeground
                        // quickly, which it does before its own checks.
                        activity.startForegroundService(
                            Intent(activity, LinkService::class.java)
                                .putExtra(LinkService.EXTRA_ACCESSORY, cable),
                        )
                    }
                }
                Unit
            }
            8 -> {
                MainActivity.openAndroidAuto(b)
                Unit
            }
            9 -> {
                // Asks the running service to close the link.
                b.startService(
                    Intent(b, LinkService::class.java)
                        .setAction(LinkService.ACTION_STOP),
                )
                Unit
            }
            10 -> {
                b.page = 3
                b.lastRenderKey = null
                b.refreshUi()
                Unit
            }
            11 -> {
                b.page = 2
                b.lastRenderKey = null
                b.refreshUi()
                Unit
            }
            12 -> {
                b.showLicenceDialog()
                Unit
            }
            13 -> {
                // Both links come from string resources and are opened through the activity's
                // openUrl.
                b.openUrl(b.getString(R.string.threads_url))
                Unit
            }
            14 -> {
                b.openUrl(b.getString(R.string.telegram_url))
                Unit
            }
            15 -> {
                b.showLicenceDialog()
                Unit
            }
            16 -> {
                b.showLicenceDialog()
                Unit
            }
            17 -> {
                b.showLicenceDialog()
                Unit
            }
            18 -> {
                // Forcing skips the activity's 12-hour and one-minute limits between licence
                // checks.
                b.checkLicence(force = true)
                Unit
            }
            19 -> {
                b.startActivity(Intent(b, PreviewActivity::class.java))
                Unit
            }
            20 -> {
                MainActivity.openAndroidAuto(b)
                Unit
            }
            21 -> {
                MainActivity.openAndroidAuto(b)
                Unit
            }
            22 -> {
                b.startActivitySafely(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                Unit
            }
            else -> {
                // Any id not listed above, for example 23 or -1, falls here. It requests
                // RECORD_AUDIO with request code 1 when the permission is missing and does nothing
                // when it is granted. LinkService adds the microphone service type only once this
                // permission is held.
                if (b.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    b.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                }
                Unit
            }
        }
    }
}
