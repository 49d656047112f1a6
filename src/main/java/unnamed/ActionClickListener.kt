package unnamed

import android.view.View

/** Runs a row's action on a tap; kind 0 is a nav row, 1 a button row, and both do the same. */
class ActionClickListener(@JvmField val action: (() -> Any?)?, @JvmField val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        action?.invoke()
    }
}
