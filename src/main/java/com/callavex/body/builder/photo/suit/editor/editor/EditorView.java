/*
 * Builds a RelativeLayout whose single child is an ImageView sized to match the layout and
 * centered in it. The layout can load that image from the photo_src XML attribute. getSource hands
 * the ImageView out. EditorViewManager.Builder uses this view both as the container for stickers
 * and, through getSource, as the image they sit on.
 */
package com.callavex.body.builder.photo.suit.editor.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.callavex.body.builder.photo.suit.editor.R;

/**
 * Layout that holds the {@link android.widget.ImageView} showing the source image.
 */
public class EditorView extends RelativeLayout {

    private ImageView imageView;

    /**
     * The only constructor takes an AttributeSet, so the view is meant to be inflated from XML,
     * where photo_src can be given.
     */
    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @SuppressLint("Recycle")
    private void init(@Nullable AttributeSet attrs) {
        imageView = new ImageView(this.getContext());
        // Gives the child an id so that RelativeLayout rules such as ALIGN_TOP and ALIGN_BOTTOM
        // can refer to it; a view without an id can't be named as an anchor.
        imageView.setId(1);
        imageView.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The image fills the layout and stays centered; because setAdjustViewBounds is on, the
        // ImageView may resize itself to keep the drawable's aspect ratio.
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EditorView);
            // With no photo_src, the image starts empty.
            final Drawable drawable = typedArray.getDrawable(R.styleable.EditorView_photo_src);
            if (drawable != null)
                imageView.setImageDrawable(drawable);
        }


        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        overlayParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        overlayParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());

        // The ImageView is added before any sticker, so stickers that EditorViewManager adds later
        // are drawn on top of it.
        this.addView(imageView, imageParams);

    }



    /**
     * Each call switches the image to FIT_XY, which stretches it to the view's bounds without
     * keeping its aspect ratio; building an EditorViewManager calls this, so the change takes
     * effect from then on.
     */
    public ImageView getSource() {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }


}
