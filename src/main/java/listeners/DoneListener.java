/*
 * Argument-free callback interface, usable as a lambda or method reference.
 */
package listeners;

public interface DoneListener
{
    void onDone();
}
