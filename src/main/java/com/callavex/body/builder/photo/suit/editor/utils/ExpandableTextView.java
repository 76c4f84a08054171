package com.callavex.body.builder.photo.suit.editor.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows a long text cut to a few lines, and all of it after a tap; another tap
 * folds it again.
 */
public class ExpandableTextView extends AppCompatTextView {
    static final int COLLAPSED_LINES = 3;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapse();
        setOnClickListener(v -> toggle());
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void toggle() {
        if (expanded) {
            collapse();
        } else {
            expanded = true;
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }
    }

    private void collapse() {
        expanded = false;
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
