/*
 * A movable sticker placed inside a RelativeLayout parent shows either an image or an emoji, with
 * handle views inflated from a layout to drag, resize, rotate, flip or remove it. Position and
 * size live entirely in the view's RelativeLayout.LayoutParams width, height and margins. Every
 * gesture that changes them copies the new params into the bound ImageItem, so the item can later
 * rebuild the view. setItem is expected before any gesture, since the handlers write to item. The
 * listener reports taps and close requests, and setFreeze blocks the editing gestures.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.callavex.body.builder.photo.suit.editor.R;

import java.io.Serializable;

@SuppressLint("ViewConstructor")
public class ClipArtView extends RelativeLayout implements Serializable {
    /**
     * This is the persistent model for this sticker and receives every layout, rotation, flip and
     * bitmap change.
     */
    public ItemFactory.ImageItem item;
    RelativeLayout parentLayout;
    Context context;
    RelativeLayout container;
    ScreenScaler displayHelper;
    /**
     * When true, the drag, tap, resize, rotate and close handlers return without acting, but the
     * flip button still works.
     */
    boolean frozen = false;
    public boolean isActive = false;
    /**
     * These hold the size and margins captured when a resize drag starts. Each move is computed
     * from them rather than from the previous move.
     */
    int startW, startH, startTM, startLM;
    ImageView stickerIv, closeBtn, rotateBtn, scaleBtn, flipBtn, border;
    TextView emojiTv;
    public LayoutInflater inflater;
    private ClipArtListener listener;
    private static final long serialVersionUID = 1L;

    public interface ClipArtListener {
        void onSelect(View view);

        void onRemove(View view);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ClipArtView(Context context, ScreenScaler displayHelper) {
        super(context);
        this.context = context;
        this.displayHelper = displayHelper;
        // container is this view itself, and the handlers use it to change its own layout params.
        container = this;
        touchX = 0;
        touchY = 0;
        centerX = 0;
        centerY = 0;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot as true puts the inflated image, emoji text and handles directly
        // inside this RelativeLayout.
        inflater.inflate(R.layout.bbpclipart, this, true);

        stickerIv = findViewById(R.id.stikerimage);
        emojiTv = findViewById(R.id.tv_emoji);
        // A tag of 0 means no tint has been applied, and setColor replaces it with the chosen
        // colour.
        stickerIv.setTag(0);

        closeBtn = findViewById(R.id.close);
        rotateBtn = findViewById(R.id.rotate);
        scaleBtn = findViewById(R.id.zoom);
        flipBtn = findViewById(R.id.flip);
        border = findViewById(R.id.outring);

        // Each single tap toggles the handles and isActive, and onSelect fires on every tap before
        // the toggle.
        final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onSelect(container);
                }

                if (isActive) {
                    hideControls();
                    isActive = false;
                } else {
                    showControls();
                    isActive = true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }
        });

        stickerIv.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The event is consumed while frozen, so it neither moves the view nor reaches the
                // tap detector.
                if (frozen) return true;
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) container.getLayoutParams();
                try {
                    // Masking drops the pointer-index bits so that multi-touch variants of the
                    // actions match the cases below.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            container.performClick();
                            container.bringToFront();
                            showControls();

                            // The offset between the finger and the view's margins is recorded, so
                            // moves keep that offset instead of snapping the corner to the finger.
                            // Example: a finger at raw x 300 with leftMargin 100 gives touchX 200,
                            // and moving to 350 sets leftMargin to 250.
                            touchX = (int) (event.getRawX() - params.leftMargin);
                            touchY = (int) (event.getRawY() - params.topMargin);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();

                            parentLayout = (RelativeLayout) getParent();
                            // Each axis updates only while at least half the view stays inside the
                            // parent, so going past one limit freezes that axis while the other
                            // still follows. Example: a view 200 wide in a parent 1000 wide
                            // accepts leftMargin strictly between -100 and 900.
                            if (x - touchX > -(container.getWidth() / 2)
                                    && x - touchX < parentLayout.getWidth() - container.getWidth() / 2) {
                                params.leftMargin = x - touchX;
                            }
                            if (y - touchY >
                                    -(container.getHeight() / 2) && y - touchY < parentLayout.getHeight() - container.getHeight() / 2) {
                                params.topMargin = y - touchY;
                            }
                            // Large negative right and bottom margins keep the fixed width and
                            // height from being squeezed when the view nears the parent's right or
                            // bottom edge.
                            params.rightMargin = -1000;
                            params.bottomMargin = -1000;
                            container.setLayoutParams(params);

                            item.setLayoutParams(params);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                container.invalidate();
                // Every event also goes to the tap detector after any move is applied, so a tap
                // without movement toggles the handles.
                gd.onTouchEvent(event);
                return true;
            }
        });
        scaleBtn.setOnTouchListener((v, e) -> {
            return onZoomTouch(v, e);
        });
        rotateBtn.setOnTouchListener((view, event) -> {
            return onRotateTouch(view, event);
        });

        closeBtn.setOnClickListener((v) -> {
            onCloseClick(v);
        });
        flipBtn.setOnClickListener((v) -> {
            onFlipClick(v);
        });

        hideControls();
    }

    int touchX, touchY, centerX, centerY;

    /**
     * The half-second delay matters because fitImageToFrame reads the container's measured width
     * and height, which are 0 until layout has run.
     */
    private void fitBitmapDelayed(Bitmap b) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> fitImageToFrame(b), 500
        );
    }

    /**
     * This reshapes the frame to the bitmap's aspect ratio, keeping the side that already fits.
     * The change in the other side is split between the opposite margins so the frame stays
     * centred.
     */
    private void fitImageToFrame(Bitmap b) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) container.getLayoutParams();
        float cA = container.getWidth() * 1f / container.getHeight();
        float mS = b.getWidth() * 1f / b.getHeight();
        int h = 0, w = 0, tm = 0, m = 0;
        // If the frame is relatively wider than the image, its height is kept and the width is
        // derived. Example: a 400x400 frame with a 100x200 bitmap gives cA 1 and mS 0.5, so h is
        // 400, w is 200 and tm is 200, and leftMargin grows by 100.
        if (cA > mS) {
            h = container.getHeight();
            w = b.getWidth() * h / b.getHeight();
            // If the derived side is under a fifth of the frame's size, it is replaced by 50 dp.
            if (w < container.getWidth() * 0.2f) {
                w = container.getWidth();
                w = ScreenScaler.dpToPixels(context, 50);
            }
            tm = (container.getWidth() - w);
        } else {
            w = container.getWidth();
            h = b.getHeight() * w / b.getWidth();
            if (h < container.getHeight() * 0.2f) {
                h = container.getHeight();
                h = ScreenScaler.dpToPixels(context, 50);
            }
            m = (container.getHeight() - h);
        }
        // Only a dimension that actually changed is written, and the other keeps its current
        // value.
        if (w != container.getWidth()) p.width = w;
        if (h != container.getHeight()) p.height = h;
        if (m != 0) {
            p.topMargin = p.topMargin + (m / 2);
            p.bottomMargin = p.bottomMargin + (m / 2);
        }
        if (tm != 0) {
            p.leftMargin = p.leftMargin + (tm / 2);
            p.rightMargin = p.rightMargin + (tm / 2);
        }
        container.setLayoutParams(p);
        item.setLayoutParams(p);
        container.invalidate();
        // The bitmap is shown only after the frame has been reshaped.
        stickerIv.setImageBitmap(b);
    }

    /**
     * Handles the scale handle. The drag is measured from the touch-down point, and the view grows
     * by twice the projected drag on each axis while the margins move back by once the drag, so
     * the frame grows about its centre.
     */
    private boolean onZoomTouch(View view, MotionEvent event) {
        if (frozen) return true;
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) container.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touchX = X;
                touchY = Y;
                startW = container.getWidth();
                startH = container.getHeight();
                int[] location = new int[2];
                container.getLocationOnScreen(location);
                startLM = p.leftMargin;
                startTM = p.topMargin;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // A release or cancel fires performLongClick, so any long-click listener the owner
                // sets reacts once the resize ends.
                container.performLongClick();
                break;
            case MotionEvent.ACTION_UP:
                container.performLongClick();
                break;
            case MotionEvent.ACTION_MOVE:
                // angle is the drag direction in degrees, shifted into the 0 to 360 range.
                float angle =
                        (float) Math.toDegrees(Math.atan2(Y - touchY, X - touchX));
                if (angle < 0) {
                    angle += 360f;
                }
                // project the drag onto the view's rotated axes
                int mW = (X - touchX);
                int mH = (Y - touchY);
                // Example: with the view rotated 90 degrees, a 50 px drag straight down has angle
                // 90, so tX is 50 and tY is about 0, and the view becomes 100 px wider.
                int tX = (int) (Math.sqrt(mW * mW + mH * mH) *
                        Math.cos(Math.toRadians(angle - container.getRotation())));
                int tY = (int) (Math.sqrt(mW * mW + mH * mH) * Math.sin(
                        Math.toRadians(angle - container.getRotation())));
                int nW = startW + tX * 2;
                int nH = startH + tY * 2;
                // Width is accepted only between a seventh of the output width and 1.25 times it.
                // Height needs more than a seventh of the output width and less than 1.25 times
                // the output height. A size out of range leaves that axis and its margin
                // unchanged.
                if (nW > displayHelper.getOutputWidth() / 7 && nW < displayHelper.getOutputWidth() +
                        displayHelper.getOutputWidth() / 4) {
                    p.width = nW;
                    p.leftMargin = startLM - tX;
                }
                if (nH > displayHelper.getOutputWidth() / 7 &&
                        nH < displayHelper.getOutputHeight() + displayHelper.getOutputHeight() / 4) {
                    p.height = nH;
                    p.topMargin = startTM - tY;
                }
                container.setLayoutParams(p);
                item.setLayoutParams(p);
                break;
        }
        container.invalidate();
        return true;
    }

    //rotation
    float startA;

    /**
     * Rotates the view to follow the finger around its centre. It takes the angle change between
     * the touch-down point and the current point, both measured from the centre in parent
     * coordinates, and adds it to the rotation held at touch-down.
     */
    private boolean onRotateTouch(View view, MotionEvent event) {
        if (frozen) return true;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();

        //touch position relative to the parent layout
        parentLayout = (RelativeLayout) getParent();
        int[] location = new int[2];
        parentLayout.getLocationOnScreen(location);

        int x = (int) event.getRawX() - location[0];
        int y = (int) event.getRawY() - location[1];

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                //Rotation at the start of the gesture is stored.
                startA = container.getRotation();

                //Centre of the view within its parent is stored.
                centerX = params.leftMargin + (getWidth() / 2);
                centerY = params.topMargin + (getHeight() / 2);

                //Position of initial touch relative to the centre is stored.
                touchX = x - centerX;
                // The y value is flipped, as centre minus y, so atan2 gives counter-clockwise
                // angles even though screen y grows downward.
                touchY = centerY - y;

                break;
            case MotionEvent.ACTION_MOVE:

                //Currently touched position relative to the centre
                int currentX = x - centerX;
                int currentY = centerY - y;

                //Angle between first touch and current touch is calculated.
                double angleF = Math.toDegrees(Math.atan2(touchY, touchX));
                double ang = Math.toDegrees(Math.atan2(currentY, currentX));

                // Subtracting the current angle from the first one makes clockwise finger motion
                // on screen give a positive delta, which matches the clockwise direction of
                // View.setRotation. The int cast drops fractional degrees.
                float angledelt = (int) (angleF - ang);

                // Example: a first touch at 10 degrees and a current touch at 350 degrees give
                // -340, which is raised to 20, a 20-degree clockwise turn.
                if (angledelt < 0) {
                    angledelt += 360;
                }

                container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The modulo keeps the stored rotation below 360.
                float finalA = (startA + angledelt) % 360f;
                rotateTo(finalA);
        }

        container.invalidate();
        return true;
    }

    private void onCloseClick(View v) {
        // This only reports the request, and detaching the view is left to the listener.
        if (frozen) return;
        if (listener != null) {
            listener.onRemove(container);
        }
    }

    private void onFlipClick(View v) {
        flipHorizontally();
    }

    public void hideControls() {
        closeBtn.setVisibility(View.INVISIBLE);
        rotateBtn.setVisibility(View.INVISIBLE);
        scaleBtn.setVisibility(View.INVISIBLE);
        flipBtn.setVisibility(View.INVISIBLE);
        border.setVisibility(View.INVISIBLE);
    }

    public void showControls() {
        closeBtn.setVisibility(View.VISIBLE);
        rotateBtn.setVisibility(View.VISIBLE);
        scaleBtn.setVisibility(View.VISIBLE);
        flipBtn.setVisibility(View.VISIBLE);
        border.setVisibility(View.VISIBLE);
    }

    public void flipHorizontally() {
        // Only the image is mirrored, not the handles, by toggling a 180-degree Y rotation. The
        // item's flag toggles alongside it, so a saved and restored item keeps the same
        // orientation.
        stickerIv.setRotationY(stickerIv.getRotationY() == 180f ? 0 : 180f);
        item.toggleFlagged();
    }

    /**
     * The view and the item get the same angle, so the saved rotation matches what is shown.
     */
    public void rotateTo(float a) {
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        container.setRotation(a);
        container.invalidate();
        item.setRotation(a);
    }

    /**
     * Binds the item and restores its state. Saved layout params are reused when present.
     * Otherwise the item's left, top, width and height are converted through displayHelper and
     * padded by 12 dp on each side to make room for the handles.
     */
    public void setItem(ItemFactory.ImageItem item, Bitmap b, String type, String emoji) {
        this.item = item;

        if (item.getLayoutParams() != null) {
            setParams(item.getLayoutParams());
        } else {
            float p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getResources().getDisplayMetrics());

            float left = item.getLeft();
            float top = item.getTop();
            float width = item.getWidth();
            float height = item.getHeight();

            left = displayHelper.percentOfWidth(left);
            top = displayHelper.percentOfHeight(top);
            width = displayHelper.percentOfWidth(width);
            height = displayHelper.percentOfHeight(height);

            // Example: a converted width of 300 px with p at 36 px gives a view 372 px wide,
            // placed 36 px left of the converted left edge.
            applyLayout((int) (2 * p + width), (int) (2 * p + height),
                    (int) (left - p), (int) (top - p), p);
        }

        if (type.equalsIgnoreCase(ClipArtConstants.ItemType.IMAGE)) {
            stickerIv.setVisibility(View.VISIBLE);
            emojiTv.setVisibility(View.GONE);
            setImageNew(b);
        } else if (type.equalsIgnoreCase(ClipArtConstants.ItemType.EMOJI)) {
            stickerIv.setVisibility(View.GONE);
            emojiTv.setVisibility(View.VISIBLE);
            setEmoji(emoji);
        }

        rotateTo(item.getRotation());

        // Flipping toggles the flag, so it is cleared first. The net result is a mirrored image
        // with the flag still set.
        if (item.isFlagged()) {
            item.toggleFlagged();
            flipHorizontally();
        }
    }

    public void setColor(int color) {
        stickerIv.getDrawable().setColorFilter(null);
        // The matrix averages R, G and B into a grey level and adds the chosen colour's channels
        // as offsets, leaving alpha unchanged. Example: a black pixel tinted with pure red becomes
        // red 255, green 0 and blue 0, while light pixels saturate toward white.
        float[] mat =
                new float[]{.33f, .33f, .33f, 0, Color.red(color), .33f, .33f, .33f, 0,
                        Color.green(color), .33f, .33f, .33f, 0, Color.blue(color), 0, 0, 0, 1, 0};

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(mat);
        stickerIv.getDrawable().setColorFilter(colorFilter);
        stickerIv.setTag(color);
        container.performLongClick();
        item.setType(displayHelper.formatColor(color));

    }

    public void setColor(String s) {
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise.
        setColor(Color.parseColor(s));
    }

    public void setFreeze(boolean freeze) {
        frozen = freeze;
    }

    private void setEmoji(String emoji) {
        // A null or empty emoji falls back to the loading placeholder image and locks the item.
        if (emoji != null && !emoji.equalsIgnoreCase("")) {
            emojiTv.setText(emoji);
            item.setAlpha(-1);
        } else {
            item.setLocked(true);
            stickerIv.setImageResource(R.drawable.bbpic_loading);
            stickerIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Prefers the bitmap already stored in the item. Only when none is stored is the supplied
     * bitmap loaded through Glide, and the result is then saved into the item so the next restore
     * takes the first branch.
     */
    private void setImageNew(Bitmap b) {
        try {
            if (context != null) {
                Bitmap stored = item.getBitmap(context);
                if (stored != null) {
                    stickerIv.setScaleType(ImageView.ScaleType.FIT_XY);
                    fitBitmapDelayed(stored);
                } else {
                    Glide.with(context).asBitmap()
                            .load(b)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onLoadStarted(@Nullable Drawable placeholder) {
                                    super.onLoadStarted(placeholder);
                                }

                                @Override
                                public void onDestroy() {
                                }

                                @Override
                                public void onStop() {

                                }

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource,
                                                            @Nullable Transition<? super Bitmap> transition) {
                                    fitBitmapDelayed(resource);
                                    stickerIv.setScaleType(ImageView.ScaleType.FIT_XY);
                                    item.setBitmap(context, resource);
                                    item.setAlpha(-1);
                                }
                            });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    public void setImage(Bitmap b) {
        // The bitmap is stored in the item first, and the frame is refitted after the layout
        // delay.
        item.setBitmap(context, b);
        fitBitmapDelayed(b);
        container.performLongClick();
    }

    /**
     * Builds fresh params with a fixed size and margins, and sets the right and bottom margins to
     * minus the handle padding.
     */
    private void applyLayout(int w, int h, int left, int top, float p) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = w;
        params.height = h;
        params.leftMargin = left;
        params.topMargin = top;
        params.bottomMargin = params.rightMargin = (int) -p;
        container.setLayoutParams(params);
        container.invalidate();
        item.setLayoutParams(params);
    }

    private void setParams(RelativeLayout.LayoutParams params) {
        container.setLayoutParams(params);
        container.invalidate();
        item.setLayoutParams(params);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        stickerIv.setScaleType(scaleType);
    }

    public void setOnClipArtListner( ClipArtListener l) {
        this.listener = l;
    }
}
