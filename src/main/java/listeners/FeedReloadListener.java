package listeners;

/**
 * Called when the feed should load again, after a post was reported or its author blocked.
 */
public interface FeedReloadListener
{
    void onReload();
}
