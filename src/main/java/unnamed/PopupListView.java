package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** List of a popup that takes touches forwarded from the view that opened it (drag to pick). */
public class PopupListView extends ListView {
    public View pressed;

    public PopupListView(Context context) {
        super(context);
    }

    /**
     * Presses the row under the pointer while it moves and clicks it on up. Returns false when
     * forwarding should end.
     */
    public boolean forwardEvent(MotionEvent event, int pointerId) {
        int action = event.getActionMasked();
        // Down keeps forwarding alive; cancel ends it, and so does up unless it lands on a row.
        boolean handled = action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP;
        boolean clear = false;
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int index = event.findPointerIndex(pointerId);
            if (index < 0) {
                handled = false;
            } else {
                int position = pointToPosition((int) event.getX(index), (int) event.getY(index));
                if (position == INVALID_POSITION) {
                    clear = true;
                } else {
                    View child = getChildAt(position - getFirstVisiblePosition());
                    if (pressed != child) {
                        setPressedRow(child);
                    }
                    setSelection(position);
                    handled = true;
                    if (action == MotionEvent.ACTION_UP) {
                        performItemClick(child, position, getItemIdAtPosition(position));
                    }
                }
            }
        }
        if (!handled || clear) {
            setPressedRow(null);
        }
        return handled;
    }

    private void setPressedRow(View child) {
        if (pressed != null) {
            pressed.setPressed(false);
        }
        pressed = child;
        if (child != null) {
            child.setPressed(true);
        }
    }
}
