/* Stand-in for the sign-in screens of Google, Facebook and Twitter (none can be had here); see README. */
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Asks for the account's name and e-mail and answers as a provider's sign-in screen does: the
 * account's id, name, e-mail, photo and a token come back in the result Intent, and the token
 * names the account for the provider's credential.
 */
public class SignInActivity extends Activity {
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_TOKEN = "token";

    /** The provider sign-in that waits for this screen (Twitter's goes through FirebaseAuth). */
    static TaskCompletionSource<AuthResult> pendingProviderSignIn;

    private EditText nameField;
    private EditText emailField;

    public static Intent intentFor(Context context, String provider) {
        return new Intent(context, SignInActivity.class).putExtra(EXTRA_PROVIDER, provider);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_PROVIDER));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(this);
        nameField.setHint("Name");
        emailField = new EditText(this);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn(nameField.getText().toString().trim(), emailField.getText().toString().trim()));
        layout.addView(nameField);
        layout.addView(emailField);
        layout.addView(signIn);
        setContentView(layout);
    }

    /** Signs the account in; a blank name or e-mail keeps the screen open. */
    public void signIn(String name, String email) {
        if (name.isEmpty() || email.isEmpty()) {
            return;
        }
        String provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        String id = provider + ":" + UUID.nameUUIDFromBytes(email.toLowerCase().getBytes());
        String token = UUID.randomUUID().toString();
        SignInAccount account = new SignInAccount(id, name, email, null);
        SignInAccount.register(token, account);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROVIDER, provider).putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_TOKEN, token));
        if (pendingProviderSignIn != null) {
            pendingProviderSignIn.setResult(new AuthResult(new AuthCredential(provider, account)));
            pendingProviderSignIn = null;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (pendingProviderSignIn != null) {
            pendingProviderSignIn.setException(new FirebaseAuthException("The sign-in was cancelled"));
            pendingProviderSignIn = null;
        }
        super.onBackPressed();
    }
}
