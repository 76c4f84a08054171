/*
 * Single-method callback that delivers one String to its implementer.
 */
package listeners;

public interface StringCallback
{
    void onString(String string);
}
