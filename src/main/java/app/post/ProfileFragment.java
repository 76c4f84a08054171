/*
 * Shows the profile screen: a header for the stored user, a grid of locally saved photos, and the
 * user's upload and like totals, with a button that logs in or out. updateProfileView drives it
 * all; onResume and logout call it. It sets the header from the stored user detail, reloads the
 * grid from the pictures directory and asks the server for the stats. Tapping a grid item opens a
 * zoom dialog whose buttons share, upload or delete that photo. Opening the dialog also writes the
 * decoded bitmap to the cache on an IO thread, and share sends that file. photoPaths is the shared
 * state: the grid taps, the zoom dialog and delete all index into it by position.
 */
package app.post;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bbpdbmodel.UserDetail;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpactivities.HomePostActivity;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ResponseCodeModel;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.adapter.FolderAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import listeners.RecyclerItemTouchListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host must be a HomePostActivity, because the upload, login and logout paths cast
 * requireActivity() to it.
 */
public class ProfileFragment extends Fragment {

    /**
     * Built in onCreate, and every other method uses it, so none of them may run before onCreate.
     */
    private AppUtils appUtils;
    private RelativeLayout noDataLayout;
    /**
     * Starts empty. loadPhotos replaces it on each reload, and once sorted, a grid position is an
     * index into it.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    private FolderAdapter adapter;
    private RecyclerView recyclerView;
    private CircleImageView profileImage;
    private TextView nameText;
    private LinearLayout loginButton;
    private TextView loginText;
    private TextView photosText;
    private TextView uploadsText;
    private TextView likesText;
    /**
     * Holds the observers of pending bitmap saves so onDestroy can end them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set only when a signed-in user taps upload, to the path handed to the host's upload dialog.
     */
    private String selectedPath;

    /**
     * The view argument only matches the click-listener shape; the method just closes the zoom
     * dialog.
     */
    private static void closeDialog(final Dialog dialog, final View v) {
        dialog.dismiss();
    }

