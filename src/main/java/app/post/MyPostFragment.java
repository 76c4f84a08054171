/*
 * Shows the stored user's own posts in a paged list, mixing in native ads or placeholder ad items.
 * A refresh resets paging and fetches page 0. Each non-empty page is appended to items, and then a
 * chain of native ad requests runs one at a time. insertAds then adds the loaded ads or
 * placeholders, and updateList binds or notifies the adapter and re-arms its load-more callback,
 * which fetches the next page through the same path. Views must be bound in onCreateView before
 * the first onRefresh, and lastItemCount decides whether a failed or empty later page leaves
 * earlier posts on screen.
 */
package app.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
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
import com.callavex.body.builder.photo.suit.editor.bbpmodels.MyPostModel;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.Post;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.PostData;
import com.callavex.body.builder.photo.suit.editor.utils.WrapContentLinearLayoutManager;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.adapter.PostAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.config.AppConstants;

import org.jetbrains.annotations.NotNull;

import listeners.DoneListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for swipe-to-refresh, and is registered with PostAdapter2 as its delete listener in
 * onCreateView so that onDone reloads the list.
 */
public class MyPostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DoneListener {

    private SwipeRefreshLayout refreshLayout;

    private RelativeLayout  noInternetLayout;
    private RelativeLayout loginFirstLayout;
    private RelativeLayout  noDataLayout;
    private LinearLayout progressLayout;

    private RecyclerView postList;

    /**
     * Page index sent as list_count: 0 for the first page, raised by one in loadNextPage before
     * each further request.
     */
    private int pageNumber = 0;

    private PostAdapter2 postAdapter;
    private AppUtils session;

    /**
     * Set once the layout manager and adapter have been attached; refreshAll clears it so the next
     * updateList builds them again.
     */
    private boolean adapterSetUp = false;
    /**
     * Size of items after the last page was shown, reset to 0 by onRefresh and onDone; while above
     * 0, an empty or failed page keeps the current list instead of an empty or offline panel.
     */
    private int lastItemCount = 0;

    /**
     * Native ads loaded for the page in progress; insertAds moves them into items and clears this
     * list.
     */
    private final List<NativeAd> pendingAds = new ArrayList<>();

