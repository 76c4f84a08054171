/*
 * Wraps whatever content is set in a full-screen CoordinatorLayout that holds a tap-catching
 * backdrop and, above it, a FrameLayout sheet run by BbpViewPagerBottomSheetBehavior. Every
 * setContentView overload goes through wrapInBottomSheet, which also creates the behaviour, so
 * onStart can only expand the sheet once content has been set. A tap on the backdrop cancels the
 * dialog directly, and a hidden sheet cancels it through the behaviour's callback.
 */
package com.callavex.body.builder.photo.suit.editor.bbpbottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A dialog whose content sits in a bottom sheet driven by BbpViewPagerBottomSheetBehavior; the
 * sheet opens expanded, and a tap outside it or swiping it away cancels the dialog.
 */
public class BbpBottomSheetDialog extends AppCompatDialog {
    private BbpViewPagerBottomSheetBehavior<FrameLayout> behavior;

    public BbpBottomSheetDialog(@NonNull Context context, int theme) {
        // A theme of 0 falls back to the Material design light bottom sheet dialog theme.
        super(context, theme != 0 ? theme : com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog);
        // The window feature has to be requested before any content is set, so it is done here
        // rather than in onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // The window fills the screen so that the backdrop view covers everything outside the
            // sheet and can catch those taps.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The behaviour is null until content has been set; each setContentView call replaces it
        // with a new one.
        if (behavior != null) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // The layout is inflated with no parent, so the layout parameters of its root are not
        // applied.
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapInBottomSheet(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The given params are not applied; the view goes into the sheet exactly as in the
        // one-argument overload.
        super.setContentView(wrapInBottomSheet(view));
    }

    private View wrapInBottomSheet(View view) {
        CoordinatorLayout coordinator = new CoordinatorLayout(getContext());
        View touchOutside = new View(getContext());
        touchOutside.setOnClickListener(v -> cancel());
        // The backdrop is added first, so the sheet added after it is drawn on top and gets
        // touches inside its own area first.
        coordinator.addView(touchOutside, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout sheet = new FrameLayout(getContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        behavior = new BbpViewPagerBottomSheetBehavior<>();
        // Hideable lets a downward swipe take the sheet to STATE_HIDDEN, which the callback below
        // turns into a cancel.
        behavior.setHideable(true);
        // Skipping the collapsed state makes a drag down from expanded go straight to hidden
        // rather than stopping at a peek height.
        behavior.setSkipCollapsed(true);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    cancel();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        params.setBehavior(behavior);
        sheet.addView(view);
        coordinator.addView(sheet, params);
        return coordinator;
    }
}
