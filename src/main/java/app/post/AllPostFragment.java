/*
 * Shows a paged feed of posts mixed with native ads, with swipe-to-refresh, retry and empty or
 * offline states. A refresh or retry clears the shared feed list and counters and then fetches
 * page 0. Each successful response turns posts into feed entries. It then requests ad slots one at
 * a time, places the ads with insertAds, and builds or refreshes the adapter in updateFeed. The
 * adapter's load-more callback posts loadNextPage, which raises page and fetches again. The fields
 * page, adInsertIndex, adsInsertedCount and serverPostCount carry state between these steps and
 * are reset together before page 0.
 */
package app.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bbpdbmodel.UserDetail;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpactivities.HomePostActivity;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BbpAllPostModel;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.Post;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.PostData;
import com.callavex.body.builder.photo.suit.editor.utils.WrapContentLinearLayoutManager;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.adapter.PostAdapter;
import app.adapter.PostAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.config.AppConstants;

import org.jetbrains.annotations.NotNull;

import listeners.RetryCallback;
import listeners.FeedReloadListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the swipe-refresh handler and as the RetryCallback that PostAdapter2 is given in
 * onCreateView.
 */
public class AllPostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RetryCallback {

    private RelativeLayout noInternetLayout;
    private RelativeLayout noDataLayout;
    private RelativeLayout loginPromptLayout;
    private AppUtils session;

    private RecyclerView postList;
    private PostAdapter postAdapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * The last page requested, sent as the list_count header. It is reset to 0 by refresh or retry
     * and raised by one in loadNextPage.
     */
    private int page = 0;
    /**
     * False until updateFeed first installs the layout manager and adapter. onCreateView and
     * reload set it back to false so the next non-empty feed rebuilds both.
     */
    private boolean listLoaded = false;
    private LinearLayout progressLayout;
    /**
     * Set to the feed size, ads included, after each insertAds. While it is still 0, an empty or
     * failed response shows the no-data state; after that, an empty later page leaves the list
     * visible.
     */
    private int serverPostCount = 0;

    /**
     * Native ads loaded during the current ad chain. insertAds moves them into feedItems and then
     * clears this list.
     */
    private final List<NativeAd> pendingAds = new ArrayList<>();

    /**
     * Holds both BbpAllPostModel posts and ad entries (a NativeAd or
     * AppConstants.bannerAdItem), so the adapter sees them as one list.
     */
    private final List<Object> feedItems = new ArrayList<>();
    /**
     * The feedItems size just after the last ad placed three from the end. 0 means no ad has been
     * placed that way since the last reset.
     */
    private int adInsertIndex = 0;
    /**
     * Running total of native ads moved into the feed since the last reset.
     */
    private int adsInsertedCount = 0;

