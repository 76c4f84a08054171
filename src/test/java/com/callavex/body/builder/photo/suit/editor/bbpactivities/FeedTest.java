/*
 * Drives the home screen's "All" feed under Robolectric against the test server. Before each test,
 * another user adds twelve posts and the signed-in user then adds one. Every test reaches the
 * feed's RecyclerView through list(), which waits until the fragment has a view and the adapter
 * holds rows. The tests then find posts by description in the adapter's private "items" list.
 * row() scrolls a post into view so that its view holder exists before anything is clicked on it.
 * chooseFromMenu() and findList() click entries of the latest popup menu. Server answers arrive
 * later, so each check on them goes through TestSupport.waitFor instead of a single assertion.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.callavex.body.builder.photo.suit.editor.BackendClient;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BbpAllPostModel;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.post.AllPostFragment;
import bbpdbmodel.UserDetail;

/**
 * The "All" feed against the backend stand-in: pages, ads, likes, reports, blocks, deletes,
 * sharing and the app link, in the list and in the grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
    /**
     * The activity opened in setUp; each helper reaches the feed fragment through it.
     */
    private HomePostActivity home;
    private UserDetail me;
    private UserDetail other;
    /**
     * Eight random characters added to names and descriptions, so posts made in this run are told
     * apart from others the server already holds.
     */
    private String tag;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        tag = UUID.randomUUID().toString().substring(0, 8);
        // The other user posts first. The signed-in user's post is added after the twelve others,
        // and the first test expects it at the top of the feed.
        other = BackendClient.login("Olly " + tag, "other-" + tag);
        for (int i = 0; i < 12; i++) {
            BackendClient.addPost(other, Color.GREEN, "post " + i + " " + tag);
        }
        me = BackendClient.login("Me " + tag, "me-" + tag);
        BackendClient.addPost(me, Color.YELLOW, "mine " + tag);
        // The user is saved before openHome, so the home screen starts with this user stored;
        // tests that skip the save see the signed-out views.
        me.save();
        home = HomeSupport.openHome();
    }

    /**
     * Returns null until the pager has created the fragment, which is why list() calls it inside
     * its wait.
     */
    private AllPostFragment feed() {
        return HomeSupport.fragment(home, AllPostFragment.class);
    }

    private RecyclerView list() throws Exception {
        // Both the fragment and its view are checked, because either may not exist yet right after
        // the activity opens.
        TestSupport.waitFor(() -> feed() != null && feed().getView() != null);
        RecyclerView list = feed().requireView().findViewById(R.id.rv_post_list);
        // An adapter with zero items means the first page has not arrived. Waiting here keeps
        // every test from reading an empty list.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Runs pending main-thread work so the first rows are laid out before callers look for
        // view holders.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The shown row of the post whose description is the text; the list scrolls to it. */
    private View row(RecyclerView list, String description) throws Exception {
        // The adapter's items mix posts with other rows, so each entry's type is checked before
        // its description is compared.
        java.util.List<?> items = TestSupport.field(list.getAdapter(), "items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof BbpAllPostModel
                    && description.equals(((BbpAllPostModel) items.get(i)).getPostDescription())) {
                // A holder exists only for laid-out rows. Scrolling to the index and then waiting
                // for its holder makes a far-down post clickable.
                list.scrollToPosition(i);
                // Copied into a final local so the lambda below can use the loop index.
                int position = i;
                TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        // Fails the test, naming the missing description, when no post in the loaded items
        // matches.
        throw new AssertionError("no post " + description);
    }

    /** Picks the item of the "more" menu that shows: 0 report, 1 block. */
    private static void chooseFromMenu(int position) {
        // Lets the popup opened by the preceding click show before the latest popup window is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's ListView may be wrapped inside other views, so the content view is searched
        // instead of being cast.
        ListView items = findList(window.getContentView());
        // Uses the child at the same index as the position. This holds because the freshly shown
        // menu starts at its first row.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found in the tree, or null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only the post entries, in adapter order, dropping ads and the loading row.
     */
    private java.util.List<BbpAllPostModel> posts(RecyclerView list) {
        java.util.List<?> items = TestSupport.field(list.getAdapter(), "items");
        java.util.List<BbpAllPostModel> posts = new java.util.ArrayList<>();
        for (Object item : items) {
            if (item instanceof BbpAllPostModel) {
                posts.add((BbpAllPostModel) item);
            }
        }
        return posts;
    }

    /**
     * With thirteen posts from this run and ten on a page, the first load shows ten posts and one
     * ad, and scrolling to the end brings in at least twelve.
     */
    @Test
    public void allListsTenPostsAPageWithAnAdAndLoadsTheNextOnScroll() throws Exception {
        RecyclerView list = list();
        // The feed starts as a vertical list; the grid test switches it to two columns.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        int posts = 0;
        int ads = 0;
        // The adapter's items: posts, ads and the loading row.
        java.util.List<?> items = TestSupport.field(list.getAdapter(), "items");
        for (Object item : items) {
            if (item instanceof BbpAllPostModel) {
                posts++;
            } else if (item instanceof NativeAd) {
                ads++;
            }
        }
        assertEquals(10, posts);
        assertEquals(1, ads);
        // The signed-in user's post was added last, so it is expected to be the first post in the
        // list.
        assertEquals("mine " + tag, ((BbpAllPostModel) items.stream().filter(o -> o instanceof BbpAllPostModel)
                .findFirst().get()).getPostDescription());

        // The last item is the loading row, and reaching it asks for the next page; the wait then
        // sees the post count grow.
        list.scrollToPosition(items.size() - 1);
        TestSupport.waitFor(() -> items.stream().filter(o -> o instanceof BbpAllPostModel).count() >= 12);
    }

    @Test
    public void likeAndUnlikeFollowTheServer() throws Exception {
        RecyclerView list = list();
        View post = row(list, "post 11 " + tag);
        // The like goes to the server. The count text and its visibility change only when the
        // answer comes back, hence the wait.
        post.findViewById(R.id.iv_like).performClick();
        TextView count = post.findViewById(R.id.tv_like_count);
        TestSupport.waitFor(() -> "1 likes".contentEquals(count.getText()) && count.getVisibility() == View.VISIBLE);
        ImageView heart = post.findViewById(R.id.iv_like);
        // ic_like marks a liked post and ic_like_heart an unliked one, as the later steps of this
        // test show.
        assertEquals(R.drawable.ic_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Bound again, the row keeps the like, and the next tap flips it off at once.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        View again = row(list, "post 11 " + tag);
        ImageView liked = again.findViewById(R.id.iv_like);
        assertEquals(R.drawable.ic_like, shadowOf(liked.getDrawable()).getCreatedFromResId());
        assertEquals("1 likes", ((TextView) again.findViewById(R.id.tv_like_count)).getText().toString());
        liked.performClick();
        // Checked without waiting: the unlike changes the icon at once. The wait below then covers
        // the server answer that hides the zero count.
        assertEquals(R.drawable.ic_like_heart, shadowOf(liked.getDrawable()).getCreatedFromResId());
        TestSupport.waitFor(() -> R.drawable.ic_like_heart == shadowOf(liked.getDrawable()).getCreatedFromResId()
                && again.findViewById(R.id.tv_like_count).getVisibility() == View.GONE);
    }

    @Test
    public void reportNeedsAReasonAndBlockHidesTheAuthorsPosts() throws Exception {
        // Post 11 belongs to the other user, so its menu offers report and block.
        RecyclerView list = list();
        row(list, "post 11 " + tag).findViewById(R.id.imageViewMore).performClick();
        chooseFromMenu(0);
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.radioOther)).setChecked(true);
        report.findViewById(R.id.buttonReport).performClick();
        assertEquals(home.getString(R.string.provide_report_reason), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.editTextReason)).setText("Not a photo");
        report.findViewById(R.id.buttonReport).performClick();
        // The "Post reported" toast comes after the server answers, so it is waited for.
        TestSupport.waitFor(() -> "Post reported".equals(ShadowToast.getTextOfLatestToast()));

        // Post 10 has the same author, so blocking from it should hide all twelve of that author's
        // posts.
        row(list, "post 10 " + tag).findViewById(R.id.imageViewMore).performClick();
        chooseFromMenu(1);
        android.app.Dialog block = ShadowDialog.getLatestDialog();
        // The block dialog names the post's author, formatted into the block_1_s string.
        assertEquals(home.getString(R.string.block_1_s, other.full_name),
                ((TextView) block.findViewById(R.id.textViewBlock)).getText().toString());
        ((RadioButton) block.findViewById(R.id.radioSpam)).setChecked(true);
        block.findViewById(R.id.buttonReport).performClick();
        // Waits for a non-empty list with no post by the blocked user. Only the signed-in user's
        // post should then remain first.
        TestSupport.waitFor(() -> posts(list).size() > 0 && posts(list).stream().noneMatch(p -> other.uid.equals(p.getUserId())));
        assertEquals("mine " + tag, posts(list).get(0).getPostDescription());
    }

    @Test
    public void shareSendsThePictureThroughTheFileProviderAndTryItOpensTheAppLink() throws Exception {
        RecyclerView list = list();
        View post = row(list, "post 11 " + tag);
        // Sharing starts the chooser only after some delay, so the test waits for a started
        // activity before taking it.
        post.findViewById(R.id.iv_share).performClick();
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and the picture's URI is in that intent's stream
        // extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // A content URI under the package name plus ".provider" shows the picture goes through the
        // app's file provider.
        assertEquals(home.getPackageName() + ".provider", picture.getAuthority());
        // Opening the stream shows that a file is really behind the URI, not only that the URI is
        // well formed.
        assertNotNull(home.getContentResolver().openInputStream(picture));

        // "Try it" first asks for confirmation; only the positive button starts the view intent
        // checked below.
        post.findViewById(R.id.tv_try_it).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.test/app", link.getDataString());
    }

    @Test
    public void theGridShowsTwoColumnsAndATileOpensThePost() throws Exception {
        list();
        // The same button switches the feed between list and grid. The fragment's views are then
        // rebuilt, so list() is called again.
        home.findViewById(R.id.imageViewChangeView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = list();
        // The layout manager changes after the switch, so the test waits for the staggered grid
        // instead of asserting at once.
        TestSupport.waitFor(() -> grid.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // In the grid, clicking a tile opens the post in a dialog instead of expanding it in
        // place.
        row(grid, "post 11 " + tag).performClick();
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("post 11 " + tag, ((TextView) popup.findViewById(R.id.tv_description)).getText().toString());
        // The dialog shows a progress bar until its picture loads; its going away marks the load
        // as done.
        TestSupport.waitFor(() -> popup.findViewById(R.id.pb_image_loading).getVisibility() == View.GONE);
    }
}
