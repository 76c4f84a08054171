/*
 * Mutable float pair that the controllers update in place on touch events.
 */
package app.overlay;

class TouchPoint {
    float x;
    float y;

    void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
