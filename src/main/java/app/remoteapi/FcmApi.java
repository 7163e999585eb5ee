/*
 * Posts a caller-built text body with caller headers to fcm/send, relative to the Retrofit
 * instance's base URL.
 */
package app.remoteapi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import java.util.Map;

/**
 * FCM 인터페이스
 */
public interface FcmApi extends ApiService {

    @POST("fcm/send")
    Call<String> sendFcmMessage(@HeaderMap Map<String, String> header, @Body String jsonText);
}
