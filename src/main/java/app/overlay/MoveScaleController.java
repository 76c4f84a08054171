/*
 * Turns touch gestures into the position and size of a circular cut-out and redraws it on a
 * RadialGradientView and a BrushView. A one-finger drag moves the anchor, a two-finger pinch
 * scales the radius, and a tap moves the anchor to the touch point. attach must run before any
 * touch or showRadialView, because it supplies the views and bitmaps and loads the animations. The
 * animations also act as a state machine: each start records a state number, and the shared
 * listener reads it on start and end to pick the redraw mode and to show or hide the brush view.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.callavex.body.builder.photo.suit.editor.R;

public class MoveScaleController {
    private final TouchPoint touchPoint = new TouchPoint();
    /**
     * Previous raw touch position; -1,-1 means it must be re-seeded from the next move.
     */
    private final TouchPoint lastPoint = new TouchPoint();
    /**
     * Circle center in raw screen coordinates, starting at half the screen width on both axes.
     */
    private final TouchPoint anchorPoint = new TouchPoint();

    private RadialGradientView radialView;
    private BrushView brushView;
    private Animation photoFadeOutAnim;
    private Animation photoFadeInAnim;
    private Animation fadeInAnim;
    /**
     * 1, 2 or 3, set by startAnimation and read by the animation callbacks.
     */
    private int state;
    private Bitmap maskBitmap;
    private Bitmap resultBitmap;
    private float radius;
    private double lastDistance;
    /**
     * True once the current gesture has dragged or pinched; redraw draws nothing while it is
     * false.
     */
    private boolean hasMoved;
    private final Context context;

    public MoveScaleController(Context context) {
        this.context = context;
        int w = OverlayUtils.getScreenWidth(context);
        float half = w / 2;
        anchorPoint.set(half, half);
        // Starting radius is 18.75% of the screen width, e.g. 202.5 for 1080.
        radius = w * 0.1875f;
    }

    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts, the next move re-seeds lastPoint instead of jumping the
                // anchor by the gap to the remaining finger.
                lastPoint.x = -1.0f;
                lastPoint.y = -1.0f;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Baseline finger spacing for the pinch ratio used in ACTION_MOVE.
                    lastDistance = OverlayUtils.pointerDistance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastPoint.x == -1.0f && lastPoint.y == -1.0f) {
                    lastPoint.x = event.getRawX();
                    lastPoint.y = event.getRawY();
                    break;
                } else if (event.getPointerCount() != 1 && event.getPointerCount() == 2) {
                    hasMoved = true;
                    double d = OverlayUtils.pointerDistance(event);
                    // Radius scales by the change in finger spacing and never drops below 40; e.g.
                    // 202.5, with spacing going from 300 to 360, becomes 243.
                    radius = (float) (radius * (d / lastDistance));
                    radius = Math.max(radius, 40.0f);
                    redraw(0);
                    lastDistance = d;
                    break;
                } else {
                    touchPoint.x = event.getRawX();
                    touchPoint.y = event.getRawY();
                    if (!hasMoved) {
                        hasMoved = true;
                        try {
                            // The first drag of a gesture fades the brush in under state 2.
                            startAnimation(brushView, fadeInAnim, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The anchor moves by the raw delta since the last event, so it follows the
                    // finger without jumping to it.
                    anchorPoint.x += touchPoint.x - lastPoint.x;
                    anchorPoint.y += touchPoint.y - lastPoint.y;
                    lastPoint.x = touchPoint.x;
                    lastPoint.y = touchPoint.y;
                    redraw(0);
                    break;
                }
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    // A tap without movement moves the anchor to the raw touch point and fades the
                    // brush in under state 1.
                    if (!hasMoved) {
                        anchorPoint.x = event.getRawX();
                        anchorPoint.y = event.getRawY();
                        startAnimation(brushView, fadeInAnim, 1);
                        break;
                    } else {
                        // Release after a drag fades the brush out under state 3 and redraws in
                        // mode 1, which uses maskBitmap and the softer edge.
                        startAnimation(brushView, photoFadeOutAnim, 3);
                        redraw(1);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastPoint.x = event.getRawX();
                lastPoint.y = event.getRawY();
                if (event.getPointerCount() == 1) {
                    // A fresh single-finger press starts a new gesture.
                    hasMoved = false;
                    break;
                }
                break;
        }

        return true;
    }

    /**
     * redraw draws resultBitmap in mode 0 and maskBitmap in mode 1.
     */
    public void attach(RadialGradientView radialView, BrushView brushView, Bitmap maskBitmap, Bitmap resultBitmap) {
        this.radialView = radialView;
        this.brushView = brushView;
        this.maskBitmap = maskBitmap;
        this.resultBitmap = resultBitmap;
        loadAnimations();
    }

    public void showRadialView() {
        radialView.setVisibility(View.VISIBLE);
        startAnimation(brushView, photoFadeInAnim, 1);
    }

    private void loadAnimations() {
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.bbpalpha_in);
        photoFadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.bbpphoto_alpha_out);
        photoFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.bbpphoto_alpha_in);
        configureAnimation(fadeInAnim);
        configureAnimation(photoFadeOutAnim);
        configureAnimation(photoFadeInAnim);
    }

    /**
     * The fill settings keep each animation's final frame after it ends; each animation gets its
     * own listener, and all of them call the same handlers.
     */
    private void configureAnimation(Animation animation) {
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new BrushAnimationListener());
    }

    private void redraw(int mode) {
        try {
            if (hasMoved) {
                radialView.drawRadialGradient(mode, anchorPoint.x, anchorPoint.y, radius, resultBitmap, maskBitmap);
                radialView.invalidate();
                brushView.drawBrush(anchorPoint.x, anchorPoint.y, radius);
                brushView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAnimation(View view, Animation animation, int newState) {
        // The state is recorded before the animation starts, so the start callback reads the new
        // value.
        state = newState;
        try {
            view.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAnimationStart() {
        switch (state) {
            case 1:
                // State 1 redraws, then falls through to show the brush view as state 2 does.
                redraw(0);
            case 2:
                brushView.setVisibility(View.VISIBLE);
                break;
            case 3:
                redraw(0);
                break;
        }
    }

    private void handleAnimationEnd() {
        switch (state) {
            case 1:
                // State 1 chains into the fade-out, whose end redraws in mode 1 under state 3.
                startAnimation(brushView, photoFadeOutAnim, 3);
                break;
            case 2:
                redraw(0);
                brushView.setVisibility(View.GONE);
                break;
            case 3:
                redraw(1);
                brushView.setVisibility(View.GONE);
                break;
        }
    }

    class BrushAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            handleAnimationStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            handleAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
