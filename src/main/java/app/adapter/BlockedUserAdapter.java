/*
 * Shows blocked users in a RecyclerView, each row with a full name, a profile image loaded by
 * Glide with a placeholder, and an unblock area. Tapping the unblock area only passes the row's
 * position to the PositionListener given at construction. The adapter never removes the row
 * itself: whoever handles the position can pass a new list to setBlockedUsers, which redraws the
 * rows. The list is kept by reference, so changes the caller makes to it appear at the next bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BlockedUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import listeners.PositionListener;

import org.jetbrains.annotations.NotNull;

public class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.BlockedUserViewHolder> {
       private final Context context;
       private final PositionListener listener;
       /**
        * Not final because setBlockedUsers replaces it. getItemCount and every bind read it
        * directly, so it must be non-null before the RecyclerView asks for a count.
        */
       private List<BlockedUser> blockedUsers;

       public BlockedUserAdapter(Context context, List<BlockedUser> blockedUserList, PositionListener positionListener) {
              this.context = context;
              this.blockedUsers = blockedUserList;
              this.listener = positionListener;
       }

       private void onUnblockClick(int position, View view) {
              // A null listener turns the tap into a no-op.
              if (this.listener != null) {
                     this.listener.onPosition(position);
              }
       }

       public static class BlockedUserViewHolder extends RecyclerView.ViewHolder {
              private final CircleImageView profileImage;
              private final LinearLayout unblockLayout;
              private final TextView usernameText;

              public BlockedUserViewHolder(@NonNull @NotNull View view) {
                     super(view);
                     this.profileImage = view.findViewById(R.id.imageViewProfile);
                     this.usernameText = view.findViewById(R.id.textViewUsername);
                     this.unblockLayout = view.findViewById(R.id.linearUnblock);
              }
       }

       @Override
       public void onBindViewHolder(@NonNull @NotNull BlockedUserViewHolder blockedUserViewHolder, int position) {
              blockedUserViewHolder.usernameText.setText(this.blockedUsers.get(position).getFullName());
              blockedUserViewHolder.profileImage.setBorderWidth(1);
              // The placeholder shows while the image loads and stays if the loaded value yields
              // nothing. The request is tied to the stored context.
              Glide.with(this.context).load(this.blockedUsers.get(position).getUser_image()).placeholder(R.drawable.ic_profile_image).into(blockedUserViewHolder.profileImage);
              // The lambda captures the position at bind time. setBlockedUsers rebinds all rows,
              // so the captured positions stay in step with the list it installs.
              blockedUserViewHolder.unblockLayout.setOnClickListener(view -> onUnblockClick(position, view));
       }

       @NonNull
       @NotNull
       @Override
       public BlockedUserViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup viewGroup, int viewType) {
              return new BlockedUserViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_blocked_user, viewGroup, false));
       }

       public void setBlockedUsers(List<BlockedUser> blockedUserList) {
              this.blockedUsers = blockedUserList;
              // Rebinds the visible rows, which also refreshes the positions captured by their
              // click lambdas.
              notifyDataSetChanged();
       }

       @Override
       public int getItemCount() {
              return this.blockedUsers.size();
       }
}
