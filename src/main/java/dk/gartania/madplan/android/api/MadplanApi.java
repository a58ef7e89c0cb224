/*
 * Declares the Retrofit POST calls the app makes, each returning the response body as a String.
 * Each call takes its full address from the url argument instead of a fixed path. Three of them
 * send multipart bodies and one sends a url-encoded form.
 */
package dk.gartania.madplan.android.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.Url;
import retrofit2.http.POST;

public interface MadplanApi {

    @Multipart
    @POST
    Call<String> postData(@Url String url, @Part("data") RequestBody data);

    @Multipart
    @POST
    Call<String> uploadData(@Url String url, @Part MultipartBody.Part file, @Part("data") RequestBody data);

    @Multipart
    @POST
    Call<String> registerUser(@Url String url, @Part MultipartBody.Part file, @Part("id") RequestBody userid, @Part("username") RequestBody username, @Part("password") RequestBody password, @Part("entitytype") RequestBody entitytype);

    /**
     * The explicit header fixes the form body's charset to UTF-8.
     */
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded;charset=UTF-8")
    @POST
    Call<String> postForm(@Url String url, @Field("data") String data);

}
