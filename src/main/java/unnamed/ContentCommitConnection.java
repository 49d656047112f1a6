/*
 * Intercepts content an input method commits, such as a content URI with its description, and
 * offers it to the host view's content receivers before the wrapped connection sees it.
 * commitContent wraps the InputContentInfo and requests read permission when the grant flag is
 * set. It then builds a ClipData from the content URI and passes it, with the link URI and extras,
 * through a builder. On API 31 and up that builder uses the platform ContentInfo source constant;
 * below that it is a legacy builder.
 */
package unnamed;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final ValueHolder hostView;

    public ContentCommitConnection(InputConnection ic, ValueHolder hostView) {
        super(ic, false);
        this.hostView = hostView;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        InputContentInfoCompatBuilder compat = inputContentInfo == null ? null
                : new InputContentInfoCompatBuilder(12, new InputContentInfoCompatBuilder(inputContentInfo));
        ValueHolder holder = this.hostView;
        holder.getClass();
        Bundle extras;
        // Permission is requested only when the input method grants URI read access; if the
        // request throws, the commit goes straight to the wrapped connection and the view is
        // skipped.
        if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((InputContentInfoCompatBuilder) compat.wrapped).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, flags, opts);
            }
            InputContentInfo permittedInfo = (InputContentInfo) ((InputContentInfoCompatBuilder) compat.wrapped).wrapped;
            // The copy keeps the caller's Bundle unchanged; null opts become an empty Bundle, so
            // the permitted info always has somewhere to go.
            extras = opts == null ? new Bundle() : new Bundle(opts);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", permittedInfo);
        } else {
            extras = opts;
        }
        InputContentInfo contentInfo = (InputContentInfo) ((InputContentInfoCompatBuilder) compat.wrapped).wrapped;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoBuilder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new InputContentInfoCompatBuilder(clipData, ContentInfo.SOURCE_INPUT_METHOD);
        } else {
            LegacyContentInfoBuilder legacyBuilder = new LegacyContentInfoBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(extras);
        // A null result means the receivers consumed the whole payload, so true is reported to the
        // input method; otherwise the wrapped connection handles the original commit.
        if (ContentReceivers.performReceiveContent((View) holder.value, builder.build()) == null) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
