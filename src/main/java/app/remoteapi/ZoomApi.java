package app.remoteapi;

import i7.o_2;

import java.util.Map;

public interface ZoomApi extends ApiService {
    @o_2("Zoom/zoom_regist_check.aspx")
    g7.b_2<String> checkZoomRegistration(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);  /* 줌 계정 유무 확인 */

    @o_2("Zoom/zoom_invite_room.aspx")
    g7.b_2<String> inviteToZoomRoom(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText); /* 줌 화상 초대 */
}
