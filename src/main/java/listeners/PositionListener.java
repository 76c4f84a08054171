/*
 * One-method callback passing an int, usable as a lambda target.
 */
package listeners;

public interface PositionListener
{
    void onPosition(int position);
}
