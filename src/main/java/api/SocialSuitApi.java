/*
 * Retrofit interface declaring the HTTP endpoints of a social photo backend: login, posts, likes,
 * uploads, blocking, reports, art effects and an eraser service. All methods send an Authorization
 * header value. Most POST a HashMap as the request body. Two multipart methods send a named text
 * part plus a file part. Nothing is sent until a returned Call is executed or enqueued.
 */
package api;

import com.callavex.body.builder.photo.suit.editor.bbpmodels.ArtEffectsData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.BlockedUsersData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.EraserData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.GetUserData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.PostData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ResponseCodeModel;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit.create builds the implementation, and a Call can run only once, so clone it to retry.
 */
public interface SocialSuitApi {

    /**
     * The leading slash makes Retrofit resolve each path against the host root, dropping any path
     * segment in the base URL.
     */
    @POST("/Suit_App/SocialSuit/apiTest/login.php")
    Call<GetUserData>login(@Header("Authorization")String auth, @Body HashMap<String,String> map);
    @POST("/Suit_App/SocialSuit/apiTest/delete_post.php")
    Call<ResponseCodeModel> deletePost(@Header("Authorization")String auth, @Body HashMap<String,String> map);
    @POST("/Suit_App/SocialSuit/apiTest/getTotalUploadCount.php")
    Call<ResponseCodeModel> getTotalUploadCount(@Header("Authorization")String auth, @Body HashMap<String, String> map);
    /**
     * A GET with no body, so only the header is sent.
     */
    @GET("/Suit_App/SocialSuit/apiTest/getArtEffects.php")
    Call<ArtEffectsData> getArtEffects(@Header("Authorization")String auth);
    @POST("/Suit_App/SocialSuit/apiTest/add_remove_likes.php")
    Call<ResponseCodeModel> addRemoveLikes(@Header("Authorization")String auth, @Body HashMap<String,String> map);

    @POST("/Suit_App/SocialSuit/apiTest/get_post.php")
    Call<PostData> getPost(@Header("Authorization")String auth, @Body HashMap<String,String> map);

    @POST("/Suit_App/SocialSuit/apiTest/removeFromBlock.php")
    Call<ResponseCodeModel> removeFromBlock(@Header("Authorization")String auth, @Body HashMap<String, String> map);

    @Multipart
    @POST("/Suit_App/SocialSuit/apiTest/eraser.php")
    Call<EraserData>eraser(@Header("Authorization")String auth, @Part("password")RequestBody password, @Part MultipartBody.Part body);

    @POST("/Suit_App/SocialSuit/apiTest/add_post.php")
    Call<ResponseCodeModel> addPost(@Header("Authorization")String auth, @Body HashMap<String, String> map);

    @POST("/Suit_App/SocialSuit/apiTest/get_user_post.php")
    Call<PostData> getUserPost(@Header("Authorization")String auth, @Body HashMap<String,String> map);

    /**
     * Same multipart layout as eraser, with the text part named "id".
     */
    @Multipart
    @POST("/Suit_App/SocialSuit/apiTest/upload.php")
    Call<ResponseCodeModel> uploadPhoto(@Header("Authorization")String auth, @Part("id") RequestBody id, @Part MultipartBody.Part body);

    @POST("/Suit_App/SocialSuit/apiTest/getBlockedUsers.php")
    Call<BlockedUsersData>getBlockedUsers(@Header("Authorization")String auth, @Body HashMap<String,String> map);

    @POST("/Suit_App/SocialSuit/apiTest/addReportedPost.php")
    Call<ResponseCodeModel>addReportedPost(@Header("Authorization")String auth, @Body HashMap<String,String> map);

}
