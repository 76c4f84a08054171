/*
 * Shows a bottom-sheet picker with a sticker tab and an emoji tab in a ViewPager. The sticker tab
 * lists drawable ids from helper.getResourceIdList("emoji_") and loads them with Glide. The emoji
 * tab turns hex strings from a string array into characters. Tapping an item sends it to the
 * matching listener and dismisses the sheet, while cancelling or dragging the sheet to hidden
 * calls the dismiss listener. The listeners are static fields filled by instance setters, so every
 * instance shares them and they must be set before the sheet is used. setupDialog builds the view
 * and creates helper before the pager, and the sticker page relies on helper.
 */
package app.post;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpbottomsheet.BbpViewPagerBottomSheetBehavior;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.sheet.EditorBottomSheetDialogFragment;
import app.sheet.ViewPagerSheetLinker;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import listeners.ActionListener;
import listeners.LevelListener;
import listeners.StringCallback;

public class EmojiStickerDialog extends EditorBottomSheetDialogFragment {

    /**
     * Static, so the last value set through any instance is the one every instance uses.
     */
    private static StringCallback emojiListener;
    private static LevelListener stickerListener;
    private static ActionListener dismissListener;
    /**
     * Filled the first time the sticker page is built and kept when that page is built again.
     */
    private ArrayList<Integer> stickerIds = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AppUtils helper;

    /**
     * Drops the first two characters and parses the rest as a base-16 code point. For example,
     * "AB263A" gives "263A", which is 9786. A string that is too short, that does not parse, or
     * that is an invalid code point gives an empty string.
     */
    private static String hexToEmoji(String hex) {
        String emoji = "";
        try {
            int codePoint = Integer.parseInt(hex.substring(2), 16);
            emoji = codePointToString(codePoint);
        } catch (OutOfMemoryError | Exception ignored) {
        }
        return emoji;
    }

    private static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    /**
     * Keeps one entry per array item, in order, so adapter positions match the array. A failed
     * item is added as an empty string.
     */
    private static ArrayList<String> loadEmojiList(Context context) {
        ArrayList<String> emojis = new ArrayList<>();
        try {
            for (String hex : context.getResources().getStringArray(R.array.emoji_item)) {
                emojis.add(hexToEmoji(hex));
            }
        } catch (ConcurrentModificationException ignored) {
        }
        return emojis;
    }


    /**
     * Loads ids only while the list is empty. If the lookup still yields nothing, no adapter is
     * set and the grid stays empty.
     */
    private void setupStickers(RecyclerView recyclerView) {
        if (stickerIds != null && stickerIds.size() <= 0) {
            stickerIds = helper.getResourceIdList("emoji_");
        }
        if (stickerIds != null && stickerIds.size() > 0) {
            recyclerView.setAdapter(new StickerAdapter());
        }
    }

    private void setupPager() {
        // With two pages and a limit of 1, both pages stay built once created.
        viewPager.setOffscreenPageLimit(1);

        viewPager.setAdapter(new TabPagerAdapter());
        tabLayout.setupWithViewPager(viewPager);
        ViewPagerSheetLinker.attachTo(viewPager);
    }

    public void setDismissListener(ActionListener dismissListener) {
        EmojiStickerDialog.dismissListener = dismissListener;
    }

    public void setEmojiListener(StringCallback emojiListener) {
        EmojiStickerDialog.emojiListener = emojiListener;
    }

    public void setStickerListener(LevelListener stickerListener) {
        EmojiStickerDialog.stickerListener = stickerListener;
    }

