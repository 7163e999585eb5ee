/*
 * Retrofit interface for emoticon endpoints: two header-only GETs and a token POST, all returning
 * raw text.
 */
package app.remoteapi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.Map;

public interface EmoticonApi extends ApiService {
    /**
     * The pack id fills the {emoticonPackId} segment and is URL-encoded, so slashes in it cannot
     * add path levels.
     */
    @GET("emoticon-api/v0/emoticon/{emoticonPackId}")
    Call<String> getEmoticonPack(@HeaderMap Map<String, String> header, @Path("emoticonPackId") String emoticonPackId);  // 이모콘팩정보
    @GET("emoticon-api/v0/emoticon")
    Call<String> getEmoticons(@HeaderMap Map<String, String> header);  // 이모콘목록

    @POST("api-auth/v0/token")
    Call<String> getApiToken(@HeaderMap Map<String, String> header, @Body String jsonText);
}
