package my.mivevex.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.concurrent.thread
import unnamed.AndroidAutoSession
import unnamed.AppStorage
import unnamed.Checks
import unnamed.FrameQueue
import unnamed.CarLinkHelpers
import unnamed.StatusReporter
import unnamed.StreamDecoder

/**
 * "Test Android Auto on this phone": a head unit the size of this screen. Android Auto's picture is
 * shown in a SurfaceView and touches on it are passed back; the text on top says what is happening.
 */
class PreviewActivity : Activity(), SurfaceHolder.Callback {
    private val frames = FrameQueue()
    private val profile by lazy { resources.displayMetrics.let { Checks.createProfile(it.widthPixels and -16, it.heightPixels and -16) } }
    @Volatile private var session: AndroidAutoSession? = null
    private var decoder: StreamDecoder? = null
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = SurfaceView(this).apply { holder.addCallback(this@PreviewActivity) }
        status = TextView(this).apply { setTextColor(Color.WHITE); setPadding(32, 32, 32, 32) }
        setContentView(FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(view); addView(status) })
        view.setOnTouchListener { v, e ->
            // Down, up and move (0, 1, 2) go to Android Auto, scaled from the view into the profile's touch area.
            if (e.actionMasked <= MotionEvent.ACTION_MOVE) session?.sendInputEvent(e.actionMasked,
                profile.mapX((e.x * profile.touchWidth / v.width.coerceAtLeast(1)).toInt()),
                profile.mapY((e.y * profile.touchHeight / v.height.coerceAtLeast(1)).toInt()), e.getPointerId(e.actionIndex))
            true
        }
        show("Connecting to the Android Auto head unit server, ${profile.width}x${profile.height}")
        val reporter = object : StatusReporter {
            override fun invoke(p1: Any?): Any? = show("Android Auto: $p1")
        }
        thread(name = "mivevex-preview") {
            try {
                val newSession = AndroidAutoSession(applicationContext, CarLinkHelpers.connect(), frames, profile, reporter, reporter)
                session = newSession
                if (isFinishing) newSession.close()
                newSession.runSession()
                show("Android Auto session ended")
            } catch (e: Throwable) {
                show(if (session == null) "Android Auto is not answering ($e). Open Android Auto, tap Start head unit server, then try again."
                     else "Android Auto session ended: $e")
            }
        }
    }

    private fun show(text: String) {
        AppStorage.log("preview: $text")
        runOnUiThread { status.text = text }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A new decoder starts from the codec config and the last key frame.
        frames.clear()
        decoder = StreamDecoder(frames, profile, holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        decoder?.release()
        decoder = null
    }

    override fun onDestroy() {
        session?.close()
        super.onDestroy()
    }
}
