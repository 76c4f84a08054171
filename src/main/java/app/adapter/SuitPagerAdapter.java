package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.post.AllPostFragment;
import app.post.MyPostFragment;

/**
 * Position 1 gets an AllPostFragment and every other position, including 0, gets a MyPostFragment.
 * All pages share one argument bundle.
 */
public class SuitPagerAdapter extends FragmentStateAdapter {
    private final Bundle bundle;
    private final int count;
    private AllPostFragment allPostFragment;
    private MyPostFragment myPostFragment;

    public SuitPagerAdapter(int i, Bundle bundle2, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.bundle = bundle2;
        this.count = i;
    }

    /**
     * Only fragments that were created and are still attached get refreshed. Each field holds the
     * most recently created instance of its type.
     */
    public void refreshFragments() {
        AllPostFragment allPost = this.allPostFragment;
        if (allPost != null && allPost.isAdded()) {
            this.allPostFragment.reload();
        }
        MyPostFragment myPost = this.myPostFragment;
        if (myPost != null && myPost.isAdded()) {
            this.myPostFragment.refreshAll();
        }
    }

    @Override
    public int getItemCount() {
        return this.count;
    }

    @Override
    @NonNull
    public Fragment createFragment(int i) {
        if (i == 1) {
            this.allPostFragment = new AllPostFragment();
            this.allPostFragment.setArguments(this.bundle);
            return this.allPostFragment;
        }
        this.myPostFragment = new MyPostFragment();
        this.myPostFragment.setArguments(this.bundle);
        return this.myPostFragment;
    }
}
