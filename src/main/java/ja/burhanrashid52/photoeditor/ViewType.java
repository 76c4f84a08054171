package ja.burhanrashid52.photoeditor;

/**
 * What the photo editor added, changed or removed: here always a brush stroke.
 */
public enum ViewType {
    BRUSH_DRAWING
}
