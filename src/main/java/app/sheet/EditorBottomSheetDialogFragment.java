/*
 * Bottom sheet fragment whose dialog is a BbpBottomSheetDialog, built from the fragment's context
 * and theme, in place of the library's default sheet dialog.
 */
package app.sheet;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.callavex.body.builder.photo.suit.editor.bbpbottomsheet.BbpBottomSheetDialog;

public class EditorBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme from getTheme is passed on so any style set on the fragment still applies to
        // the replacement dialog.
        return new BbpBottomSheetDialog(requireContext(), getTheme());
    }
}
