/*
 * Binds a mixed feed of posts, native ads, banner ads and a loading placeholder into a
 * RecyclerView shown either as a single list or as a staggered grid. A scroll listener watches the
 * last visible position and calls the LoadMoreListener once the end is reached, then stays quiet
 * until resetLoading is called. Post rows wire like, share, try-it, report and block actions.
 * Likes and reports go to the server through helper.apiService with the static AppUtils.signature,
 * and the answers update the model objects held in the list, so later binds show the new state.
 * Tapping a grid post opens the same actions in a popup dialog.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.config.AppConstants;

import bbpdbmodel.UserDetail;

import com.ablanco.zoomy.Zoomy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpactivities.HomePostActivity;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BbpAllPostModel;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.MyPostModel;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ResponseCodeModel;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.callavex.body.builder.photo.suit.editor.utils.ExpandableTextView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import listeners.LoadMoreListener;
import listeners.FeedReloadListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The viewType field passed to the constructor picks the post model type: 1 means every post entry
 * is a MyPostModel, and any other value means BbpAllPostModel. It is separate from the per-row
 * view types that getItemViewType returns and onCreateViewHolder receives.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Built from the activity in the constructor. It supplies the logged-in user, the loading
     * dialog, toasts, keyboard hiding and the retrofit service used by the like and report calls.
     */
    private final AppUtils helper;
    private final Activity activity;
    /**
     * Held as given, not copied. Rows are read straight from this list, so the caller's changes
     * need a notify call on this adapter before they show. Entries may be post models, NativeAd
     * objects, the AppConstants.bannerAdItem marker, or null for the loading row.
     */
    private final List<Object> items;
    private LoadMoreListener loadMoreListener;
    /**
     * Set when the end-of-list trigger fires and cleared only by resetLoading. While it is true,
     * reaching the end again triggers nothing, so one end of the list asks for at most one page.
     */
    private boolean loading;
    /**
     * Decides both which layout manager the scroll listener reads and which row layout
     * onCreateViewHolder inflates for posts. It must match the kind of layout manager the
     * RecyclerView actually has.
     */
    private final boolean isLinear;
    private LinearLayoutManager linearLayoutManager;
    private StaggeredGridLayoutManager staggeredLayoutManager;
    /**
     * The last values read by the scroll listener, kept between scroll events only for the
     * end-of-list check.
     */
    private int itemCount, lastVisiblePosition;
    /**
     * Called after a report or block answer that carries a message, so the owner can reload the
     * feed. May be null, in which case nothing is reloaded.
     */
    private final FeedReloadListener reportListener;
    /**
     * Final, so the post model type is fixed for the adapter's life; showing the other model type
     * needs a new adapter.
     */
    private final int viewType;
    private final RecyclerView recyclerView;

    /**
     * The RecyclerView must already have its layout manager set, of the kind that matches
     * isLinear, because attachScrollListener reads and casts it here. A mismatched kind throws
     * ClassCastException; a missing one leaves the cached manager null, so the listener never
     * updates its counts and never triggers a load.
     */
    public PostAdapter(int viewType, Activity activity, List<Object> items, RecyclerView recyclerView, boolean isLinear,
                       FeedReloadListener reportListener) {
        this.recyclerView = recyclerView;
        this.viewType = viewType;
        this.activity = activity;
        this.reportListener = reportListener;
        this.isLinear = isLinear;
        this.items = items;
        helper = new AppUtils(activity);
        // Runs after the field initializers, so scrollListener already exists when it is removed
        // and added here.
        attachScrollListener();
    }

    /**
     * Caches the layout manager that matches isLinear so onScrolled can read positions without
     * casting on every event. Only the field for the current mode is set; the other stays null and
     * is never read.
     */
    private void attachScrollListener() {
        // Remove any previous listener then add a single new listener
        recyclerView.removeOnScrollListener(scrollListener);
        if (isLinear) {
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        } else {
            staggeredLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        }
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Runs on every scroll step. It triggers a load once the last visible position reaches the
     * final item: with 20 items and last visible position 19, 20 <= 19 + 1 holds and onLoadMore
     * runs once. The itemCount != 0 and lastVisiblePosition != -1 tests skip an empty list and a
     * layout that has not placed any item yet.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (isLinear) {
                if (linearLayoutManager != null) {
                    itemCount = linearLayoutManager.getItemCount();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            } else {
                if (staggeredLayoutManager != null) {
                    itemCount = staggeredLayoutManager.getItemCount();
                    // A staggered grid reports one last visible position per span; the largest of
                    // them stands for the bottom edge of the list.
                    lastVisiblePosition = findMax(staggeredLayoutManager.findLastVisibleItemPositions(null));
                }
            }
            if (!loading && itemCount <= (lastVisiblePosition + 1) && (itemCount != 0) && (lastVisiblePosition != -1)) {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
                // Set even when no listener is attached, so the end of the list is used up either
                // way. Only resetLoading clears it.
                loading = true;
            }
        }
    };

    /**
     * Returns the largest entry, seeded from the first element rather than from 0 so that
     * all-negative input keeps its value. Example: [7, 12, 9] gives 12, and [-1, -1] gives -1,
     * which the scroll check then treats as nothing laid out. An empty array gives 0.
     */
    public int findMax(int[] lastPositions) {
        //Take a first element from array as a maximum
        int max = 0;
        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                max = lastPositions[i];
            } else if (lastPositions[i] > max) {
                max = lastPositions[i];
            }
        }

        //return max value as a last visible item position
        return max;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView never asks for a view type or a bind in
        // that case.
        return items == null ? 0 : items.size();
    }

    /**
     * Maps each entry to a row type: 1 for a NativeAd, 11 for the banner marker, 3 for a null
     * entry and 0 for any other object, which is taken to be a post. The banner test uses ==, so
     * only the exact AppConstants.bannerAdItem object matches, not an equal copy.
     * onCreateViewHolder relies on these same numbers.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeAd) {
            return 1;
        } else if (items.get(position) == AppConstants.bannerAdItem) {
            return 11;
        } else {
            return items.get(position) == null ? 3 : 0;
        }
    }


    /**
     * Branches first on the holder class, which onCreateViewHolder chose from the row type and
     * isLinear, then on the viewType field to cast the item to MyPostModel (1) or BbpAllPostModel
     * (other values). Every listener and visibility is set again on each bind because holders are
     * recycled; each listener captures the model at the position now bound.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Holds the formatted like-count label; both list branches reuse it.
        String customDrawableName;
        if (holder instanceof PostViewHolder) {
            // MyPostModel list rows show the delete icon and hide the more menu.
            if (this.viewType == 1) {
                final MyPostModel model = (MyPostModel) items.get(position);
                final PostViewHolder postHolder = (PostViewHolder) holder;

                postHolder.fullNameText.setText(model.getFullName());
                postHolder.deleteButton.setVisibility(View.VISIBLE);
                postHolder.moreButton.setVisibility(View.GONE);

                // A null or empty description hides the text view, so a recycled row never keeps
                // the description of a post bound to it earlier.
                if (model.getPostDescription() != null && !model.getPostDescription().equalsIgnoreCase("")) {
                    postHolder.descriptionText.setVisibility(View.VISIBLE);
                    postHolder.descriptionText.setText(model.getPostDescription());
                } else {
                    postHolder.descriptionText.setVisibility(View.GONE);
                }

                // The count arrives as a string and must parse as an int. Only counts above zero
                // show a label; the else hides it again for recycled rows. Example: "12" becomes
                // AppUtils.formatSize(12) followed by " likes".
                if (model.getPostLikeCount() != null && Integer.parseInt(model.getPostLikeCount()) > 0) {
                    postHolder.likeCountText.setVisibility(View.VISIBLE);
                    customDrawableName = AppUtils.formatSize(Long.parseLong(model.getPostLikeCount())) + " likes";
                    postHolder.likeCountText.setText(customDrawableName);
                } else {
                    postHolder.likeCountText.setVisibility(View.GONE);
                }

                // A liked value of 0 shows ic_like_heart and any other value shows ic_like; the
                // like handlers and likePost use the same mapping when they change the icon.
                if (model.getLiked() == 0) {
                    postHolder.likeButton.setImageResource(R.drawable.ic_like_heart);
                } else {
                    postHolder.likeButton.setImageResource(R.drawable.ic_like);
                }

                // The bar is shown before the load starts, and the Picasso callback hides it on
                // both success and error.
                postHolder.progressBar.setVisibility(View.VISIBLE);
                if (model.getPostImage() != null) {
                    try {
                        // The full address is AppConstants.lastSavedPath followed by the stored
                        // image path, the same string buildImageUrl forms for sharing. noFade
                        // makes the picture appear at once, and the error drawable stands in when
                        // the load fails.
                        Picasso.get()
                                .load(AppConstants.lastSavedPath + model.getPostImage())
                                .noFade()
                                .error(R.drawable.image_error)
                                .into(postHolder.postImage, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        postHolder.progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        postHolder.progressBar.setVisibility(View.GONE);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity)
                                .load(R.drawable.image_error)
                                .into(postHolder.postImage);
                    }
                }

                // In this branch a loaded avatar gets border width 0, while the Glide fallback and
                // a missing avatar get width 2; the BbpAllPostModel branch below uses the opposite
                // widths.
                if (model.getUserImage() != null) {
                    try {
                        postHolder.userImage.setBorderWidth(0);
                        // The avatar is resized to 50 by 50 before it is shown, and the profile
                        // placeholder replaces it if the load fails.
                        Picasso.get().load(model.getUserImage()).
                                resize(50, 50)
                                .error(R.drawable.ic_profile_image)
                                .into(postHolder.userImage);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        Glide.with(activity)
                                .load(R.drawable.ic_profile_image)
                                .into(postHolder.userImage);
                        postHolder.userImage.setBorderWidth(2);
                    }
                } else {
                    postHolder.userImage.setBorderWidth(2);
                }

                // Replaced on each bind, so a recycled holder always acts on the post it now
                // shows.
                postHolder.likeButton.setOnClickListener(view -> onMyPostLikeClicked(model, postHolder, view));

                // Sharing needs a logged-in user; otherwise a toast is shown and HomePostActivity
                // is opened. The image is fetched again as a bitmap through Glide at a 720 by 1280
                // target, written as a PNG into the external cache, and offered to a share chooser
                // through the FileProvider.
                postHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (helper.getUserDetail() != null) {
                            helper.showLoadingDialog(activity.getString(R.string.please_wait));
                            String path = buildImageUrl(model.getPostImage());
                            Glide.with(activity)
                                    .asBitmap()
                                    .load(path)
                                    .into(new CustomTarget<Bitmap>(720, 1280) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource,
                                                                    Transition<? super Bitmap> transition) {
                                            try {
                                                // cacheFileFor refuses a name that resolves outside
                                                // the external cache directory and creates any
                                                // folders named in the image path; its IOException
                                                // lands in the catch below as a toast.
                                                File file = cacheFileFor(model.getPostImage());
                                                // try-with-resources closes the stream before the
                                                // intent is built, so the file is complete when the
                                                // receiving app reads it. The quality argument of
                                                // 100 has no effect for PNG, which is lossless.
                                                try (FileOutputStream fOut = new FileOutputStream(file)) {
                                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                                    fOut.flush();
                                                }
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // The shared text is the share_image string followed
                                                // by the app_link value from
                                                // AppUtils.getRemoteConfig.
                                                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getRemoteConfig("app_link"));
                                                // The authority is the package name plus
                                                // ".provider"; it must match a FileProvider declared
                                                // in the manifest whose paths cover the external
                                                // cache, otherwise getUriForFile throws and the
                                                // catch below shows a toast.
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                                        activity.getApplicationContext().getPackageName() + ".provider", file));
                                                // Lets the receiving app read the content URI of the
                                                // shared file.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.setType("image/png");
                                                activity.startActivity(Intent.createChooser(intent, "Share image via"));
                                                // Dismissed only after the chooser has been started,
                                                // so the loading dialog spans both the download and
                                                // the file write.
                                                helper.dismissProgressDialog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                helper.dismissProgressDialog();
                                                helper.showToast(activity.getString(R.string.something_went_wrong));
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            helper.dismissProgressDialog();
                                            helper.showToast(activity.getString(R.string.something_went_wrong));
                                        }

                                        // Nothing to release: the bitmap is only used inside
                                        // onResourceReady, where it is written to a file at once.
                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                        } else {
                            helper.showToast(activity.getString(R.string.please_login_first));
                            activity.startActivity(new Intent(activity, HomePostActivity.class));
                        }
                    }
                });
                // The date string is shown exactly as the model stores it.
                postHolder.dateText.setText(model.getPostDate());
                postHolder.tryItText.setOnClickListener(view -> showTryItDialog(model, view));
            } else {
                // Posts from the general feed: the delete icon is hidden. The more menu shows for
                // a logged-out viewer or when the post's user id differs, ignoring case, from the
                // logged-in uid, and it is hidden on the viewer's own post.
                final BbpAllPostModel model = (BbpAllPostModel) items.get(position);
                final PostViewHolder postHolder = (PostViewHolder) holder;

                postHolder.fullNameText.setText(model.getFullName());
                postHolder.deleteButton.setVisibility(View.GONE);

                // Read once per bind and captured by the more button's listener, so a login or
                // logout after this bind is seen by that menu only after the row is bound again.
                UserDetail userDetail = helper.getUserDetail();
                if (userDetail == null || !userDetail.uid.equalsIgnoreCase(model.getUserId())) {
                    postHolder.moreButton.setVisibility(View.VISIBLE);
                } else {
                    postHolder.moreButton.setVisibility(View.GONE);
                }

                if (model.getPostDescription() != null && !model.getPostDescription().equalsIgnoreCase("")) {
                    postHolder.descriptionText.setVisibility(View.VISIBLE);
                    postHolder.descriptionText.setText(model.getPostDescription());
                } else {
                    postHolder.descriptionText.setVisibility(View.GONE);
                }

                if (model.getPostLikeCount() != null && Integer.parseInt(model.getPostLikeCount()) > 0) {
                    postHolder.likeCountText.setVisibility(View.VISIBLE);
                    customDrawableName = AppUtils.formatSize(Long.parseLong(model.getPostLikeCount())) + " likes";
                    postHolder.likeCountText.setText(customDrawableName);
                } else {
                    postHolder.likeCountText.setVisibility(View.GONE);
                }

                if (model.getLiked() == 0) {
                    postHolder.likeButton.setImageResource(R.drawable.ic_like_heart);
                } else {
                    postHolder.likeButton.setImageResource(R.drawable.ic_like);
                }

                postHolder.progressBar.setVisibility(View.VISIBLE);
                if (model.getPostImage() != null) {

                    // Registers pinch zoom on the post image on each bind that has an image.
                    // Immersive mode is off and zooming is animated; a double tap runs
                    // onDoubleTapLike for this row's model.
                    new Zoomy.Builder(activity)
                            .target(postHolder.postImage)
                            .enableImmersiveMode(false)
                            .doubleTapListener(view -> onDoubleTapLike(model, postHolder, view))
                            .animateZooming(true)
                            .register();

                    Picasso.get()
                            .load(AppConstants.lastSavedPath + model.getPostImage())
                            .noFade()
                            .error(R.drawable.image_error)
                            .into(postHolder.postImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    postHolder.progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    postHolder.progressBar.setVisibility(View.GONE);
                                }
                            });
                }

                // Here a loaded avatar gets border width 2, and the fallback or a missing avatar
                // gets width 0.
                if (model.getUserImage() != null) {
                    try {
                        Picasso.get().load(model.getUserImage()).
                                resize(50, 50)
                                .error(R.drawable.ic_profile_image)
                                .into(postHolder.userImage);
                        postHolder.userImage.setBorderWidth(2);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        postHolder.userImage.setBorderWidth(0);
                        Glide.with(activity)
                                .load(R.drawable.ic_profile_image)
                                .into(postHolder.userImage);
                    }
                } else {
                    postHolder.userImage.setBorderWidth(0);
                }

                // The like button goes through onLikeClicked, which flips the icon at once and
                // then calls likePost.
                postHolder.likeButton.setOnClickListener(view -> onLikeClicked(model, postHolder, view));

                // The same share flow as the MyPostModel rows: a login check, a bitmap fetch
                // through Glide, a PNG in the external cache, and a chooser through the
                // FileProvider.
                postHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (helper.getUserDetail() != null) {
                            helper.showLoadingDialog(activity.getString(R.string.please_wait));
                            String path = buildImageUrl(model.getPostImage());
                            Glide.with(activity)
                                    .asBitmap()
                                    .load(path)
                                    .into(new CustomTarget<Bitmap>(720, 1280) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource,
                                                                    Transition<? super Bitmap> transition) {
                                            try {
                                                File file = cacheFileFor(model.getPostImage());
                                                try (FileOutputStream fOut = new FileOutputStream(file)) {
                                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                                    fOut.flush();
                                                }
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getRemoteConfig("app_link"));
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                                        activity.getApplicationContext().getPackageName() + ".provider", file));
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.setType("image/png");
                                                activity.startActivity(Intent.createChooser(intent, "Share image via"));
                                                helper.dismissProgressDialog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                helper.dismissProgressDialog();
                                                helper.showToast(activity.getString(R.string.something_went_wrong));
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            helper.dismissProgressDialog();
                                            helper.showToast(activity.getString(R.string.something_went_wrong));
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                        } else {
                            helper.showToast(activity.getString(R.string.please_login_first));
                            helper.dismissProgressDialog();
                            activity.startActivity(new Intent(activity, HomePostActivity.class));
                        }
                    }
                });
                postHolder.dateText.setText(model.getPostDate());
                // Try-it asks for confirmation before opening the post's app link.
                postHolder.tryItText.setOnClickListener(view -> showTryItPopup(model, view));
                // The more button opens the report and block menu for this post, using the user
                // read at bind time.
                postHolder.moreButton.setOnClickListener(view -> showMoreMenu(postHolder, userDetail, model, view));
            }
        } else if (holder instanceof StaggeredViewHolder) {
            // MyPostModel grid cells show only the image, name, avatar and date; no click action
            // is set on them.
            if (this.viewType == 1) {
                final MyPostModel model = (MyPostModel) items.get(position);
                final StaggeredViewHolder staggeredHolder = (StaggeredViewHolder) holder;
                staggeredHolder.fullName.setText(model.getFullName());

                staggeredHolder.progressBar.setVisibility(View.VISIBLE);
                if (model.getPostImage() != null) {
                    try {
                        Picasso.get()
                                .load(AppConstants.lastSavedPath + model.getPostImage())
                                .noFade()
                                .error(R.drawable.image_error)
                                .into(staggeredHolder.postImage,
                                        new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                staggeredHolder.progressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                staggeredHolder.progressBar.setVisibility(View.GONE);
                                            }
                                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity)
                                .load(R.drawable.image_error)
                                .into(staggeredHolder.postImage);
                    }
                }

                if (model.getUserImage() != null) {
                    try {
                        // A loaded avatar gets a white border of width 2; the fallback and a
                        // missing avatar get none.
                        staggeredHolder.userImage.setBorderWidth(2);
                        staggeredHolder.userImage.setBorderColor(Color.WHITE);
                        Picasso.get().load(model.getUserImage()).
                                resize(50, 50)
                                .error(R.drawable.ic_profile_image_white)
                                .into(staggeredHolder.userImage);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        staggeredHolder.userImage.setBorderWidth(0);
                        Glide.with(activity)
                                .load(R.drawable.ic_profile_image_white)
                                .into(staggeredHolder.userImage);
                    }
                } else {
                    staggeredHolder.userImage.setBorderWidth(0);
                }
                // The date string is shown as stored.
                staggeredHolder.postDate.setText(model.getPostDate());
            } else {
                final BbpAllPostModel model = (BbpAllPostModel) items.get(position);

                final StaggeredViewHolder staggeredHolder = (StaggeredViewHolder) holder;
                // Tapping anywhere in the grid cell opens the post in a popup dialog with like,
                // share, try-it and report.
                staggeredHolder.container.setOnClickListener(view -> onPostImageClicked(model, view));
                staggeredHolder.fullName.setText(model.getFullName());

                // As in the list rows, the bar is hidden by the Picasso callback on either outcome
                // of the load.
                staggeredHolder.progressBar.setVisibility(View.VISIBLE);
                if (model.getPostImage() != null) {
                    Picasso.get()
                            .load(AppConstants.lastSavedPath + model.getPostImage())
                            .noFade()
                            .error(R.drawable.image_error)
                            .into(staggeredHolder.postImage, new com.squareup.picasso.Callback() {

                                @Override
                                public void onSuccess() {
                                    staggeredHolder.progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    staggeredHolder.progressBar.setVisibility(View.GONE);
                                }
                            });
                }

                if (model.getUserImage() != null) {
                    try {
                        staggeredHolder.userImage.setBorderWidth(2);
                        staggeredHolder.userImage.setBorderColor(Color.WHITE);
                        Picasso.get().load(model.getUserImage()).
                                resize(50, 50)
                                .error(R.drawable.ic_profile_image_white)
                                .into(staggeredHolder.userImage);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        staggeredHolder.userImage.setBorderWidth(0);
                        Glide.with(activity)
                                .load(R.drawable.ic_profile_image_white)
                                .into(staggeredHolder.userImage);
                    }
                } else {
                    staggeredHolder.userImage.setBorderWidth(0);
                }
                // The date string is shown as stored.
                staggeredHolder.postDate.setText(model.getPostDate());
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof NativeAdViewHolder) {
            // Native ads are filled in only in list mode; in grid mode the ad view is hidden and
            // the NativeAd is not bound.
            if (isLinear) {
                // The row type 1 came from an instanceof NativeAd test, so this cast matches the
                // entry.
                NativeAd nativeAd = (NativeAd) items.get(position);
                bindNativeAd(nativeAd, ((NativeAdViewHolder) holder).getNativeAdView());
            } else {
                ((NativeAdViewHolder) holder).nativeAdView.setVisibility(View.GONE);
            }
        } else if (holder instanceof BannerAdViewHolder) {
            ((BannerAdViewHolder) holder).adView.loadAd(AppUtils.buildAdRequest());
        }
    }

    /**
     * Joins the configured base path and the stored image path by plain concatenation, so the
     * stored path or the base must carry any needed separator. Example: base "B/" and "a/b.png"
     * give "B/a/b.png".
     */
    private String buildImageUrl(String model) {
        return AppConstants.lastSavedPath + model;
    }

    /**
     * Maps a stored image path to a file under the external cache directory. The canonical-path
     * test throws IOException for a name that resolves outside that directory: "a/b.png" is
     * accepted as cache/a/b.png, while "../b.png" resolves to the cache's parent and is refused.
     * When getExternalCacheDir returns null, the test is skipped and the name is used as a
     * relative path.
     */
    private File cacheFileFor(String name) throws IOException {
        File base = activity.getExternalCacheDir();
        File file = new File(base, name);
        if (base != null && !file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        // A post image named by its URL path lands in folders of that path.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Inflates by the row type from getItemViewType: 3 is the loading row, 1 a native ad, 11 a
     * banner, and every other value a post whose layout depends on isLinear. The viewType
     * parameter here is the row type and hides the field of the same name.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (viewType) {
            case 3:
                // attachToRoot is false because the RecyclerView adds each row view to itself.
                view = inflater.inflate(R.layout.bbpitem_loading, parent, false);
                viewHolder = new LoadingViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bbpitem_unified_recycler, parent, false);
                viewHolder = new NativeAdViewHolder(view);
                break;
            case 11:
                view = inflater.inflate(R.layout.bbplayout_banner_recycler, parent, false);
                viewHolder = new BannerAdViewHolder(view);
                break;
            default:
                // List mode gets the full post row and grid mode the compact cell;
                // onBindViewHolder tells them apart by holder class.
                if (isLinear) {
                    view = inflater.inflate(R.layout.item_post, parent, false);
                    viewHolder = new PostViewHolder(view);
                } else {
                    view = inflater.inflate(R.layout.item_post_staggered, parent, false);
                    viewHolder = new StaggeredViewHolder(view);
                }
                break;
        }
        return viewHolder;
    }

    /**
     * Re-arms the end-of-list trigger. Until it is called, no further onLoadMore fires however far
     * the user scrolls.
     */
    public void resetLoading() {
        loading = false;
    }

    /**
     * May be set at any time after construction. A trigger that fires while no listener is set
     * still sets loading, so that end of the list is used up without a load.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Row for a null entry; onBindViewHolder makes its spinner indeterminate.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Registers the asset views with the NativeAdView once, when the row is created, so
     * bindNativeAd only has to fill them. The headline, call-to-action and icon views must exist
     * in the layout, because bindNativeAd reads them back through the ad view and throws if one is
     * missing.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;

        NativeAdViewHolder(View view) {
            super(view);
            // The MediaView will display a video asset if one is present in the ad.
            nativeAdView = view.findViewById(R.id.ad_unified_view);
            MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
            nativeAdView.setMediaView(mediaView);
            // Register the view used for each individual asset.
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        }

        NativeAdView getNativeAdView() {
            return nativeAdView;
        }
    }

    /**
     * Holds the AdView of the banner layout; onBindViewHolder loads a new request into it on each
     * bind.
     */
    public static class BannerAdViewHolder extends RecyclerView.ViewHolder {
        private final AdView adView;

        BannerAdViewHolder(@NonNull View itemView) {
            super(itemView);
            // A fresh ad request is made on every bind of this row, including when a banner that
            // was scrolled away is bound again.
            adView = itemView.findViewById(R.id.googleAdView);
        }
    }

    /**
     * Views of one grid cell; container is the tap target that opens the post popup for
     * BbpAllPostModel items.
     */
    public static class StaggeredViewHolder extends RecyclerView.ViewHolder {
        ImageView postImage;
        CircleImageView userImage;
        TextView fullName, postDate;
        LinearLayout container;
        ProgressBar progressBar;

        StaggeredViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.linearStaggered);
            userImage = itemView.findViewById(R.id.iv_user_image);
            postImage = itemView.findViewById(R.id.iv_post_image);
            fullName = itemView.findViewById(R.id.tv_full_name);
            postDate = itemView.findViewById(R.id.tv_date);
            progressBar = itemView.findViewById(R.id.pb_image_loading);
        }
    }

    /**
     * Views of one full-width post row. likeAnimView and unlikeAnimView are overlays that are
     * visible only while the pulse animation after a like or unlike runs.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        ImageView postImage, deleteButton, likeButton, shareButton, likeAnimView, unlikeAnimView, moreButton;
        TextView fullNameText, dateText, likeCountText, tryItText;
        ProgressBar progressBar;
        ExpandableTextView descriptionText;

        PostViewHolder(View itemView) {
            super(itemView);

            userImage = itemView.findViewById(R.id.iv_user_image);
            postImage = itemView.findViewById(R.id.iv_post_image);
            deleteButton = itemView.findViewById(R.id.iv_delete);
            likeButton = itemView.findViewById(R.id.iv_like);
            shareButton = itemView.findViewById(R.id.iv_share);
            fullNameText = itemView.findViewById(R.id.tv_full_name);
            dateText = itemView.findViewById(R.id.tv_date);
            descriptionText = itemView.findViewById(R.id.tv_description);
            likeCountText = itemView.findViewById(R.id.tv_like_count);
            progressBar = itemView.findViewById(R.id.pb_image_loading);
            tryItText = itemView.findViewById(R.id.tv_try_it);
            likeAnimView = itemView.findViewById(R.id.imageViewLikeAnim);
            unlikeAnimView = itemView.findViewById(R.id.imageViewUnLikeAnim);
            moreButton = itemView.findViewById(R.id.imageViewMore);
        }
    }

    /**
     * Flips the icon before the request goes out so the tap shows at once; likePost sets the final
     * icon from the server's answer, and its onFailure puts back the icon of the unchanged model.
     * A logged-out user gets a toast and HomePostActivity instead.
     */
    private void onMyPostLikeClicked(MyPostModel model, PostViewHolder holder, View v) {
        UserDetail userDetail = helper.getUserDetail();
        if (userDetail != null) {
            if (model.getLiked() == 0) {
                holder.likeButton.setImageResource(R.drawable.ic_like);
            } else {
                holder.likeButton.setImageResource(R.drawable.ic_like_heart);
            }
            likePost(model, holder, userDetail);
        } else {
            helper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * The tapped view is not used; the popup is built from the model alone.
     */
    private void onPostImageClicked(BbpAllPostModel model, View v) {
        showPostPopup(model);
    }

    /**
     * Builds a dialog that repeats a post row's content for a grid item, with its own like, share,
     * try-it and report actions. Its views are separate from the adapter's holders; a like here
     * changes the model object, so any row bound from that object later shows the new state.
     */
    private void showPostPopup(BbpAllPostModel model) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible;
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_post_popup);
        dialog.setCancelable(true);

        CircleImageView userImage = dialog.findViewById(R.id.iv_user_image);
        TextView fullName = dialog.findViewById(R.id.tv_full_name);
        TextView dateText = dialog.findViewById(R.id.tv_date);
        ImageView moreBtn = dialog.findViewById(R.id.imageViewMore);

        final ProgressBar progressBar = dialog.findViewById(R.id.pb_image_loading);
        final ImageView postImage = dialog.findViewById(R.id.iv_post_image);
        final ImageView likeAnimImage = dialog.findViewById(R.id.imageViewLikeAnim);
        final ImageView unlikeAnimImage = dialog.findViewById(R.id.imageViewUnLikeAnim);
        ImageView likeBtn = dialog.findViewById(R.id.iv_like);
        ImageView shareBtn = dialog.findViewById(R.id.iv_share);
        ImageView deleteBtn = dialog.findViewById(R.id.iv_delete);
        TextView tryItText = dialog.findViewById(R.id.tv_try_it);
        TextView likeText = dialog.findViewById(R.id.tv_like_count);
        TextView descriptionText = dialog.findViewById(R.id.tv_description);

        dialog.show();
        // The size is applied once the dialog is showing: the full screen width, with the height
        // fitting the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fullName.setText(model.getFullName());
        deleteBtn.setVisibility(View.GONE);

        UserDetail userDetail = helper.getUserDetail();
        // The same owner rule as the list rows: the more button shows for a logged-out viewer or
        // another user's post.
        if (userDetail == null || !userDetail.uid.equalsIgnoreCase(model.getUserId())) {
            moreBtn.setVisibility(View.VISIBLE);
        } else {
            moreBtn.setVisibility(View.GONE);
        }

        if (model.getPostDescription() != null && !model.getPostDescription().equalsIgnoreCase("")) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(model.getPostDescription());
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        // The count string must parse as an int; zero or no count hides the label.
        if (model.getPostLikeCount() != null && Integer.parseInt(model.getPostLikeCount()) > 0) {
            likeText.setVisibility(View.VISIBLE);
            String customDrawableName = AppUtils.formatSize(Long.parseLong(model.getPostLikeCount())) + " likes";
            likeText.setText(customDrawableName);
        } else {
            likeText.setVisibility(View.GONE);
        }

        if (model.getLiked() == 0) {
            likeBtn.setImageResource(R.drawable.ic_like_heart);
        } else {
            likeBtn.setImageResource(R.drawable.ic_like);
        }

        progressBar.setVisibility(View.VISIBLE);
        if (model.getPostImage() != null) {
            Picasso.get()
                    .load(AppConstants.lastSavedPath + model.getPostImage())
                    .noFade()
                    .error(R.drawable.image_error)
                    .into(postImage, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }

        // As in the BbpAllPostModel rows, a loaded avatar gets border width 2 and the fallback or
        // a missing avatar gets 0.
        if (model.getUserImage() != null) {
            try {
                Picasso.get().load(model.getUserImage()).
                        resize(50, 50)
                        .error(R.drawable.ic_profile_image)
                        .into(userImage);
                userImage.setBorderWidth(2);
            } catch (Exception e) {
                e.printStackTrace();
                userImage.setBorderWidth(0);
                Glide.with(activity)
                        .load(R.drawable.ic_profile_image)
                        .into(userImage);
            }
        } else {
            userImage.setBorderWidth(0);
        }

        // The popup has its own like handler because it must update the dialog's views rather than
        // a holder's.
        likeBtn.setOnClickListener(view -> onLikeFromPopup(model, likeBtn, likeText, likeAnimImage, unlikeAnimImage, view));

        // The same share flow as the list rows, ending in a chooser with the PNG from the external
        // cache.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helper.getUserDetail() != null) {
                    helper.showLoadingDialog(activity.getString(R.string.please_wait));
                    String path = buildImageUrl(model.getPostImage());
                    Glide.with(activity)
                            .asBitmap()
                            .load(path)
                            .into(new CustomTarget<Bitmap>(720, 1280) {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource,
                                                            Transition<? super Bitmap> transition) {
                                    try {
                                        File file = cacheFileFor(model.getPostImage());
                                        try (FileOutputStream fOut = new FileOutputStream(file)) {
                                            resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                            fOut.flush();
                                        }
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getRemoteConfig("app_link"));
                                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                                activity.getApplicationContext().getPackageName() + ".provider", file));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setType("image/png");
                                        activity.startActivity(Intent.createChooser(intent, "Share image via"));
                                        helper.dismissProgressDialog();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        helper.dismissProgressDialog();
                                        helper.showToast(activity.getString(R.string.something_went_wrong));
                                    }
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    helper.dismissProgressDialog();
                                    helper.showToast(activity.getString(R.string.something_went_wrong));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                } else {
                    helper.showToast(activity.getString(R.string.please_login_first));
                    helper.dismissProgressDialog();
                    activity.startActivity(new Intent(activity, HomePostActivity.class));
                }
            }
        });
        dateText.setText(model.getPostDate());
        // Try-it opens the same confirmation as the list rows.
        tryItText.setOnClickListener(view -> showTryItPopup(model, view));

        // The popup's more button goes straight to the report form, not to the report and block
        // menu the list rows show.
        moreBtn.setOnClickListener(view -> showReportDialog(userDetail, model, view));
    }

    /**
     * Handles a like from the popup with the same request and answer rules as likePost, but
     * updates the dialog's like icon, count label and animation overlays. The icon flips at once
     * and is set again from the answer; a network failure restores it from the model's stored
     * liked flag.
     */
    private void onLikeFromPopup(final BbpAllPostModel model, final ImageView likeButton, final TextView likeCountText, final ImageView likeAnimView, final ImageView unlikeAnimView, View v) {
        UserDetail userDetail = helper.getUserDetail();
        if (userDetail != null) {
            if (model.getLiked() == 0) {
                likeButton.setImageResource(R.drawable.ic_like);
            } else {
                likeButton.setImageResource(R.drawable.ic_like_heart);
            }
            // The same body is sent whether the post is liked or not; the response code tells
            // which way the change went.
            HashMap<String, String> body = new HashMap<>();
            body.put("user_id", userDetail.uid);
            body.put("social_id", userDetail.social_id);
            body.put("post_id", model.getPostId());
            body.put("reaction", "like");
            // No request is made without a valid signature; a fresh one is fetched for the next tap.
            if (AppUtils.isValidString(AppUtils.signature)) {
                helper.apiService.addRemoveLikes(AppUtils.signature, body).enqueue(new Callback<ResponseCodeModel>() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                        try {
                            if (response.body() != null) {
                                String customDrawableName;
                                // Code "1" means the post is now liked. The message is split on
                                // "-" and the second piece is the new total, so "Liked-12" stores
                                // "12" on the model and shows formatSize(12) followed by " likes".
                                // A message with no "-" makes temp[1] throw, which the catch turns
                                // into the generic error toast.
                                if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                    String[] temp = response.body().getResponseMsg().split("-");
                                    model.setLiked(1);
                                    model.setPostLikeCount(temp[1]);
                                    likeButton.setImageResource(R.drawable.ic_like);
                                    customDrawableName = AppUtils.formatSize(Long.parseLong(temp[1])) + " likes";
                                    likeCountText.setText(customDrawableName);
                                    likeCountText.setVisibility(View.VISIBLE);
                                    // The pulse overlay is shown for the animation's run and
                                    // hidden at its end, so the dialog returns to its plain look.
                                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bbppulse_fade_in);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            likeAnimView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            likeAnimView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    likeAnimView.startAnimation(animation);
                                } else if (response.body().getResponseCode().equalsIgnoreCase("2")) {
                                    likeButton.setImageResource(R.drawable.ic_like_heart);
                                    String[] temp = response.body().getResponseMsg().split("-");
                                    model.setLiked(0);
                                    model.setPostLikeCount(temp[1]);
                                    if (Integer.parseInt(temp[1]) == 0) {
                                        likeCountText.setVisibility(View.GONE);
                                    } else {
                                        customDrawableName = AppUtils.formatSize(Long.parseLong(temp[1])) + " likes";
                                        likeCountText.setText(customDrawableName);
                                        likeCountText.setVisibility(View.VISIBLE);
                                    }

                                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bbppulse_fade_in);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            unlikeAnimView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            unlikeAnimView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    unlikeAnimView.startAnimation(animation);
                                } else {
                                    helper.showToast(response.body().getResponseMsg());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            helper.showToast(activity.getString(R.string.something_went_wrong));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                        // The model was not changed by the failed call, so its liked flag still
                        // holds the state before the tap.
                        likeButton.setImageResource(model.getLiked() == 0 ? R.drawable.ic_like_heart : R.drawable.ic_like);
                        helper.showToast(activity.getString(R.string.something_went_wrong));
                    }
                });
            } else {
                AppUtils.signature = helper.getAppSignature();
                helper.showToast(activity.getString(R.string.invalid_request));
            }
        } else {
            helper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * Asks before leaving the app, naming the app from model.getAppName() in the message, then
     * opens model.getImageAppUrl() with ACTION_VIEW. A null URL or no app able to open it throws
     * inside the try and is only logged.
     */
    private void showTryItPopup(final BbpAllPostModel model, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, model.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(model.getImageAppUrl()));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Dismissal is checked for a null interface, and any throw from dismiss is caught and
        // logged.
        builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, i) -> {
            if (dialogInterface != null) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The MyPostModel counterpart of showTryItPopup, with the same message, link handling and
     * logging.
     */
    private void showTryItDialog(final MyPostModel model, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, model.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(model.getImageAppUrl()));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, i) -> {
            if (dialogInterface != null) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reached from the zoom library's double tap. Unlike the like button, it sends the request
     * without flipping the icon first, so the icon changes only when the answer arrives.
     */
    private void onDoubleTapLike(BbpAllPostModel model, PostViewHolder holder, View v) {
        UserDetail userDetail = helper.getUserDetail();
        if (userDetail != null) {
            likePost(model, holder, userDetail);
        } else {
            helper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * The menu is always anchored at the row's more button; the tapped view is not used.
     */
    private void showMoreMenu(final PostViewHolder holder, final UserDetail userDetail, final BbpAllPostModel model, View v) {
        showPopupMenu(holder.moreButton, userDetail, model);
    }

    /**
     * Report form for the popup dialog. The dialog cannot be closed by back or an outside tap,
     * only by the close icon or a sent report. Choosing the radioOther option reveals a free-text
     * reason that must be valid after trimming; any other option sends its own label text as the
     * reason. A logged-out user gets a toast and HomePostActivity instead.
     */
    private void showReportDialog(final UserDetail userDetail, final BbpAllPostModel model, View v) {
        if (userDetail != null) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.bbpdialog_report);

            ImageView dialogClose = dialog.findViewById(R.id.iv_cancel);
            RadioGroup rg = dialog.findViewById(R.id.radioGroup);
            final LinearLayout linearReason = dialog.findViewById(R.id.linearReason);
            final EditText editTextReason = dialog.findViewById(R.id.editTextReason);
            Button buttonReport = dialog.findViewById(R.id.buttonReport);

            dialogClose.setOnClickListener(view -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            });

            // The reason box is shown only while radioOther is checked and hidden again when
            // another option is picked.
            rg.setOnCheckedChangeListener(((radioGroup, optionId) -> {
                if (optionId == R.id.radioOther) {
                    linearReason.setVisibility(View.VISIBLE);
                } else {
                    linearReason.setVisibility(View.GONE);
                }
            }));

            buttonReport.setOnClickListener(view -> {
                // -1 means no option is checked; selectButton is then null, but it is read only on
                // the preset-option path below.
                int selectedReport = rg.getCheckedRadioButtonId();
                RadioButton selectButton = dialog.findViewById(selectedReport);

                if (selectedReport != -1) {
                    if (selectedReport == R.id.radioOther) {
                        String reason = editTextReason.getText().toString().trim();
                        if (AppUtils.isValidString(reason)) {
                            UserDetail userDetails = helper.getUserDetail();
                            // On the free-text path the current user is read again and compared,
                            // ignoring case, with the post owner; for one's own post a toast is
                            // shown and nothing is sent.
                            if (!userDetails.uid.equalsIgnoreCase(model.getUserId())) {
                                helper.hideKeyboard(view);
                                dialog.dismiss();
                                // isBlocked "0" and reportedUserid "0" mark a plain report; the
                                // block path sends "1" and the post owner's id.
                                reportPost(model.getPostId(), reason, userDetails.uid, activity.getString(R.string.app_name), "0", "0");
                            } else {
                                helper.showToast(activity.getString(R.string.remove_post_now));
                            }
                        } else {
                            helper.showToast(activity.getString(R.string.provide_report_reason));
                        }
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A preset reason uses the user captured when the form opened and sends
                        // the option's label text, trimmed.
                        reportPost(model.getPostId(), selectButton.getText().toString().trim(), userDetail.uid, activity.getString(R.string.app_name), "0", "0");
                    }
                } else {
                    helper.showToast(activity.getString(R.string.provide_report_reason));
                }
            });
            dialog.show();
        } else {
            helper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * Menu for the list rows' more button with two actions. Report opens the same form as
     * showReportDialog and sends isBlocked "0"; Block opens a form that names the post's author
     * and sends isBlocked "1" with the author's id, so reportPost serves both. Returning true
     * marks every menu click as handled.
     */
    private void showPopupMenu(final View view, final UserDetail userDetail, final BbpAllPostModel model) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.menu_more, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            //handle menu item clicks
            if (item.getItemId() == R.id.menu_report) {
                // A logged-out user gets a toast and HomePostActivity instead of the form.
                if (userDetail != null) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.bbpdialog_report);

                    ImageView dialogClose = dialog.findViewById(R.id.iv_cancel);
                    RadioGroup rg = dialog.findViewById(R.id.radioGroup);
                    final LinearLayout linearReason = dialog.findViewById(R.id.linearReason);
                    final EditText editTextReason = dialog.findViewById(R.id.editTextReason);
                    Button buttonReport = dialog.findViewById(R.id.buttonReport);

                    dialogClose.setOnClickListener(v -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });

                    rg.setOnCheckedChangeListener(((radioGroup, optionId) -> {
                        if (optionId == R.id.radioOther) {
                            linearReason.setVisibility(View.VISIBLE);
                        } else {
                            linearReason.setVisibility(View.GONE);
                        }
                    }));

                    buttonReport.setOnClickListener(v -> {
                        int selectedReport = rg.getCheckedRadioButtonId();
                        RadioButton selectButton = dialog.findViewById(selectedReport);

                        if (selectedReport != -1) {
                            if (selectedReport == R.id.radioOther) {
                                String reason = editTextReason.getText().toString().trim();
                                if (AppUtils.isValidString(reason)) {
                                    UserDetail userDetails = helper.getUserDetail();
                                    if (!userDetails.uid.equalsIgnoreCase(model.getUserId())) {
                                        helper.hideKeyboard(v);
                                        dialog.dismiss();
                                        // Plain report: the reason typed by the user, the
                                        // reporter's uid, the app name, and "0" for both block
                                        // fields.
                                        reportPost(model.getPostId(), reason, userDetails.uid, activity.getString(R.string.app_name), "0", "0");
                                    } else {
                                        helper.showToast(activity.getString(R.string.remove_post_now));
                                    }
                                } else {
                                    helper.showToast(activity.getString(R.string.provide_report_reason));
                                }
                            } else {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                reportPost(model.getPostId(), selectButton.getText().toString().trim(), userDetail.uid, activity.getString(R.string.app_name), "0", "0");
                            }
                        } else {
                            helper.showToast(activity.getString(R.string.provide_report_reason));
                        }
                    });
                    dialog.show();
                } else {
                    helper.showToast(activity.getString(R.string.please_login_first));
                    activity.startActivity(new Intent(activity, HomePostActivity.class));
                }
            } else if (item.getItemId() == R.id.menu_block) {
                // The block form has the same checks as the report form and differs only in its
                // layout, its title and the block fields it sends.
                if (userDetail != null) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_block_reason);

                    ImageView dialogClose = dialog.findViewById(R.id.iv_cancel);
                    TextView textViewBlock = dialog.findViewById(R.id.textViewBlock);
                    // block_1_s is a format string filled with the author's full name.
                    textViewBlock.setText(activity.getString(R.string.block_1_s, model.getFullName()));
                    RadioGroup rg = dialog.findViewById(R.id.radioGroup);
                    final LinearLayout linearReason = dialog.findViewById(R.id.linearReason);
                    final EditText editTextReason = dialog.findViewById(R.id.editTextReason);
                    Button buttonReport = dialog.findViewById(R.id.buttonReport);

                    dialogClose.setOnClickListener(v -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });

                    rg.setOnCheckedChangeListener(((radioGroup, optionId) -> {
                        if (optionId == R.id.radioOther) {
                            linearReason.setVisibility(View.VISIBLE);
                        } else {
                            linearReason.setVisibility(View.GONE);
                        }
                    }));

                    buttonReport.setOnClickListener(v -> {
                        int selectedReport = rg.getCheckedRadioButtonId();
                        RadioButton selectButton = dialog.findViewById(selectedReport);

                        if (selectedReport != -1) {
                            if (selectedReport == R.id.radioOther) {
                                String reason = editTextReason.getText().toString().trim();
                                if (AppUtils.isValidString(reason)) {
                                    UserDetail userDetails = helper.getUserDetail();
                                    if (!userDetails.uid.equalsIgnoreCase(model.getUserId())) {
                                        helper.hideKeyboard(v);
                                        dialog.dismiss();
                                        // A block sends isBlocked "1" and the author's user id in
                                        // reportedUserid, alongside the typed reason.
                                        reportPost(model.getPostId(), reason, userDetails.uid, activity.getString(R.string.app_name), "1", model.getUserId());
                                    } else {
                                        helper.showToast(activity.getString(R.string.remove_post_now));
                                    }
                                } else {
                                    helper.showToast(activity.getString(R.string.provide_report_reason));
                                }
                            } else {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // A preset block reason sends the option's label text with the
                                // same block fields.
                                reportPost(model.getPostId(), selectButton.getText().toString().trim(), userDetail.uid, activity.getString(R.string.app_name), "1", model.getUserId());
                            }
                        } else {
                            helper.showToast(activity.getString(R.string.provide_report_reason));
                        }
                    });
                    dialog.show();
                } else {
                    helper.showToast(activity.getString(R.string.please_login_first));
                    activity.startActivity(new Intent(activity, HomePostActivity.class));
                }
            }
            return true;
        });
        popup.show();
    }

    /**
     * The like button of a BbpAllPostModel row: the same login check and immediate icon flip as
     * onMyPostLikeClicked, then likePost.
     */
    private void onLikeClicked(BbpAllPostModel model, PostViewHolder holder, View v) {
        UserDetail userDetail = helper.getUserDetail();
        if (userDetail != null) {
            if (model.getLiked() == 0) {
                holder.likeButton.setImageResource(R.drawable.ic_like);
            } else {
                holder.likeButton.setImageResource(R.drawable.ic_like_heart);
            }
            likePost(model, holder, userDetail);
        } else {
            helper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * Toggles the current user's like. The server answers with code "1" (now liked) or "2" (like
     * removed), plus a message of the form text-count. The part after the first "-" is the new
     * total. Example: "Liked-12" shows formatSize(12) followed by " likes". The post keeps the new
     * state for its next bind.
     */
    private void likePost(final MyPostModel model, final PostViewHolder holder, UserDetail userDetail) {
        // The body keys user_id, social_id, post_id and reaction are what addRemoveLikes receives;
        // reaction is always "like".
        HashMap<String, String> body = new HashMap<>();
        body.put("user_id", userDetail.uid);
        body.put("social_id", userDetail.social_id);
        body.put("post_id", model.getPostId());
        body.put("reaction", "like");
        // AppUtils.signature is static, so a signature fetched by this method's else branch also
        // serves onLikeFromPopup and reportPost.
        if (AppUtils.isValidString(AppUtils.signature)) {
            helper.apiService.addRemoveLikes(AppUtils.signature, body).enqueue(new Callback<ResponseCodeModel>() {
                @Override
                @SuppressLint("SetTextI18n")
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    try {
                        if (response.body() != null) {
                            String customDrawableName;
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                String[] temp = response.body().getResponseMsg().split("-");
                                // Stored on the model so the next bind of this row shows the new
                                // icon and count without another request.
                                model.setLiked(1);
                                model.setPostLikeCount(temp[1]);
                                holder.likeButton.setImageResource(R.drawable.ic_like);
                                customDrawableName = AppUtils.formatSize(Long.parseLong(temp[1])) + " likes";
                                holder.likeCountText.setText(customDrawableName);
                                holder.likeCountText.setVisibility(View.VISIBLE);
                                // The pulse overlay is visible only between the animation's start
                                // and end, so the row returns to its plain look afterwards.
                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bbppulse_fade_in);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        holder.likeAnimView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        holder.likeAnimView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                holder.likeAnimView.startAnimation(animation);
                            } else if (response.body().getResponseCode().equalsIgnoreCase("2")) {
                                // The icon is set back to ic_like_heart before the count is
                                // parsed, so it changes even if the message cannot be read.
                                holder.likeButton.setImageResource(R.drawable.ic_like_heart);
                                String[] temp = response.body().getResponseMsg().split("-");
                                model.setLiked(0);
                                model.setPostLikeCount(temp[1]);
                                // A new total of 0 hides the label, matching the bind, rather than
                                // showing a zero count.
                                if (Integer.parseInt(temp[1]) == 0) {
                                    holder.likeCountText.setVisibility(View.GONE);
                                } else {
                                    customDrawableName = AppUtils.formatSize(Long.parseLong(temp[1])) + " likes";
                                    holder.likeCountText.setText(customDrawableName);
                                    holder.likeCountText.setVisibility(View.VISIBLE);
                                }

                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.bbppulse_fade_in);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        holder.unlikeAnimView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        holder.unlikeAnimView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                holder.unlikeAnimView.startAnimation(animation);
                            } else {
                                // Any other code shows the server's message as it is and leaves
                                // the model unchanged.
                                helper.showToast(response.body().getResponseMsg());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        helper.showToast(activity.getString(R.string.something_went_wrong));
                    }
                }

                // A network failure puts back the icon of the post's stored state.
                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    holder.likeButton.setImageResource(model.getLiked() == 0 ? R.drawable.ic_like_heart : R.drawable.ic_like);
                    helper.showToast(activity.getString(R.string.something_went_wrong));
                }
            });
        } else {
            AppUtils.signature = helper.getAppSignature();
            helper.showToast(activity.getString(R.string.invalid_request));
        }
    }

    /**
     * Sends one report or block. The last two arguments are the isBlocked flag and the reported
     * user's id; userId is the reporter. The loading dialog opens before the call and is dismissed
     * in both callbacks. Example: a plain report sends isBlocked "0" and reportedUserid "0", while
     * a block sends "1" and the author's id.
     */
    private void reportPost(String postId, String reason, String userId, String appName, String isBlocked, String userid) {
        helper.showLoadingDialog(activity.getString(R.string.please_wait));
        HashMap<String, String> body = new HashMap<>();
        body.put("postId", postId);
        body.put("reason", reason);
        body.put("userId", userId);
        body.put("appName", appName);
        body.put("isBlocked", isBlocked);
        body.put("reportedUserid", userid);
        // Sends whatever value AppUtils.signature holds at this moment.
        helper.apiService.addReportedPost(AppUtils.signature, body).enqueue(new Callback<ResponseCodeModel>() {
            @Override
            public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                helper.dismissProgressDialog();
                helper.showToast(activity.getString(R.string.something_went_wrong));
            }

            @Override
            public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                String responseMsg;
                // Any answer with a message, whether success or refusal, calls onReload and shows
                // that message; an empty body or a missing message shows the generic error and
                // skips the reload.
                if (response.body() != null && response.body().getResponseMsg() != null) {
                    if (reportListener != null) {
                        reportListener.onReload();
                    }
                    responseMsg = response.body().getResponseMsg();
                } else {
                    responseMsg = activity.getString(R.string.something_went_wrong);
                }
                helper.showToast(responseMsg);
                // The loading dialog is dismissed after the toast, on both the message and the
                // error path.
                helper.dismissProgressDialog();
            }
        });
    }

    /**
     * Fills the asset views registered in NativeAdViewHolder from the ad, then attaches the ad to
     * the view. requireNonNull throws if a registered view is missing from the layout.
     */
    private void bindNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Set other ad assets.
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        // The icon isn't guaranteed to be in every native ad, so check before trying to display it.
        if (nativeAd.getIcon() == null) {
            // INVISIBLE keeps the icon's space, so rows with and without an icon keep the same
            // layout.
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            // Set back to VISIBLE because a recycled row may have hidden the icon for an earlier
            // ad.
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }
}
