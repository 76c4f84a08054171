package com.callavex.body.builder.photo.suit.editor.bbpbottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;

/**
 * A bottom sheet behaviour for a sheet that holds a ViewPager: the sheet scrolls together with the
 * list of the page on screen rather than with the first list it finds.
 */
public class BbpViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    private WeakReference<V> sheetRef;

    public BbpViewPagerBottomSheetBehavior() {
        super();
    }

    public BbpViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told when the sheet changes state or slides.
     */
    public interface BottomSheetStateCallback {
        void onStateChanged(@NonNull View bottomSheet, int newState);

        void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    /**
     * The behaviour of the view's CoordinatorLayout parameters.
     *
     * @throws IllegalArgumentException when the view has no such behaviour
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> BbpViewPagerBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BbpViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BbpViewPagerBottomSheetBehavior");
        }
        return (BbpViewPagerBottomSheetBehavior<V>) behavior;
    }

    public void setBottomSheetCallback(BottomSheetStateCallback callback) {
        addBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                callback.onStateChanged(bottomSheet, newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                callback.onSlide(bottomSheet, slideOffset);
            }
        });
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        sheetRef = new WeakReference<>(child);
        // Only the current page's lists may scroll nested, so the sheet picks up that page's list.
        ViewPager pager = findViewPager(child);
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                setNestedScrolling(page, page.getLeft() == pager.getScrollX());
            }
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    /**
     * Looks again for the list the sheet scrolls with, after the ViewPager changed page.
     */
    public void refreshScrollingChild() {
        V sheet = sheetRef == null ? null : sheetRef.get();
        if (sheet != null) {
            sheet.requestLayout();
        }
    }

    private static ViewPager findViewPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager pager = findViewPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        if (view instanceof androidx.core.view.ScrollingView) {
            ViewCompat.setNestedScrollingEnabled(view, enabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNestedScrolling(group.getChildAt(i), enabled);
            }
        }
    }
}
