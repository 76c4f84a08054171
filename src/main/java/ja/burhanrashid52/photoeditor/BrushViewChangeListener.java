/*
 * Callbacks that a BrushDrawingView makes when a stroke starts, stops, is added or is removed.
 */
package ja.burhanrashid52.photoeditor;

/**
 * BrushDrawingView's reports to the editor.
 */
interface BrushViewChangeListener {
    void onStartDrawing();

    void onStopDrawing();

    void onViewAdd(BrushDrawingView brushDrawingView);

    void onViewRemoved(BrushDrawingView brushDrawingView);
}
