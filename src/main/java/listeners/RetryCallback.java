package listeners;

/**
 * Called when a list should be requested again, after one of its posts was removed.
 */
public interface RetryCallback
{
    void onRetryRequested();
}
