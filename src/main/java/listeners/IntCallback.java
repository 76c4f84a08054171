/*
 * Callback with one method receiving a single primitive int value.
 */
package listeners;

public interface IntCallback
{
    void onInt(int value);
}
