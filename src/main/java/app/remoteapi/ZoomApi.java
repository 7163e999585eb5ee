/*
 * Retrofit interface for two POSTs whose paths end in .aspx, kept exactly as written. Both send
 * caller text bodies with caller headers and return raw text.
 */
package app.remoteapi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import java.util.Map;

public interface ZoomApi extends ApiService {
    @POST("Zoom/zoom_regist_check.aspx")
    Call<String> checkZoomRegistration(@HeaderMap Map<String, String> header, @Body String jsonText);  /* 줌 계정 유무 확인 */

    @POST("Zoom/zoom_invite_room.aspx")
    Call<String> inviteToZoomRoom(@HeaderMap Map<String, String> header, @Body String jsonText); /* 줌 화상 초대 */
}
