package listeners;

/**
 * Called when a list has scrolled to its end and the next page should load.
 */
public interface LoadMoreListener
{
    void onLoadMore();
}
