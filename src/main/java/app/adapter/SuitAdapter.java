/*
 * Shows drawable-resource items in one of two looks, chosen by the mode passed at construction. In
 * onCreateViewHolder, mode 1 inflates the suit row layout and any other value inflates the
 * background layout. In binding, mode 2 paints the row with the main color and caches loads on
 * disk. Any other mode shows or hides a lock overlay by asking AppUtils whether the item's
 * position is accessible. Both paths load the resource id with Glide and fall back to the same
 * error drawable.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import java.util.List;

public class SuitAdapter extends RecyclerView.Adapter<SuitAdapter.SuitViewHolder> {
    private final Activity activity;
    private final AppUtils appUtils;
    /**
     * The two callbacks test this field against different values, 1 and 2. Mode 1 gets the suit
     * layout with lock handling; mode 2 gets the background layout with the colored back.
     */
    private final int mode;
    /**
     * Each entry is a drawable resource id passed straight to Glide's load.
     */
    private final List<Integer> items;

    public SuitAdapter(Activity activity, List<Integer> list, int mode) {
        this.activity = activity;
        this.mode = mode;
        this.items = list;
        // Built once per adapter and reused for every accessibility check made during binding.
        this.appUtils = new AppUtils(activity);
    }

    static class SuitViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout backLayout;
        RelativeLayout lockedLayout;
        ImageView suitImage;

        SuitViewHolder(View view) {
            super(view);
            this.suitImage = view.findViewById(R.id.iv_suit_small);
            this.backLayout = view.findViewById(R.id.ll_back);
            view.findViewById(R.id.pb_loader);
            this.lockedLayout = view.findViewById(R.id.rl_locked_suit);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SuitViewHolder suitViewHolder, int position) {
        RequestBuilder<Drawable> requestBuilder;
        RequestOptions requestOptions;
        if (this.mode == 2) {
            suitViewHolder.suitImage.setVisibility(View.VISIBLE);
            suitViewHolder.backLayout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.maincolor));
            requestBuilder = Glide.with(this.activity).load(this.items.get(position));
            // DiskCacheStrategy.ALL stores both the source and the transformed result, so
            // background items come back from disk when scrolled into view again. The error
            // drawable is given as a raw resource id.
            requestOptions = new RequestOptions().error(2131230842).diskCacheStrategy(DiskCacheStrategy.ALL);
        } else {
            // The lock overlay is hidden for items that are already unlocked
            if (this.appUtils.isSuitAccessible(position)) {
                suitViewHolder.lockedLayout.setVisibility(View.GONE);
            } else {
                suitViewHolder.lockedLayout.setVisibility(View.VISIBLE);
            }
            // Visibility is set on every bind because recycled holders may carry state left from
            // another row.
            suitViewHolder.suitImage.setVisibility(View.VISIBLE);
            requestBuilder = Glide.with(this.activity).load(this.items.get(position));
            requestOptions = new RequestOptions().error(2131230842);
        }
        // Both branches end in this one load, which applies the options chosen above to the row's
        // image view.
        requestBuilder.apply(requestOptions).into(suitViewHolder.suitImage);
    }

    @NonNull
    @Override
    public SuitViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater from;
        int layoutId;
        // Example: mode 1 gives bbpitem_suit, while mode 2 or any other value gives
        // bbpitem_background.
        if (this.mode == 1) {
            from = LayoutInflater.from(viewGroup.getContext());
            layoutId = R.layout.bbpitem_suit;
        } else {
            from = LayoutInflater.from(viewGroup.getContext());
            layoutId = R.layout.bbpitem_background;
        }
        return new SuitViewHolder(from.inflate(layoutId, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