    /**
     * Mirrors setMenuVisibility. When true, showState and insertAds call enableChangeView on the
     * host activity.
     */
    boolean isVisibleToUser = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bbpfragment_all_post, container, false);

        // Registers this fragment with PostAdapter2 through a static setter, so onRetryRequested
        // can be triggered from there.
        PostAdapter2.setRemoveListener(this);

        session = new AppUtils(getActivity());
        postList = view.findViewById(R.id.rv_post_list);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout_all);

        loginPromptLayout = view.findViewById(R.id.rl_login_first);
        CardView loginButton = view.findViewById(R.id.cardViewLogin);

        noDataLayout = view.findViewById(R.id.rl_no_data_found);

        noInternetLayout = view.findViewById(R.id.rl_no_internet);

        CardView retryButton = view.findViewById(R.id.cardViewTryAgain);
        CardView createButton = view.findViewById(R.id.cardViewCreate);
        progressLayout = view.findViewById(R.id.ll_pb);
        // session and refreshLayout must be assigned before onRefresh runs, because it uses both.
        // A new view has a new list, so it gets its own layout manager and adapter.
        listLoaded = false;
        refreshLayout.setOnRefreshListener(this);
        // Shows the spinner at once, because the first fetch starts straight away.
        refreshLayout.setRefreshing(true);
        onRefresh();
        loginButton.setOnClickListener(this::onLoginClick);
        createButton.setOnClickListener(this::onCreateClick);
        retryButton.setOnClickListener(this::onTryAgainClick);
        return view;
    }

    /**
     * Appends one BbpAllPostModel per Post, in response order, then starts the ad chain, which
     * ends in insertAds and updateFeed. A null or empty list does nothing, so neither ads nor the
     * feed update run.
     */
    private void addPosts(List<Post> posts) {
        if (posts != null && posts.size() > 0) {
            for (int q = 0; q < posts.size(); q++) {
                BbpAllPostModel model = new BbpAllPostModel(posts.get(q).getPostId(), posts.get(q).getPostImage(),
                        posts.get(q).getPostLikeCount(), posts.get(q).getPostDescription(), posts.get(q).getUserId(),
                        posts.get(q).getImageAppUrl(), posts.get(q).getCreatedDate(), posts.get(q).getFullName(),
                        posts.get(q).getUserImage(), posts.get(q).getLiked(), posts.get(q).getReaction(),
                        posts.get(q).getReactionsAll(), posts.get(q).getPostDate(), posts.get(q).getAppName());
                feedItems.add(model);
            }
            startAdLoading();
            session.dismissProgressDialog();
        }
    }

    /**
     * Sends user_id and list_count as headers together with the stored signature. Each callback
     * checks isAdded first because the reply can arrive after the fragment is detached.
     */
    private void fetchPosts(String user_id, String list_count) {
        if (!isAdded()) return;
        session = new AppUtils(getActivity());
        HashMap<String, String> headers = new HashMap<>();
        headers.put("user_id", user_id);
        headers.put("list_count", list_count);

        if (AppUtils.isValidString(AppUtils.signature)) {
            session.apiService.getPost(AppUtils.signature, headers)
                    .enqueue(new Callback<PostData>() {
                        @Override
                        public void onResponse(@NonNull Call<PostData> call, @NonNull Response<PostData> response) {
                            if (!isAdded()) return;
                            try {
                                // A null body makes requireNonNull throw, which lands in the catch
                                // below. Any response code other than "1" takes the else branch
                                // and shows the server's message.
                                if (Objects.requireNonNull(response.body()).getResponseCode().equalsIgnoreCase("1")) {
                                    if (Objects.requireNonNull(response.body()).getPost() != null && !response.body().getPost().isEmpty()) {
                                        addPosts(Objects.requireNonNull(response.body()).getPost());
                                    } else {
                                        progressLayout.setVisibility(View.GONE);
                                        refreshLayout.setRefreshing(false);
                                        // An empty later page keeps the posts already shown. The
                                        // no-data state appears only when nothing has been loaded
                                        // since the last reset.
                                        if (serverPostCount <= 0) {
                                            showState(3);
                                        }
                                    }
                                } else {
                                    session.showToast(response.body().getResponseMsg());
                                    progressLayout.setVisibility(View.GONE);
                                    refreshLayout.setRefreshing(false);
                                    if (serverPostCount <= 0) {
                                        showState(3);
                                    }
                                }
                            } catch (Exception e) {
                                if (!isAdded()) return;
                                progressLayout.setVisibility(View.GONE);
                                refreshLayout.setRefreshing(false);
                                if (serverPostCount <= 0) {
                                    showState(3);
                                }
                                session.showToast(getString(R.string.something_went_wrong));
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<PostData> call, @NonNull Throwable t) {
                            try {
                                if (!isAdded()) return;
                                refreshLayout.setRefreshing(false);
                                progressLayout.setVisibility(View.GONE);
                                session.showToast(getString(R.string.check_internet));
                                // Any network failure switches to the no-internet state, hiding
                                // the list even if earlier pages were shown.
                                showState(2);
                            } catch (Exception ignored) {
                            }
                        }
                    });
        } else {
            // Stores a fresh signature for the next call. This request is not repeated.
            AppUtils.signature = session.getAppSignature();
            session.showToast(getString(R.string.invalid_request));
            refreshLayout.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
        }
    }

    // 1: post list, 2: no internet, 3: no data, 4: login prompt
    private void showState(int state) {
        // State 1 leaves the no-internet layout to the shared line at the end. State 2 returns
        // early so that layout stays visible. Any value other than 1 to 4 returns without changing
        // anything.
        if (state == 1) {
            postList.setVisibility(View.VISIBLE);
            loginPromptLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
        } else if (state == 2) {
            if (isVisibleToUser) {
                ((HomePostActivity) requireActivity()).enableChangeView();
            }
            postList.setVisibility(View.GONE);
            loginPromptLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            return;
        } else if (state == 3) {
            if (isVisibleToUser) {
                ((HomePostActivity) requireActivity()).enableChangeView();
            }
            postList.setVisibility(View.GONE);
            loginPromptLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            if (state != 4) return;
            postList.setVisibility(View.GONE);
            loginPromptLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }
        noInternetLayout.setVisibility(View.GONE);
    }

    /**
     * On the first non-empty feed since listLoaded was reset, it picks a vertical list or a
     * two-column staggered grid from the feed-view setting and passes feedItems to a new
     * PostAdapter. Every call then notifies the adapter and resets its loading flag. An empty feed
     * shows the no-data state instead.
     */
    private void updateFeed() {
        if (!isAdded()) return;
        RecyclerView.LayoutManager layoutManager;
        boolean itemView = AppUtils.isFeedViewEnabled(requireActivity());
        progressLayout.setVisibility(View.GONE);

        if (feedItems.size() > 0) {

            showState(1);
            refreshLayout.setRefreshing(false);
            if (!listLoaded) {
                listLoaded = true;
                if (itemView) {
                    layoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                            false);
                } else {
                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                }
                postList.setLayoutManager(layoutManager);
                postAdapter = new PostAdapter(2, getActivity(), feedItems, postList,
                        itemView, new FeedReloadListener() {
                    @Override
                    public void onReload() {
                        AllPostFragment.this.onRefresh();
                    }
                });
                postList.setAdapter(postAdapter);
                // The cache holds 20 views in list mode and 200 in grid mode.
                postList.setItemViewCacheSize(itemView ? 20 : 200);
                // With no item animator, notifyDataSetChanged redraws items without change
                // animations.
                postList.setItemAnimator(null);
            }
            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
                postAdapter.resetLoading();
            }

            // The load-more listener is set again on every update. It goes through
            // scheduleLoadNextPage rather than fetching directly.
            postAdapter.setLoadMoreListener(AllPostFragment.this::scheduleLoadNextPage);

        } else {
            showState(3);
        }
    }

    private void startAdLoading() {
        // Ads load one after another, from slot 0 up to AppConstants.adsPerPage - 1. insertAds
        // runs after the last slot.
        loadAdAt(0);
    }

    /**
     * Both the success path (onAdLoaded) and the failure path move on to index + 1, so only one ad
     * request is in flight at a time. Example: with adsPerPage 1, loadAdAt(0) requests one ad, and
     * either outcome calls loadAdAt(1), which runs insertAds.
     */
    private void loadAdAt(int index) {
        if (!isAdded()) return;
        // With adsPerPage 0 (grid mode) no ad is requested and insertAds runs at once.
        if (index >= AppConstants.adsPerPage) {
            insertAds();
            return;
        }
        if (getActivity() != null) {
            try {
                new AdLoader.Builder(getActivity(), getString(R.string.ad_unit_id))
                        .forNativeAd(ad -> onAdLoaded(index, ad))
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(@NotNull LoadAdError adError) {
                                loadAdAt(index + 1);
                            }
                        }).build()
                        .loadAd(AppUtils.buildAdRequest());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Buffers the ad until insertAds runs, then requests the next slot.
     */
    private void onAdLoaded(int index, NativeAd nativeAd) {
        pendingAds.add(nativeAd);
        loadAdAt(index + 1);
    }

    // An ad goes three items before the end once at least five items follow the previous ad; otherwise it is appended.
    private void insertAds() {
        // When no native ad loaded, AppConstants.bannerAdItem is added once per ad slot under the
        // same placement rule. In grid mode adsPerPage is 0, so nothing is added.
        if (AppUtils.isEmptyList(pendingAds)) {
            for (int i = 0; i < AppConstants.adsPerPage; i++) {
                if ((adInsertIndex == 0 && feedItems.size() >= 5) || (feedItems.size() - adInsertIndex) >= 5) {
                    feedItems.add(feedItems.size() - 3, AppConstants.bannerAdItem);
                    adInsertIndex = feedItems.size();
                } else {
                    feedItems.add(feedItems.size(), AppConstants.bannerAdItem);
                }
            }
        } else {
            try {
                for (NativeAd ad : pendingAds) {
                    if ((adInsertIndex == 0 && feedItems.size() >= 5) || (feedItems.size() - adInsertIndex) >= 5) {
                        feedItems.add(feedItems.size() - 3, ad);

                        adInsertIndex = feedItems.size();
                    } else {
                        feedItems.add(feedItems.size(), ad);
                    }
                }
            } catch (Exception ignored) {
            }
            // The buffer is cleared so the next page's chain starts empty.
            if (pendingAds.size() > 0) {
                adsInsertedCount += pendingAds.size();
                pendingAds.clear();
            }
        }
        if (feedItems.size() > 0) {
            // The count includes ads, so later empty pages do not fall back to the no-data state.
            serverPostCount = feedItems.size();
            updateFeed();
        } else {
            refreshLayout.setRefreshing(false);
            if (serverPostCount <= 0) {
                showState(3);
            }
        }
        if (isVisibleToUser) {
            ((HomePostActivity) requireActivity()).enableChangeView();
        }
    }

    private void scheduleLoadNextPage() {
        // Posting to the RecyclerView queue starts the fetch on a later UI-thread pass rather than
        // inside the adapter's callback.
        postList.post(AllPostFragment.this::loadNextPage);
    }

    /**
     * Shows the bottom progress bar and requests the next page. A signed-out user is sent as uid
     * "0".
     */
    private void loadNextPage() {
        progressLayout.setVisibility(View.VISIBLE);
        page++;
        UserDetail userDetail = session.getUserDetail();
        if (userDetail != null) {
            fetchPosts(userDetail.uid, String.valueOf(page));
        } else {
            fetchPosts("0", String.valueOf(page));
        }
    }

    private void onLoginClick(View view) {
        Intent myIntent = new Intent(getActivity(), HomePostActivity.class);
        startActivity(myIntent);
    }

    /**
     * A signed-in user triggers the host's addCard click. A failed cast or a null addCard is
     * caught and shown as a toast. A signed-out user is sent to HomePostActivity instead.
     */
    private void onCreateClick(View view) {
        if (session.getUserDetail() != null) {
            try {
                Objects.requireNonNull(((HomePostActivity) requireActivity()).addCard).performClick();
            } catch (Exception ignored) {
                session.showToast(getString(R.string.something_went_wrong));
            }
        } else {
            Intent myIntent = new Intent(getActivity(), HomePostActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Unlike onRefresh, this resets neither serverPostCount nor adsPerPage, and it does not notify
     * the adapter before fetching.
     */
    private void onTryAgainClick(View view) {
        refreshLayout.setRefreshing(true);
        if (session.isNetworkAvailable()) {
            UserDetail detail = session.getUserDetail();
            // Every retry clears the list and counters before page 0 is fetched again.
            if (feedItems.size() > 0) feedItems.clear();
            if (pendingAds.size() > 0) pendingAds.clear();
            page = 0;
            adInsertIndex = 0;
            adsInsertedCount = 0;
            if (detail != null) {
                fetchPosts(detail.uid, "0");
            } else {
                fetchPosts("0", "0");
            }
        } else {
            refreshLayout.setRefreshing(false);
            showState(2);
        }
    }

    @Override
    public void onDestroy() {
        // Any exception from the superclass teardown is swallowed.
        try {
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRefresh() {
        // adsPerPage is a shared static. It gives one ad slot in list view and none in grid view,
        // and it is read by loadAdAt and insertAds.
        AppConstants.adsPerPage = AppUtils.isFeedViewEnabled(requireActivity()) ? 1 : 0;
        if (session.isNetworkAvailable()) {
            refreshLayout.setRefreshing(true);
            UserDetail userDetail = session.getUserDetail();

            // Clearing the list and then notifying the adapter makes the list show empty while
            // page 0 loads.
            if (feedItems.size() > 0) feedItems.clear();
            if (pendingAds.size() > 0) pendingAds.clear();

            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
            }

            page = 0;
            adInsertIndex = 0;
            adsInsertedCount = 0;
            serverPostCount = 0;
            try {
                if (userDetail != null) {
                    fetchPosts(userDetail.uid, "0");
                } else {
                    fetchPosts("0", "0");
                }
            } catch (Exception ignored) {
            }
        } else {
            refreshLayout.setRefreshing(false);
            // Offline, the existing items are kept but hidden behind the no-internet state.
            session.showToast(getString(R.string.no_internet));
            showState(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records whether this fragment's menu is visible, for the enableChangeView calls.
     */
    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        this.isVisibleToUser = isVisible;
    }

    /**
     * Resets the same state as onRefresh but does not notify the adapter. Offline it only shows a
     * toast and leaves the current state as it is.
     */
    @Override
    public void onRetryRequested() {
        if (session.isNetworkAvailable()) {
            refreshLayout.setRefreshing(true);
            UserDetail detail = session.getUserDetail();

            if (feedItems.size() > 0) feedItems.clear();
            if (pendingAds.size() > 0) pendingAds.clear();

            page = 0;
            adInsertIndex = 0;
            adsInsertedCount = 0;
            serverPostCount = 0;
            if (detail != null) {
                fetchPosts(detail.uid, "0");
            } else {
                fetchPosts("0", "0");
            }
        } else {
            refreshLayout.setRefreshing(false);
            session.showToast(getString(R.string.no_internet));
        }
    }

    /**
     * Clearing listLoaded makes updateFeed build a new layout manager and adapter. Together with
     * onRefresh recomputing adsPerPage, this applies a change between list and grid.
     */
    public void reload() {
        listLoaded = false;
        onRefresh();
    }
}
