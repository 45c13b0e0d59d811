/*
 * Declares the HTTP endpoints the SDK calls as a Retrofit service interface. Each method builds a
 * Call<ResponseBody> that a caller must execute or enqueue, and the caller parses the raw body
 * itself. Per-call headers arrive through the @HeaderMap map, and the request payload is passed as
 * a ready-made String. uploadFileToS3 differs: it takes an absolute URL and a RequestBody instead.
 */
package so.plotline.insights.Network;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface APIInterface {

    /**
     * Unlike most endpoints here, this request and removePageCaptureUser fix no Content-Type
     * header. Unless the map supplies one, the body's content type comes from whichever converter
     * Retrofit uses for the String.
     */
    @POST("/sdk/init")
    Call<ResponseBody> init(@HeaderMap Map<String, String> map,
                            @Body String requestData);

    /**
     * Paths start with a slash, so Retrofit resolves them against the host of the base URL and
     * drops any path the base URL carries.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/event/register")
    Call<ResponseBody> registerEvent(@HeaderMap Map<String, String> map,
                                     @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/attribute/register")
    Call<ResponseBody> registerAttribute(@HeaderMap Map<String, String> map,
                                         @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/save-response")
    Call<ResponseBody> sendResponse(@HeaderMap Map<String, String> map,
                                    @Body String requestData);

    /**
     * Retrofit leaves the test-user-token header out when the passed value is null, so a caller
     * without a test token can pass null.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/page/get-upload-url")
    Call<ResponseBody> getImageUploadUrl(@HeaderMap Map<String, String> map,
                                         @Header("test-user-token") String testUserToken,
                                         @Body String requestData);

    // Upload file to S3
    @PUT
    Call<ResponseBody> uploadFileToS3(@Url String url,
                                      @Body RequestBody requestBody);

    @Headers("Content-Type: application/json")
    @POST("/sdk/page/register")
    Call<ResponseBody> registerPage(@HeaderMap Map<String, String> map,
                                    @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/campaign/trigger")
    Call<ResponseBody> triggerCampaign(@HeaderMap Map<String, String> map,
                                       @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/flow/save-action")
    Call<ResponseBody> saveFlowAction(@HeaderMap Map<String, String> map,
                                      @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/event/track")
    Call<ResponseBody> trackEvent(@HeaderMap Map<String, String> map,
                                  @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/push/token/register")
    Call<ResponseBody> registerToken(@HeaderMap Map<String, String> map,
                                     @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/push/save-action")
    Call<ResponseBody> savePushNotificationAction(@HeaderMap Map<String, String> map,
                                                  @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/push/save-permission")
    Call<ResponseBody> setPushPermissionGranted(@HeaderMap Map<String, String> map,
                                                @Body String requestData);

    @POST("/sdk/page/remove-page-capture-user")
    Call<ResponseBody> removePageCaptureUser(@HeaderMap Map<String, String> map,
                                             @Body String requestData);

    @Headers("Content-Type: application/json")
    @POST("/sdk/feature-flag/save-action")
    Call<ResponseBody> saveFeatureFlagAction(@HeaderMap Map<String, String> map,
                                             @Body String requestData);
}
