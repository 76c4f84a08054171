/*
 * Callback with one no-argument method, for a signal without data.
 */
package listeners;

public interface ActionListener
{
    void onAction();
}
