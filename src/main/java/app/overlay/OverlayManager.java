/*
 * Builds the overlay views inside a RelativeLayout, ties them to the two gesture controllers and
 * routes touches by mode. setBitmaps stores the source and result bitmaps and, unless isCollage is
 * true, creates the four overlays and binds the controllers to them. setMode then picks which
 * controller receives touches and which overlay is shown. Mode 1 uses TransformController with the
 * line and linear-gradient views, mode 2 uses MoveScaleController with the brush and
 * radial-gradient views, and mode 0 hides both gradient overlays and ignores touches.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class OverlayManager {
    private final RelativeLayout container;
    private final Activity activity;
    private MoveScaleController autoEraseController;
    private RadialGradientView radialView;
    private LinearGradientView gradientView;
    private BrushView brushView;
    private LineOverlayView lineView;
    private TransformController transformController;
    /**
     * 0, 1 or 2; read by onTouch and set by setMode.
     */
    private int mode;

    private int screenWidth;
    private double scaleFactor;
    private int displaySize;

    private Bitmap resultBitmap;
    private Bitmap sourceBitmap;
    private Context context;

    public OverlayManager(Activity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
        init();
    }

    private void init() {
        this.context = activity;
        initControllers();
    }

    private void initControllers() {
        autoEraseController = new MoveScaleController(context);
        transformController = new TransformController(context);

        mode = 0;

        displaySize = OverlayUtils.getScreenWidth(context);
        screenWidth = displaySize;
        // Both operands come from the screen width, so for 1080 this is 1080 / 1080.0 = 1.0, and
        // the overlays draw in screen pixels.
        scaleFactor = OverlayUtils.getScreenWidth(context) / (screenWidth + 0.0);
    }

    private void addLineOverlay() {
        // The buffer height comes from container.getHeight(), so the container needs a height by
        // now; a zero height makes Bitmap.createBitmap throw, and the view catches that.
        lineView = new LineOverlayView(context, screenWidth, container.getHeight(), scaleFactor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lineView.setLayoutParams(params);
        // The first frame is centered at half the screen width on both axes, with a thickness of
        // 18.75% of the width; the view then stays hidden.
        lineView.drawLines((float) (displaySize / 2), (float) (displaySize / 2), 0.0f, displaySize * 0.1875f);
        lineView.setVisibility(View.GONE);
        container.addView(lineView);
    }

    private void addGradientOverlay() {
        gradientView = new LinearGradientView(context, screenWidth, container.getHeight(), scaleFactor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gradientView.setLayoutParams(params);

        // Mode 1 makes this first frame draw sourceBitmap.
        gradientView.drawLinearGradient(1, displaySize / 2, displaySize / 2, 0.0f, displaySize * 0.1875f, resultBitmap, sourceBitmap);
        gradientView.setVisibility(View.GONE);
        container.addView(gradientView);
    }

    private void addRadialOverlay() {
        radialView = new RadialGradientView(context, screenWidth, container.getHeight(), scaleFactor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        radialView.setLayoutParams(params);
        radialView.drawRadialGradient(1, displaySize / 2, displaySize / 2, displaySize * 0.1875f, resultBitmap, sourceBitmap);
        radialView.setVisibility(View.GONE);
        container.addView(radialView);
    }

    private void addBrushOverlay() {
        brushView = new BrushView(context, screenWidth, container.getHeight(), scaleFactor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        brushView.setLayoutParams(params);
        brushView.drawBrush(displaySize / 2, displaySize / 2, displaySize * 0.1875f);
        brushView.setVisibility(View.GONE);
        container.addView(brushView);
    }

    private void addOverlays() {
        // Views added later draw above earlier ones: the brush is on top, then the radial view,
        // the lines, and the gradient at the bottom.
        addGradientOverlay();
        addLineOverlay();
        addRadialOverlay();
        addBrushOverlay();
    }

    public boolean onTouch(MotionEvent event) {
        if (mode == 1) {
            return transformController.handleTouch(event);
        }
        if (mode == 2) {
            return autoEraseController.handleTouch(event);
        }
        // In mode 0 touches are consumed but do nothing.
        return true;
    }

    public void bindControllers() {
        // Both controllers receive sourceBitmap and resultBitmap in this order, and each draws
        // resultBitmap during a gesture and sourceBitmap on release.
        transformController.attach(gradientView, lineView, sourceBitmap, resultBitmap);
        // Makes sure MoveScaleController has a brush view even when the overlays were not added.
        if (brushView == null) {
            addBrushOverlay();
        }
        autoEraseController.attach(radialView, brushView, sourceBitmap, resultBitmap);
    }

    public void setBitmaps(boolean isCollage, Bitmap source, Bitmap result) {
        sourceBitmap = source;
        resultBitmap = result;

        // For a collage only the bitmaps are stored; no overlays are made and the controllers stay
        // unbound.
        if (!isCollage) {
            addOverlays();
            bindControllers();
        }
    }

    public void setMode(int newMode) {
        mode = newMode;

        if (newMode == 0) {
            // The null checks leave visibility unchanged before the overlays and controllers
            // exist, while mode is still updated.
            if (radialView != null && gradientView != null) {
                radialView.setVisibility(View.GONE);
                gradientView.setVisibility(View.GONE);
            }
        } else if (newMode == 1) {
            if (radialView != null && transformController != null) {
                radialView.setVisibility(View.GONE);
                transformController.showGradientView();
            }
        } else if (newMode == 2) {
            if (gradientView != null && autoEraseController != null) {
                gradientView.setVisibility(View.GONE);
                autoEraseController.showRadialView();
            }
        }
    }
}
