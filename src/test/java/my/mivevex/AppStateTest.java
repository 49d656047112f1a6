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

/** The rules the screens rest on: the snapshot's keep mask, posting to listeners, the log file. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Test
    public void copyKeepsMaskedFieldsAndAPostedReducerReachesListenersOnTheMainThread() throws Exception {
        Snapshot old = new Snapshot(AppPhase.CABLE, "acc", 7L, 0);
        Snapshot all = Snapshot.copy(old, AppPhase.VIDEO, "h", "n", "b", "m", new ArrayList<>(), "c", "v", false,
                1L, 2L, 3L, 4L, "t", 5, 6, "video", "out", "mic", 8, "err", 0);
        assertEquals("Snapshot(phase=VIDEO, accessory=acc, hostId=h, carName=n, carBrand=b, carModel=m, channels=[],"
                + " capture=c, videoSize=v, pullMode=false, startedAt=7, framesSent=1, frameRequests=2, emptyReplies=3,"
                + " touches=4, lastTouch=t, encoderRestarts=5, carFps=6, aaState=video, audioOut=out, micState=mic,"
                + " micLevel=8, error=err)", all.toString());
        // Every bit but aaState's (0x40000) kept: the nulls passed for kept fields are not read.
        Snapshot one = Snapshot.copy(all, null, null, null, null, null, null, null, null, true,
                0L, 0L, 0L, 0L, null, 0, 0, "off", null, null, 0, null, 0x7FFFFF & ~0x40000);
        assertEquals(all.toString().replace("aaState=video", "aaState=off"), one.toString());

        AppStorage.INSTANCE.setSnapshot(old);
        List<Snapshot> heard = new ArrayList<>();
        List<Thread> on = new ArrayList<>();
        Function1<Snapshot, Unit> listener = s -> { heard.add(s); on.add(Thread.currentThread()); return Unit.INSTANCE; };
        AppStorage.INSTANCE.getListeners().add(listener);
        try {
            Thread link = new Thread(() -> AppStorage.INSTANCE.post(StateReducer.VIDEO_CHANNEL_OPEN));
            link.start();
            link.join();
            assertEquals(AppPhase.VIDEO, AppStorage.INSTANCE.getSnapshot().phase);
            assertTrue(heard.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, heard.size());
            assertEquals(AppPhase.VIDEO, heard.get(0).phase);
            assertEquals("acc", heard.get(0).accessory);
            assertEquals(Looper.getMainLooper().getThread(), on.get(0));
        } finally {
            AppStorage.INSTANCE.getListeners().remove(listener);
        }
    }

    /** As a new process would: the store forgets its lines and its file. */
    private static void restartProcess() throws Exception {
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
        restartProcess();
        MainActivity a = MainScreenTest.open();
        MainScreenTest.tab(a, "Help");
        MainScreenTest.tap(a, "Technical details");
        assertNotNull(MainScreenTest.find(a.getWindow().getDecorView(), "line before the restart", false));

        for (int i = 0; i < 600; i++) AppStorage.log("line " + i);
        List<String> lines = AppStorage.INSTANCE.getLogLines();
        assertTrue(lines.size() <= 500);
        assertTrue(lines.get(lines.size() - 1).endsWith(" line 599"));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
        assertEquals(lines, Files.readAllLines(log.toPath()));
    }
}
