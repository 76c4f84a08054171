/*
 * Talks to the local test backend over HTTP the way another user's phone would, so tests can
 * create accounts and posts that are not the device's own. Every request is a POST to the API
 * folder on the loopback address and the server's default port, sends a fixed Authorization
 * header, and has its reply parsed from JSON into a map. login returns a UserDetail built from the
 * reply's UserData. addPost needs such a user: it uploads a picture first, then adds a post with
 * the URL that the upload returned.
 */
package com.callavex.body.builder.photo.suit.editor;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import backend.SocialSuitServer;
import bbpdbmodel.UserDetail;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Puts other people's accounts and posts on the backend stand-in, as their own phones would.
 */
public final class BackendClient {
    private static final String API = "http://127.0.0.1:" + SocialSuitServer.DEFAULT_PORT + "/Suit_App/SocialSuit/apiTest/";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private BackendClient() {
    }

    private static Map<String, Object> call(String endpoint, RequestBody body) throws Exception {
        // The header is set by hand because this OkHttpClient is built with no interceptor that
        // would add one.
        Request request = new Request.Builder().url(API + endpoint).header("Authorization", "test").post(body).build();
        try (Response response = HTTP.newCall(request).execute()) {
            // try-with-resources closes the response once its body has been read; a reply that is
            // not a JSON object fails at this parse.
            return GSON.fromJson(response.body().string(), new TypeToken<Map<String, Object>>() {}.getType());
        }
    }

    public static Map<String, Object> post(String endpoint, Map<String, String> fields) throws Exception {
        return call(endpoint, RequestBody.create(MediaType.parse("application/json"), GSON.toJson(fields)));
    }

    /** Signs a person in on the backend and returns them as the app stores a signed-in user. */
    @SuppressWarnings("unchecked")
    public static UserDetail login(String name, String socialId) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("social_id", socialId);
        fields.put("full_name", name);
        fields.put("user_name", name);
        fields.put("email", socialId + "@example.test");
        fields.put("type", "1");
        fields.put("image", "");
        fields.put("fcm_code", "");
        // The login reply nests the account under UserData, and each of its fields is then read by
        // key into the UserDetail constructor, in that constructor's order.
        Map<String, String> user = (Map<String, String>) post("login.php", fields).get("UserData");
        return new UserDetail(user.get("uid"), user.get("social_id"), user.get("status"), user.get("login_type"),
                user.get("user_name"), user.get("full_name"), user.get("user_email"), user.get("user_token"),
                user.get("user_image"), user.get("created_date"), user.get("uploads"));
    }

    /** Uploads a one-colour picture and posts it for the user; returns the picture's URL. */
    public static String addPost(UserDetail user, int color, String description) throws Exception {
        // Forty by forty pixels of a single colour, compressed as PNG at full quality, gives a
        // small upload whose content differs only by the colour passed.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", user.uid)
                .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/*"), png.toByteArray()))
                .build();
        // upload.php answers with the stored picture's URL in ResponseMsg. That URL becomes the
        // post's image URL and is also what this method returns.
        String url = (String) call("upload.php", upload).get("ResponseMsg");
        Map<String, String> fields = new HashMap<>();
        fields.put("social_id", user.social_id);
        fields.put("user_id", user.uid);
        fields.put("post_description", description);
        fields.put("post_image_url", url);
        fields.put("post_app_url", "https://example.test/app");
        fields.put("app_name", "Body Builder Photo Suit");
        post("add_post.php", fields);
        return url;
    }
}
