package unnamed

import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one store of the app's state: the snapshot that every screen draws and the log that Help and
 * the report show. The log is also kept in a plain file in the files dir, so it outlives a restart.
 */
object AppStorage {
    /** The log keeps at most this many lines, in memory and in its file. */
    private const val MAX_LINES = 500

    /** Written under this object's monitor. */
    @Volatile
    var snapshot = Snapshot(AppPhase.IDLE, "", 0L, 0)

    /** The snapshot, under the name the Android Auto session reads it by. */
    val state: Snapshot get() = snapshot

    /** Told of every new snapshot, on the main thread. */
    val listeners: MutableList<(Snapshot) -> Unit> = CopyOnWriteArrayList()
    val logLines: MutableList<String> = Collections.synchronizedList(ArrayList())
    val handler = Handler(Looper.getMainLooper())
    private var logFile: File? = null
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Puts the lines kept in filesDir/log.txt before those logged so far; from then on every line goes to that file too. */
    fun init(filesDir: File) {
        synchronized(logLines) {
            if (logFile != null) return
            val file = File(filesDir, "log.txt")
            if (file.exists()) logLines.addAll(0, file.readLines())
            while (logLines.size > MAX_LINES) logLines.removeAt(0)
            file.writeText(logLines.joinToString("") { it + "\n" })
            logFile = file
        }
    }

    fun setFilesDir(filesDir: File) = init(filesDir)

    /** Adds one time-stamped line. Past MAX_LINES the oldest 100 go and the file is written anew. */
    @JvmStatic
    fun log(text: String) {
        synchronized(logLines) {
            val line = time.format(Date()) + " " + text
            logLines.add(line)
            if (logLines.size > MAX_LINES) {
                logLines.subList(0, 100).clear()
                logFile?.writeText(logLines.joinToString("") { it + "\n" })
            } else {
                logFile?.appendText(line + "\n")
            }
        }
    }

    @JvmStatic
    fun logLine(text: String) = log(text)

    @JvmStatic
    fun info(text: String) = log(text)

    /** Applies reducer to the snapshot now, from any thread, and tells the listeners on the main thread. */
    fun post(reducer: (Snapshot) -> Any?) {
        val next = synchronized(this) { (reducer(snapshot) as Snapshot).also { snapshot = it } }
        handler.post(PostRunnable(next, 1))
    }

    fun dispatch(event: SessionEvent) = post(event.reducer)
}

/** Kind 1 hands state to every listener. */
class PostRunnable(val state: Snapshot, val kind: Int) : Runnable {
    override fun run() {
        for (listener in AppStorage.listeners) listener(state)
    }
}

/** What LinkService reports of the session, each with the StateReducer that does it. */
enum class SessionEvent(val reducer: StateReducer) {
    USB_REFUSED(StateReducer.USB_REFUSED),
    ENDED(StateReducer.ENDED),
}

/** The microphone as Android Auto opened it: micState "open", or "could not open". */
class MicStateMessage(val ready: Boolean) : (Snapshot) -> Snapshot {
    override fun invoke(it: Snapshot): Snapshot = Snapshot.copy(it, null, null, null, null, null, null, null, null,
        false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, if (ready) "open" else "could not open", 0, null, 7340031)
}

/** micState "permission denied". */
val MicDeniedEvent: StateReducer = StateReducer.PERMISSION_DENIED

/** micState "" and micLevel 0. */
val MicClosedEvent: StateReducer = StateReducer.CLEAR_ERROR
