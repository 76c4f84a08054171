/*
 * Settings bottom sheet with a post-notification toggle and a link to the blocked-user screen.
 * onCreateView looks up the views and onViewCreated wires them, first drawing the toggle icon from
 * the flag stored through AppUtils. Each tap on the toggle negates the stored flag and redraws the
 * icon from storage. The block entry starts BlockedUserActivity and closes the sheet.
 */
package app.sheet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpactivities.BlockedUserActivity;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsSheetFragment extends SuperBottomSheetFragment {

    /**
     * These views are held between onCreateView and onViewCreated and stay null until onCreateView
     * runs.
     */
    private LinearLayout blockUserLayout;
    private ImageView notificationSwitchImage, closeImage;

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onNotificationSwitchClicked(View view) {
        // Reads the stored flag and writes back its negation. The icon is then redrawn from
        // storage, not from a local copy.
        AppUtils.setPostNotificationEnabled(requireActivity(), !AppUtils.isPostNotificationEnabled(requireActivity()));
        updateNotificationSwitchIcon();
    }

    private void onBlockUserClicked(View view) {
        Intent intent = new Intent(requireActivity(), BlockedUserActivity.class);
        startActivity(intent);
        // The sheet is dismissed after the activity starts, so it is no longer shown when the user
        // comes back.
        dismiss();
    }

    private void updateNotificationSwitchIcon() {
        // ic_on_notification is shown when the stored flag is true, ic_off_notification when it is
        // false.
        notificationSwitchImage.setImageResource(AppUtils.isPostNotificationEnabled(requireActivity())
                ? R.drawable.ic_on_notification
                : R.drawable.ic_off_notification);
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

        View view = inflater.inflate(R.layout.bottomsheet_settings, container, false);
        blockUserLayout = view.findViewById(R.id.linearBlock);
        notificationSwitchImage = view.findViewById(R.id.imageViewSwitch);
        closeImage = view.findViewById(R.id.imageViewClose);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeImage.setOnClickListener(v -> onCloseClicked(v));
        // The icon is drawn before the listener is attached, so the first state shown matches
        // storage.
        updateNotificationSwitchIcon();
        notificationSwitchImage.setOnClickListener(v -> onNotificationSwitchClicked(v));
        blockUserLayout.setOnClickListener(v -> onBlockUserClicked(v));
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
