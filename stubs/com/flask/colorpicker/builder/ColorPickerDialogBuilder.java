/* Stand-in for the QuadFlask colour picker (not served by any registry here): a palette dialog; see README. */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

/**
 * A dialog of colour swatches: density hues in three shades, plus white, grey and black. A tapped
 * swatch becomes the selected colour, which the positive button hands on.
 */
public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final Context context;
    private int selectedColor = Color.WHITE;
    private int density = 10;
    private OnColorSelectedListener selectedListener;
    private View selectedSwatch;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        selectedColor = color;
        return this;
    }

    /**
     * The type is ignored, so every choice gives the same dialog, unlike the library, which uses
     * it to pick how its wheel is drawn.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    /** How many hues the palette holds. */
    public ColorPickerDialogBuilder density(int density) {
        this.density = Math.max(1, density);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener listener) {
        // allColors holds only the selected colour here, while the library passes the colours of
        // all its selection slots.
        builder.setPositiveButton(text, (dialog, which) -> listener.onClick(dialog, selectedColor, new Integer[]{selectedColor}));
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(density);
        int size = (int) (28 * context.getResources().getDisplayMetrics().density);
        float[] values = {1f, 0.75f, 0.5f};
        for (float value : values) {
            for (int i = 0; i < density; i++) {
                addSwatch(grid, Color.HSVToColor(new float[]{360f * i / density, 1f, value}), size);
            }
        }
        for (int i = 0; i < density; i++) {
            int grey = Math.round(255f * (density - 1 - i) / Math.max(1, density - 1));
            addSwatch(grid, Color.rgb(grey, grey, grey), size);
        }
        builder.setView(grid);
        return builder.create();
    }

    private void addSwatch(GridLayout grid, int color, int size) {
        View swatch = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(color == selectedColor ? size / 8 : 1, Color.DKGRAY);
        swatch.setBackground(shape);
        swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
        swatch.setOnClickListener(v -> select(v, shape, color, size));
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        grid.addView(swatch, params);
        if (color == selectedColor) {
            selectedSwatch = swatch;
        }
    }

    private void select(View swatch, GradientDrawable shape, int color, int size) {
        if (selectedSwatch != null && selectedSwatch.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) selectedSwatch.getBackground()).setStroke(1, Color.DKGRAY);
        }
        shape.setStroke(size / 8, Color.DKGRAY);
        selectedSwatch = swatch;
        selectedColor = color;
        if (selectedListener != null) {
            selectedListener.onColorSelected(color);
        }
    }
}
