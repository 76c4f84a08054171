/*
 * Links a ViewPager inside a sheet controlled by BbpViewPagerBottomSheetBehavior, so that each
 * page selection tells the behavior to refresh its scrolling child. attachTo walks up from the
 * pager to the first view whose CoordinatorLayout behavior is that class. It registers a page
 * listener only when it finds one.
 */
package app.sheet;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.callavex.body.builder.photo.suit.editor.bbpbottomsheet.BbpViewPagerBottomSheetBehavior;

public final class ViewPagerSheetLinker {

    /**
     * Checks the view itself first and then each parent in turn. It returns null once it reaches a
     * parent that is not a View, such as the window root.
     */
    private static View findBottomSheetParent(@Nullable View view) {
        while (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
                if (behavior instanceof BbpViewPagerBottomSheetBehavior) {
                    return view;
                }
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Call this after the pager is in its sheet's hierarchy, or nothing is found and nothing is
     * registered. Each call adds another listener.
     */
    public static void attachTo(ViewPager viewPager) {
        View bottomSheet = findBottomSheetParent(viewPager);
        if (bottomSheet != null) {
            viewPager.addOnPageChangeListener(new PagerSheetListener(viewPager, bottomSheet));
        }
    }

    private static class PagerSheetListener extends ViewPager.SimpleOnPageChangeListener {
        private final ViewPager pager;
        private final BbpViewPagerBottomSheetBehavior<View> sheetBehavior;

        private PagerSheetListener(ViewPager pager, View bottomSheet) {
            this.pager = pager;
            // The behavior is looked up once, here, and reused for every later page change.
            this.sheetBehavior = BbpViewPagerBottomSheetBehavior.from(bottomSheet);
        }

        @Override
        public void onPageSelected(int position) {
            // Posted to the pager's queue, so the refresh runs after the selection callback
            // returns rather than inside it.
            this.pager.post(this.sheetBehavior::refreshScrollingChild);
        }
    }

}
