package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * Content payload below API 31, where the platform has no ContentInfo: the builder carries the
 * fields itself and builds into itself.
 */
public final class LegacyContentInfoBuilder implements ContentInfoBuilder {
    public ClipData clip;
    public int source;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public Object build() {
        return this;
    }
}
