/*
 * An on-screen text sticker that can be dragged, resized, rotated, flipped and removed. It
 * inflates a layout holding the text and its control handles. Touches on the text move the sticker
 * by changing its margins, the zoom handle resizes it and the rotate handle turns it around its
 * centre. Each change is copied into the TextItem held in callback, so load must set that item
 * before any gesture or setter uses it. A TextArtListener hears about removal and about double
 * taps that ask for editing.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callavex.body.builder.photo.suit.editor.R;

import java.io.Serializable;

@SuppressLint("ViewConstructor")
public class TextArtView extends RelativeLayout implements Serializable {
    private static final long serialVersionUID = 1L;
    public ItemFactory.TextItem callback;
    public boolean controlsVisible = false;
    public LayoutInflater inflater;
    public AutoResizeTextView textView;
    /**
     * Size of the sticker when the zoom gesture began; each resize is added to this size, not to
     * the current one.
     */
    int frameWidth;
    int frameHeight;
    float rotationStart;
    float topMarginStart;
    float leftMarginStart;
    ImageView flipButton;
    Activity activity;
    ScreenScaler scaler;
    int[] screenSize;
    RelativeLayout root;
    /**
     * The meaning depends on the gesture. For a text drag it holds the raw touch minus the margin,
     * for zoom the raw down point, and for rotation the vector from the centre to the finger, with
     * y pointing up.
     */
    int touchOffsetX;
    int touchOffsetY;
    /**
     * Screen coordinates of the sticker centre, recorded when a rotate gesture starts.
     */
    int centerX;
    int centerY;
    RelativeLayout parentLayout;
    ImageView imageView;
    ImageView outRing;
    ImageView closeButton;
    ImageView rotateButton;
    ImageView zoomButton;
    private TextArtListener listener;


    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public TextArtView(Activity activity, ScreenScaler sc) {
        super(activity);
        this.activity = activity;
        this.scaler = sc;
        // Must run after activity is assigned; with a null activity getScreenSizeInPixels returns
        // {0, 0}, and the zoom bounds would then block every resize.
        screenSize = getScreenSizeInPixels();
        root = this;
        touchOffsetX = 0;
        touchOffsetY = 0;
        centerX = 0;
        centerY = 0;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bbptextart, this, true);
        // A view that has just been constructed is not yet attached, so this is null here; the
        // touch handlers read the parent again before they use it.
        parentLayout = (RelativeLayout) getParent();
        textView = findViewById(R.id.textviewart);
        textView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (callback != null) {
                    callback.setText(s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        textView.setText("ADD");
        textView.setGravity(Gravity.CENTER);
        textView.setEnableSizeCache(true);
        textView.setTextSize(1000.0f);
        textView.setMinTextSize(8.0f);
        closeButton = findViewById(R.id.close);
        rotateButton = findViewById(R.id.rotate);
        zoomButton = findViewById(R.id.zoom);
        flipButton = findViewById(R.id.flip);
        outRing = findViewById(R.id.outring);
        imageView = findViewById(R.id.ivimage);
        textView.setOnCreateContextMenuListener((menu, v, menuInfo) -> onCreateMenu(menu, v, menuInfo));
        textView.setOnTouchListener(new OnTouchListener() {
            // A single tap toggles the handles and the outline. A double tap hands the current
            // text, color and typeface to the listener for editing.
            final GestureDetector gestureDetector;

            {
                gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        if (controlsVisible) {
                            hideControls();
                            controlsVisible = false;
                        } else {
                            showControls();
                            controlsVisible = true;
                        }
                        return false;
                    }

                    public boolean onDoubleTap(MotionEvent e) {
                        if (listener != null) {
                            listener.onEdit(root, textView.getText().toString(), textView.getCurrentTextColor(), textView.getTypeface());
                        }
                        return false;
                    }
                });
            }

            public boolean onTouch(View view, MotionEvent event) {
                LayoutParams layoutParams = (LayoutParams) root.getLayoutParams();
                root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                int offset;
                // While the text is selected, returning false lets the text view handle the touch
                // itself, so no drag happens. hideControls clears the selection.
                if (textView.isSelected()) {
                    return false;
                }
                try {
                    // Multi-pointer events map to their base action.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    // The offset keeps the grab point under the finger. With leftMargin 100 and a
                    // down at rawX 150, the offset is 50; a move to 200 then gives leftMargin 150.
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                        root.performClick();
                        root.bringToFront();
                        parentLayout = (RelativeLayout) getParent();
                        closeButton.setVisibility(View.VISIBLE);
                        rotateButton.setVisibility(View.VISIBLE);
                        zoomButton.setVisibility(View.VISIBLE);
                        flipButton.setVisibility(View.VISIBLE);
                        outRing.setVisibility(View.VISIBLE);
                        touchOffsetX = (int) (event.getRawX() - (float) layoutParams.leftMargin);
                        touchOffsetY = (int) (event.getRawY() - (float) layoutParams.topMargin);
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        int X = (int) event.getRawX();
                        int Y = (int) event.getRawY();
                        offset = X - touchOffsetX;
                        int toffset = Y - touchOffsetY;
                        // A new margin is taken only if at least half of the sticker stays inside
                        // the parent. For a width of 200 in a 1080 wide parent, leftMargin must
                        // lie between -100 and 980, both excluded.
                        if (offset > -(root.getWidth() / 2)) {
                            if (offset < parentLayout.getWidth() - (root.getWidth() / 2)) {
                                layoutParams.leftMargin = X - touchOffsetX;
                            }
                        }
                        if (toffset > -(root.getHeight() / 2)) {
                            if (toffset < parentLayout.getHeight() - (root.getHeight() / 2)) {
                                layoutParams.topMargin = Y - touchOffsetY;
                            }
                        }
                        // Large negative right and bottom margins let the sticker reach past the
                        // parent's right and bottom edges without being squeezed.
                        layoutParams.rightMargin = -1000;
                        layoutParams.bottomMargin = -1000;
                        root.setLayoutParams(layoutParams);
                        callback.setLayoutParams(layoutParams);
                    }
                } catch (Exception ignored) {
                }
                root.invalidate();
                // Every event also goes to the gesture detector, whose result becomes the return
                // value.
                return gestureDetector.onTouchEvent(event);
            }
        });
        TextArtView textArtView = this;
        zoomButton.setOnTouchListener((view, motionEvent) -> textArtView.onZoomTouch(view, motionEvent));
        rotateButton.setOnTouchListener((view, motionEvent) -> textArtView.onRotateTouch(view, motionEvent));
        closeButton.setOnClickListener(view -> textArtView.onCloseClick(view));
        flipButton.setOnClickListener(view -> textArtView.onFlipClick(view));
        hideControls();
    }

    private static void onCreateMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    /**
     * The action is compared unmasked, so only single-pointer down, up and move events are
     * handled. Resizing keeps the centre in place by moving the margins back by as much as the
     * size grows on each side.
     */
    private boolean onZoomTouch(View view, MotionEvent event) {
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        LayoutParams layoutParams = (LayoutParams) root.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                touchOffsetX = X;
                touchOffsetY = Y;
                frameWidth = root.getWidth();
                frameHeight = root.getHeight();
                int[] location = new int[2];
                root.getLocationOnScreen(location);
                leftMarginStart = layoutParams.leftMargin;
                topMarginStart = layoutParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics());
                LayoutParams params = (LayoutParams) textView.getLayoutParams();
                params.setMargins(pad, pad, pad, pad);
                textView.setLayoutParams(params);
                float angle = (float) Math.toDegrees(Math.atan2(Y - touchOffsetY, X - touchOffsetX));
                if (angle < 0) {
                    angle += 360;
                }
                int newW = X - touchOffsetX;
                int newH = Y - touchOffsetY;
                // Both projections use the length of the drag itself.
                double dragLength = Math.sqrt(newW * newW + newH * newH);
                // Projects the drag onto the sticker's own rotated axes. At rotation 0, a 50px
                // drag to the right gives newW 50 and newH 0; at rotation 90, the same drag gives
                // newW about 0 and newH about -50.
                newW = (int) (dragLength * Math.cos(Math.toRadians(angle - root.getRotation())));
                newH = (int) (dragLength * Math.sin(Math.toRadians(angle - root.getRotation())));
                // The size grows on both sides. With frameWidth 300 and newW 50, the width becomes
                // 400 and leftMargin moves 50 to the left of its starting value.
                int width = (newW * 2) + frameWidth;
                int height = (newH * 2) + frameHeight;
                // Growing is always allowed, but shrinking is refused once the text size falls
                // below 8. The new size must also lie strictly between one fifth of the screen
                // width and the full screen width; height is checked against the same width-based
                // range.
                if (layoutParams.width <= width || !(textView.getTextSize() < 8.0f)) {
                    if (width > screenSize[0] / 5 && width < screenSize[0]) {
                        layoutParams.width = width;
                        layoutParams.leftMargin = (int) (leftMarginStart - newW);
                    }
                }
                if (layoutParams.height <= height || !(textView.getTextSize() < 8.0f)) {
                    if (height > screenSize[0] / 5 && height < screenSize[0]) {
                        layoutParams.height = height;
                        layoutParams.topMargin = (int) (topMarginStart - newH);
                    }
                }
                root.setLayoutParams(layoutParams);
                callback.setLayoutParams(layoutParams);
                break;
        }
        root.invalidate();
        return true;
    }

    /**
     * Rotates the sticker by the angle the finger sweeps around its centre, added to the rotation
     * it had when the gesture began.
     */
    private boolean onRotateTouch(View view, MotionEvent event) {
        LayoutParams layoutParams = (LayoutParams) root.getLayoutParams();
        float newRotation;
        int angle;
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                parentLayout = (RelativeLayout) this.getParent();
                int[] location = new int[2];
                parentLayout.getLocationOnScreen(location);
                rotationStart = root.getRotation();
                // The centre in screen coordinates is the parent's screen position plus the margin
                // plus half of the sticker's size.
                centerX = layoutParams.leftMargin + (this.getWidth() / 2) + location[0];
                centerY = layoutParams.topMargin + (this.getHeight() / 2) + location[1];
                touchOffsetX = X - centerX;
                touchOffsetY = centerY - Y;
                break;
            case MotionEvent.ACTION_MOVE:
                int newX = X - centerX;
                int newY = centerY - Y;
                // The y axis points up, so the start angle minus the current angle is a clockwise
                // sweep, the same direction as View rotation. A finger moving from right of the
                // centre (0°) to below it (-90°) gives 0 - (-90) = 90. The result is truncated to
                // whole degrees.
                angle = (int) (
                        Math.toDegrees(Math.atan2(touchOffsetY, touchOffsetX)) - Math.toDegrees(
                                Math.atan2(newY, newX)));
                if (angle < 0) {
                    angle += 360;
                }
                // Negative sweeps are moved into 0–359 first, and the sum is wrapped again, so 300
                // + 100 becomes 40.
                newRotation = (angle + rotationStart) % 360;
                root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                applyRotation(newRotation);
                break;
        }
        root.invalidate();
        return true;
    }

    /**
     * The listener is told before the sticker is taken out of its parent.
     */
    private void onCloseClick(View view) {
        if (listener != null) {
            listener.onRemove(root);
        }
        parentLayout = (RelativeLayout) getParent();
        parentLayout.removeView(root);
    }

    private void onFlipClick(View view) {
        flip();
    }

    /**
     * Used when no saved layout exists. It builds new params whose right and bottom margins are
     * minus the padding, so the enlarged frame is not squeezed at the parent's edges.
     */
    private void applyLayout(int newWidth, int newHeight, int newLeftMargin, int newTopMargin, float pad) {
        LayoutParams layoutParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        layoutParams.leftMargin = newLeftMargin;
        layoutParams.topMargin = newTopMargin;
        layoutParams.bottomMargin = layoutParams.rightMargin = (int) (-pad);
        root.setLayoutParams(layoutParams);
        root.invalidate();
        callback.setLayoutParams(layoutParams);
    }

    private void setFont(Typeface font) {
        textView.setTypeface(font);
        textView.adjustTextSize();
    }

    private void setParams(LayoutParams layoutParams) {
        root.setLayoutParams(layoutParams);
        root.invalidate();
        callback.setLayoutParams(layoutParams);
    }

    /**
     * Besides hiding the handles, this makes the text unselected, unfocusable and unclickable, so
     * a touch on the text drags it instead of starting an edit.
     */
    public void hideControls() {
        closeButton.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        zoomButton.setVisibility(View.INVISIBLE);
        outRing.setVisibility(View.INVISIBLE);
        flipButton.setVisibility(View.INVISIBLE);
        textView.setCursorVisible(false);
        textView.setSelected(false);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setClickable(false);
        textView.adjustTextSize();
        textView.invalidate();
    }

    /**
     * Overrides View.getAlpha, so the sticker reports the alpha of its text, not its own.
     */
    public float getAlpha() {
        return textView.getAlpha();
    }

    public TextPaint getPaint() {
        return textView.getPaint();
    }

    /**
     * Returns {width, height} in pixels, or {0, 0} when there is no activity.
     */
    public int[] getScreenSizeInPixels() {
        int width = 0;
        int height = 0;
        if (activity != null) {
            height = activity.getResources().getDisplayMetrics().heightPixels;
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }
        return new int[]{width, height};
    }

    public int getTextGravity() {
        return textView.getGravity();
    }

    public void showControls() {
        closeButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);
        zoomButton.setVisibility(View.VISIBLE);
        flipButton.setVisibility(View.VISIBLE);
        outRing.setVisibility(View.VISIBLE);
    }

    public void applyRotation(float rotation) {
        root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        root.setRotation(rotation);
        root.invalidate();
        callback.setRotation(rotation);
    }

    /**
     * Mirrors the text around the Y axis. 180 goes back to 0 and any other value goes to 180, and
     * callback's flipped flag is toggled each time.
     */
    public void flip() {
        textView.setRotationY((textView.getRotationY() == 180.0f) ? 0.0f : 180.0f);
        callback.toggleFlipped();
    }

    /**
     * Effect 2 keeps the current color and typeface. callback receives the text both here and
     * through the text watcher.
     */
    public void applyText(String string, int color, Typeface font, int effect) {
        if (effect != 2) {
            textView.setTextColor(color);
            textView.setTypeface(font);
        }
        textView.setText(string);
        callback.setText(string);
    }

    /**
     * Sets callback first, and every later step writes to it. A saved layout is reused as is;
     * otherwise the item's padding and size fields are read as percentages of the scaler's output
     * size.
     */
    public void load(ItemFactory.TextItem text, String string, int color, Typeface font, int effect) {
        callback = text;
        if (text.getLayoutParams() != null) {
            // Set our parameters
            setParams(text.getLayoutParams());
        } else {
            float pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics());
            float frameX = text.getPaddingLeft();
            float frameY = text.getPaddingTop();
            float frameW = text.getWidth();
            float frameH = text.getHeight();
            float freshFX = scaler.percentOfWidth(frameX);
            float freshFY = scaler.percentOfHeight(frameY);
            float freshFW = scaler.percentOfWidth(frameW);
            float freshFH = scaler.percentOfHeight(frameH);
            // Each side gains the 12dp pad. With outputWidth 720, left 10% and density 2 (pad 24),
            // leftMargin is 72 - 24 = 48; a width of 50% gives 360 + 48 = 408.
            applyLayout((int) (freshFW + (2f * pad)), (int) (freshFH + (2f * pad)), (int) (freshFX - pad),
                    (int) (freshFY - pad), pad);
        }
        applyRotation(text.getRotation());
        applyText(string, color, font, effect);
        String fontFamily = text.getFontFamily();
        if (fontFamily != null && !fontFamily.isEmpty()) {
            try {
                setFontFromAssets(fontFamily);
            } catch (Exception e) {
            }
        }
        // The flag is toggled first because flip toggles it again. The item therefore ends up
        // flagged, and the view ends up mirrored.
        if (text.isFlipped()) {
            text.toggleFlipped();
            this.flip();
        }
        float dx = text.getOffsetX();
        float dy = text.getOffsetY();
        float sharpness = text.getShadowRadius();
        String shadowColor = text.getShadowColor();
        // A shadow is applied only when both offsets and the radius are non-zero and a color
        // string is present; Color.parseColor reads that string.
        if (dx != 0.0f && dy != 0.0f && sharpness != 0.0f && !shadowColor.isEmpty()) {
            textView.setShadowLayer(sharpness, dx, dy, Color.parseColor(shadowColor));
        }
    }

    public void setBackColor(int color) {
        imageView.setBackgroundColor(color);
    }

    /**
     * Loads the typeface from the assets folder "Font/" and records its name on callback; inside
     * load any failure is ignored.
     */
    public void setFontFromAssets(String name) {
        setFont(Typeface.createFromAsset(activity.getAssets(), "Font/" + name));
        callback.setFontFamily(name);
    }

    public void setOnTextArtListener(TextArtListener listener) {
        this.listener = listener;
    }

    /**
     * The view takes alpha in the range 0–1, while callback stores 0–255. For example, 0.5 becomes
     * Math.round(127.5) = 128.
     */
    public void setTextAlpha(float alpha) {
        textView.setAlpha(alpha);
        callback.setAlpha(Math.round(alpha * 255));
    }

    /**
     * Reads the value as a percent, so 50 becomes 0.5 and is stored on callback as 128.
     */
    public void setTextAlpha(int alpha) {
        setTextAlpha((float) alpha / 100.0f);
    }

    /**
     * Does nothing until a scaler was passed to the constructor; the color goes only to the text
     * view.
     */
    public void setTextColor(int color) {
        if (scaler == null) return;
        try {
            textView.setTextColor(color);
            textView.adjustTextSize();
            textView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextColor(String color) {
        if (color == null) return;
        setTextColor(Color.parseColor(color));
    }

    public void setTextGrevity(int grevity) {
        textView.setGravity(grevity);
        callback.setGravity(grevity);
    }

    /**
     * onRemove fires just before the sticker leaves its parent, and onEdit fires on a double tap
     * on the text.
     */
    public interface TextArtListener {
        void onRemove(View view);

        void onEdit(View view, String string, int color, Typeface font);
    }
}
