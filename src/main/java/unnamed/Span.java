/*
 * Tracks one lane of a StaggeredGridLayoutManager: its child views in order, plus cached start and
 * end lines where Integer.MIN_VALUE means not yet computed. getStartLine and getEndLine fill the
 * cache lazily from the first or last view through layoutManager.m. The visibility and focus
 * searches walk views in a direction that depends on layoutManager.q. clear resets the list and
 * both caches together.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public final class Span {
    public final StaggeredGridLayoutManager layoutManager;
    public final ArrayList views;
    public int startLine;
    public int endLine;
    public int deletedSize;
    public final int laneIndex;

    public Span(StaggeredGridLayoutManager layoutManager, int laneIndex) {
        this.layoutManager = layoutManager;
        this.views = new ArrayList();
        // Integer.MIN_VALUE marks the cached line as unknown, so the getters recompute it on
        // demand.
        this.startLine = Integer.MIN_VALUE;
        this.endLine = Integer.MIN_VALUE;
        this.deletedSize = 0;
        this.laneIndex = laneIndex;
    }

    /**
     * Requires a non-empty list, since index size - 1 would be -1; getEndLine checks this before
     * calling.
     */
    public final void calculateCachedEnd() {
        ArrayList arrayList = this.views;
        View view = (View) arrayList.get(arrayList.size() - 1);
        StaggeredLayoutParams staggeredLayoutParams = (StaggeredLayoutParams) view.getLayoutParams();
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        this.endLine = staggeredGridLayoutManager.m.b(view);
        staggeredLayoutParams.getClass();
    }

    public final void clear() {
        this.views.clear();
        this.startLine = Integer.MIN_VALUE;
        this.endLine = Integer.MIN_VALUE;
        this.deletedSize = 0;
    }

    public final int findFirstVisiblePosition() {
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        ArrayList arrayList = this.views;
        // When q is set, the first visible position is searched from the end of the list
        // backwards.
        if (staggeredGridLayoutManager.q) {
            return findVisiblePosition(arrayList.size() - 1, -1);
        }
        return findVisiblePosition(0, arrayList.size());
    }

    public final int findLastVisiblePosition() {
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        ArrayList arrayList = this.views;
        if (staggeredGridLayoutManager.q) {
            return findVisiblePosition(0, arrayList.size());
        }
        return findVisiblePosition(arrayList.size() - 1, -1);
    }

    /** Position of the first view between from and to that overlaps the padded area but sticks out of it, or -1. */
    public final int findVisiblePosition(int from, int to) {
        boolean startsBeforeEnd;
        boolean endsAfterStart;
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        int start = staggeredGridLayoutManager.m.k();
        int end = staggeredGridLayoutManager.m.g();
        // to is exclusive. For example, from 3 to -1 visits indexes 3, 2, 1, 0.
        int step = to > from ? 1 : -1;
        int position = -1;
        while (true) {
            if (from == to) {
                break;
            } else {
                View view = (View) this.views.get(from);
                int childStart = staggeredGridLayoutManager.m.e(view);
                int childEnd = staggeredGridLayoutManager.m.b(view);
                if (childStart <= end) {
                    startsBeforeEnd = true;
                } else {
                    startsBeforeEnd = false;
                }
                if (childEnd >= start) {
                    endsAfterStart = true;
                } else {
                    endsAfterStart = false;
                }
                // Example: with start 0 and end 1000, a child at 950..1100 matches, but one at
                // 100..200 lies fully inside and is skipped. A lane of only fully visible views
                // therefore yields -1.
                if (startsBeforeEnd && endsAfterStart && (childStart < start || childEnd > end)) {
                    position = ViewPositions.getPosition(view);
                    break;
                } else {
                    from += step;
                }
            }
        }
        return position;
    }

    public final int getEndLine(int defaultValue) {
        int cached = this.endLine;
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }
        // An empty lane returns defaultValue without caching it, so a later call after views are
        // added still computes the line.
        if (this.views.size() == 0) {
            return defaultValue;
        }
        calculateCachedEnd();
        return this.endLine;
    }

    /** Walks from one end of the span towards referencePosition and returns the last view that still has focusable content. */
    public final View findFocusableView(int referencePosition, int direction) {
        View view;
        View found = null;
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        ArrayList arrayList = this.views;
        // Any direction other than -1 walks from the last index downwards. found changes only
        // after a view passes every check, so the result is the last view passed before stopping,
        // or null if the first view fails.
        if (direction != -1) {
            int index = arrayList.size() - 1;
            while (true) {
                if (index < 0) {
                    break;
                }
                view = (View) arrayList.get(index);
                // Example with q false and referencePosition 10, walking positions 15, 14 and
                // onward: views 15 to 11 are accepted if focusable, and the walk stops at 10,
                // returning 11.
                if (staggeredGridLayoutManager.q && ViewPositions.getPosition(view) >= referencePosition) {
                    break;
                }
                if (!staggeredGridLayoutManager.q && ViewPositions.getPosition(view) <= referencePosition) {
                    break;
                }
                if (!view.hasFocusable()) {
                    break;
                }
                index--;
                found = view;
            }
        } else {
            int size = arrayList.size();
            for (int index = 0; index < size; index++) {
                view = (View) arrayList.get(index);
                if (staggeredGridLayoutManager.q && ViewPositions.getPosition(view) <= referencePosition) {
                    break;
                }
                if (!staggeredGridLayoutManager.q && ViewPositions.getPosition(view) >= referencePosition) {
                    break;
                }
                if (!view.hasFocusable()) {
                    break;
                }
                found = view;
            }
        }
        return found;
    }

    public final int getStartLine(int defaultValue) {
        int cached = this.startLine;
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }
        if (this.views.size() == 0) {
            return defaultValue;
        }
        View view = (View) this.views.get(0);
        StaggeredLayoutParams staggeredLayoutParams = (StaggeredLayoutParams) view.getLayoutParams();
        // Cached like endLine and measured from the first view in the list.
        this.startLine = this.layoutManager.m.e(view);
        staggeredLayoutParams.getClass();
        return this.startLine;
    }
}
