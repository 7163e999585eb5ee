package app.remoteapi;

import i7.o_2;

import java.util.Map;

/**
 * FCM 인터페이스
 */
public interface FcmApi extends ApiService {

    @o_2("fcm/send")
    g7.b_2<String> sendFcmMessage(@i7.j_2 Map<String, String> header, @i7.a_2 String jsonText);
}
