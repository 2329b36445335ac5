/*
 * Declares the server's endpoints for Retrofit, which builds the calls from these annotations.
 * Each method returns an unstarted Call, and the paths are relative to the base URL given to
 * Retrofit. Replies are read into the model classes, except that logout reads a String and
 * getReport returns a raw body.
 */
package vn.com.torbero.smartbike.util;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import vn.com.torbero.smartbike.model.ResponseCommandObject;
import vn.com.torbero.smartbike.model.ResponseFullAddressObject;
import vn.com.torbero.smartbike.model.ResponseLoginObject;
import vn.com.torbero.smartbike.model.ResponseRoadMapObject;
import vn.com.torbero.smartbike.model.ResponseStatusObject;
import vn.com.torbero.smartbike.model.SendFullAddressObject;
import vn.com.torbero.smartbike.model.SendLoginObject;
import vn.com.torbero.smartbike.model.SendRoadMapObject;
import vn.com.torbero.smartbike.model.SendStatusObject;

/**
 * The tracking server's API. Calls that need a login carry the token in the "token" header.
 */
public interface Api {
    /**
     * The media type for request bodies built by hand, such as the one the RequestBody overload of
     * getStatus takes.
     */
    MediaType JSON_FORMAT = MediaType.parse("application/json; charset=utf-8");

    @POST("login")
    Call<ResponseLoginObject> login(@Body SendLoginObject body);

    @POST("logout")
    Call<String> logout(@Header("token") String token);

    /**
     * Both values are placed into the URL path, and Retrofit URL-encodes them.
     */
    @POST("devices/{id}/{command}")
    Call<ResponseCommandObject> sendCommand(@Header("token") String token, @Path("id") String bikeId,
                                            @Path("command") String command);

    @POST("status")
    Call<ResponseStatusObject> getStatus(@Header("token") String token, @Body SendStatusObject body);

    @POST("status")
    Call<ResponseStatusObject> getStatus(@Header("token") String token, @Body RequestBody body);

    @POST("roadmap")
    Call<ResponseRoadMapObject> getRoadMap(@Header("token") String token, @Body SendRoadMapObject body);

    @POST("address")
    Call<ResponseFullAddressObject> getAddress(@Body SendFullAddressObject body);

    /**
     * A GET whose five filters go in the query string; Retrofit leaves out any parameter whose
     * argument is null.
     */
    @GET("report")
    Call<ResponseBody> getReport(@Query("type") String reportType, @Query("imeis") String imeis,
                                 @Query("from") String fromDate, @Query("to") String toDate,
                                 @Query("sort") String sortType);
}
