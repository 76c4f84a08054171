/*
 * Login bottom sheet offering three sign-in choices, each mapped to a fixed code (1, 2 or 3) that
 * is passed to an IntCallback. Every choice goes through loginWith, which needs network access and
 * a ticked privacy checkbox. Without the tick it opens a privacy dialog whose agree button ticks
 * the box, dismisses the sheet and reports the pending code. The privacy text comes from AppUtils.
 * The terms row opens the same dialog, where agreeing only ticks the box. The sheet opens fully
 * expanded at content height, and show commits its own transaction.
 */
package app.sheet;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment;
import com.google.android.material.card.MaterialCardView;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import listeners.IntCallback;

public class LoginSheetFragment extends SuperBottomSheetFragment {

    /**
     * Provides the network check, toasts and privacy text; handlers create it from the host
     * activity when the no-arg constructor left it null.
     */
    private AppUtils preferences;
    /**
     * Receives the chosen login code; each call site checks for null first, so a missing listener
     * only means the sheet closes with nothing reported.
     */
    private IntCallback loginListener;
    /**
     * Assigned and cleared in onCreateView. Every click handler below reads it, so none of them
     * may run before the view exists.
     */
    private CheckBox privacyCheckBox;

    /**
     * Leaves preferences and loginListener null. loginWith and onPrivacyClicked recreate
     * preferences, and a null listener is skipped.
     */
    public LoginSheetFragment() {
    }

    /**
     * A sheet the system recreates through the no-arg constructor loses this listener, since it is
     * held only in a field.
     */
    public LoginSheetFragment(Activity activity, IntCallback listener) {
        this.loginListener = listener;
        this.preferences = new AppUtils(activity);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Opens the dialog for reading, so agreeing there ticks the box without starting a login;
     * nothing opens when no privacy text is stored.
     */
    private void onPrivacyClicked(View view) {
        if (preferences == null)
            preferences = new AppUtils(requireActivity());
        if (preferences.getPrivacyText() != null)
            showPrivacyDialog(false, 0);
    }

    /**
     * The codes 1, 2 and 3 used by these three handlers are the only values this sheet ever passes
     * to onInt.
     */
    private void onGoogleClicked(View view) {
        loginWith(1);
    }

    private void onFacebookClicked(View view) {
        loginWith(2);
    }

    private void onTwitterClicked(View view) {
        loginWith(3);
    }

    /**
     * The box is ticked on every agree, so the next login choice skips the dialog. Only a dialog
     * opened from loginWith also closes the sheet and reports loginType.
     */
    private void onAgreeClicked(Dialog privacyDialog, boolean loginAfterAgreement, int loginType, View view) {
        privacyCheckBox.setChecked(true);
        privacyDialog.dismiss();
        if (loginAfterAgreement) {
            dismiss();
            if (loginListener != null)
                loginListener.onInt(loginType);
        }
    }

    /**
     * Clearing the box means the next login choice opens the dialog again.
     */
    private void onDisagreeClicked(Dialog privacyDialog, View view) {
        privacyCheckBox.setChecked(false);
        privacyDialog.dismiss();
    }

    private void loginWith(int loginType) {
        // Skips clicks that arrive after the fragment is detached, where requireActivity and
        // getString would throw.
        if (!isAdded())
            return;

        if (preferences == null)
            preferences = new AppUtils(requireActivity());

        // When offline, the choice only shows a toast and the sheet stays open.
        if (preferences.isNetworkAvailable()) {
            if (privacyCheckBox.isChecked()) {
                if (loginListener != null)
                    loginListener.onInt(loginType);
                // Here the listener runs before dismiss, which is the reverse of the order in
                // onAgreeClicked.
                dismiss();
            } else
                showPrivacyDialog(true, loginType);
        } else
            preferences.showToast(getString(R.string.no_internet));
    }

    /**
     * The agree button captures loginAfterAgreement and loginType, and loginType is ignored when
     * the flag is false. Both callers create preferences before calling this.
     */
    private void showPrivacyDialog(final boolean loginAfterAgreement, final int loginType) {
        final Dialog privacyDialog = new Dialog(requireActivity());
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(privacyDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        privacyDialog.setContentView(R.layout.dialog_privacy_policy);

        TextView message = privacyDialog.findViewById(R.id.textViewMessage);

        RelativeLayout agreeDisagreeLayout = privacyDialog.findViewById(R.id.relativeAgreeDisagree);

        MaterialCardView buttonAgree = privacyDialog.findViewById(R.id.cardViewAgree);
        buttonAgree.setOnClickListener(v -> onAgreeClicked(privacyDialog, loginAfterAgreement, loginType, v));

        MaterialCardView buttonDisagree = privacyDialog.findViewById(R.id.cardViewDisAgree);
        buttonDisagree.setOnClickListener(v -> onDisagreeClicked(privacyDialog, v));

        // Unlike the terms sheet's dialog, this one shows the agree and disagree row, because its
        // answer sets the checkbox.
        agreeDisagreeLayout.setVisibility(View.VISIBLE);

        String html = preferences.getPrivacyText();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            message.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        else
            message.setText(Html.fromHtml(html));

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // The 50-pixel inset on every side leaves a transparent margin around the content once the
        // window is stretched to full screen.
        InsetDrawable inset = new InsetDrawable(back, 50);
        privacyDialog.getWindow().setBackgroundDrawable(inset);

        privacyDialog.show();
        // The size is applied after show, once the window is attached, so the dialog fills the
        // screen.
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

        View view = inflater.inflate(R.layout.bottomsheet_login, container, false);
        LinearLayout googleLayout = view.findViewById(R.id.relativeGoogle);
        LinearLayout facebookLayout = view.findViewById(R.id.relativeFacebook);
        LinearLayout twitterLayout = view.findViewById(R.id.relativeTwitter);
        privacyCheckBox = view.findViewById(R.id.cb_privacy);
        privacyCheckBox.setChecked(false);
        ImageView close = view.findViewById(R.id.imageViewClose);
        TextView termsAndLabel = view.findViewById(R.id.tv_t_and_c);
        LinearLayout termsAndConditionsLayout = view.findViewById(R.id.ll_terms);

        SpannableString text = new SpannableString(getString(R.string.privacy_policy) + " and " + getString(R.string.terms_and_conditions));
        // The spans use fixed offsets. They assume a 14-character privacy label, so that " and "
        // occupies 14 to 19, and a 20-character terms label ending at 39. setSpan throws if the
        // joined text is shorter than 39.
        text.setSpan(new UnderlineSpan(), 0, 14, 0);
        text.setSpan(new UnderlineSpan(), 19, 39, 0);
        termsAndLabel.setText(text);

        close.setOnClickListener(v -> onCloseClicked(v));
        termsAndConditionsLayout.setOnClickListener(v -> onPrivacyClicked(v));
        googleLayout.setOnClickListener(v -> onGoogleClicked(v));
        facebookLayout.setOnClickListener(v -> onFacebookClicked(v));
        twitterLayout.setOnClickListener(v -> onTwitterClicked(v));

        return view;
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