    /**
     * Shares cache/images/share.jpg, the file saveBitmap writes when the zoom dialog opens. The
     * content URI comes from the app's FileProvider, whose authority is the package name plus
     * ".provider". If the URI cannot be built or no app takes the intent, the exception is caught
     * and a toast is shown.
     */
    private void shareImage(final View v) {
        final File imagePath = new File(requireActivity().getCacheDir(), "images");
        final File newFile = new File(imagePath, "share.jpg");
        try {
            final Uri contentUri = FileProvider.getUriForFile(requireActivity(), requireActivity().getApplicationContext().getPackageName() + ".provider", newFile);
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_img)));
        } catch (final Exception e) {
            e.printStackTrace();
            appUtils.showToast(getString(R.string.no_app_found));
        }
    }

    /**
     * Asks before deleting. OK runs deletePhoto, and Cancel closes the zoom dialog as well, since
     * dismissDialog dismisses the dialog passed here, not the alert.
     */
    private void confirmDelete(final int position, final Dialog dialog, final View v) {
        new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.delete_like)
                .setTitle(R.string.delete)
                .setCancelable(true)
                .setPositiveButton(R.string.ok,
                        (dialogInterface, which) -> deletePhoto(position, dialog, dialogInterface, which))
                .setNegativeButton(R.string.cancel,
                        (dialogInterface, which) -> dismissDialog(dialog, dialogInterface, which))
                .show();
    }

    /**
     * A signed-in user gets the host's upload dialog for the photo at this position; anyone else
     * gets the login choice. After either branch, or after a caught failure with its toast, the
     * zoom dialog is closed.
     */
    private void uploadImage(final int position, final Dialog dialog, final View v) {
        try {
            if (appUtils.getUserDetail() != null) {
                selectedPath = photoPaths.get(position);
                ((HomePostActivity) requireActivity()).showUploadDialog(selectedPath);
            } else {
                ((HomePostActivity) requireActivity()).showLoginChoiceDialog();
            }
        } catch (final Exception e) {
            try {
                e.printStackTrace();
                appUtils.showToast(getString(R.string.something_went_wrong));
            } catch (final ConcurrentModificationException ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            dialog.dismiss();
        } catch (final ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file on disk first, then drops its path and updates the grid in place. For
     * example, with 3 photos, deleting position 1 leaves size 2, calls notifyItemRemoved(1), and
     * rebinds from position 1 on. When the last photo goes, the grid is hidden and the no-data
     * layout is shown.
     */
    private void deletePhoto(final int position, final Dialog dialog, final DialogInterface dialogInterface, final int which) {
        try {
            final File file = new File(photoPaths.get(position));
            file.delete();
            try {
                if (photoPaths != null && photoPaths.size() > 0) {
                    photoPaths.remove(position);
                    // Shows the raw size here, while loadPhotos passes the count through
                    // formatSize.
                    photosText.setText(photoPaths.size() + "");
                    adapter.notifyItemRemoved(position);
                    // Items after the removed one move down by one. Rebinding them keeps each tap
                    // position in line with photoPaths.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                    if (photoPaths.size() <= 0) {
                        recyclerView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Runs only after the list update, so the zoom dialog stays open if the path lookup
            // itself throws.
            dialog.dismiss();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the zoom dialog; the alert closes itself when its button is pressed.
     */
    private static void dismissDialog(final Dialog dialog, final DialogInterface dialogInterface, final int which) {
        dialog.dismiss();
    }

    /**
     * Sign-out result is ignored.
     */
    private static void onSignOutComplete(final Task<Void> task) {
    }

    /**
     * Revoke result is ignored.
     */
    private static void onRevokeComplete(final Task<Void> task) {
    }

    /**
     * Signs out of Facebook and Google, then revokes Google access. The Google calls are
     * asynchronous and not awaited. Firebase is signed out next, then the local database is reset,
     * and last the view is redrawn in logged-out form and the host's change view is hidden. Any
     * exception along the way shows the error toast instead.
     */
    private void logout(final FirebaseAuth mAuth, final DialogInterface dialogInterface, final int which) {
        try {
            LoginManager.getInstance().logOut();
            final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);
            googleSignInClient.signOut().addOnCompleteListener(requireActivity(), task -> onSignOutComplete(task));
            googleSignInClient.revokeAccess().addOnCompleteListener(requireActivity(), task -> onRevokeComplete(task));
            mAuth.signOut();
            // Drop and recreate the local database so no data of the signed-out user remains
            SugarContext.terminate();
            final SchemaGenerator schemaGenerator = new SchemaGenerator(requireActivity().getApplicationContext());
            schemaGenerator.deleteTables(new SugarDb(requireActivity().getApplicationContext()).getDB());
            // Sugar is started again before createDatabase, so the ORM is running when the tables
            // are rebuilt.
            SugarContext.init(requireActivity().getApplicationContext());
            schemaGenerator.createDatabase(new SugarDb(requireActivity().getApplicationContext()).getDB());
            // Redraws the header and also reloads the grid and the stats, which now start from
            // zero.
            updateProfileView();
            ((HomePostActivity) requireActivity()).setChangeViewVisible(false);
        } catch (final Exception e) {
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * One button toggles. With no stored user it opens the login choice; otherwise it asks to
     * confirm logout. The No button has a null listener, so it only closes the alert.
     */
    private void onLoginLogoutClick(final View v) {
        if (appUtils.getUserDetail() == null) {
            ((HomePostActivity) requireActivity()).showLoginChoiceDialog();
        } else {
            final FirebaseAuth mAuth = FirebaseAuth.getInstance();
            new AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.message_logout))
                    .setPositiveButton(getString(R.string.yes_button),
                            (dialogInterface, i) -> logout(mAuth, dialogInterface, i))
                    .setNegativeButton(getString(R.string.no_button), null)
                    .show();
        }
    }

    /**
     * Reads every image path in the pictures directory and shows the count before sorting. The
     * grid is filled only when the list is not empty. If sorting leaves an empty list, the method
     * returns and the visibility stays as it was.
     */
    @SuppressLint("SetTextI18n")
    private void loadPhotos() {
        try {
            photoPaths = appUtils.getImagePaths(appUtils.getPicturesDirPath());
            photosText.setText(AppUtils.formatSize(photoPaths.size()));
            if (!AppUtils.isEmptyList(photoPaths)) {
                photoPaths = appUtils.sortImagePaths(photoPaths);
                if (AppUtils.isEmptyList(photoPaths)) {
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                // The layout manager and touch listener are set up once per grid view. Later calls
                // give the grid an adapter over the new list, so the item touch listener is never
                // added twice.
                if (recyclerView.getAdapter() == null) {
                    adapter = new FolderAdapter(requireActivity(), photoPaths);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Two columns laid out vertically, with staggered item heights.
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                    recyclerView.setAdapter(adapter);
                    // Maps a tap to showImageZoom with the tapped adapter position; long presses
                    // do nothing.
                    recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(requireActivity(), recyclerView, new RecyclerItemTouchListener.ItemClickListener() {
                        @Override
                        public void onItemClick(final View view, final int position) {
                            showImageZoom(position);
                        }

                        @Override
                        public void onItemLongClick(final View view, final int position) {
                            // Do nothing
                        }
                    }));
                } else {
                    // A new adapter over the fresh list; the layout manager and touch listener
                    // from the first call stay in place.
                    adapter = new FolderAdapter(requireActivity(), photoPaths);
                    recyclerView.setAdapter(adapter);
                }
            } else {
                // No photos: hide the grid and show the no-data layout.
                recyclerView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } catch (final Exception e) {
            // A failure here is only logged, and the views keep their previous state.
            e.printStackTrace();
        }
    }

    /**
     * A null bitmap, as when decoding failed, skips the save, so any earlier share.jpg stays in
     * place. The write runs on the IO scheduler and its result comes back on the main thread.
     */
    private void saveSharedBitmap(final Bitmap bmpUri) {
        if (bmpUri != null) {
            final DisposableObserver<Boolean> saveObserver = createSaveObserver();
            saveBitmapAsync(bmpUri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(saveObserver);
            disposables.add(saveObserver);
        }
    }

    /**
     * Only an error is acted on, with a toast; success is silent.
     */
    private DisposableObserver<Boolean> createSaveObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NotNull final Boolean result) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NotNull final Throwable e) {
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Wrapping the write in map over just(true) defers it to subscription time, so it runs on the
     * scheduler given to subscribeOn and not on the caller's thread.
     */
    private Observable<Boolean> saveBitmapAsync(final Bitmap bmpUri) {
        return Observable.just(true)
                .map((result) -> saveBitmap(bmpUri, result));
    }

    /**
     * Rejects negative positions and positions past the end. For example, position 5 with 5 paths
     * shows the error toast. The isAdded check comes before requireActivity(), which would throw
     * on a detached fragment.
     */
    @SuppressLint("SetTextI18n")
    private void showImageZoom(final int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        if (!AppUtils.isEmptyList(photoPaths) && adapterPosition < photoPaths.size()) {
            Bitmap myBitmap = null;
            if (!isAdded()) {
                return;
            }
            final Dialog dialog = new Dialog(requireActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.bbpimagezoom);

            final ImageView zoomImage = dialog.findViewById(R.id.imageView1);
            try {
                // If decoding fails or runs out of memory, the dialog still opens with an empty
                // image, and myBitmap stays null so no save happens.
                myBitmap = BitmapFactory.decodeFile(photoPaths.get(adapterPosition));
                zoomImage.setImageBitmap(myBitmap);
            } catch (final OutOfMemoryError | NullPointerException e) {
                e.printStackTrace();
            }
            // The dialog has just been created and not shown, so this branch runs and shows it.
            // The 50 px inset leaves a transparent margin around the content.
            if (!dialog.isShowing()) {
                final ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                final InsetDrawable inset = new InsetDrawable(back, 50);
                dialog.getWindow().setBackgroundDrawable(inset);
                dialog.show();
            }
            // Set after show: full window width, and a height that wraps the content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            final View closeImage = dialog.findViewById(R.id.imageViewClose);

            closeImage.setOnClickListener(v -> closeDialog(dialog, v));

            final ImageView shareButton = dialog.findViewById(R.id.img_share);
            final ImageView upload = dialog.findViewById(R.id.iv_upload);

            shareButton.setOnClickListener(v -> shareImage(v));
            // Upload and delete keep the position from when the dialog opened.
            upload.setOnClickListener(v -> uploadImage(adapterPosition, dialog, v));

            final ImageView deleteImage = dialog.findViewById(R.id.img_delete);

            deleteImage.setOnClickListener(v -> confirmDelete(adapterPosition, dialog, v));

            // Cache the bitmap so the share button can send it
            saveSharedBitmap(myBitmap);
        } else {
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Resets both counts to "0" first, so the previous user's numbers do not linger. No user, or
     * an empty uid, leaves them at zero. The request needs AppUtils.signature; without it, the
     * signature is fetched for later calls, the invalid-request toast is shown, and no request is
     * sent this time.
     */
    private void loadStats() {
        likesText.setText("0");
        uploadsText.setText("0");
        final UserDetail userDetail = appUtils.getUserDetail();
        if (userDetail == null) {
            return;
        }
        if (AppUtils.isEmptyString(userDetail.uid)) {
            return;
        }
        final HashMap<String, String> requestBody = new HashMap<>();
        requestBody.put("user_id", userDetail.uid);

        if (AppUtils.isValidString(AppUtils.signature)) {
            final Call<ResponseCodeModel> call = appUtils.apiService.getTotalUploadCount(AppUtils.signature, requestBody);
            call.enqueue(new Callback<ResponseCodeModel>() {
                @Override
                public void onResponse(@NonNull final Call<ResponseCodeModel> call,
                                       @NonNull final Response<ResponseCodeModel> response) {
                    Log.d("onResponse", "onResponse: ");
                    if (response.body() != null &&
                            !AppUtils.isEmptyString(response.body().getResponseMsg())) {
                        // Message holds the upload and like counts separated by '#'; any other
                        // message leaves the zeros.
                        try {
                            // For example, the message "12#340" sets uploads from 12 and likes
                            // from 340, each passed through formatSize. A message without '#'
                            // yields one element, so uploads is set and stats[1] throws. A
                            // non-number throws NumberFormatException. Both are caught as
                            // RuntimeException, and any count not yet set stays "0".
                            final String[] stats = response.body().getResponseMsg().split("#");
                            uploadsText.setText(AppUtils.isEmptyString(stats[0]) ? "0" :
                                    AppUtils.formatSize(Integer.parseInt(stats[0])));
                            likesText.setText(AppUtils.isEmptyString(stats[1]) ? "0" :
                                    AppUtils.formatSize(Integer.parseInt(stats[1])));
                        } catch (final RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull final Call<ResponseCodeModel> call, @NonNull final Throwable t) {
                    // A failed call is only logged, and the counts stay at zero.
                    Log.d("onFailure", "onFailure: ");
                }
            });
        } else {
            // Stores the signature for the next loadStats call.
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * result is passed through unchanged. A failed write is logged and passed on, so the stream
     * ends in the observer's error toast.
     */
    private Boolean saveBitmap(final Bitmap bitmap, final Boolean result) throws Exception {
        try {
            final File cachePath = new File(requireActivity().getCacheDir(), "images");
            // Creates the folder on the first save; its result is not checked.
            cachePath.mkdirs();
            // The name is fixed, so each save overwrites the last, and try-with-resources closes
            // the stream even if compress throws.
            try (FileOutputStream stream = new FileOutputStream(cachePath + "/share.jpg")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }

    /**
     * Needs the views bound in onCreateView. It sets the button style, the text colour, the name
     * and the avatar from the login state, then reloads the grid and the stats.
     */
    public void updateProfileView() {
        final UserDetail userDetail = appUtils.getUserDetail();
        final RequestBuilder<Drawable> requestBuilder;
        if (userDetail != null) {
            loginButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.rounded_login_border));
            loginText.setText(getString(R.string.logout));
            loginText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black));
            nameText.setText(userDetail.user_name);
            // A one-pixel border around a real avatar and none around the default image.
            profileImage.setBorderWidth(1);
            // Shows the default profile image while the user's image loads, or in its place if the
            // load fails.
            requestBuilder = Glide.with(requireActivity()).load(userDetail.user_image).placeholder(R.drawable.ic_profile_image);
        } else {
            loginButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.rounded_login));
            loginText.setText(getString(R.string.login));
            loginText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
            profileImage.setBorderWidth(0);
            nameText.setText(getString(R.string.profile_username));
            requestBuilder = Glide.with(requireActivity()).load(R.drawable.ic_profile_image);
        }
        requestBuilder.into(profileImage);
        loadPhotos();
        loadStats();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so appUtils exists before onCreateView and onResume use it.
        appUtils = new AppUtils(requireActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);
        noDataLayout = view.findViewById(R.id.relativeNoData);
        recyclerView = view.findViewById(R.id.recyclerView);
        profileImage = view.findViewById(R.id.imageViewProfile);
        nameText = view.findViewById(R.id.textViewName);
        loginButton = view.findViewById(R.id.linearLoginButton);
        loginText = view.findViewById(R.id.textViewLogin);
        // Same id as loginButton, so both fields refer to the same view.
        final LinearLayout linearLoginButton = view.findViewById(R.id.linearLoginButton);
        photosText = view.findViewById(R.id.textViewPhotos);
        uploadsText = view.findViewById(R.id.textViewUploads);
        likesText = view.findViewById(R.id.textViewLikes);
        linearLoginButton.setOnClickListener(v -> onLoginLogoutClick(v));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume, so the screen is current when the user comes back from login,
        // upload or another screen.
        updateProfileView();
    }

    @Override
    public void onDestroy() {
        // Pending saves end with the fragment, so no observer calls back after it is gone.
        disposables.clear();
        super.onDestroy();
    }
}
