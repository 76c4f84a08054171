/* Stand-in for the SuperBottomSheet library (not served by any registry here): a Material bottom sheet; see README. */
package com.andrefrsousa.superbottomsheet;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet whose height and expansion the subclass chooses.
 */
public class SuperBottomSheetFragment extends BottomSheetDialogFragment {

    /** The sheet's height when expanded; by default it wraps its content. */
    public int getExpandedHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /** Whether the sheet opens expanded and skips its collapsed state. */
    public boolean isSheetAlwaysExpanded() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        View sheet = getDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        params.height = getExpandedHeight();
        sheet.setLayoutParams(params);
        if (isSheetAlwaysExpanded()) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
