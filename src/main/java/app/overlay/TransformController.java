/*
 * Turns touch gestures into the center, rotation and thickness of a straight band and redraws it
 * on a LinearGradientView and a LineOverlayView. One finger drags the center, and two fingers
 * rotate the band by the turn of the line between them and scale its thickness by their spread.
 * attach must run first, because it supplies the views and bitmaps and loads the animations. Each
 * animation start records a state constant; the shared listener reads it to redraw in mode 0 while
 * the lines show, or in mode 1 when the gesture ends, and then hides the lines.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.callavex.body.builder.photo.suit.editor.R;

class TransformController {
    /**
     * STATE_TOUCH_ONLY follows a tap or showGradientView and chains into the fade-out,
     * STATE_APPEARING follows the first drag, and STATE_RESTORE is the closing fade-out.
     */
    private static final int STATE_TOUCH_ONLY = 1;
    private static final int STATE_APPEARING = 2;
    private static final int STATE_RESTORE = 3;

    private final TouchPoint touchPoint = new TouchPoint();
    private final TouchPoint firstPoint = new TouchPoint();
    private final TouchPoint secondPoint = new TouchPoint();
    /**
     * Previous raw position for dragging; -1,-1 means it is re-seeded from the next move.
     */
    private final TouchPoint lastTouchPoint = new TouchPoint();
    /**
     * Finger positions from the previous two-finger event, in view coordinates; the rotation step
     * compares them with the current ones.
     */
    private final TouchPoint startPoint = new TouchPoint();
    private final TouchPoint startSecondPoint = new TouchPoint();
    /**
     * Band center in raw screen coordinates.
     */
    private final TouchPoint centerPoint = new TouchPoint();
    private final Context context;

    private LinearGradientView gradientView;
    private LineOverlayView lineView;
    private Animation photoFadeOutAnim;
    private Animation photoFadeInAnim;
    private Animation fadeInAnim;
    private int state;
    private Bitmap filterBitmap;
    private Bitmap maskImage;
    private boolean hasMoved;
    /**
     * Degrees, kept within 0 to 360 after each two-finger step.
     */
    private float rotation;
    /**
     * Band thickness passed to both views, starting at 37.5% of the screen width, e.g. 405 for
     * 1080.
     */
    private float radius;
    private double lastDistance;

    public TransformController(Context context) {
        this.context = context;

        int size = OverlayUtils.getScreenWidth(context);
        float half = size / 2;
        centerPoint.set(half, half);
        rotation = 0f;
        radius = size * 0.375f;
    }

    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    if (!hasMoved) {
                        // A tap without movement makes the center jump to the raw touch point,
                        // and the tap's animations draw the band there.
                        centerPoint.x = event.getRawX();
                        centerPoint.y = event.getRawY();
                        hasMoved = true;
                        startAnimation(lineView, fadeInAnim, STATE_TOUCH_ONLY);
                        break;
                    } else {
                        // Release after movement fades the lines out under STATE_RESTORE and
                        // redraws in mode 1, which uses filterBitmap and the wider, softer edge.
                        startAnimation(lineView, photoFadeOutAnim, STATE_RESTORE);
                        redraw(1);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // After a finger lifts, this re-seeds the drag baseline instead of moving the
                // center by the gap to the remaining finger.
                if (lastTouchPoint.x == -1.0f && lastTouchPoint.y == -1.0f) {
                    lastTouchPoint.x = event.getRawX();
                    lastTouchPoint.y = event.getRawY();
                    break;
                } else if (event.getPointerCount() != 1 && event.getPointerCount() == 2) {
                    hasMoved = true;
                    // View-local coordinates are enough here, because only the vector between the
                    // two fingers is used.
                    firstPoint.x = event.getX(0);
                    firstPoint.y = event.getY(0);
                    secondPoint.x = event.getX(1);
                    secondPoint.y = event.getY(1);

                    // Angle between the previous and the current two-finger vector, signed by their cross product
                    float dot = (startSecondPoint.x - startPoint.x) * (secondPoint.x - firstPoint.x) + (startSecondPoint.y - startPoint.y) * (secondPoint.y - firstPoint.y);
                    double mag1 = Math.sqrt((startSecondPoint.x - startPoint.x) * (startSecondPoint.x - startPoint.x) + (startSecondPoint.y - startPoint.y) * (startSecondPoint.y - startPoint.y));
                    double mag2 = Math.sqrt((secondPoint.x - firstPoint.x) * (secondPoint.x - firstPoint.x) + (secondPoint.y - firstPoint.y) * (secondPoint.y - firstPoint.y));
                    float cross = (startSecondPoint.x - startPoint.x) * (secondPoint.y - firstPoint.y) - (secondPoint.x - firstPoint.x) * (startSecondPoint.y - startPoint.y);

                    // Math.acos(-1.0) is pi, so this converts radians to degrees; the cosine is
                    // held to 0..1, so one step turns at most 90 degrees. E.g. a finger vector
                    // going from (100,0) to (0,100) gives dot 0, angle 90 and cross 10000, which
                    // is positive, so +90.
                    float angle = (float) ((float) Math.acos(Math.max(Math.min(dot / mag1 / mag2, 1.0), 0.0)) * 180.0f / Math.acos(-1.0));
                    if (cross < 0) {
                        angle = -angle;
                    }

                    rotation += angle;
                    // E.g. 350 + 20 = 370 wraps to 10.
                    while (rotation > 360.0f) {
                        rotation -= 360.0f;
                    }
                    while (rotation < 0.0f) {
                        rotation += 360.0f;
                    }

                    double distance = OverlayUtils.pointerDistance(event);
                    // Thickness scales with the finger spread and is floored at 40; e.g. 405, with
                    // spread going from 300 to 360, becomes 486.
                    radius = (float) ((distance / lastDistance) * radius);
                    radius = Math.max(radius, 40.0f);

                    redraw(0);
                    lastDistance = distance;

                    // The current fingers become the baseline for the next step, so the rotation
                    // builds up step by step.
                    startPoint.x = firstPoint.x;
                    startPoint.y = firstPoint.y;
                    startSecondPoint.x = secondPoint.x;
                    startSecondPoint.y = secondPoint.y;
                    break;
                } else {
                    touchPoint.x = event.getRawX();
                    touchPoint.y = event.getRawY();
                    if (!hasMoved) {
                        hasMoved = true;
                        // The first drag fades the lines in under STATE_APPEARING.
                        startAnimation(lineView, fadeInAnim, STATE_APPEARING);
                    }

                    touchPoint.x = event.getRawX();
                    touchPoint.y = event.getRawY();
                    // The center moves by the raw delta, so it follows the finger without jumping
                    // to it.
                    centerPoint.x += touchPoint.x - lastTouchPoint.x;
                    centerPoint.y += touchPoint.y - lastTouchPoint.y;
                    lastTouchPoint.x = touchPoint.x;
                    lastTouchPoint.y = touchPoint.y;

                    redraw(0);
                    break;
                }
            case MotionEvent.ACTION_DOWN:
                // Seeds both the drag baseline and the rotation baseline for a new gesture.
                lastTouchPoint.x = event.getRawX();
                lastTouchPoint.y = event.getRawY();
                startPoint.x = event.getX(0);
                startPoint.y = event.getY(0);
                if (event.getPointerCount() >= 2) {
                    startSecondPoint.x = event.getX(1);
                    startSecondPoint.y = event.getY(1);
                }

                if (event.getPointerCount() == 1) {
                    hasMoved = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastTouchPoint.x = -1.0f;
                lastTouchPoint.y = -1.0f;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startPoint.x = event.getX(0);
                startPoint.y = event.getY(0);
                if (event.getPointerCount() >= 2) {
                    startSecondPoint.x = event.getX(1);
                    startSecondPoint.y = event.getY(1);
                    // Baseline spread for the thickness ratio.
                    lastDistance = OverlayUtils.pointerDistance(event);
                    return true;
                }
            // A pointer-down with fewer than two pointers reaches this case and does nothing more.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }

        return true;
    }

    /**
     * redraw draws maskImage in mode 0 and filterBitmap in mode 1.
     */
    public void attach(LinearGradientView gradientView, LineOverlayView lineView, Bitmap filterBitmap, Bitmap maskImage) {
        this.gradientView = gradientView;
        this.lineView = lineView;
        this.filterBitmap = filterBitmap;
        this.maskImage = maskImage;
        loadAnimations();
    }

    /**
     * Fades the lines in under STATE_TOUCH_ONLY, whose start redraws and whose end chains into the
     * fade-out.
     */
    public void showGradientView() {
        gradientView.setVisibility(View.VISIBLE);
        startAnimation(lineView, photoFadeInAnim, STATE_TOUCH_ONLY);
    }

    private void loadAnimations() {
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.bbpalpha_in);
        photoFadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.bbpphoto_alpha_out);
        photoFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.bbpphoto_alpha_in);
        configureAnimation(photoFadeInAnim);
        configureAnimation(fadeInAnim);
        configureAnimation(photoFadeOutAnim);
    }

    private void configureAnimation(Animation animation) {
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // The fill settings keep each animation's last frame; every listener calls the same
        // handlers, which read state.
        animation.setAnimationListener(new TransformAnimationListener());
    }

    private void redraw(int mode) {
        try {
            // Nothing is drawn before the first move or tap.
            if (hasMoved) {
                gradientView.drawLinearGradient(mode, centerPoint.x, centerPoint.y, rotation, radius, maskImage, filterBitmap);
                gradientView.invalidate();
                lineView.drawLines(centerPoint.x, centerPoint.y, rotation, radius);
                lineView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAnimation(View view, Animation animation, int newState) {
        try {
            // The state is set before the animation starts, so the start callback reads the new
            // value.
            state = newState;
            view.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAnimationStart() {
        switch (state) {
            case STATE_TOUCH_ONLY:
                // Falls through to show the lines, as STATE_APPEARING does.
                redraw(0);
            case STATE_APPEARING:
                lineView.setVisibility(View.VISIBLE);
                break;
            case STATE_RESTORE:
                redraw(0);
                break;
        }
    }

    private void handleAnimationEnd() {
        switch (state) {
            case STATE_APPEARING:
                redraw(0);
                lineView.setVisibility(View.GONE);
                break;
            case STATE_TOUCH_ONLY:
                // A tap's fade-in chains into the fade-out, whose end redraws in mode 1.
                startAnimation(lineView, photoFadeOutAnim, STATE_RESTORE);
                break;
            case STATE_RESTORE:
                redraw(1);
                lineView.setVisibility(View.GONE);
                break;
        }
    }

    class TransformAnimationListener implements Animation.AnimationListener {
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
