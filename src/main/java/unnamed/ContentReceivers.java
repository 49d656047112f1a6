package unnamed;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class ContentReceivers {
    /**
     * Offers content to view's receivers and returns what they left, null when all was taken.
     * Below API 31 there are no receivers, so all of it comes back.
     */
    public static Object performReceiveContent(View view, Object payload) {
        if (Build.VERSION.SDK_INT >= 31) {
            return view.performReceiveContent((ContentInfo) payload);
        }
        return payload;
    }
}
