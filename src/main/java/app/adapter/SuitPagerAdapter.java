/*
 * Supplies a ViewPager2 with the fixed page count given at construction. Position 1 becomes an
 * AllPostFragment and every other position a MyPostFragment, each given the same argument bundle.
 * The adapter keeps the last instance of each kind it created, so refreshFragments can ask
 * whichever of them is still attached to reload.
 */
package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.post.AllPostFragment;
import app.post.MyPostFragment;

public class SuitPagerAdapter extends FragmentStateAdapter {
    private final Bundle bundle;
    private final int count;
    private AllPostFragment allPostFragment;
    private MyPostFragment myPostFragment;

    public SuitPagerAdapter(int count, Bundle bundle, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.bundle = bundle;
        this.count = count;
    }

    /**
     * Only fragments that exist and are currently added are refreshed. With a count above 2, only
     * the most recently created MyPostFragment is tracked.
     */
    public void refreshFragments() {
        if (this.allPostFragment != null && this.allPostFragment.isAdded()) {
            this.allPostFragment.reload();
        }
        if (this.myPostFragment != null && this.myPostFragment.isAdded()) {
            this.myPostFragment.refreshAll();
        }
    }

    @Override
    public int getItemCount() {
        return this.count;
    }

    @Override
    @NonNull
    public Fragment createFragment(int position) {
        if (position == 1) {
            this.allPostFragment = new AllPostFragment();
            this.allPostFragment.setArguments(this.bundle);
            return this.allPostFragment;
        }
        // Example: with a count of 2, position 0 gets this fragment and position 1 the
        // AllPostFragment.
        this.myPostFragment = new MyPostFragment();
        this.myPostFragment.setArguments(this.bundle);
        return this.myPostFragment;
    }
}
