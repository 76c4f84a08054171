/*
 * Shows the signed-in user's blocked users and lets them unblock one. onCreate loads a banner and
 * the views, then loadBlockedUsers posts the user id with the shared AppUtils.signature; a
 * successful reply replaces blockedUsers and refreshList binds it to the adapter, whose row clicks
 * open a yes/no dialog. Confirming queues the unblock request and removes the row at once, without
 * waiting for the server. A failed unblock shows a toast and fetches the whole list again, which
 * brings the row back.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bbpdbmodel.UserDetail;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BlockedUser;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BlockedUsersData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ResponseCodeModel;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.adapter.BlockedUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockedUserActivity extends AppCompatActivity {

    /**
     * Holds the API service and the helpers, and is read by every fetch and callback, so it must
     * be set before loadBlockedUsers first runs.
     */
    private AppUtils appUtils;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private BlockedUserAdapter adapter;
    /**
     * Backing list for the adapter; each successful fetch replaces it and each unblock shrinks it
     * in place.
     */
    private List<BlockedUser> blockedUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user);

        loadBanner();

        appUtils = new AppUtils(this);
        emptyText = findViewById(R.id.textViewBlock);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);

        // Order matters here: appUtils and the three views are assigned above because the fetch
        // and its callbacks use them.
        loadBlockedUsers();
    }

    /**
     * Positive-button handler of the unblock dialog, given the clicked row's position. The row is
     * removed locally right after the request is queued. An empty list skips everything but
     * closing the dialog, and any exception is only printed.
     */
    private void removeBlockedUser(int position, DialogInterface dialogInterface, int which) {
        try {
            if (blockedUsers.size() > 0) {
                // Both ids are read before the removal below, because after it the same position
                // names the next user.
                requestUnblock(blockedUsers.get(position).getBlockedId(), blockedUsers.get(position).getUserId());

                blockedUsers.remove(position);
                adapter.notifyItemRemoved(position);
                // notifyItemRemoved animates the gap; the range call rebinds the rows that moved
                // up by one.
                adapter.notifyItemRangeChanged(position, adapter.getItemCount());

                // Removing the last user swaps the list for the empty text.
                if (blockedUsers.size() <= 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
            if (dialogInterface != null) dialogInterface.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Negative-button handler; it closes the dialog and changes nothing.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called by the adapter with the clicked row's position; the message puts that user's full
     * name into the alert_dialog_blocked format string.
     */
    private void showUnblockDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BlockedUserActivity.this);
        builder.setTitle(R.string.attention);
        builder.setMessage(getString(R.string.alert_dialog_blocked, blockedUsers.get(position).getFullName()));
        builder.setPositiveButton(R.string.yes_button, (dialogInterface, id) -> {
            removeBlockedUser(position, dialogInterface, id);
        });
        builder.setNegativeButton(R.string.no_button, (dialog, which) -> {
            dismissDialog(dialog, which);
        });
        builder.create().show();
    }

    /**
     * Sends one unblock request for the pair. If either id is empty, nothing is sent and nothing
     * is shown, even though the caller has already removed the row.
     */
    private void requestUnblock(String blockedId, String userId) {
        if (AppUtils.isEmptyString(blockedId) || AppUtils.isEmptyString(userId)) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();

        map.put("userId", userId);
        map.put("blockedId", blockedId);

        // Without a valid signature nothing is sent. The signature is refreshed for later calls,
        // but this unblock is not retried. An unblock the server did not make is told and the
        // list is fetched again, so the user shows once more.
        if (AppUtils.isValidString(AppUtils.signature)) {
            appUtils.apiService.removeFromBlock(AppUtils.signature, map)
                    .enqueue(new Callback<ResponseCodeModel>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                            Log.d("onResponse", "onResponse: ");
                            // Only a body whose response code equals "1", ignoring case, counts as
                            // success, and success needs no UI change because the row is already
                            // gone.
                            if (response.body() == null || !"1".equalsIgnoreCase(response.body().getResponseCode())) {
                                appUtils.showToast(getString(R.string.something_went_wrong));
                                loadBlockedUsers();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                            Log.d("onFailure", "onFailure: ");
                            appUtils.showToast(getString(R.string.something_went_wrong));
                            loadBlockedUsers();
                        }
                    });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(getString(R.string.invalid_request));
            loadBlockedUsers();
        }
    }

    /**
     * Adds an AdMob banner, sized by AppUtils.getAdSize, to banner_container; a missing container
     * throws NullPointerException, which is printed, and the screen stays without an ad.
     */
    private void loadBanner() {
        try {
            LinearLayout adContainerView = findViewById(R.id.banner_container);
            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_google));
            adContainerView.addView(adView);
            AdSize adSize = AppUtils.getAdSize(this);
            adView.setAdSize(adSize);
            adView.loadAd(AppUtils.buildAdRequest());
            adView.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the blocked list for the stored user. No stored user, or an empty uid, ends here
     * with no request. Without a valid signature, a fresh one is stored in AppUtils.signature for
     * the next call and a toast is shown, but nothing is fetched.
     */
    private void loadBlockedUsers() {
        UserDetail userInfo = appUtils.getUserDetail();
        if (userInfo == null) return;

        if (AppUtils.isEmptyString(userInfo.uid)) return;

        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userInfo.uid);

        if (AppUtils.isValidString(AppUtils.signature)) {
            appUtils.apiService.getBlockedUsers(AppUtils.signature, map)
                    .enqueue(new Callback<BlockedUsersData>() {
                        @Override
                        public void onResponse(@NonNull Call<BlockedUsersData> call, @NonNull Response<BlockedUsersData> response) {
                            Log.d("onResponse", "onResponse: ");
                            // A null body or any code other than "1" shows the empty text, while
                            // the list held in memory is kept.
                            if (response.body() == null || !response.body().getResponseCode().equalsIgnoreCase("1")) {
                                recyclerView.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            } else {
                                // The server's list becomes the new backing list and is handed to
                                // the adapter by refreshList.
                                blockedUsers = response.body().getBlockedUsers();
                                refreshList();
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                            }
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(@NonNull Call<BlockedUsersData> call, @NonNull Throwable t) {
                            Log.d("onFailure", "onFailure: ");
                            // Rebinds whatever list is held, then hides it behind the empty text.
                            refreshList();
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * Creates the adapter and layout manager only on the first call, wiring showUnblockDialog as
     * the row click handler; later calls pass the current list to the existing adapter through
     * setBlockedUsers.
     */
    private void refreshList() {
        if (adapter == null) {
            adapter = new BlockedUserAdapter(this, blockedUsers, this::showUnblockDialog);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setBlockedUsers(blockedUsers);
        }
    }

}
