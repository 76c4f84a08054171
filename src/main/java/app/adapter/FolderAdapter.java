/*
 * Shows one image per file path, loaded through Glide bound to the activity. A null or empty path
 * shows a fixed no-image drawable instead of failing. File loads carry a signature built from the
 * current time, so no two binds share a cache key and each scroll back into view reads the file
 * from disk again.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.callavex.body.builder.photo.suit.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    private final Activity activity;
    /**
     * Kept by reference: binding and the item count read the caller's list directly, so its
     * changes show up at the next bind.
     */
    private final ArrayList<String> imagePaths;

    public FolderAdapter(Activity activity, ArrayList<String> arrayList) {
        this.activity = activity;
        this.imagePaths = arrayList;
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        FolderViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.iv_image);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder folderViewHolder, int position) {
        RequestBuilder<Drawable> request;

        // A ConcurrentModificationException raised here is only logged, and the row keeps whatever
        // image it showed before.
        try {
            String path = this.imagePaths.get(position);
            if (path == null || path.isEmpty()) {
                request = Glide.with(this.activity).load(R.drawable.bbpno_image);
            } else {
                // A fresh signature keeps Glide from serving a cached copy of a changed file
                request = Glide.with(this.activity).load(new File(path)).apply(new RequestOptions().signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))));
            }
            request.into(folderViewHolder.imageView);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bbpitem_folder, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.imagePaths.size();
    }
}
