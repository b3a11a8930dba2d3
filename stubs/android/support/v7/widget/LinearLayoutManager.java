// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (not served by Maven Central):
// the vertical layout of the stand-in RecyclerView, with scrolling to a row and the first fully shown row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Lays the rows out one below the other.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls so that the row at position is at the top.
     */
    public void scrollToPosition(int position) {
        View row = row(position);
        if (row != null) {
            // Puts the row at the top; the library scrolls only as far as needed to show it.
            recyclerView.scrollTo(0, row.getTop());
        }
    }

    /**
     * @return The position of the first row shown whole, or RecyclerView.NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView == null ? 0 : recyclerView.getScrollY();
        int bottom = top + (recyclerView == null ? 0 : recyclerView.getHeight());
        for (int i = 0; i < rowCount(); i++) {
            View row = row(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
