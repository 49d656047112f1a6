/*
 * Fetches a font through FontsContract on a worker executor and reports to a LoadCallback. It
 * calls loaded with the built Typeface, or fail with the error. Failed status checks become
 * exceptions, so they reach fail the same way. The executor must be assigned before load; it is
 * read under lock.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fetches a font from its provider on executor (set under lock before a load) and hands the
 * typeface, or the error, to the callback.
 */
public final class FontMetadataLoader implements ResultCallback {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public final Context context;
    public final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void load(LoadCallback callback) {
        ThreadPoolExecutor executor;
        synchronized (lock) {
            executor = this.executor;
        }
        executor.execute(() -> {
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                FontsContract.FontInfo[] fonts = result.getFonts();
                // Only the first font's result code is checked, and an empty list counts as
                // failure.
                if (fonts.length == 0 || fonts[0].getResultCode() != FontsContract.Columns.RESULT_CODE_OK) {
                    throw new RuntimeException("fetchFonts result is not OK");
                }
                Typeface typeface = FontsContract.buildTypeface(context, null, fonts);
                if (typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                callback.loaded(typeface);
            } catch (Throwable e) {
                callback.fail(e);
            }
        });
    }
}
