/*
 * Keeps a kind tag and one wrapped object, and each method casts the object to the type it needs.
 * requestPermission needs kind 0; setLinkUri, setExtras and build need kind 1. kind is never
 * checked, so a call on the wrong kind ends in a ClassCastException.
 */
package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.inputmethod.InputContentInfo;

/**
 * Wraps one object, chosen by kind: 0 an InputContentInfo, 1 a platform ContentInfo.Builder (API
 * 31 on), 12 another InputContentInfoCompatBuilder.
 */
public final class InputContentInfoCompatBuilder implements ContentInfoBuilder {
    public final int kind;
    public final Object wrapped;

    public InputContentInfoCompatBuilder(int kind, Object wrapped) {
        this.kind = kind;
        this.wrapped = wrapped;
    }

    public InputContentInfoCompatBuilder(InputContentInfo info) {
        this(0, info);
    }

    public InputContentInfoCompatBuilder(ClipData clip, int source) {
        // ContentInfo.Builder exists only from API 31 on.
        this(1, new ContentInfo.Builder(clip, source));
    }

    public void requestPermission() {
        ((InputContentInfo) wrapped).requestPermission();
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        ((ContentInfo.Builder) wrapped).setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentInfo.Builder) wrapped).setExtras(extras);
    }

    @Override
    public Object build() {
        // The platform ContentInfo built here is what ContentReceivers.performReceiveContent casts
        // its payload to.
        return ((ContentInfo.Builder) wrapped).build();
    }
}
