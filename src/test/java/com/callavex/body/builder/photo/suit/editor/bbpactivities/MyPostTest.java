/*
 * Tests the "My post" page and refresh on "All". Each test seeds posts through BackendClient, then
 * opens the home screen with HomeSupport.openHome. openMyPosts moves the ViewPager2 to page 0 and
 * waits for MyPostFragment's view. The helpers then read the adapters' private items lists,
 * keeping MyPostModel or BbpAllPostModel entries and skipping other rows. Tests that save a user
 * run signed in. The last test saves none and sees the login view.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.callavex.body.builder.photo.suit.editor.BackendClient;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BbpAllPostModel;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.MyPostModel;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import app.post.AllPostFragment;
import app.post.MyPostFragment;
import bbpdbmodel.UserDetail;

/**
 * The "My post" tab: the signed-in user's posts, their deletion, and the login view when signed
 * out; and pull-to-refresh on "All".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPostTest {

    private static RecyclerView openMyPosts(HomePostActivity home) throws Exception {
        ViewPager2 pager = home.findViewById(R.id.pager);
        // Page 0 is "My post". Switching without smooth scrolling lets the fragment be created
        // without an animation to wait out.
        pager.setCurrentItem(0, false);
        // Waits for both the fragment and its view, because the list is looked up in that view
        // right after.
        TestSupport.waitFor(() -> HomeSupport.fragment(home, MyPostFragment.class) != null && HomeSupport.fragment(home, MyPostFragment.class).getView() != null);
        return HomeSupport.fragment(home, MyPostFragment.class).requireView().findViewById(R.id.rv_post_list);
    }

    @Test
    public void ownPostsAreListedAndDeletedAfterConfirmingAndBothTabsRefresh() throws Exception {
        TestSupport.server();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        UserDetail me = BackendClient.login("Me " + tag, "me-" + tag);
        BackendClient.addPost(me, Color.CYAN, "first " + tag);
        BackendClient.addPost(me, Color.MAGENTA, "second " + tag);
        me.save();
        HomePostActivity home = HomeSupport.openHome();
        RecyclerView mine = openMyPosts(home);
        // The list must hold exactly the two posts seeded above before the order is checked.
        TestSupport.waitFor(() -> mine.getAdapter() != null && myPosts(mine).size() == 2);
        // "second" was added after "first" and is expected first, so the newest post leads the
        // list.
        assertEquals("second " + tag, myPosts(mine).get(0).getPostDescription());

        TestSupport.waitFor(() -> mine.findViewHolderForAdapterPosition(0) != null);
        // The index is taken from the adapter items, which may include rows that are not posts, so
        // it can differ from the post's place among posts.
        int first = indexOf(mine, "second " + tag);
        mine.scrollToPosition(first);
        TestSupport.waitFor(() -> mine.findViewHolderForAdapterPosition(first) != null);
        mine.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.iv_delete).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting only happens after the positive button of the confirmation dialog; the icon
        // click alone changes nothing.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> myPosts(mine).size() == 1);
        assertEquals("first " + tag, myPosts(mine).get(0).getPostDescription());

        // The "All" tab must also drop the deleted post, so the test waits until no post there has
        // its description.
        RecyclerView all = HomeSupport.fragment(home, AllPostFragment.class).requireView().findViewById(R.id.rv_post_list);
        TestSupport.waitFor(() -> all.getAdapter() != null && allPosts(all).stream()
                .noneMatch(p -> ("second " + tag).equals(p.getPostDescription())));
    }

    @Test
    public void aGridTileOpensThePostWhoseLikeNeedsTheSignature() throws Exception {
        TestSupport.server();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        UserDetail me = BackendClient.login("Me " + tag, "me-" + tag);
        BackendClient.addPost(me, Color.CYAN, "tile " + tag);
        me.save();
        // The feed view is turned off before the home screen opens, so "My post" starts as a grid
        // of tiles.
        AppUtils.setFeedViewEnabled(RuntimeEnvironment.getApplication(), false);
        HomePostActivity home = HomeSupport.openHome();
        RecyclerView mine = openMyPosts(home);
        TestSupport.waitFor(() -> mine.getAdapter() != null && myPosts(mine).size() == 1);
        int tile = indexOf(mine, "tile " + tag);
        TestSupport.waitFor(() -> mine.findViewHolderForAdapterPosition(tile) != null);
        mine.findViewHolderForAdapterPosition(tile).itemView.findViewById(R.id.linearStaggered).performClick();
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        // Waits for the picture to finish loading before the popup's like button is used.
        TestSupport.waitFor(() -> popup.findViewById(R.id.pb_image_loading).getVisibility() == View.GONE);

        // With no signature the like is refused at once with the invalid_request toast, so the
        // toast is asserted without waiting.
        AppUtils.signature = null;
        popup.findViewById(R.id.iv_like).performClick();
        assertEquals(home.getString(R.string.invalid_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutMyPostShowsTheLoginViewAndAllRefreshesOnPull() throws Exception {
        TestSupport.server();
        HomePostActivity home = HomeSupport.openHome();
        RecyclerView mine = openMyPosts(home);
        View login = HomeSupport.fragment(home, MyPostFragment.class).requireView().findViewById(R.id.rl_login_first);
        // No user was saved, so the login view shows and the post list is hidden.
        TestSupport.waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mine.getVisibility());

        ViewPager2 pager = home.findViewById(R.id.pager);
        // Page 1 is "All".
        pager.setCurrentItem(1, false);
        AllPostFragment feed = HomeSupport.fragment(home, AllPostFragment.class);
        RecyclerView all = feed.requireView().findViewById(R.id.rv_post_list);
        // A signed-out feed may end with an adapter or with the no-data view, and either one means
        // the first load finished.
        TestSupport.waitFor(() -> all.getAdapter() != null || feed.requireView().findViewById(R.id.rl_no_data_found).getVisibility() == View.VISIBLE);
        String tag = UUID.randomUUID().toString().substring(0, 8);
        UserDetail someone = BackendClient.login("Sam " + tag, "sam-" + tag);
        BackendClient.addPost(someone, Color.RED, "fresh " + tag);
        // onRefresh is the pull-to-refresh callback, called directly. It must bring in the post
        // added after the feed first loaded.
        feed.onRefresh();
        TestSupport.waitFor(() -> all.getAdapter() != null && allPosts(all).stream()
                .anyMatch(p -> ("fresh " + tag).equals(p.getPostDescription())));

        // A signed-out try again starts the feed over instead of adding the first page again.
        SwipeRefreshLayout pull = feed.requireView().findViewById(R.id.swipe_refresh_layout_all);
        feed.requireView().findViewById(R.id.cardViewTryAgain).performClick();
        TestSupport.waitFor(() -> !pull.isRefreshing());
        // After "Try again", the fresh post appears exactly once, which shows the list was started
        // over and not appended to.
        assertEquals(1, allPosts(all).stream().filter(p -> ("fresh " + tag).equals(p.getPostDescription())).count());
    }

    /**
     * Keeps only MyPostModel entries, in adapter order.
     */
    private static List<MyPostModel> myPosts(RecyclerView list) {
        List<?> items = TestSupport.field(list.getAdapter(), "items");
        List<MyPostModel> posts = new java.util.ArrayList<>();
        for (Object item : items) {
            if (item instanceof MyPostModel) {
                posts.add((MyPostModel) item);
            }
        }
        return posts;
    }

    /**
     * Returns the adapter index of the first MyPostModel with the description, or -1 when none has
     * it.
     */
    private static int indexOf(RecyclerView list, String description) {
        List<?> items = TestSupport.field(list.getAdapter(), "items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MyPostModel && description.equals(((MyPostModel) items.get(i)).getPostDescription())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps only BbpAllPostModel entries, in adapter order, dropping any other rows.
     */
    private static List<BbpAllPostModel> allPosts(RecyclerView list) {
        List<?> items = TestSupport.field(list.getAdapter(), "items");
        List<BbpAllPostModel> posts = new java.util.ArrayList<>();
        for (Object item : items) {
            if (item instanceof BbpAllPostModel) {
                posts.add((BbpAllPostModel) item);
            }
        }
        return posts;
    }
}
