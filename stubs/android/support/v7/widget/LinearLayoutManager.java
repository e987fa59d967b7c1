/*
 * Stand-in for the Android support library's LinearLayoutManager, which no registry here serves:
 * only the members this app calls, over the stand-in RecyclerView's column of rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.getRows().getChildCount()) {
            // Scrolls at once to the row's present top; the support library applies it at the next
            // layout.
            recyclerView.scrollTo(0, recyclerView.getRows().getChildAt(position).getTop());
        }
    }

    /** The first row wholly inside the visible part of the list, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        LinearLayout rows = recyclerView.getRows();
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
