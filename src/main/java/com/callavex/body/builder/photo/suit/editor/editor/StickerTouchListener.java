/*
 * Turns touch events on an editor item into changes of its translation, scale and rotation, while
 * a GestureDetector fed the same events reports taps and long presses to the optional
 * GestureListener. A first finger records the raw start point and the pointer that drags; a second
 * finger takes a snapshot of the span, scale, finger vector and rotation, and each later move is
 * applied against that snapshot rather than step by step. When a finger lifts, the snapshot is
 * cleared and the drag passes to the finger still down.
 */
package com.callavex.body.builder.photo.suit.editor.editor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.overlay.OverlayUtils;

/**
 * Moves an item on the editor with one finger, and scales and rotates it with two. A tap and a
 * long press go to the gesture listener.
 */
public class StickerTouchListener implements View.OnTouchListener {
    /**
     * The pinch result is clamped to between half and ten times the view's unscaled size.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10f;

    private final ImageView source;
    private final boolean restrictBounds;
    private final EditorActionListener actionListener;
    private final GestureDetector gestureDetector;
    private GestureListener gestureListener;

    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float startSpan;
    private float startScale;
    private final Vector2D startVector = new Vector2D();
    private float startRotation;

    /**
     * The parent view and container are where the item lives; its moves are measured against the
     * source image.
     */
    public StickerTouchListener(Context context, View parentView, RelativeLayout container, ImageView source,
                                boolean restrictBounds, EditorActionListener actionListener) {
        this.source = source;
        this.restrictBounds = restrictBounds;
        this.actionListener = actionListener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onClick();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onLongClick();
                }
            }
        });
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees every event before the switch, so its tap and long-press timing covers
        // the whole sequence; onTouch always returns true, which keeps the later events of the
        // gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                activePointerId = event.getPointerId(0);
                // Bringing the view to the front makes the touched item draw above its siblings.
                view.bringToFront();
                if (actionListener != null) {
                    // Every touch is reported as EMOJI, whatever the item holds.
                    actionListener.onItemTouched(ItemType.EMOJI);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the arrival of a second finger takes a snapshot; a third finger leaves the
                // running pinch unchanged.
                if (event.getPointerCount() == 2) {
                    startSpan = (float) OverlayUtils.pointerDistance(event);
                    startScale = view.getScaleX();
                    startVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    startRotation = view.getRotation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A startSpan above zero means a pinch snapshot is live; it is zeroed when a
                // finger lifts, so moves after that fall through to dragging.
                if (event.getPointerCount() >= 2 && startSpan > 0) {
                    // For example, with a start scale of 1, a span going from 100 to 250 gives
                    // 2.5, while 100 to 20 gives 0.2, which is clamped to 0.5.
                    float scale = OverlayUtils.clamp(startScale * (float) OverlayUtils.pointerDistance(event) / startSpan, MIN_SCALE, MAX_SCALE);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    Vector2D current = new Vector2D();
                    current.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    Vector2D start = new Vector2D();
                    start.set(startVector.x, startVector.y);
                    // The rotation is always the snapshot's rotation plus the angle between the
                    // start and current finger vectors, so it does not drift over many moves.
                    view.setRotation(startRotation + Vector2D.angleBetween(start, current));
                } else if (event.findPointerIndex(activePointerId) == 0) {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // Raw screen coordinates are used so that the deltas are not distorted by the
                    // view's own translation, scale and rotation.
                    moveBy(view, x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startSpan = 0;
                // If the finger lifting is at index 0, the one left is at index 1; otherwise index
                // 0 stays.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                activePointerId = event.getPointerId(remaining);
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With an invalid id, findPointerIndex returns -1, so no drag happens until the
                // next ACTION_DOWN.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                startSpan = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the view; with restrictBounds its centre stays over the source image.
     */
    private void moveBy(View view, float dx, float dy) {
        float x = view.getTranslationX() + dx;
        float y = view.getTranslationY() + dy;
        // Clamping waits until the source has been laid out with a width above zero.
        if (restrictBounds && source != null && source.getWidth() > 0) {
            float centreX = view.getLeft() + view.getWidth() / 2f;
            float centreY = view.getTop() + view.getHeight() / 2f;
            // The centre comes from the layout position without translation, so translation is
            // held so that centre plus translation stays within the source's edges; for example,
            // with a source from 0 to 600 and a view at left 100 and width 200, x is kept within
            // -200 to 400.
            x = Math.max(source.getLeft() - centreX, Math.min(source.getRight() - centreX, x));
            y = Math.max(source.getTop() - centreY, Math.min(source.getBottom() - centreY, y));
        }
        view.setTranslationX(x);
        view.setTranslationY(y);
    }

    /**
     * Taps and long presses on the item; both do nothing unless overridden.
     */
    public interface GestureListener {
        /**
         * Both methods have empty defaults, so an implementer can override only the one it needs.
         */
        default void onClick() {
        }

        default void onLongClick() {
        }
    }
}
