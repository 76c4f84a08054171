/*
 * Lists typefaces as rows that all show the same sample string, each drawn in its own row's font.
 * Tapping a row looks up the font at the holder's current binding position and hands it to the
 * listener set through setOnFontClickListener. Without a listener, taps do nothing.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.R;

import java.util.List;

public class TypefaceAdapter extends RecyclerView.Adapter<TypefaceAdapter.TypefaceViewHolder> {
    private final Context context;
    private final List<Typeface> fonts;
    private TypefaceAdapter.OnFontClickListener listener;

    /**
     * An inner, non-static class, so the click handler can reach the adapter's listener and font
     * list.
     */
    class TypefaceViewHolder extends RecyclerView.ViewHolder {
        TextView fontText;

        TypefaceViewHolder(View view) {
            super(view);
            this.fontText = view.findViewById(R.id.tv_font);
            // Attached once when the holder is created rather than on each bind. Recycled holders
            // keep this handler and resolve the font only at tap time.
            view.setOnClickListener(TypefaceViewHolder.this::onItemClick);
        }

        private void onItemClick(View view) {
            if (TypefaceAdapter.this.listener != null) {
                // Reads the position at tap time instead of capturing it, so the lookup follows
                // whichever row the holder is bound to now.
                TypefaceAdapter.this.listener.onFontClick(TypefaceAdapter.this.fonts.get(getBindingAdapterPosition()));
            }
        }
    }

    public interface OnFontClickListener {
        void onFontClick(Typeface typeface);
    }

    public TypefaceAdapter(Context context, List<Typeface> list) {
        this.context = context;
        this.fonts = list;
    }

    @Override
    public void onBindViewHolder(TypefaceViewHolder typefaceViewHolder, int position) {
        Typeface typeface = this.fonts.get(position);
        // Every row shows the same string resource and only the typeface differs, so the fonts can
        // be compared side by side.
        typefaceViewHolder.fontText.setText(this.context.getResources().getString(R.string.abc));
        typefaceViewHolder.fontText.setTypeface(typeface);
    }

    @NonNull
    @Override
    public TypefaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new TypefaceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bbpitem_typeface_font, viewGroup, false));
    }

    public void setOnFontClickListener(TypefaceAdapter.OnFontClickListener onFontClickListener) {
        this.listener = onFontClickListener;
    }

    @Override
    public int getItemCount() {
        return this.fonts.size();
    }
}
