package guru.gnom_dev.ui.controls;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener for lists that load more rows while the user nears the end (onLoadMore), and
 * that report when another row becomes the first visible one (onFirstVisibleChanged).
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many rows may still be below the last visible one before more are loaded.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * True while the last requested page has not arrived yet.
     */
    private boolean loading = true;
    private final int startingPageIndex = 0;
    private int lastFirstVisible = RecyclerView.NO_POSITION;

    private final LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public int getLastVisibleItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible != RecyclerView.NO_POSITION && firstVisible != lastFirstVisible) {
            lastFirstVisible = firstVisible;
            onFirstVisibleChanged(view, firstVisible);
        }

        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list was cleared: start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) loading = true;
        }
        // The list grew, so the requested page has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * Call when the list is loaded anew, e.g. for another search.
     */
    public void resetState() {
        currentPage = startingPageIndex;
        previousTotalItemCount = 0;
        loading = true;
        lastFirstVisible = RecyclerView.NO_POSITION;
    }

    public void onFirstVisibleChanged(RecyclerView recyclerView, int firstVisibleItemPosition) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
