// Stand-in for the support library's android.support.v7.widget.RecyclerView (not served by Maven Central):
// a small working list view that shows one view holder's view per adapter item, in a vertical scroll view.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical list of the adapter's items, all created and bound at once.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;

    private Adapter adapter;

    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        fill();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Makes and binds one row per item.
     */
    @SuppressWarnings("unchecked")
    private void fill() {
        rows.removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // The view type is always 0 and every item gets its own holder at once; the library
            // asks getItemViewType and recycles holders.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    /**
     * Makes the views of the items and binds them to the data.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds every row right away; the library waits for its next layout.
                recyclerView.fill();
            }
        }
    }

    /**
     * Holds the view of one item.
     */
    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Positions the rows; the list is always vertical.
     */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /**
         * @return The row of the item at position, or null.
         */
        View row(int position) {
            return recyclerView == null ? null : recyclerView.rows.getChildAt(position);
        }

        /**
         * @return The number of rows.
         */
        int rowCount() {
            return recyclerView == null ? 0 : recyclerView.rows.getChildCount();
        }
    }
}
