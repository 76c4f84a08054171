/*
 * Sends a list of name/value pairs as a URL-encoded form POST and parses the reply as a JSON
 * object. postArt first rewrites each pair's value in place, escaping double and single quotes
 * with a backslash. postForm then builds the form body, runs the call through the client set up in
 * the constructor, and returns the body text. A failure in either step is printed, and postArt
 * returns null instead of throwing.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ArtModel;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ArtApiClient {

    /**
     * Each of the three timeouts is in seconds, applied by the constructor.
     */
    private static final int CONNECT_TIMEOUT = 45;
    private static final int WRITE_TIMEOUT = 45;
    private static final int READ_TIMEOUT = 45;

    private final OkHttpClient client;

    public ArtApiClient() {
        // RequestInterceptor is attached to every call made through this client.
        final OkHttpClient.Builder builder =
                new OkHttpClient.Builder().addInterceptor(new RequestInterceptor());

        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);

        client = builder.build();
    }

    /**
     * Sending a POST request with form data (application/x-www-form-urlencoded)
     */
    private String postForm(final String url,
                            ArrayList<ArtModel> objectModel) throws Exception {
        FormBody.Builder formBuilder = new FormBody.Builder();

        // Pairs are added in list order, and a repeated name becomes a repeated form field rather
        // than replacing the earlier one.
        for (int i = 0; i < objectModel.size(); i++) {
            formBuilder.add(objectModel.get(i).getArtName(), objectModel.get(i).getArtValue());
        }

        final Request request = new Request.Builder().url(url)
                .post(formBuilder.build())
                .build();
        // The Firebase Performance wrapper executes the call synchronously, so the calling thread
        // blocks until the response arrives and must not be the Android main thread.
        final ResponseBody responseBody =
                FirebasePerfOkHttpClient.execute(client.newCall(request)).body();

        // A missing body throws NullPointerException here, which postArt catches.
        return Objects.requireNonNull(responseBody).string();
    }

    public JSONObject postArt(final String url,
                              ArrayList<ArtModel> endPoints) {
        for (int i = 0; i < endPoints.size(); i++) {
            try {
                // Example: the value a"b'c becomes a\"b\'c. The caller's ArtModel objects are
                // changed, so the list holds escaped values after the call.
                String replace_str = endPoints.get(i).getArtValue().replace("\"", "\\\"");
                replace_str = replace_str.replace("'", "\\\'");
                endPoints.get(i).setArtValue(replace_str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            final ArtApiClient artApiClient = new ArtApiClient();
            final String response = artApiClient.postForm(url, endPoints);
            // A reply that is not valid JSON throws JSONException, which is caught below and gives
            // null.
            return new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
