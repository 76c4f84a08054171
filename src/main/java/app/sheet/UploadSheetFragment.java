/*
 * Upload bottom sheet that previews an image file. Its upload button passes the image path and the
 * trimmed description to a TextPairListener. The path is kept in a field and also in the fragment
 * arguments. When the fields are empty, onCreateView restores the path from the arguments and uses
 * the host activity as the listener. The sheet does not dismiss itself after reporting.
 */
package app.sheet;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.andrefrsousa.superbottomsheet.SuperBottomSheetFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.callavex.body.builder.photo.suit.editor.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import listeners.TextPairListener;

public class UploadSheetFragment extends SuperBottomSheetFragment {

    /**
     * Set by the constructor, or restored from the "imagePath" argument in onCreateView; it may
     * stay null if neither supplies it.
     */
    private String imagePath;
    private TextPairListener uploadListener;

    public UploadSheetFragment() {
    }

    public UploadSheetFragment(String imagePath, TextPairListener uploadListener) {
        this.imagePath = imagePath;
        this.uploadListener = uploadListener;
        // Kept in the arguments, so a sheet the system recreates still shows and sends the image.
        Bundle arguments = new Bundle();
        arguments.putString("imagePath", imagePath);
        setArguments(arguments);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Does nothing when no listener was found or the text is null. An empty description is still
     * sent, as an empty string after trim.
     */
    private void onUploadClicked(TextInputEditText editTextDescription, View view) {
        if (uploadListener != null && editTextDescription.getText() != null)
            uploadListener.onTextPair(imagePath, editTextDescription.getText().toString().trim());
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

        View view = inflater.inflate(R.layout.bottomsheet_upload, container, false);
        // A recreated sheet takes the image from its arguments and uploads through its host.
        if (imagePath == null && getArguments() != null)
            imagePath = getArguments().getString("imagePath");
        // The fallback applies only when the host activity implements TextPairListener; otherwise
        // uploadListener stays null and uploads are ignored.
        if (uploadListener == null && getActivity() instanceof TextPairListener)
            uploadListener = (TextPairListener) getActivity();
        ImageView close = view.findViewById(R.id.imageViewClose);
        ImageView imageView = view.findViewById(R.id.imageView);
        TextInputEditText editTextDescription = view.findViewById(R.id.editTextDescription);

        close.setOnClickListener(v -> onCloseClicked(v));

        try {
            // An OutOfMemoryError from a large image is caught and logged, so the sheet still
            // opens with an empty preview.
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } catch (OutOfMemoryError | NullPointerException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.linearUpload).setOnClickListener(v -> onUploadClicked(editTextDescription, v));

        return view;
    }

}
