/*
 * Retrofit interface for one POST that sends headers only; the raw response body comes back as a
 * String.
 */
package app.remoteapi;

import retrofit2.Call;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import java.util.Map;

/**
 * 인증 인터페이스
 */
public interface AuthApi extends ApiService {
    @POST("Authentication/GetAPIInfo")
    Call<String> getApiInfo(@HeaderMap Map<String, String> header);
}
