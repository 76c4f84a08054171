/*
 * Single-method interface delivering one int to its implementer.
 */
package listeners;

public interface LevelListener
{
    void onLevel(int level);
}