    /**
     * Called when the dialog is cancelled; it notifies the dismiss listener after the base class
     * handles the cancel.
     */
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (dismissListener != null) dismissListener.onAction();
    }

    /**
     * Writes nothing to the bundle.
     */
    public void onSaveInstanceState(@NonNull Bundle bundle) {
    }

    private final BbpViewPagerBottomSheetBehavior.BottomSheetStateCallback mBottomSheetBehaviorCallback = new BbpViewPagerBottomSheetBehavior.BottomSheetStateCallback() {

        @Override
        public void onStateChanged(@NonNull View view, int state) {
            // Dragging the sheet fully hidden notifies the dismiss listener and removes the
            // fragment. Allowing state loss avoids an exception if state has already been saved.
            if (state == BottomSheetBehavior.STATE_HIDDEN) {
                if (dismissListener != null) dismissListener.onAction();
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSlide(@NonNull View view, float v) {
        }
    };

    @SuppressLint("RestrictedApi")
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helper = new AppUtils(getActivity());
        helper.logModuleEvent("Sticker dialog");
        View contentView = View.inflate(getContext(), R.layout.bbpdialog_bottom_sheet, null);
        Toolbar toolbar_stickers = contentView.findViewById(R.id.bottom_sheet_toolbar);
        toolbar_stickers.setVisibility(View.GONE);
        tabLayout = contentView.findViewById(R.id.bottom_sheet_tabs);
        viewPager = contentView.findViewById(R.id.bottom_sheet_viewpager);

        tabLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));

        dialog.setContentView(contentView);
        BbpViewPagerBottomSheetBehavior<?> behavior =
                BbpViewPagerBottomSheetBehavior.from((View) contentView.getParent());
        behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);

        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white_trans));
        setupPager();
    }

    /**
     * Adds the fragment only when it is not already added. Committing with state loss lets it show
     * after state is saved, and any exception is printed rather than thrown.
     */
    public void show(@NonNull FragmentManager fragmentManager, String tag) {
        try {
            if (!isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads each sticker by resource id through Glide, caching every variant on disk. The spinner
     * is hidden when the image is ready. On failure it stays, and returning false leaves Glide's
     * own handling in place.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        @NonNull
        public StickerAdapter.StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bbprow_sticker, viewGroup,
                            false);
            return new StickerViewHolder(view);
        }

        public void onBindViewHolder(@NonNull StickerAdapter.StickerViewHolder holder, int position) {
            Glide.with(requireActivity()).load(stickerIds.get(position)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.progress.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.image);
        }

        public int getItemCount() {
            return stickerIds.size();
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            ProgressBar progress;

            StickerViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.imgSticker);
                progress = itemView.findViewById(R.id.pb_loading);

                itemView.setOnClickListener(this::onStickerClick);
            }

            private void onStickerClick(View view) {
                // The layout position picks the tapped id. The sheet closes even when no listener
                // is set.
                if (stickerListener != null) stickerListener.onLevel(stickerIds.get(getLayoutPosition()));
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * The emoji list is loaded once, when the adapter is created for the emoji page.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {

        ArrayList<String> emojis;

        EmojiAdapter() {
            emojis = loadEmojiList(requireActivity());
        }

        @NonNull
        public EmojiAdapter.EmojiViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bbprow_emoji, viewGroup,
                            false);
            return new EmojiViewHolder(view);
        }

        public void onBindViewHolder(EmojiViewHolder emojiViewHolder, int position) {
            emojiViewHolder.text.setText(emojis.get(position));
        }

        public int getItemCount() {
            return emojis.size();
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            TextView text;

            EmojiViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.txtEmoji);

                itemView.setOnClickListener(this::onEmojiClick);
            }

            private void onEmojiClick(View view) {
                if (emojiListener != null) emojiListener.onString(emojis.get(getLayoutPosition()));
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Has two pages: position 0 is stickers and position 1 is emoji. Any other title position
     * returns a single space.
     */
    class TabPagerAdapter extends PagerAdapter {
        public void destroyItem(ViewGroup viewGroup, int position, @NonNull Object object) {
            viewGroup.removeView((View) object);
        }

        public int getCount() {
            return 2;
        }

        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.sticker);
            }
            if (position != 1) {
                return " ";
            }
            return getString(R.string.emoji);
        }

        @NonNull
        public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
            View view;
            if (position == 1) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.bbpfragment_emoji, viewGroup, false);
                RecyclerView recyclerView = view.findViewById(R.id.rvEmoji);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                recyclerView.setAdapter(new EmojiAdapter());
            } else {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.bbpfragment_sticker, viewGroup, false);
                RecyclerView recyclerView = view.findViewById(R.id.rvEmoji);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                setupStickers(recyclerView);
            }
            viewGroup.addView(view);
            return view;
        }

        /**
         * Matches by identity, because instantiateItem returns the page view itself as the key.
         */
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object == view;
        }
    }
}
