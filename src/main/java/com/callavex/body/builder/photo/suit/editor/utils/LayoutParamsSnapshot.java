/*
 * Serializable copy of a RelativeLayout.LayoutParams' width, height and four margins, so a view's
 * placement can be saved with its item and rebuilt. fromLayoutParams copies the values in, and
 * toLayoutParams builds a new params object from them. Alignment rules and other params fields are
 * not kept.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import android.widget.RelativeLayout;

import java.io.Serializable;

public class LayoutParamsSnapshot implements Serializable {
    private int width;
    private int height;
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;
    private static final long serialVersionUID = 1L;

    RelativeLayout.LayoutParams toLayoutParams() {
        // Each call returns a new object. Saved width and height can also be MATCH_PARENT or
        // WRAP_CONTENT constants.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(this.width, this.height);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    void fromLayoutParams(RelativeLayout.LayoutParams params) {
        this.width = params.width;
        this.height = params.height;
        this.leftMargin = params.leftMargin;
        this.topMargin = params.topMargin;
        this.rightMargin = params.rightMargin;
        this.bottomMargin = params.bottomMargin;
    }
}
