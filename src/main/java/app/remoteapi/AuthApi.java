package app.remoteapi;

import i7.o_2;

import java.util.Map;

/**
 * 인증 인터페이스
 */
public interface AuthApi extends ApiService {
    @o_2("Authentication/GetAPIInfo")
    g7.b_2<String> getApiInfo(@i7.j_2 Map<String, String> header);
}
