/*
 * Manages stickers placed over the editor's image, taking as its container the EditorView given to
 * the Builder. createView inflates a layout for an ItemType and wires its close button to
 * removeActiveView. addEmojiWithTypeface then sets the emoji text, attaches a new
 * StickerTouchListener and a tap handler, and hands the view to addViewToContainer, which centers
 * it and records it in activeViews. Closing a sticker moves it from activeViews to removedViews,
 * and the optional EditorActionListener hears each add and removal with the new count. Call
 * setListener before adding stickers, because each StickerTouchListener keeps the listener it had
 * when it was created.
 */
package com.callavex.body.builder.photo.suit.editor.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.callavex.body.builder.photo.suit.editor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the views added on top of the editor's source image.
 */
public class EditorViewManager {

    private final Context context;
    private final RelativeLayout container;
    private final ImageView source;
    private final View parentView;
    /**
     * Taken from the Builder, true unless setRestrictBounds changed it, and passed unchanged to
     * every StickerTouchListener.
     */
    private final boolean restrictBounds;
    private final LayoutInflater inflater;
    private final Typeface textTypeface;
    private final Typeface emojiTypeface;
    private EditorActionListener listener;
    /**
     * Views currently shown in the container that came through addViewToContainer; its size is the
     * count reported to the listener.
     */
    public List<View> activeViews;
    /**
     * Views taken off by a close click; removeAllViews empties it.
     */
    ArrayList<Object> removedViews;
    /**
     * Collects every emoji view created by addEmojiWithTypeface. Entries are not dropped when a
     * sticker is closed or removeAllViews runs, so it can hold views that are no longer in the
     * container.
     */
    private final ArrayList<View> allViews = new ArrayList<>();

    private EditorViewManager(EditorViewManager.Builder builder) {
        context = builder.context;
        container = builder.container;
        source = builder.source;
        // Builder.rootView is a public field with no default, so it is null unless the caller
        // assigns it before build(), and each StickerTouchListener then receives that null.
        parentView = builder.rootView;
        restrictBounds = builder.restrictBounds;
        textTypeface = builder.textTypeface;
        emojiTypeface = builder.emojiTypeface;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activeViews = new ArrayList<>();
        removedViews = new ArrayList<>();
    }

    private void onClear() {

    }

    @NonNull
    private StickerTouchListener createSticker() {
        return new StickerTouchListener(context, parentView, container, source, restrictBounds, listener);
    }


    /**
     * The second argument is the close button that was clicked; only the sticker's root view, the
     * first argument, is removed.
     */
    private void onCloseClicked(View view,View v) {
       removeActiveView(view);
    }

    private void removeActiveView(View view) {
        // Only views still in activeViews are removed, so a second click on the same close button,
        // or a view added through attachView, does nothing here.
        if (activeViews.size() > 0 && activeViews.contains(view)) {
            container.removeView(view);
            activeViews.remove(view);
            removedViews.add(view);
            // Reports the count after removal: with three stickers shown, closing one sends 2.
            if(listener!=null)
                listener.onLayerChanged(activeViews.size());

        }
    }

    public void addEmojiWithTypeface(Typeface emoji_typeface, String emojiName) {
        final ItemType type = ItemType.EMOJI;
        View convertedView = createView(type);
        final TextView tvEmoji = convertedView.findViewById(R.id.tv_emoji);
        final FrameLayout borderLayout = convertedView.findViewById(R.id.fl_border);
        final ImageView closeButton = convertedView.findViewById(R.id.iv_close);
        // A null typeface, as addEmoji passes, keeps whatever createView already set, which is the
        // Builder's emojiTypeface or the default font.
        if (emoji_typeface != null) {
            tvEmoji.setTypeface(emoji_typeface);
        }
        // Text size in sp, the unit TextView.setTextSize(float) uses.
        tvEmoji.setTextSize(56);
        tvEmoji.setText(emojiName);
        final StickerTouchListener stickerManager = createSticker();


        stickerManager.setGestureListener(new StickerTouchListener.GestureListener() {
            @Override
            public void onClick() {
                // The border's tag holds the selection state, and a missing tag counts as
                // unselected. The first tap shows the gray border and close button and stores
                // true, and the next tap hides both and stores false.
                boolean isTextSelected = (borderLayout.getTag() != null && (boolean) borderLayout.getTag());

                borderLayout.setBackgroundResource(isTextSelected ? 0 : R.drawable.bbprounded_border_gray);
                closeButton.setVisibility(isTextSelected ? View.GONE : View.VISIBLE);
                borderLayout.setTag(!isTextSelected);
            }

            @Override
            public void onLongClick() {

            }
        });
        allViews.add(convertedView);
        // The touch listener sits on the whole inflated root, so dragging anywhere on the sticker
        // moves it.
        convertedView.setOnTouchListener(stickerManager);
        addViewToContainer(convertedView, type);
    }

