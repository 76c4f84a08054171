package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The image being drawn on, with the brush layer over it at the same size. Both take the
 * picture's shape.
 */
public class PhotoEditorView extends RelativeLayout {
    private final ImageView source;
    private final BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        source.setId(1);
        source.setAdjustViewBounds(true);
        // Both sides wrap, so the view takes the picture's shape within the space it is given.
        LayoutParams sourceParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sourceParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(source, sourceParams);

        brushDrawingView = new BrushDrawingView(context);
        LayoutParams brushParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brushParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        brushParams.addRule(RelativeLayout.ALIGN_LEFT, source.getId());
        brushParams.addRule(RelativeLayout.ALIGN_RIGHT, source.getId());
        brushParams.addRule(RelativeLayout.ALIGN_TOP, source.getId());
        brushParams.addRule(RelativeLayout.ALIGN_BOTTOM, source.getId());
        addView(brushDrawingView, brushParams);
    }

    public ImageView getSource() {
        return source;
    }

    BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }
}
