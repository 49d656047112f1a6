/*
 * Tests the process-wide AppStorage singleton. A reducer posted from a worker thread changes the
 * snapshot at once, but listeners hear of it only when the main looper runs, and they run on the
 * main thread. A second test simulates a process restart by clearing the store's file field and
 * its lines through reflection. It then checks that a line logged earlier comes back in Help's
 * technical details, and that 600 new lines leave at most 500 in memory, the newest last, matching
 * log.txt line for line.
 */
package my.mivevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import my.mivevex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPhase;
import unnamed.AppStorage;
import unnamed.Snapshot;
import unnamed.StateReducer;

/** The rules the screens rest on: posting to listeners, the log file. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Test
    public void aPostedReducerReachesListenersOnTheMainThread() throws Exception {
        // The start is phase CABLE with accessory "acc"; VIDEO_CHANNEL_OPEN is expected to move it
        // to VIDEO and keep the accessory.
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.CABLE, "acc", 7L, 0));
        List<Snapshot> heard = new ArrayList<>();
        List<Thread> on = new ArrayList<>();
        Function1<Snapshot, Unit> listener = s -> { heard.add(s); on.add(Thread.currentThread()); return Unit.INSTANCE; };
        AppStorage.INSTANCE.getListeners().add(listener);
        try {
            // Posting from a separate thread, joined before the asserts, shows that the snapshot
            // changes on the posting thread while delivery waits for the main looper.
            Thread link = new Thread(() -> AppStorage.INSTANCE.post(StateReducer.VIDEO_CHANNEL_OPEN));
            link.start();
            link.join();
            assertEquals(AppPhase.VIDEO, AppStorage.INSTANCE.getSnapshot().phase);
            // The snapshot is already VIDEO, yet no listener has run, because the main looper has
            // not yet run.
            assertTrue(heard.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, heard.size());
            assertEquals(AppPhase.VIDEO, heard.get(0).phase);
            assertEquals("acc", heard.get(0).accessory);
            assertEquals(Looper.getMainLooper().getThread(), on.get(0));
        } finally {
            // Listeners live on the singleton across tests, so this one is removed even when an
            // assert fails.
            AppStorage.INSTANCE.getListeners().remove(listener);
        }
    }

    /** As a new process would: the store forgets its lines and its file. */
    private static void restartProcess() throws Exception {
        // Clearing logFile and the in-memory lines leaves only what is on disk, which is what a
        // new process would start from.
        Field file = AppStorage.class.getDeclaredField("logFile");
        file.setAccessible(true);
        file.set(AppStorage.INSTANCE, null);
        AppStorage.INSTANCE.getLogLines().clear();
    }

    @Test
    public void logOutlivesARestartInItsFileWithinItsBound() throws Exception {
        restartProcess();
        AppStorage.INSTANCE.setSnapshot(new Snapshot(AppPhase.IDLE, "", 0L, 0));
        MainScreenTest.open();
        AppStorage.log("line before the restart");
        // The second restart drops the line from memory, so finding it under Help shows it was
        // read back from the file.
        restartProcess();
        MainActivity a = MainScreenTest.open();
        MainScreenTest.tab(a, "Help");
        MainScreenTest.tap(a, "Technical details");
        assertNotNull(MainScreenTest.find(a.getWindow().getDecorView(), "line before the restart", false));

        // 600 lines exceed the bound of 500 checked below; whatever is trimmed, the newest line
        // must stay last.
        for (int i = 0; i < 600; i++) AppStorage.log("line " + i);
        List<String> lines = AppStorage.INSTANCE.getLogLines();
        assertTrue(lines.size() <= 500);
        assertTrue(lines.get(lines.size() - 1).endsWith(" line 599"));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
        // log.txt in the app's files directory must hold exactly the in-memory lines, in the same
        // order, after trimming.
        assertEquals(lines, Files.readAllLines(log.toPath()));
    }
}
