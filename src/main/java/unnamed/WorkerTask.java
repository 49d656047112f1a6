package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import kotlin.jvm.functions.Function0;

/**
 * One Runnable for two jobs chosen by kind. Kind 0 runs a Function0 and releases a latch; any
 * other kind starts a load through FontLoader.
 */
public final class WorkerTask implements Runnable {
    public final int kind;

    public final Object arg1;

    public final Object arg2;

    public final Object arg3;

    /**
     * The types of arg1 to arg3 depend on kind. A mismatch fails with ClassCastException in run().
     */
    public WorkerTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Function0 block = (Function0) this.arg1;
                ErrorHolder err = (ErrorHolder) this.arg2;
                CountDownLatch done = (CountDownLatch) this.arg3;

                Checks.checkParameter(block, "$block");
                Checks.checkParameter(err, "$err");
                Checks.checkParameter(done, "$done");
                // A throwable from the block is stored in err rather than thrown. done is counted
                // down on every path, so a waiter is always released.
                try {
                    block.invoke();
                } catch (Throwable e) {
                    try {
                        err.error = e;
                    } catch (Throwable e1) {
                        done.countDown();
                        throw e1;
                    }
                }
                done.countDown();
                return;
            }
            default: {
                FontLoader loader = (FontLoader) this.arg1;
                LoadCallback callback = (LoadCallback) this.arg2;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.arg3;

                // Forces a null check on loader before any work starts.
                loader.getClass();
                try {
                    FontRequestWorker worker = LoadCallback.fetchProvider(loader.context);
                    if (worker == null) {
                        // A missing provider is reported through callback.fail, like any other
                        // error.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontMetadataLoader metadataLoader = (FontMetadataLoader) worker.loader;
                    // executor is set under the loader's lock, so threads that use that lock see
                    // it.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = executor;
                    }
                    worker.loader.load(new FontCallback(callback, executor));
                } catch (Throwable e2) {
                    callback.fail(e2);
                    // On failure the executor is shut down; on success it passes to FontCallback.
                    executor.shutdown();
                }
                return;
            }
        }
    }
}
