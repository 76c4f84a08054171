/*
 * Terms bottom sheet that asks the user to accept or exit. Accept stores true under
 * AppConstants.termsPrefName, in a preferences file of the same name, then dismisses. Exit
 * finishes the host activity. The terms row opens a privacy dialog with only an OK button, so
 * reading it changes nothing. Built through the Activity constructor, the sheet is not cancelable,
 * and onViewCreated also clears the click listener on the dialog's touch-outside view.
 */
package app.sheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.config.AppConstants;

public class TermsSheetFragment extends SuperBottomSheetFragment {

    private AppUtils preferences;

    public TermsSheetFragment() {
    }

    /**
     * Only this constructor makes the sheet non-cancelable and sets preferences. The no-arg
     * constructor leaves both at their defaults; onPrivacyClicked then recreates preferences.
     */
    public TermsSheetFragment(Activity activity) {
        this.preferences = new AppUtils(activity);
        // DialogFragment keeps this flag and applies it to the dialog when that dialog is created,
        // so the back button does not close the sheet.
        setCancelable(false);
    }

    private void onPrivacyClicked(View view) {
        if (preferences == null)
            preferences = new AppUtils(requireActivity());
        if (preferences.getPrivacyText() != null)
            showPrivacyDialog();
    }

    private void onExitClicked(View view) {
        // Nothing is stored on exit, so the acceptance flag stays unset.
        requireActivity().finish();
    }

    private void onAcceptClicked(View view) {
        // The constant serves as both the file name and the key. Code that reads the acceptance
        // must use it in both places.
        SharedPreferences.Editor editor = requireActivity().getSharedPreferences(AppConstants.termsPrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(AppConstants.termsPrefName, true);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after dismiss already sees true.
        editor.apply();
        dismiss();
    }

    /**
     * Static because it needs nothing but the dialog it closes.
     */
    private static void onDialogOkClicked(Dialog privacyDialog, View view) {
        privacyDialog.dismiss();
    }

    /**
     * Uses the same layout as the login sheet's privacy dialog, with the agree and disagree row
     * hidden and the OK text shown. onPrivacyClicked makes sure preferences is set before this
     * runs.
     */
    private void showPrivacyDialog() {
        final Dialog privacyDialog = new Dialog(requireActivity());
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(privacyDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        privacyDialog.setContentView(R.layout.dialog_privacy_policy);

        TextView tv_message = privacyDialog.findViewById(R.id.textViewMessage);
        RelativeLayout rl_agree_disagree = privacyDialog.findViewById(R.id.relativeAgreeDisagree);
        TextView tv_ok = privacyDialog.findViewById(R.id.textViewOk);
        tv_ok.setVisibility(View.VISIBLE);
        tv_ok.setOnClickListener(v -> onDialogOkClicked(privacyDialog, v));

        // INVISIBLE rather than GONE keeps the row's space, so the message area has the same size
        // as in the login dialog.
        rl_agree_disagree.setVisibility(View.INVISIBLE);
        String html = preferences.getPrivacyText();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_message.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv_message.setText(Html.fromHtml(html));
        }

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A 50-pixel transparent inset on each side keeps a margin around the content once the
        // window is made full screen.
        InsetDrawable inset = new InsetDrawable(back, 50);
        privacyDialog.getWindow().setBackgroundDrawable(inset);

        privacyDialog.show();
        // The size is set after show, when the window exists, so the dialog fills the screen.
        privacyDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public int getExpandedHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean isSheetAlwaysExpanded() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.bottomsheet_terms, container, false);
        TextView termsAndLabel = view.findViewById(R.id.tv_t_and_c);
        LinearLayout termsAndConditionsLayout = view.findViewById(R.id.ll_terms);

        SpannableString text = new SpannableString(getString(R.string.privacy_policy) + " and " + getString(R.string.terms_and_conditions));
        // Fixed offsets: 0 to 14 for a 14-character privacy label, then 19 to 39 after the
        // 5-character " and ". setSpan throws if the joined text is shorter than 39.
        text.setSpan(new UnderlineSpan(), 0, 14, 0);
        text.setSpan(new UnderlineSpan(), 19, 39, 0);
        termsAndLabel.setText(text);

        termsAndConditionsLayout.setOnClickListener(v -> onPrivacyClicked(v));
        view.findViewById(R.id.linearExit).setOnClickListener(v -> onExitClicked(v));
        view.findViewById(R.id.linearAccept).setOnClickListener(v -> onAcceptClicked(v));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog, its window or the looked-up view may be null. Any resulting exception is
        // caught and logged, and outside taps are then handled as before.
        try {
            // disable touch outside the bottom sheet dialog
            View touchOutsideView = getDialog().getWindow().getDecorView().findViewById(com.google.android.material.R.id.touch_outside);
            // Setting the listener to null drops whatever outside-tap handling the sheet dialog
            // had put on that view.
            touchOutsideView.setOnClickListener(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
