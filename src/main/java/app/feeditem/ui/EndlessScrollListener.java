/*
 * Drives paging from scroll events by comparing the layout's item count with the count seen at the
 * last request. When the last visible row is within VISIBLE_THRESHOLD of the end and nothing is
 * pending, it asks onLoadMore for the next page. The pending flag clears once the count grows or
 * shrinks.
 */
package app.feeditem.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled near its end. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** How many rows before the end the next page is asked for. */
    public static final int VISIBLE_THRESHOLD = 5;

    public final GridLayoutManager layoutManager;
    public int currentPage = 0;
    public int previousTotal = 0;
    public boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total < previousTotal) {
            // The list was refreshed or shortened: count from it anew.
            previousTotal = total;
            loading = false;
        }
        if (loading && total > previousTotal) {
            // The page asked for has arrived.
            loading = false;
            previousTotal = total;
        }
        // With 40 rows, scrolling to position 35 asks for page 1, and nothing more is asked until
        // the count passes 40.
        if (!loading && total > 0
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            // Until the count grows no page is asked for again, so a page that brings nothing
            // ends the paging.
            loading = true;
            previousTotal = total;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    /**
     * Starts paging over at page 1 after the data is replaced.
     */
    public void reset() {
        currentPage = 0;
        previousTotal = 0;
        loading = false;
    }
}