    /**
     * Mixed list of MyPostModel posts, NativeAd objects and AppConstants.bannerAdItem
     * placeholders, passed to the PostAdapter2 constructor and then changed in place before each
     * notifyDataSetChanged.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Size of items just after the last ad or placeholder was placed by the spacing rule; 0 means
     * none yet since the last reset.
     */
    private int adPosition = 0;
    /**
     * Running count of loaded native ads appended since the last reset.
     */
    private int adsShown = 0;
    /**
     * Mirrors setMenuVisibility, so the activity's view-switch control is only re-enabled while
     * this page is the visible one.
     */
    boolean menuVisible=false;
    private void startAdLoading() {
        loadNativeAd(0);
    }
    /**
     * Requests are chained, not parallel: each success or failure calls this again with
     * attemptCount + 1, until the limit hands off to insertAds. A detached fragment stops the
     * chain here.
     */
    private void loadNativeAd(final int attemptCount) {
        if (!isAdded()) {
            return;
        }

        // attemptCount counts both loaded and failed requests, so each page makes exactly
        // AppConstants.adsPerPage ad requests. onRefresh sets that to 1 in feed mode and 0 in
        // grid mode, so in grid mode insertAds runs at once with no ads.
        if (attemptCount >= AppConstants.adsPerPage) {
            insertAds();
            return;
        }
        if (getActivity() != null) {
            try {
                String unitId = getString(R.string.ad_unit_id);

                // The loaded-ad callback carries the same attemptCount, so a success advances the
                // chain by exactly one, just as a failure does.
                AdLoader adLoader = new AdLoader.Builder(getActivity(), unitId).forNativeAd(ad -> onNativeAdLoaded(attemptCount, ad)).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NotNull LoadAdError loadAdError) {
                        loadNativeAd(attemptCount + 1);
                    }
                }).build();
                adLoader.loadAd(AppUtils.buildAdRequest());
            } catch (Exception e) {
            }
        }
    }
    /**
     * Copies each Post's fields into a MyPostModel and appends it, but nothing is redrawn yet: the
     * page only appears after the ad chain reaches insertAds and updateList. A null or empty list
     * changes nothing.
     */
    private void addPosts(final List<Post> postModelArrayList) {
        if (postModelArrayList != null && postModelArrayList.size() > 0) {
            for (int i = 0; i < postModelArrayList.size(); i++) {
                MyPostModel postModel = new MyPostModel(postModelArrayList.get(i).getPostId(), postModelArrayList.get(i).getPostImage(), postModelArrayList.get(i).getPostLikeCount(), postModelArrayList.get(i).getPostDescription(), postModelArrayList.get(i).getUserId(), postModelArrayList.get(i).getImageAppUrl(), postModelArrayList.get(i).getCreatedDate(), postModelArrayList.get(i).getFullName(), postModelArrayList.get(i).getUserImage(), postModelArrayList.get(i).getLiked(), postModelArrayList.get(i).getReaction(), postModelArrayList.get(i).getReactionsAll(), postModelArrayList.get(i).getPostDate(), postModelArrayList.get(i).getAppName());
                items.add(postModel);
            }
            startAdLoading();
            session.dismissProgressDialog();
        }
    }

    private void fetchPosts(final String userId, final String code) {
        if (!isAdded()) {
            return;
        }
        // A fresh AppUtils is built on every fetch and replaces the session field used by the
        // other methods.
        session = new AppUtils(getActivity());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", userId);
        // Despite its key, this value carries the page index, such as "0" for the first page or
        // "3" after three load-more calls.
        hashMap.put("list_count", code);
        if (AppUtils.isValidString(AppUtils.signature)) {
            Call<PostData> call = session.apiService.getUserPost(AppUtils.signature, hashMap);
            call.enqueue(new Callback<PostData>() {
                @Override
                public void onResponse(@NonNull Call<PostData> call, @NonNull Response<PostData> response) {
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        // A null body makes requireNonNull throw, which lands in the catch below:
                        // loading stops, the no-data panel is shown only if nothing was on screen,
                        // and an error toast appears.
                        if (Objects.requireNonNull(response.body()).getResponseCode().equalsIgnoreCase("1")) {
                            if (Objects.requireNonNull(response.body()).getPost() != null && !response.body().getPost().isEmpty()) {
                                addPosts(Objects.requireNonNull(response.body()).getPost());
                            } else {
                                progressLayout.setVisibility(View.GONE);
                                refreshLayout.setRefreshing(false);
                                // A later page that comes back empty or unsuccessful leaves the
                                // posts already shown in place.
                                if (lastItemCount > 0) return;
                                showState(3);
                            }
                        } else {
                            progressLayout.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                            if (lastItemCount > 0) return;
                            showState(3);
                        }
                    } catch (Exception e) {
                        progressLayout.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        if (lastItemCount <= 0)
                            showState(3);
                        session.showToast(getString(R.string.something_went_wrong));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<PostData> call, @NonNull Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        refreshLayout.setRefreshing(false);
                        session.showToast(getString(R.string.check_internet));
                        progressLayout.setVisibility(View.GONE);
                        // Earlier pages on screen stay, as on an empty later page.
                        if (lastItemCount > 0) return;
                        showState(2);
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            // Stores a fresh signature so a later fetch can pass the check above; this request is
            // not retried, it only stops the spinners.
            AppUtils.signature = session.getAppSignature();
            session.showToast(getString(R.string.invalid_request));
            refreshLayout.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
        }
    }
    // 1: post list, 2: no internet, 3: no posts, 4: not logged in
    private void showState(final int stateCode) {
        switch (stateCode) {
            case 1:
                postList.setVisibility(View.VISIBLE);
                loginFirstLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                break;
            case 2:
                if (menuVisible) {
                    ((HomePostActivity) requireActivity()).enableChangeView();
                }

                postList.setVisibility(View.GONE);
                loginFirstLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                // Returning here skips the final line, so the no-internet panel stays visible;
                // cases 1, 3 and 4 fall through and hide it.
                return;
            case 3:
                if (menuVisible) {
                    ((HomePostActivity) requireActivity()).enableChangeView();
                }

                postList.setVisibility(View.GONE);
                loginFirstLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                postList.setVisibility(View.GONE);
                loginFirstLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                break;
            default:
                // Any other code leaves every view as it is.
                return;
        }
        noInternetLayout.setVisibility(View.GONE);
    }
    /**
     * Shows the items gathered so far, or the no-data panel when there are none. Example: with
     * feed mode on, the first call attaches a vertical linear layout and a view cache of 20; with
     * it off, a two-column staggered grid and a cache of 200.
     */
    private void updateList() {
        if (!isAdded()) {
            return;
        }
        boolean feedMode = AppUtils.isFeedViewEnabled(requireActivity());
        progressLayout.setVisibility(View.GONE);
        lastItemCount = items.size();
        if (items.size() > 0) {
            showState(1);
            refreshLayout.setRefreshing(false);
            // The layout manager and adapter are created only once per adapterSetUp cycle, so
            // later pages only notify the existing adapter.
            if (!adapterSetUp) {
                adapterSetUp = true;
                RecyclerView list = postList;
                if (feedMode) {
                    list.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                } else {
                    list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                }
                postAdapter = new PostAdapter2(1, getActivity(), items, postList, feedMode);
                postList.setAdapter(postAdapter);
                postList.setItemViewCacheSize(feedMode ? 20 : 200);
                postList.setItemAnimator(null);
            }
            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
                postAdapter.resetLoading();
            }
            // The load-more listener is set again after every page, after resetLoading, so the
            // adapter can ask for the next page once more.
            postAdapter.setLoadMoreListener(this::scheduleLoadMore);
        } else {
            showState(3);
        }
    }
    /**
     * With loaded ads, each is appended at the end and adPosition follows the new size. Example
     * for placeholders with adsPerPage 1: after a 10-post first page, adPosition is 0 and the size
     * is 10, so one goes in at index 7 and adPosition becomes 11; a next page bringing the size to
     * 21 gives 21 - 11 = 10, so the next one goes in at index 18.
     */
    private void insertAds() {
        if (!AppUtils.isEmptyList(pendingAds)) {
            adPosition = items.size();
            try {
                for (NativeAd ad : pendingAds) {
                    items.add(ad);
                    adPosition = items.size();
                }
            } catch (Exception ignore) {
            }
            if (pendingAds.size() > 0) {
                adsShown = adsShown + pendingAds.size();
                pendingAds.clear();
            }
        } else {
            // No loaded ads: insert placeholders, spaced at least five items apart
            for (int i = 0; i < AppConstants.adsPerPage; i++) {
                // && binds tighter than ||, so the first test only covers the case where no ad has
                // been placed yet; otherwise five items must have been added since adPosition. The
                // else branch appends at the end without moving adPosition.
                if (adPosition == 0 && items.size() >= 5 || items.size() - adPosition >= 5) {
                    items.add(items.size() - 3, AppConstants.bannerAdItem);
                    adPosition = items.size();
                } else {
                    items.add(items.size(), AppConstants.bannerAdItem);
                }
            }
        }

        // lastItemCount is set here as well as in updateList, so it already reflects the
        // placeholders when the list is redrawn.
        if (items.size() > 0) {
            lastItemCount = items.size();
            updateList();
        } else {
            refreshLayout.setRefreshing(false);
            if (lastItemCount <= 0)
                showState(3);
        }
        // The view-switch control is re-enabled once each page has finished, but only while this
        // page is the visible menu page.
        if (menuVisible) {
            ((HomePostActivity) requireActivity()).enableChangeView();
        }
    }
    /**
     * Shows the progress bar and requests the next page. Without a stored user, it sends "0" as
     * the user id.
     */
    private void loadNextPage() {
        progressLayout.setVisibility(View.VISIBLE);
        pageNumber = pageNumber + 1;
        UserDetail userDetail = session.getUserDetail();
        if (userDetail != null) {
            fetchPosts(userDetail.uid, String.valueOf(pageNumber));
        } else {
            fetchPosts("0", String.valueOf(pageNumber));
        }
    }
    private void scheduleLoadMore() {
        // Posting to the list's message queue runs loadNextPage on a later pass of the UI thread,
        // outside the adapter callback that asked for it.
        postList.post(this::loadNextPage);
    }
    /**
     * Keeps the ad for insertAds and moves the chain on one step.
     */
    private void onNativeAdLoaded(int attemptCount, NativeAd nativeAd) {
        pendingAds.add(nativeAd);
        loadNativeAd(attemptCount + 1);
    }

    /**
     * Passes "from" = "myPost" so the page the activity opens can tell where the request came
     * from.
     */
    private void onLoginClick(View view) {
        Bundle bnd = new Bundle();
        bnd.putString("from", "myPost");
        ((HomePostActivity) requireActivity()).showPage(2, bnd);
    }

    /**
     * For a signed-in user with no image paths in the app directory, it clicks the activity's
     * addCard; if there are images, it opens page 2 instead. Without a user, it shows the login
     * choice dialog.
     */
    private void onCreateClick(View view) {
        if (session.getUserDetail() != null) {
            if (AppUtils.isEmptyList(session.getImagePaths(session.getAppDirPath()))) {
                try {
                    Objects.requireNonNull((((HomePostActivity) requireActivity()).addCard)).performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ((HomePostActivity) requireActivity()).showPage(2, null);
                } catch (Exception e) {
                    session.showToast(getString(R.string.something_went_wrong));
                }
            }
        } else {
            try {
                ((HomePostActivity) requireActivity()).showLoginChoiceDialog();
            } catch (Exception e) {
                session.showToast(getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Resets paging and fetches page 0 like onRefresh does, but it leaves lastItemCount and
     * adsPerPage unchanged and does not notify the adapter before the reply arrives.
     */
    private void onTryAgainClick(View view) {
        refreshLayout.setRefreshing(true);
        if (session.isNetworkAvailable()) {
            UserDetail userDetail = session.getUserDetail();
            if (userDetail != null) {
                if (items.size() > 0) {
                    items.clear();
                }
                if (pendingAds.size() > 0) {
                    pendingAds.clear();
                }
                pageNumber = 0;
                adPosition = 0;
                adsShown = 0;
                fetchPosts(userDetail.uid, "0");
            } else {
                refreshLayout.setRefreshing(false);
                showState(4);
            }
        } else {
            refreshLayout.setRefreshing(false);
            showState(2);
        }
    }

    /**
     * Runs when PostAdapter2 reports through the listener set in onCreateView, and reloads from
     * page 0 with all paging and ad counters cleared. AppConstants.adsPerPage keeps the value set
     * by the last onRefresh.
     */
    @Override
    public void onDone() {
        if (session.isNetworkAvailable()) {
            refreshLayout.setRefreshing(true);
            UserDetail userDetail = session.getUserDetail();
            if (items.size() > 0) {
                items.clear();
            }
            // The adapter shows this list, so it is told at once that the list was emptied.
            if (postAdapter != null) {
                postAdapter.notifyDataSetChanged();
            }
            if (pendingAds.size() > 0) {
                pendingAds.clear();
            }
            pageNumber = 0;
            adPosition = 0;
            adsShown = 0;
            lastItemCount = 0;
            if (userDetail != null) {
                fetchPosts(userDetail.uid, "0");
            } else {
                refreshLayout.setRefreshing(false);
                showState(4);
            }
        } else {
            refreshLayout.setRefreshing(false);
            showState(2);
        }
    }

    /**
     * Inflates the layout, registers this fragment with PostAdapter2, binds the views and starts
     * the first load.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbpfragment_my_post, container, false);

        session = new AppUtils(getActivity());

        PostAdapter2.setDeleteListener(this);

        postList = view.findViewById(R.id.rv_post_list);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout_all);
        loginFirstLayout = view.findViewById(R.id.rl_login_first);
        CardView loginCard = view.findViewById(R.id.cardViewLogin);
        noDataLayout = view.findViewById(R.id.rl_no_data_found);
        noInternetLayout = view.findViewById(R.id.rl_no_internet);
        CardView tryAgain = view.findViewById(R.id.cardViewTryAgain);
        CardView createNow = view.findViewById(R.id.cardViewCreate);
        progressLayout = view.findViewById(R.id.ll_pb);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(true);
        // onRefresh uses refreshLayout and the state panels, so it has to run after all the
        // findViewById calls above.
        onRefresh();
        loginCard.setOnClickListener(this::onLoginClick);
        createNow.setOnClickListener(this::onCreateClick);
        tryAgain.setOnClickListener(this::onTryAgainClick);
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // adsPerPage is a static shared value, so it is set here before any ad chain reads it: 1
        // ad request per page in feed mode, and 0 in grid mode.
        AppConstants.adsPerPage = AppUtils.isFeedViewEnabled(requireActivity()) ? 1 : 0;
        if (session.isNetworkAvailable()) {
            refreshLayout.setRefreshing(true);
            UserDetail userDetail = session.getUserDetail();
            if (items.size() > 0) {
                items.clear();
            }
            if (pendingAds.size() > 0) {
                pendingAds.clear();
            }
            // The adapter is told the list is empty right after clearing, before the new page is
            // requested.
            if (postAdapter != null)
                postAdapter.notifyDataSetChanged();
            pageNumber = 0;
            adPosition = 0;
            adsShown = 0;
            lastItemCount = 0;
            if (userDetail != null) {
                fetchPosts(userDetail.uid, "0");
            } else {
                refreshLayout.setRefreshing(false);
                showState(4);
            }
        } else {
            refreshLayout.setRefreshing(false);
            showState(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clearing adapterSetUp makes the next updateList build a new layout manager and adapter, so a
     * switch between feed and grid mode takes effect.
     */
    public void refreshAll() {
        adapterSetUp = false;
        onRefresh();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
    }
}