    public void addEmoji(String emojiName) {
        addEmojiWithTypeface(null, emojiName);
    }

    public void addViewToContainer(View convertedView, ItemType itemType) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is the value of RelativeLayout.TRUE, so every new sticker starts centered in the
        // container.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        container.addView(convertedView, params);
        activeViews.add(convertedView);
        if (listener != null) {
            listener.onItemAdded(itemType, activeViews.size());
        }
    }

    /**
     * Adds the view with default layout params and leaves activeViews unchanged. The count sent to
     * the listener therefore leaves this view out, and neither removeActiveView nor removeAllViews
     * takes it off.
     */
    public void attachView(View view, ItemType itemType) {
        container.addView(view);
        if (listener != null) {
            listener.onItemAdded(itemType, activeViews.size());
        }
    }

    /**
     * Removes only views listed in activeViews and then clears both lists without telling the
     * listener; views added through attachView and the entries in allViews stay.
     */
    public void removeAllViews() {
        for (int i = 0; i < activeViews.size(); i++) {
            View view = activeViews.get(i);
            container.removeView(view);
        }
        activeViews.clear();
        removedViews.clear();
        onClear();
    }

    public ArrayList<View> getAllViews() {
        return allViews;
    }

    /**
     * TEXT and EMOJI inflate the same layout. TEXT changes gravity and font only when a
     * textTypeface was given, while EMOJI always centers its text and uses a software layer. For
     * an ItemType other than these three cases, rootView stays null, no close button is wired, and
     * null is returned.
     */
    @SuppressLint("InflateParams")
    public View createView(ItemType itemType) {
        View rootView = null;
        switch (itemType) {
            case TEXT:
                rootView = inflater.inflate(R.layout.bbpemoji_text_layout, null);
                TextView txtText = rootView.findViewById(R.id.tv_emoji);
                if (txtText != null && textTypeface != null) {
                    txtText.setGravity(Gravity.CENTER);
                    if (textTypeface != null)
                        txtText.setTypeface(textTypeface);
                }
                break;
            case IMAGE:
                rootView = inflater.inflate(R.layout.bbpview_photo_editor_image, null);
                break;
            case EMOJI:
                rootView = inflater.inflate(R.layout.bbpemoji_text_layout, null);
                TextView txtEmoji = rootView.findViewById(R.id.tv_emoji);
                if (txtEmoji != null) {
                    if (emojiTypeface != null) {
                        txtEmoji.setTypeface(emojiTypeface);
                    }

                    txtEmoji.setGravity(Gravity.CENTER);
                    txtEmoji.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                break;
        }
        if (rootView != null) {
            final View finalRootView = rootView;
            ImageView imgClose = rootView.findViewById(R.id.iv_close);

            if (imgClose != null) {
                // Captures the root view rather than the button, so a click removes the whole
                // sticker.
                imgClose.setOnClickListener((view) -> onCloseClicked(finalRootView,view));
            }
        }
        return rootView;
    }

    public void setListener(@NonNull EditorActionListener addOrRemoveViewListener) {
        this.listener = addOrRemoveViewListener;
    }


    /**
     * The Context and EditorView are required, while textTypeface, emojiTypeface and rootView are
     * public fields to set before build(); restrictBounds defaults to true.
     */
    public static class Builder {

        private final Context context;
        private final RelativeLayout container;
        private final ImageView source;
        public Typeface textTypeface;
        public Typeface emojiTypeface;
        public View rootView;
        private boolean restrictBounds = true;

        public Builder(@NonNull Context context, @NonNull EditorView paintPhotoEditorView) {
            this.context = context;
            this.container = paintPhotoEditorView;
            // Calling getSource here also switches the image to FIT_XY as soon as the Builder is
            // created.
            this.source = paintPhotoEditorView.getSource();
        }

        public EditorViewManager build() {
            return new EditorViewManager(this);
        }

        public EditorViewManager.Builder setRestrictBounds(boolean restrictBounds) {
            this.restrictBounds = restrictBounds;
            return this;
        }

    }
}
