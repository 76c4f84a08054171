/*
 * Binds a mixed list of posts, native ads, banner ads and a null loading footer into a
 * RecyclerView, as full post cards in a linear layout or as compact tiles in a staggered grid. A
 * scroll listener reads the RecyclerView's layout manager and asks the LoadMoreListener for the
 * next page once the last item is on screen, then stays quiet until resetLoading is called. Cards,
 * and the dialog opened from a grid tile, send like, delete and share actions. Like and delete
 * calls go through the API with AppUtils.signature, and like results are written back into the
 * post model, so the next bind redraws the same state. Delete results reach two static listeners
 * that all instances share.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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

import app.config.AppConstants;
import listeners.DoneListener;
import listeners.LoadMoreListener;
import listeners.RetryCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Two switches pick the row variant. useLinearLayout chooses card or tile holders and must agree
 * with the RecyclerView's layout manager. layoutType 1 selects the delete-button variant, which
 * reads MyPostModel items; any other value selects the report-button variant, which reads
 * BbpAllPostModel items.
 */
public class PostAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View types
    private static final int ITEM = 0;
    /**
     * The view type values only have to differ from each other. They go from getItemViewType to
     * onCreateViewHolder, where any value other than these three falls through to the post
     * holders.
     */
    private static final int UNIFIED_TYPE = 1;
    private static final int VIEW_TYPE_LOADING = 3;
    private static final int BANNER_TYPE = 11;

    /**
     * Static, so every adapter instance shares one listener and the last setDeleteListener call
     * replaces it for all of them. deletePost calls it after a delete response that has a body.
     */
    private static DoneListener doneListener;
    /**
     * Also static and shared like doneListener. deletePost calls it right after doneListener, with
     * the item already gone from the list.
     */
    private static RetryCallback retryCallback;
    private final Activity activity;
    /**
     * The caller owns this list and the adapter changes it in place. deletePost removes from it,
     * and the caller appends pages, ads and the null footer. Entries are NativeAd objects, the
     * AppConstants.bannerAdItem marker, null, or post models.
     */
    private final List<Object> items;
    private final AppUtils appUtils;
    private final boolean useLinearLayout;
    /**
     * A value of 1 sends post rows into the MyPostModel branch of onBindViewHolder; any other
     * value sends them into the BbpAllPostModel branch.
     */
    private final int layoutType;
    /**
     * Turns true as soon as the scroll listener reaches the end condition and stays true until
     * resetLoading. While it is true, further scrolling at the bottom cannot trigger more
     * onLoadMore calls.
     */
    private boolean isLoading;
    private LoadMoreListener loadMoreListener;
    private final RecyclerView recyclerView;
    /**
     * Snapshots refreshed on each scroll event from whichever layout manager is in use. They keep
     * their previous values if that manager is null.
     */
    private int totalItemCount, lastVisiblePosition;
    /**
     * Runs on every scroll callback. Example with a linear manager: 20 items and a last visible
     * position of 19 give 20 <= 19 + 1, so onLoadMore fires once and isLoading turns true. With a
     * last visible position of 15 nothing happens. The checks for zero and -1 stop an empty list,
     * or one not yet laid out, from triggering a load.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only the manager that matches useLinearLayout was captured by
            // registerScrollListener, so the other branch is skipped.
            if (useLinearLayout) {
                if (linearLayoutManager != null) {
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            } else {
                if (staggeredLayoutManager != null) {
                    totalItemCount = staggeredLayoutManager.getItemCount();
                    // A staggered grid reports one last visible position per span, so the largest
                    // of them stands for the end of the list.
                    lastVisiblePosition = findMaxPosition(staggeredLayoutManager.findLastVisibleItemPositions(null));

                }
            }

            if (!isLoading && totalItemCount <= (lastVisiblePosition + 1) && totalItemCount != 0 && lastVisiblePosition != -1) {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
                // Set even when no listener is attached. A listener added later still has to wait
                // for resetLoading before it is called.
                isLoading = true;
            }

        }
    };
    /**
     * registerScrollListener fills these from the RecyclerView. Only the one that matches
     * useLinearLayout is set; the other stays null.
     */
    private LinearLayoutManager linearLayoutManager;
    private StaggeredGridLayoutManager staggeredLayoutManager;

    /**
     * The RecyclerView must already have its layout manager, of the type useLinearLayout implies,
     * because the constructor reads and casts it straight away. A mismatched manager throws
     * ClassCastException. A missing one leaves both fields null, so paging never fires.
     */
    public PostAdapter2(int layoutType, Activity activity, List<Object> items, RecyclerView recyclerView, boolean useLinearLayout) {
        this.recyclerView = recyclerView;
        this.layoutType = layoutType;
        this.activity = activity;
        this.useLinearLayout = useLinearLayout;
        this.items = items;
        appUtils = new AppUtils(activity);
        registerScrollListener();
    }

    private void registerScrollListener() {
        // Removing the listener first means repeated registration never stacks two copies of the
        // same listener, which would double every onLoadMore call.
        recyclerView.removeOnScrollListener(scrollListener);
        if (useLinearLayout) {
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        } else {
            staggeredLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        }
        recyclerView.addOnScrollListener(scrollListener);
    }

    public static void setDeleteListener(DoneListener listener) {
        doneListener = listener;
    }

    public static void setRemoveListener(RetryCallback callback) {
        retryCallback = callback;
    }

    /**
     * Sends a "like" reaction, and the response says how the post ended up. Code "1" means it is
     * now liked, "2" means the like was removed, and anything else shows the server message. The
     * new count is the second dash-separated field of the message: "x-12" yields 12, shown through
     * AppUtils.formatSize with " likes". The post keeps the new state for its next bind; a failed
     * request puts the icon back to that state.
     */
    private void sendLike(MyPostModel myPostModel, PostViewHolder postViewHolder, UserDetail userDetail) {
        // These are the keys the like endpoint receives. The dialog's like handler builds the same
        // four keys.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", userDetail.uid);
        hashMap.put("social_id", userDetail.social_id);
        hashMap.put("post_id", myPostModel.getPostId());
        hashMap.put("reaction", "like");

        // Without a valid signature nothing is sent. The signature is fetched again so a later tap
        // can go through, and the user sees the invalid-request toast.
        if (AppUtils.isValidString(AppUtils.signature)) {

            // Retrofit on Android delivers these callbacks on the main thread, so the holder's
            // views are updated directly.
            appUtils.apiService.addRemoveLikes(AppUtils.signature, hashMap).enqueue(new Callback<ResponseCodeModel>() {
                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    Animation animation;
                    try {
                        // A null body throws here and lands in the catch below. The catch shows
                        // the generic error toast and leaves the model as it was.
                        if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                            String[] arrayResult = response.body().getResponseMsg().split("-");
                            myPostModel.setLiked(1);
                            // The count is stored as the raw string from the message, so later
                            // binds parse it again for display.
                            myPostModel.setPostLikeCount(arrayResult[1]);
                            postViewHolder.likeButton.setImageResource(R.drawable.ic_like);

                            postViewHolder.likeCount.setText(AppUtils.formatSize(Long.parseLong(arrayResult[1])) + " likes");

                            postViewHolder.likeCount.setVisibility(View.VISIBLE);

                            // The same pulse animation drives both overlays. Its listener shows
                            // the overlay only while the animation runs and hides it when it ends.
                            animation = AnimationUtils.loadAnimation(activity,
                                    R.anim.bbppulse_fade_in);

                            // Set Animation Elements
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    postViewHolder.likeAnimView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    postViewHolder.likeAnimView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            postViewHolder.likeAnimView.startAnimation(animation);
                        } else if (response.body().getResponseCode().equalsIgnoreCase("2")) {
                            postViewHolder.likeButton.setImageResource(R.drawable.ic_like_heart);

                            String[] arrayResult = response.body().getResponseMsg().split("-");
                            myPostModel.setLiked(0);
                            myPostModel.setPostLikeCount(arrayResult[1]);

                            // A count of zero hides the label instead of showing "0 likes". The
                            // check parses an int while the display parses a long, so a count
                            // beyond int range throws and reaches the catch.
                            if (Integer.parseInt(arrayResult[1]) == 0) {
                                postViewHolder.likeCount.setVisibility(View.GONE);
                            } else {
                                postViewHolder.likeCount.setText(AppUtils.formatSize(Long.parseLong(arrayResult[1])) + " likes");
                                postViewHolder.likeCount.setVisibility(View.VISIBLE);
                            }

                            // Animation
                            animation = AnimationUtils.loadAnimation(activity, R.anim.bbppulse_fade_in);

                            // Set Animation Elements
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    postViewHolder.unlikeAnimView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    postViewHolder.unlikeAnimView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            postViewHolder.unlikeAnimView.startAnimation(animation);
                        } else {
                            // Any other code leaves the model unchanged and only shows the
                            // server's message.
                            appUtils.showToast(response.body().getResponseMsg());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        appUtils.showToast(activity.getString(R.string.something_went_wrong));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    postViewHolder.likeButton.setImageResource(myPostModel.getLiked() == 0 ? R.drawable.ic_like_heart : R.drawable.ic_like);
                    appUtils.showToast(activity.getString(R.string.something_went_wrong));
                }
            });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(activity.getString(R.string.invalid_request));
        }
    }

    /**
     * Deletes the post on the server, then removes the entry at position from items. That position
     * was captured when the row or dialog was bound, so it has to still point at this post when
     * the response arrives. notifyDataSetChanged then rebinds every row, so later listeners
     * capture fresh positions.
     */
    private void deletePost(String postId, String userId, String socialId, int position) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("post_id", postId);
        hashMap.put("user_id", userId);
        hashMap.put("social_id", socialId);

        if (AppUtils.isValidString(AppUtils.signature)) {

            appUtils.apiService.deletePost(AppUtils.signature, hashMap).enqueue(new Callback<ResponseCodeModel>() {
                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    try {
                        // Any response with a body removes the item, whatever its code. A null
                        // body throws before the removal, and only a stack trace is printed.
                        appUtils.showToast(response.body().getResponseMsg());
                        items.remove(position);
                        notifyDataSetChanged();
                        // Both static listeners run after the list has been shortened and redrawn,
                        // so they see the post already gone.
                        if (doneListener != null) {
                            doneListener.onDone();
                        }
                        if (retryCallback != null) {
                            retryCallback.onRetryRequested();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    appUtils.showToast(activity.getString(R.string.something_went_wrong));
                }
            });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(activity.getString(R.string.invalid_request));
        }
    }

    /**
     * Post images are stored as paths relative to AppConstants.lastSavedPath. Each bind uses the
     * same concatenation for display, so sharing loads the same URL that was shown.
     */
    private String buildImageUrl(String img) {
        return AppConstants.lastSavedPath + img;
    }

    /**
     * Maps a post image name to a file under the external cache directory and rejects any name
     * whose canonical path leaves that directory. Example: with a cache of /c, "posts/a.png"
     * becomes /c/posts/a.png and passes. "../a.png" canonicalises to a sibling of /c and throws
     * IOException, which each share handler catches and reports as the generic error.
     */
    private File resolveCacheFile(String name) throws IOException {
        File base = activity.getExternalCacheDir();
        File file = new File(base, name);
        // When there is no external cache directory, base is null. The name then resolves against
        // the working directory, and the check compares against that directory instead.
        File baseDir = base != null ? base.getCanonicalFile() : new File("").getCanonicalFile();
        // Appending the separator stops a sibling such as /cache2 from passing as a child of
        // /cache.
        if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid image name: " + name);
        }
        // A post image named by its URL path lands in folders of that path.
        file.getParentFile().mkdirs();
        return file;
    }



    /**
     * Shows one post in a dialog with the same controls as a full card; grid tiles open it. It
     * works on the MyPostModel object held in items, so a like made here changes that shared
     * object, and the list shows the change on its next bind. position is passed on unchanged to
     * the delete flow.
     */
    private void showPostPopup(MyPostModel myPostModel, int position) {

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_post_popup);
        dialog.setCancelable(true);

        CircleImageView ivUserImage = dialog.findViewById(R.id.iv_user_image);
        TextView tvFullName = dialog.findViewById(R.id.tv_full_name);
        TextView tvDate = dialog.findViewById(R.id.tv_date);
        ImageView imageViewMore = dialog.findViewById(R.id.imageViewMore);
        ProgressBar progressBar = dialog.findViewById(R.id.pb_image_loading);
        ImageView ivPostImage = dialog.findViewById(R.id.iv_post_image);
        ImageView likeAnimView = dialog.findViewById(R.id.imageViewLikeAnim);
        ImageView unlikeAnimView = dialog.findViewById(R.id.imageViewUnLikeAnim);
        ImageView ivLike = dialog.findViewById(R.id.iv_like);
        ImageView ivShare = dialog.findViewById(R.id.iv_share);
        ImageView ivDelete = dialog.findViewById(R.id.iv_delete);
        TextView tvTryIt = dialog.findViewById(R.id.tv_try_it);
        TextView tvLikeCount = dialog.findViewById(R.id.tv_like_count);
        TextView tvDescription = dialog.findViewById(R.id.tv_description);

        dialog.show();
        // The dialog is sized once it is showing: full screen width, with the height following its
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tvFullName.setText(myPostModel.getFullName());

        // The delete icon always shows in this dialog. onRemoveMenuClicked closes the dialog
        // before deleting.
        ivDelete.setVisibility(View.VISIBLE);
        ivDelete.setOnClickListener(v -> onRemoveMenuClicked(dialog, myPostModel, position, v));
        UserDetail userDetail = appUtils.getUserDetail();

        // The report menu appears for logged-out users and for posts by someone else. User ids are
        // compared ignoring case.
        if (userDetail == null || !userDetail.uid.equalsIgnoreCase(myPostModel.getUserId())) {
            imageViewMore.setVisibility(View.VISIBLE);
        } else {
            imageViewMore.setVisibility(View.GONE);
        }

        if (myPostModel.getPostDescription() != null && !myPostModel.getPostDescription().equalsIgnoreCase("")) {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(myPostModel.getPostDescription());
        } else {
            tvDescription.setVisibility(View.GONE);
        }
        // A null, zero or negative count hides the label. A non-numeric count throws
        // NumberFormatException out of this method, because this check is not inside a try.
        if (myPostModel.getPostLikeCount() != null && Integer.parseInt(myPostModel.getPostLikeCount()) > 0) {
            tvLikeCount.setVisibility(View.VISIBLE);
            tvLikeCount.setText(AppUtils.formatSize(Long.parseLong(myPostModel.getPostLikeCount())) + " likes");
        } else {
            tvLikeCount.setVisibility(View.GONE);
        }

        // This icon rule holds throughout: ic_like_heart marks a post the user has not liked, and
        // ic_like marks a liked one.
        if (myPostModel.getLiked() == 0) {
            ivLike.setImageResource(R.drawable.ic_like_heart);
        } else {
            ivLike.setImageResource(R.drawable.ic_like);
        }

        // The spinner shows before loading, and either Picasso callback hides it. With no image
        // name no request is made, so the spinner stays visible.
        progressBar.setVisibility(View.VISIBLE);
        if (myPostModel.getPostImage() != null) {
            Picasso.get().load(AppConstants.lastSavedPath + myPostModel.getPostImage()).noFade().error(R.drawable.ic_profile_picture).into(ivPostImage, new com.squareup.picasso.Callback() {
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
        if (myPostModel.getUserImage() != null) {
            try {
                Picasso.get().load(myPostModel.getUserImage())
                        .resize(50, 50)
                        .error(R.drawable.ic_profile_image)
                        .into(ivUserImage);
                // The border is set to 2 once the request is queued. The catch only covers errors
                // thrown while the request is being built; load failures are handled by Picasso's
                // error drawable and never reach it.
                ivUserImage.setBorderWidth(2);
            } catch (Exception e) {
                e.printStackTrace();
                ivUserImage.setBorderWidth(0);
                Glide.with(activity).load(R.drawable.ic_profile_image).into(ivUserImage);
            }
        } else {
            ivUserImage.setBorderWidth(0);
        }

        // Same request and response handling as sendLike, but tied to the dialog's own views. The
        // icon flips before the request so the tap feels immediate, and a network failure redraws
        // it from the model, which is only changed on success.
        ivLike.setOnClickListener(v -> {
            UserDetail currentUser = appUtils.getUserDetail();
            if (currentUser != null) {
                if (myPostModel.getLiked() == 0) {
                    ivLike.setImageResource(R.drawable.ic_like);
                } else {
                    ivLike.setImageResource(R.drawable.ic_like_heart);
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("user_id", currentUser.uid);
                hashMap.put("social_id", currentUser.social_id);
                hashMap.put("post_id", myPostModel.getPostId());
                hashMap.put("reaction", "like");
                if (AppUtils.isValidString(AppUtils.signature)) {

                    appUtils.apiService.addRemoveLikes(AppUtils.signature, hashMap).enqueue(new Callback<ResponseCodeModel>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                            try {
                                // Unlike sendLike, a null body is skipped here without any toast.
                                if (response.body() != null) {
                                    Animation animation;
                                    if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                        String[] arrayResult = response.body().getResponseMsg().split("-");
                                        myPostModel.setLiked(1);
                                        myPostModel.setPostLikeCount(arrayResult[1]);
                                        ivLike.setImageResource(R.drawable.ic_like);

                                        tvLikeCount.setText(AppUtils.formatSize(Long.parseLong(arrayResult[1])) + " likes");

                                        tvLikeCount.setVisibility(View.VISIBLE);

                                        animation = AnimationUtils.loadAnimation(activity,
                                                R.anim.bbppulse_fade_in);

                                        // Set Animation Elements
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
                                        ivLike.setImageResource(R.drawable.ic_like_heart);

                                        String[] arrayResult = response.body().getResponseMsg().split("-");
                                        myPostModel.setLiked(0);
                                        myPostModel.setPostLikeCount(arrayResult[1]);

                                        if (Integer.parseInt(arrayResult[1]) == 0) {
                                            tvLikeCount.setVisibility(View.GONE);
                                        } else {
                                            tvLikeCount.setText(AppUtils.formatSize(Long.parseLong(arrayResult[1])) + " likes");
                                            tvLikeCount.setVisibility(View.VISIBLE);
                                        }

                                        // Animation
                                        animation = AnimationUtils.loadAnimation(activity, R.anim.bbppulse_fade_in);

                                        // Set Animation Elements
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
                                        appUtils.showToast(response.body().getResponseMsg());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                appUtils.showToast(activity.getString(R.string.something_went_wrong));
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                            ivLike.setImageResource(myPostModel.getLiked() == 0 ? R.drawable.ic_like_heart : R.drawable.ic_like);
                            appUtils.showToast(activity.getString(R.string.something_went_wrong));
                        }
                    });
                } else {
                    AppUtils.signature = appUtils.getAppSignature();
                    appUtils.showToast(activity.getString(R.string.invalid_request));
                }
            } else {
                // Every action in this class that needs a user shows the please-login toast and
                // opens HomePostActivity when none is stored.
                appUtils.showToast(activity.getString(R.string.please_login_first));
                activity.startActivity(new Intent(activity, HomePostActivity.class));
            }
        });
        // Sharing runs in three steps. Glide decodes the post image with a requested size of 720
        // by 1280. The bitmap is written as PNG to a cache file named after the image path. An
        // ACTION_SEND chooser then receives a FileProvider URI for that file. Success, an
        // exception and a decode failure each dismiss the loading dialog.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sharing needs a logged-in user. The check reads the stored user at tap time, not
                // when the dialog opened.
                if (appUtils.getUserDetail() != null) {
                    appUtils.showLoadingDialog(activity.getString(R.string.please_wait));

                    String imageUri = buildImageUrl(myPostModel.getPostImage());

                    Glide.with(activity)
                            .asBitmap()
                            .load(imageUri)
                            .into(new CustomTarget<Bitmap>(720, 1280) {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                    try {
                                        File file = resolveCacheFile(myPostModel.getPostImage());
                                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                            // The PNG format ignores the quality argument.
                                            // try-with-resources closes the stream before the file
                                            // is handed to another app.
                                            resource.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                            fileOutputStream.flush();
                                        }

                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        // setFlags replaces any earlier flags, so the read grant
                                        // is added afterwards with addFlags to keep both flags.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getRemoteConfig("app_link"));
                                        // The authority must match a FileProvider declared for
                                        // this package whose paths cover the external cache.
                                        // Otherwise getUriForFile throws, and the catch shows the
                                        // generic error.
                                        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setType("image/png");
                                        activity.startActivity(Intent.createChooser(intent, "Share image via"));
                                        appUtils.dismissProgressDialog();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        appUtils.dismissProgressDialog();
                                        appUtils.showToast(activity.getString(R.string.something_went_wrong));
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    //don't implement this nothing to do
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    appUtils.dismissProgressDialog();
                                    appUtils.showToast(activity.getString(R.string.something_went_wrong));
                                }
                            });

                } else {
                    appUtils.showToast(activity.getString(R.string.please_login_first));
                    appUtils.dismissProgressDialog();
                    activity.startActivity(new Intent(activity, HomePostActivity.class));
                }
            }
        });
        tvDate.setText(myPostModel.getPostDate());

        tvTryIt.setOnClickListener(v -> showTryItDialogFromMenu(myPostModel, v));
        // The report menu receives the userDetail read when the dialog opened, not a fresh one.
        imageViewMore.setOnClickListener(v -> showReportDialog(userDetail, myPostModel, v));
    }

    /**
     * With no user it only prompts for login. Otherwise it builds a report form from the layout
     * and shows it.
     */
    private void showReportDialog(UserDetail userDetail, MyPostModel myPostModel, View v) {
        if (userDetail != null) {

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog cannot be cancelled, so back presses and outside taps leave it open. Only
            // the cancel icon or a valid submission closes it.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.bbpdialog_report);

            ImageView iv_cancel = dialog.findViewById(R.id.iv_cancel);
            RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
            LinearLayout linearReason = dialog.findViewById(R.id.linearReason);
            EditText editTextReason = dialog.findViewById(R.id.editTextReason);
            Button buttonReport = dialog.findViewById(R.id.buttonReport);

            iv_cancel.setOnClickListener(view -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            });

            // The free-text reason row shows only while the "other" option is checked.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.radioOther) {
                    linearReason.setVisibility(View.VISIBLE);
                } else {
                    linearReason.setVisibility(View.GONE);
                }
            });

            buttonReport.setOnClickListener(view -> {
                int selectedId = radioGroup.getCheckedRadioButtonId();

                // RadioGroup returns -1 when no option is checked, which gets the same toast as a
                // blank reason.
                if (selectedId != -1) {
                    if (selectedId == R.id.radioOther) {
                        if (AppUtils.isValidString(editTextReason.getText().toString().trim())) {
                            // An "other" report on the user's own post keeps the dialog open and
                            // shows the remove-post toast. The user is read again here rather than
                            // taken from the argument.
                            if (appUtils.getUserDetail().uid.equalsIgnoreCase(myPostModel.getUserId())) {
                                appUtils.showToast(activity.getString(R.string.remove_post_now));
                            } else {
                                appUtils.hideKeyboard(view);
                                dialog.dismiss();
                            }
                        } else {
                            appUtils.showToast(activity.getString(R.string.provide_report_reason));
                        }
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                } else {
                    appUtils.showToast(activity.getString(R.string.provide_report_reason));
                }

            });
            dialog.show();
        } else {
            appUtils.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * This is the dialog's version of the delete flow. It checks the network first, then the
     * login, then asks for confirmation. Confirming closes both the alert and the post dialog
     * before deletePost runs, so the dialog is gone before the list changes.
     */
    private void onRemoveMenuClicked(Dialog dialog, MyPostModel myPostModel, int position, View v) {
        UserDetail userDetail = appUtils.getUserDetail();
        if (appUtils.isNetworkAvailable()) {
            if (userDetail != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.attention));
                builder.setMessage(activity.getString(R.string.post_delete_message));
                builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    dialog.dismiss();
                    deletePost(myPostModel.getPostId(), userDetail.uid, userDetail.social_id, position);
                });
                builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, which) -> dialogInterface.dismiss());
                builder.show();
            } else {
                appUtils.showToast(activity.getString(R.string.can_delete_your_post));
                activity.startActivity(new Intent(activity, HomePostActivity.class));
            }
        } else {
            appUtils.showToast(activity.getString(R.string.no_internet));
        }
    }

    /**
     * Asks whether to open the post's app link, with the app name filled into the message. Yes
     * opens getImageAppUrl with ACTION_VIEW. Any exception, such as having no activity that can
     * handle the link, is caught and only logged.
     */
    private void showTryItDialogFromMenu(MyPostModel myPostModel, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, myPostModel.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, which) -> {
            dialogInterface.dismiss();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(myPostModel.getImageAppUrl()));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, which) -> {
            if (dialogInterface != null) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns the largest entry. It starts from the first entry, so an all-negative array still
     * returns its true maximum, and an empty array returns 0. Example: spans reporting {12, 14,
     * 13} give 14, while {-1, -1} give -1, which the scroll listener treats as nothing visible.
     */
    public int findMaxPosition(int[] positions) {
        int max = 0;
        for (int i = 0; i < positions.length; i++) {
            if (i == 0) {
                max = positions[i];
            } else {
                if (positions[i] > max) {
                    max = positions[i];
                }
            }
        }
        return max;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView draws no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Checks run in this order: native ads, the banner marker, null as the loading footer,
        // then everything else as a post. The banner slot is matched by identity with
        // AppConstants.bannerAdItem, not equals(). Post items must be MyPostModel when
        // layoutType is 1 and BbpAllPostModel otherwise, or the cast in onBindViewHolder fails.
        if (items.get(position) instanceof NativeAd) {
            return UNIFIED_TYPE;
        } else if (items.get(position) == AppConstants.bannerAdItem) {
            return BANNER_TYPE;
        } else if (items.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else {
            return ITEM;
        }
    }

    /**
     * Dispatches on the holder's class, then on layoutType for post rows. Every listener captures
     * the model and position at bind time, which is why deletePost refreshes the whole list after
     * a removal. Cards get the full set of actions. Tiles only show name, date and images, and
     * only layoutType 1 makes them open the dialog.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PostViewHolder) {
            // The layoutType 1 variant shows a delete button in place of the report menu, and a
            // double tap on the image also likes the post.
            if (layoutType == 1) {
                MyPostModel myPostModel = (MyPostModel) items.get(position);
                ((PostViewHolder) holder).fullName.setText(myPostModel.getFullName());
                ((PostViewHolder) holder).deleteButton.setVisibility(View.VISIBLE);
                ((PostViewHolder) holder).moreButton.setVisibility(View.GONE);
                ((PostViewHolder) holder).deleteButton.setOnClickListener(v -> onDeleteMenuClicked(myPostModel, position, v));

                if (myPostModel.getPostDescription() != null && !myPostModel.getPostDescription().equalsIgnoreCase("")) {
                    ((PostViewHolder) holder).description.setVisibility(View.VISIBLE);
                    ((PostViewHolder) holder).description.setText(myPostModel.getPostDescription());
                } else {
                    ((PostViewHolder) holder).description.setVisibility(View.GONE);
                }
                // The label shows only when the count is above zero. The int check and the long
                // display follow the same parsing as sendLike.
                if (myPostModel.getPostLikeCount() != null && Integer.parseInt(myPostModel.getPostLikeCount()) > 0) {
                    ((PostViewHolder) holder).likeCount.setVisibility(View.VISIBLE);
                    ((PostViewHolder) holder).likeCount.setText(AppUtils.formatSize(Long.parseLong(myPostModel.getPostLikeCount())) + " likes");
                } else {
                    ((PostViewHolder) holder).likeCount.setVisibility(View.GONE);
                }

                if (myPostModel.getLiked() == 0) {
                    ((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_like_heart);
                } else {
                    ((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_like);
                }
                ((PostViewHolder) holder).progressBar.setVisibility(View.VISIBLE);

                // With no image name nothing is loaded, so the spinner stays visible and no zoom
                // handler is attached.
                if (myPostModel.getPostImage() != null) {
                    // Zoomy's double tap goes to onLikeClicked, which sends the like without
                    // flipping the icon first. The icon changes only when the response arrives.
                    new Zoomy.Builder(activity).target(((PostViewHolder) holder).postImage).enableImmersiveMode(false).doubleTapListener(view -> onLikeClicked(myPostModel, ((PostViewHolder) holder), view)).animateZooming(true).register();

                    try {
                        Picasso.get().load(AppConstants.lastSavedPath + myPostModel.getPostImage()).noFade()
                                .error(R.drawable.ic_profile_picture)
                                .into(((PostViewHolder) holder).postImage, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        ((PostViewHolder) holder).progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        ((PostViewHolder) holder).progressBar.setVisibility(View.GONE);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity).load(R.drawable.ic_profile_picture).into(((PostViewHolder) holder).postImage);

                    }
                }
                // In this variant the avatar border is 2 whether the picture loads, fails or is
                // absent.
                if (myPostModel.getUserImage() != null) {
                    try {
                        ((PostViewHolder) holder).userImage.setBorderWidth(2);
                        Picasso.get().load(myPostModel.getUserImage())
                                .resize(50, 50)
                                .error(R.drawable.ic_profile_image)
                                .into(((PostViewHolder) holder).userImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity).load(R.drawable.ic_profile_image).into(((PostViewHolder) holder).userImage);
                        ((PostViewHolder) holder).userImage.setBorderWidth(2);
                    }
                } else {
                    ((PostViewHolder) holder).userImage.setBorderWidth(2);
                }
                ((PostViewHolder) holder).likeButton.setOnClickListener(v1 -> onLikeToggledMine(myPostModel, ((PostViewHolder) holder), v1));
                ((PostViewHolder) holder).shareButton.setOnClickListener(new View.OnClickListener() {
                    // Same share flow as the dialog's share button, driven by this row's model.
                    @Override
                    public void onClick(View view) {

                        if (appUtils.getUserDetail() != null) {
                            appUtils.showLoadingDialog(activity.getString(R.string.please_wait));

                            String imageUri = buildImageUrl(myPostModel.getPostImage());

                            Glide.with(activity)
                                    .asBitmap()
                                    .load(imageUri)
                                    .into(new CustomTarget<Bitmap>(720, 1280) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                            try {
                                                File file = resolveCacheFile(myPostModel.getPostImage());
                                                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                                    fileOutputStream.flush();
                                                }

                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getRemoteConfig("app_link"));
                                                Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.setType("image/png");
                                                activity.startActivity(Intent.createChooser(intent, "Share image via"));
                                                appUtils.dismissProgressDialog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                appUtils.dismissProgressDialog();
                                                appUtils.showToast(activity.getString(R.string.something_went_wrong));
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                            //don't implement this nothing to do
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            appUtils.dismissProgressDialog();
                                            appUtils.showToast(activity.getString(R.string.something_went_wrong));
                                        }
                                    });

                        } else {
                            appUtils.showToast(activity.getString(R.string.please_login_first));
                            activity.startActivity(new Intent(activity, HomePostActivity.class));
                        }
                    }
                });
                ((PostViewHolder) holder).date.setText(myPostModel.getPostDate());

                ((PostViewHolder) holder).tryItButton.setOnClickListener(v -> {
                    showTryItDialogMine(myPostModel, v);
                });
            } else {
                // Any layoutType other than 1 shows the report menu in place of delete, and the
                // like button goes through onLikeAllPostClicked.
                BbpAllPostModel bbpAllPostModel = (BbpAllPostModel) items.get(position);
                ((PostViewHolder) holder).fullName.setText(bbpAllPostModel.getFullName());
                ((PostViewHolder) holder).deleteButton.setVisibility(View.GONE);
                ((PostViewHolder) holder).moreButton.setVisibility(View.VISIBLE);
                ((PostViewHolder) holder).moreButton.setOnClickListener(v -> showReportDialog(appUtils.getUserDetail(), bbpAllPostModel, v));

                if (bbpAllPostModel.getPostDescription() != null && !bbpAllPostModel.getPostDescription().equalsIgnoreCase("")) {
                    ((PostViewHolder) holder).description.setVisibility(View.VISIBLE);
                    ((PostViewHolder) holder).description.setText(bbpAllPostModel.getPostDescription());
                } else {
                    ((PostViewHolder) holder).description.setVisibility(View.GONE);
                }
                if (bbpAllPostModel.getPostLikeCount() != null && Integer.parseInt(bbpAllPostModel.getPostLikeCount()) > 0) {
                    ((PostViewHolder) holder).likeCount.setVisibility(View.VISIBLE);
                    ((PostViewHolder) holder).likeCount.setText(AppUtils.formatSize(Long.parseLong(bbpAllPostModel.getPostLikeCount())) + " likes");
                } else {
                    ((PostViewHolder) holder).likeCount.setVisibility(View.GONE);
                }

                if (bbpAllPostModel.getLiked() == 0) {
                    ((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_like_heart);
                } else {
                    ((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_like);
                }
                ((PostViewHolder) holder).progressBar.setVisibility(View.VISIBLE);

                if (bbpAllPostModel.getPostImage() != null) {
                    Picasso.get().load(AppConstants.lastSavedPath + bbpAllPostModel.getPostImage()).noFade().error(R.drawable.ic_profile_picture).into(((PostViewHolder) holder).postImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            ((PostViewHolder) holder).progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            ((PostViewHolder) holder).progressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // Here the border is 2 only when a picture request is made. An exception, or no
                // picture at all, sets it to 0.
                if (bbpAllPostModel.getUserImage() != null) {
                    try {
                        Picasso.get().load(bbpAllPostModel.getUserImage())
                                .resize(50, 50)
                                .error(R.drawable.ic_profile_image)
                                .into(((PostViewHolder) holder).userImage);
                        ((PostViewHolder) holder).userImage.setBorderWidth(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((PostViewHolder) holder).userImage.setBorderWidth(0);
                        Glide.with(activity).load(R.drawable.ic_profile_image)
                                .into(((PostViewHolder) holder).userImage);
                    }
                } else {
                    ((PostViewHolder) holder).userImage.setBorderWidth(0);
                }
                ((PostViewHolder) holder).likeButton.setOnClickListener(v -> onLikeAllPostClicked(bbpAllPostModel, ((PostViewHolder) holder), v));
                ((PostViewHolder) holder).shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (appUtils.getUserDetail() != null) {
                            appUtils.showLoadingDialog(activity.getString(R.string.please_wait));

                            String imageUri = buildImageUrl(bbpAllPostModel.getPostImage());

                            Glide.with(activity)
                                    .asBitmap()
                                    .load(imageUri)
                                    .into(new CustomTarget<Bitmap>(720, 1280) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                            try {
                                                File file = resolveCacheFile(bbpAllPostModel.getPostImage());
                                                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                                    fileOutputStream.flush();
                                                }

                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getRemoteConfig("app_link"));
                                                Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.setType("image/png");
                                                activity.startActivity(Intent.createChooser(intent, "Share image via"));
                                                appUtils.dismissProgressDialog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                appUtils.dismissProgressDialog();
                                                appUtils.showToast(activity.getString(R.string.something_went_wrong));
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                            //don't implement this nothing to do
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            appUtils.dismissProgressDialog();
                                            appUtils.showToast(activity.getString(R.string.something_went_wrong));
                                        }
                                    });
                        } else {
                            appUtils.showToast(activity.getString(R.string.please_login_first));
                            activity.startActivity(new Intent(activity, HomePostActivity.class));
                        }
                    }
                });
                ((PostViewHolder) holder).date.setText(bbpAllPostModel.getPostDate());
                ((PostViewHolder) holder).tryItButton.setOnClickListener(v -> {
                    showTryItDialog(bbpAllPostModel, v);
                });
            }
        } else if (holder instanceof StaggeredPostViewHolder) {
            // In the layoutType 1 variant, a tap on a tile opens the dialog with that tile's model
            // and position. The other variant sets no click listener on tiles.
            if (layoutType == 1) {
                MyPostModel myPostModel = (MyPostModel) items.get(position);
                ((StaggeredPostViewHolder) holder).fullName.setText(myPostModel.getFullName());

                ((StaggeredPostViewHolder) holder).imageLoading.setVisibility(View.VISIBLE);
                ((StaggeredPostViewHolder) holder).staggeredContainer.setOnClickListener(v -> openPostPopup(myPostModel, position, v));
                if (myPostModel.getPostImage() != null) {

                    try {
                        Picasso.get().load(AppConstants.lastSavedPath + myPostModel.getPostImage()).noFade().error(R.drawable.ic_profile_picture).into(((StaggeredPostViewHolder) holder).postImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                ((StaggeredPostViewHolder) holder).imageLoading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                ((StaggeredPostViewHolder) holder).imageLoading.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity).load(R.drawable.ic_profile_picture).into(((StaggeredPostViewHolder) holder).postImage);

                    }
                }

                if (myPostModel.getUserImage() != null) {
                    // Tiles add a white border color and the white fallback drawable. Their border
                    // width follows the same 2-or-0 rule as the report-variant card.
                    try {
                        ((StaggeredPostViewHolder) holder).userImage.setBorderWidth(2);
                        ((StaggeredPostViewHolder) holder).userImage.setBorderColor(Color.WHITE);
                        Picasso.get()
                                .load(myPostModel.getUserImage())
                                .resize(50, 50)
                                .error(R.drawable.ic_profile_image_white)
                                .into(((StaggeredPostViewHolder) holder).userImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((StaggeredPostViewHolder) holder).userImage.setBorderWidth(0);
                        Glide.with(activity).load(R.drawable.ic_profile_image_white).into(((StaggeredPostViewHolder) holder).userImage);
                    }
                } else {
                    ((StaggeredPostViewHolder) holder).userImage.setBorderWidth(0);
                }
                ((StaggeredPostViewHolder) holder).date.setText(myPostModel.getPostDate());
            } else {
                BbpAllPostModel bbpAllPostModel = (BbpAllPostModel) items.get(position);
                ((StaggeredPostViewHolder) holder).fullName.setText(bbpAllPostModel.getFullName());
                ((StaggeredPostViewHolder) holder).imageLoading.setVisibility(View.VISIBLE);

                if (bbpAllPostModel.getPostImage() != null) {
                    Picasso.get().load(AppConstants.lastSavedPath + bbpAllPostModel.getPostImage()).noFade().error(R.drawable.ic_profile_picture).into(((StaggeredPostViewHolder) holder).postImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            ((StaggeredPostViewHolder) holder).imageLoading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            ((StaggeredPostViewHolder) holder).imageLoading.setVisibility(View.GONE);
                        }
                    });
                }
                if (bbpAllPostModel.getUserImage() != null) {
                    try {
                        ((StaggeredPostViewHolder) holder).userImage.setBorderWidth(2);
                        ((StaggeredPostViewHolder) holder).userImage.setBorderColor(Color.WHITE);
                        Picasso.get()
                                .load(bbpAllPostModel.getUserImage())
                                .resize(50, 50)
                                .error(R.drawable.ic_profile_image_white)
                                .into(((StaggeredPostViewHolder) holder).userImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((StaggeredPostViewHolder) holder).userImage.setBorderWidth(0);
                        Glide.with(activity).load(R.drawable.ic_profile_image_white).into(((StaggeredPostViewHolder) holder).userImage);
                    }
                } else {
                    ((StaggeredPostViewHolder) holder).userImage.setBorderWidth(0);
                }
                ((StaggeredPostViewHolder) holder).date.setText(bbpAllPostModel.getPostDate());
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof NativeAdViewHolder) {
            // Native ads are drawn only in linear mode. In the grid the ad stays in the list, but
            // its view is hidden.
            if (useLinearLayout) {
                NativeAd nativeAd = (NativeAd) items.get(position);
                bindNativeAd(nativeAd, ((NativeAdViewHolder) holder).getNativeAdView());
            } else {
                ((NativeAdViewHolder) holder).nativeAdView.setVisibility(View.GONE);
            }
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).adView.loadAd(AppUtils.buildAdRequest());
        }
    }

    /**
     * Click target for grid tiles. It forwards the model and the bind-time position to
     * showPostPopup.
     */
    private void openPostPopup(MyPostModel myPostModel, int position, View v) {
        showPostPopup(myPostModel, position);
    }

    /**
     * Closes the dialog first, then opens the app link. A link that cannot be parsed or handled
     * only prints a stack trace.
     */
    private void openTryItUrlMine(MyPostModel myPostModel, DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(myPostModel.getImageAppUrl()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same confirmation as the dialog's try-it prompt, with the yes action routed through
     * openTryItUrlMine.
     */
    private void showTryItDialogMine(MyPostModel myPostModel, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, myPostModel.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, which) -> openTryItUrlMine(myPostModel, dialogInterface, which));
        builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, which) -> {
            if (dialogInterface != null) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flips the icon to the opposite of the stored state before the request. sendLike then sets
     * the icon from the response, or restores it from the model after a network failure, since the
     * model only changes on success.
     */
    private void onLikeToggledMine(MyPostModel myPostModel, PostViewHolder postViewHolder, View v) {
        UserDetail userDetail = appUtils.getUserDetail();
        if (userDetail != null) {
            if (myPostModel.getLiked() == 0) {
                postViewHolder.likeButton.setImageResource(R.drawable.ic_like);
            } else {
                postViewHolder.likeButton.setImageResource(R.drawable.ic_like_heart);
            }
            sendLike(myPostModel, postViewHolder, userDetail);
        } else {
            appUtils.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * Double-tap path. It runs the same login check as the button but leaves the icon alone until
     * sendLike gets a response.
     */
    private void onLikeClicked(MyPostModel myPostModel, PostViewHolder postViewHolder, View view) {
        UserDetail userDetail = appUtils.getUserDetail();
        if (userDetail != null) {
            sendLike(myPostModel, postViewHolder, userDetail);
        } else {
            appUtils.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * Card version of the delete flow. A missing user returns early with the login prompt, and
     * with no network it only shows a toast and never asks for confirmation.
     */
    private void onDeleteMenuClicked(MyPostModel myPostModel, int position, View v) {
        UserDetail userDetail = appUtils.getUserDetail();
        if (appUtils.isNetworkAvailable()) {
            if (userDetail == null) {
                appUtils.showToast(activity.getString(R.string.can_delete_your_post));
                activity.startActivity(new Intent(activity, HomePostActivity.class));
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.attention));
            builder.setMessage(activity.getString(R.string.post_delete_message));
            builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
                dialog.dismiss();
                deletePost(myPostModel.getPostId(), userDetail.uid, userDetail.social_id, position);
            });
            builder.setNegativeButton(activity.getString(R.string.no), (dialog, which) -> dialog.dismiss());
            builder.show();
        } else {
            appUtils.showToast(activity.getString(R.string.no_internet));
        }
    }

    /**
     * Report-variant twin of onLikeToggledMine. The row's model goes to sendLike, which updates it
     * in place so the next bind shows the result.
     */
    private void onLikeAllPostClicked(BbpAllPostModel bbpAllPostModel, PostViewHolder postViewHolder, View v) {
        UserDetail userDetail = appUtils.getUserDetail();
        if (userDetail != null) {
            if (bbpAllPostModel.getLiked() == 0) {
                postViewHolder.likeButton.setImageResource(R.drawable.ic_like);
            } else {
                postViewHolder.likeButton.setImageResource(R.drawable.ic_like_heart);
            }
            sendLike(bbpAllPostModel, postViewHolder, userDetail);
        } else {
            appUtils.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, HomePostActivity.class));
        }
    }

    /**
     * Same as openTryItUrlMine, for the report-variant model.
     */
    private void openTryItUrl(BbpAllPostModel bbpAllPostModel, DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(bbpAllPostModel.getImageAppUrl()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Twin of showTryItDialogMine for report-variant rows, ending in openTryItUrl.
     */
    private void showTryItDialog(BbpAllPostModel bbpAllPostModel, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, bbpAllPostModel.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> openTryItUrl(bbpAllPostModel, dialog, which));
        builder.setNegativeButton(activity.getString(R.string.no), (dialog, which) -> {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fills the asset views registered in NativeAdViewHolder, then attaches the ad. setNativeAd
     * comes last so the ad SDK sees views that are already filled. The headline and call-to-action
     * views must be registered, or requireNonNull throws.
     */
    private void bindNativeAd(NativeAd nativeAd, NativeAdView nativeAdView) {
        NativeAdView adView = nativeAdView;
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());
        NativeAd.Image icon = nativeAd.getIcon();
        // INVISIBLE rather than GONE keeps the icon's space, so ads with and without icons line
        // up.
        if (icon == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Maps the view types from getItemViewType to holders. ITEM, and any value not listed, takes
     * the default branch. The holder classes created here must match the instanceof checks in
     * onBindViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case UNIFIED_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bbpitem_unified_recycler, parent, false);
                vh = new NativeAdViewHolder(v);
                break;
            case BANNER_TYPE:
                v = LayoutInflater.from(activity).inflate(R.layout.bbplayout_banner_recycler, parent, false);
                vh = new AdViewHolder(v);
                break;
            case VIEW_TYPE_LOADING:
                v = LayoutInflater.from(activity).inflate(R.layout.bbpitem_loading, parent, false);
                vh = new LoadingViewHolder(v);
                break;
            default:
                // The post holder type follows useLinearLayout, so a grid adapter never creates a
                // card holder.
                if (useLinearLayout) {
                    v = LayoutInflater.from(activity).inflate(R.layout.item_post, parent, false);
                    vh = new PostViewHolder(v);
                } else {
                    v = LayoutInflater.from(activity).inflate(R.layout.item_post_staggered, parent, false);
                    vh = new StaggeredPostViewHolder(v);
                }
        }
        return vh;
    }

    /**
     * The owner must call this after each page finishes loading, and also after a failure.
     * Otherwise the scroll listener never asks for another page.
     */
    public void resetLoading() {
        isLoading = false;
    }

    /**
     * Can be set or replaced at any time, because the scroll listener reads this field on each
     * event.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Footer row for a null entry in items. Binding only switches its bar to indeterminate.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Registers each asset view with the NativeAdView once, when the holder is created, so binds
     * only have to fill in content. The ad SDK uses these registrations to connect the asset views
     * to the ad.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;

        NativeAdViewHolder(View view) {
            super(view);

            nativeAdView = itemView.findViewById(R.id.ad_unified_view);

            MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
            nativeAdView.setMediaView(mediaView);

            // Register the view used for each individual asset.
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        }

        public NativeAdView getNativeAdView() {
            return nativeAdView;
        }
    }

    /**
     * Holds the banner view. Each bind starts a fresh request with AppUtils.buildAdRequest.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private final AdView adView;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);

            adView = itemView.findViewById(R.id.googleAdView);

        }
    }

    /**
     * Views for a full post card. Both post variants bind into this holder and switch between
     * deleteButton and moreButton.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        ImageView postImage, deleteButton, likeButton, shareButton, moreButton, likeAnimView, unlikeAnimView;
        TextView fullName, date, likeCount, tryItButton;
        ExpandableTextView description;
        ProgressBar progressBar;

        PostViewHolder(View view) {
            super(view);
            userImage = view.findViewById(R.id.iv_user_image);
            postImage = view.findViewById(R.id.iv_post_image);
            deleteButton = view.findViewById(R.id.iv_delete);
            likeButton = view.findViewById(R.id.iv_like);
            shareButton = view.findViewById(R.id.iv_share);
            fullName = view.findViewById(R.id.tv_full_name);
            date = view.findViewById(R.id.tv_date);
            description = view.findViewById(R.id.tv_description);
            likeCount = view.findViewById(R.id.tv_like_count);
            progressBar = view.findViewById(R.id.pb_image_loading);
            tryItButton = view.findViewById(R.id.tv_try_it);
            likeAnimView = view.findViewById(R.id.imageViewLikeAnim);
            unlikeAnimView = view.findViewById(R.id.imageViewUnLikeAnim);
            unlikeAnimView = view.findViewById(R.id.imageViewUnLikeAnim);
            moreButton = view.findViewById(R.id.imageViewMore);
        }
    }

    /**
     * Compact grid tile. Only name, date, avatar and post image are bound, and staggeredContainer
     * is the tap target.
     */
    public static class StaggeredPostViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        ImageView postImage;
        TextView fullName, date;
        ProgressBar imageLoading;
        LinearLayout staggeredContainer;

        StaggeredPostViewHolder(View view) {
            super(view);
            staggeredContainer = view.findViewById(R.id.linearStaggered);
            userImage = view.findViewById(R.id.iv_user_image);
            postImage = view.findViewById(R.id.iv_post_image);
            fullName = view.findViewById(R.id.tv_full_name);
            date = view.findViewById(R.id.tv_date);
            imageLoading = view.findViewById(R.id.pb_image_loading);
        }
    }
}
