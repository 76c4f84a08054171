/*
 * Wraps the BrushDrawingView taken from a PhotoEditorView. Brush colour, size, opacity, clearing,
 * undo and redo all pass straight to that view. The editor registers itself as the view's change
 * listener, so drawing events come back through the four callbacks below. It keeps its own count
 * of strokes, raised on each add and lowered on each removal, and hands that count with the stroke
 * type to the optional OnPhotoEditorListener. It is built through Builder, which only holds the
 * PhotoEditorView until build.
 */
package ja.burhanrashid52.photoeditor;

/**
 * Draws glowing brush strokes on a PhotoEditorView, with undo and redo.
 */
public class PhotoEditor implements BrushViewChangeListener {
    private final BrushDrawingView brushDrawingView;
    private OnPhotoEditorListener listener;
    private int strokeCount;

    private PhotoEditor(Builder builder) {
        brushDrawingView = builder.photoEditorView.getBrushDrawingView();
        // Without this registration the stroke count and the outside listener would never hear of
        // any drawing.
        brushDrawingView.setBrushViewChangeListener(this);
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        this.listener = listener;
    }

    /**
     * Removes every stroke, undo history included.
     */
    public void clearAllViews() {
        brushDrawingView.clearAll();
        // The count is zeroed here so it matches the emptied view without relying on a removal
        // callback for each stroke.
        strokeCount = 0;
    }

    public void setBrushColor(int color) {
        brushDrawingView.setBrushColor(color);
    }

    public void setBrushSize(float size) {
        brushDrawingView.setBrushSize(size);
    }

    /**
     * The glow's opacity, 0 to 255.
     */
    public void setOpacity(int opacity) {
        brushDrawingView.setOpacity(opacity);
    }

    public boolean undo() {
        return brushDrawingView.undo();
    }

    public boolean redo() {
        return brushDrawingView.redo();
    }

    @Override
    public void onStartDrawing() {
        if (listener != null) {
            listener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    @Override
    public void onStopDrawing() {
        if (listener != null) {
            listener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    @Override
    public void onViewAdd(BrushDrawingView view) {
        strokeCount++;
        if (listener != null) {
            listener.onAddViewListener(ViewType.BRUSH_DRAWING, strokeCount);
        }
    }

    @Override
    public void onViewRemoved(BrushDrawingView view) {
        // Clamped at zero so a removal reported while the count is already zero, for example after
        // clearAllViews reset it, never sends a negative count.
        strokeCount = Math.max(0, strokeCount - 1);
        if (listener != null) {
            listener.onRemoveViewListener(ViewType.BRUSH_DRAWING, strokeCount);
        }
    }

    public static class Builder {
        private final PhotoEditorView photoEditorView;

        public Builder(PhotoEditorView photoEditorView) {
            this.photoEditorView = photoEditorView;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
