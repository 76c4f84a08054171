/*
 * Builds a text-entry dialog and shows it as soon as it is constructed, so create or
 * createWithText returns a dialog that is already on screen and setOnConfirm is chained onto that
 * result. Taps on a colour swatch or a font entry update the color and typeface fields and preview
 * the choice on the input. Done then reads those fields together with the typed text.
 */
package com.callavex.body.builder.photo.suit.editor.editor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.R;

import java.util.Arrays;
import java.util.List;

import app.adapter.TypefaceAdapter;

/**
 * Asks for a text, its colour and its font; Done hands the three to the confirm listener.
 */
public class TextInputDialog {
    /**
     * The swatch row is built from this array in its order: nine colours give nine square views.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.GRAY};
    /**
     * This list is handed to TypefaceAdapter, and a click on an entry there calls setTypeface with
     * that entry.
     */
    private static final List<Typeface> FONTS = Arrays.asList(Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
            Typeface.SERIF, Typeface.MONOSPACE, Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC),
            Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));

    private final Dialog dialog;
    private final EditText textInput;
    /**
     * color and typeface hold the current choice. They start at the constructor's values, change
     * on each swatch or font click, and confirm reads them.
     */
    private int color;
    private Typeface typeface;
    /**
     * This stays null until setOnConfirm is called. A Done tap before that only dismisses the
     * dialog.
     */
    private OnConfirmListener listener;

    public interface OnConfirmListener {
        void onConfirm(String text, int color, Typeface typeface);
    }

    private TextInputDialog(Activity activity, String text, int color, Typeface typeface) {
        this.color = color;
        this.typeface = typeface;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bbpdialog_text_input);
        textInput = dialog.findViewById(R.id.editTextInput);
        textInput.setText(text);
        textInput.setTextColor(color);
        textInput.setTypeface(typeface);

        LinearLayout colorRow = dialog.findViewById(R.id.linearColors);
        // Converts 36dp to pixels for each swatch. At density 3 this gives 108 px, with margins of
        // 108 / 6 = 18 px on each side.
        int size = (int) (36 * activity.getResources().getDisplayMetrics().density);
        for (int swatch : COLORS) {
            View view = new View(activity);
            view.setBackgroundColor(swatch);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 6, 0, size / 6, 0);
            // Each lambda captures its own swatch value, so every view sets the colour it
            // displays.
            view.setOnClickListener(v -> setColor(swatch));
            colorRow.addView(view, params);
        }

        RecyclerView fonts = dialog.findViewById(R.id.recyclerViewFonts);
        fonts.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        TypefaceAdapter adapter = new TypefaceAdapter(activity, FONTS);
        adapter.setOnFontClickListener(this::setTypeface);
        fonts.setAdapter(adapter);

        TextView done = dialog.findViewById(R.id.textViewDone);
        done.setOnClickListener(v -> confirm());
        dialog.show();
        // Once the dialog is shown, its window is widened to the full screen width while its
        // height follows the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Opens the dialog empty, in white and the default font.
     */
    public static TextInputDialog create(Activity activity) {
        return new TextInputDialog(activity, "", Color.WHITE, Typeface.DEFAULT);
    }

    /**
     * Opens the dialog on a text to edit, with its colour and font.
     */
    public static TextInputDialog createWithText(Activity activity, String text, int color, Typeface typeface) {
        return new TextInputDialog(activity, text, color, typeface);
    }

    /**
     * Returns this so the call can be chained onto create(...).
     */
    public TextInputDialog setOnConfirm(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    private void setColor(int color) {
        this.color = color;
        textInput.setTextColor(color);
    }

    private void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        textInput.setTypeface(typeface);
    }

    /**
     * Closes the dialog; a text that isn't blank goes to the listener.
     */
    private void confirm() {
        // The text is read before dismissing. The listener gets it untrimmed, while a blank entry
        // such as "  " closes the dialog without any callback.
        String text = textInput.getText().toString();
        dialog.dismiss();
        if (!text.trim().isEmpty() && listener != null) {
            listener.onConfirm(text, color, typeface);
        }
    }
}
