package com.callavex.body.builder.photo.suit.editor.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView that shrinks its text, from the size set down to the minimum size, until it fits its
 * box.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private float maxTextSize;
    private float minTextSize = 8f;
    private boolean sizeCacheEnabled = true;
    private final Map<String, Float> sizeCache = new HashMap<>();

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        // TextView's own constructor may get here before this class's fields exist.
        if (sizeCache != null) {
            sizeCache.clear();
        }
        adjustTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        sizeCache.clear();
        adjustTextSize();
    }

    /**
     * With the cache on, the size found for a text and box is kept and used again.
     */
    public void setEnableSizeCache(boolean enabled) {
        sizeCacheEnabled = enabled;
        sizeCache.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            adjustTextSize();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize();
    }

    /**
     * Sets the largest size, between the minimum and the size set, at which the text fits inside
     * the padding; nothing changes before the view has a size.
     */
    public void adjustTextSize() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0 || maxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        String key = text + "|" + width + "|" + height + "|" + getTypeface();
        Float size = sizeCacheEnabled ? sizeCache.get(key) : null;
        if (size == null) {
            float low = Math.min(minTextSize, maxTextSize);
            float high = maxTextSize;
            while (high - low > 0.5f) {
                float mid = (low + high) / 2f;
                if (fits(text, mid, width, height)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            size = fits(text, high, width, height) ? high : low;
            if (sizeCacheEnabled) {
                sizeCache.put(key, size);
            }
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(String text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        if (layout.getHeight() > height) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        // A word wider than the box is broken inside it; that too means the size is too large.
        return text.isEmpty() || layout.getLineCount() <= Math.max(1, text.split("\\s+").length);
    }
}
