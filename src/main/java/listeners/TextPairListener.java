/*
 * Callback with one method taking two String arguments together.
 */
package listeners;

public interface TextPairListener
{
    void onTextPair(String line1, String line2);
}
