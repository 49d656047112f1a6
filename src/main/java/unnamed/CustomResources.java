/*
 * Abstract Resources base whose constructor passes null assets to its superclass.
 */
package unnamed;

import android.content.res.Resources;

public abstract class CustomResources extends Resources {
    protected CustomResources() {
        super(null);
    }
}
