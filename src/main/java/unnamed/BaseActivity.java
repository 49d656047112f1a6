/*
 * Abstract Activity base that joins three host roles: layout host, result handler and lifecycle
 * provider.
 */
package unnamed;

import android.app.Activity;

public abstract class BaseActivity extends Activity implements LayoutHost, ResultHandler, LifecycleProvider {
    public static final int NONE = 0;
}
