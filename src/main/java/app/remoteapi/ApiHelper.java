/*
 * Builds the server root URL from a ServerConfig, and the request JSON carrying the logged-in
 * user's details and token.
 */
package app.remoteapi;

import app.security.AppInfo;
import org.json.JSONObject;
import app.net.AuthSession;
import network.ServerConfig;

public class ApiHelper {
    public static String buildServerUrl(ServerConfig config){
        return ApiConfig.getInstance().getScheme(config.isSecure()) + config.getHost() + ":" + config.getPort();
    }

    /** 사용자 정보 JSON에 로그인 토큰을 더해 돌려줌, 실패 시 빈 문자열 */
    public static String buildAuthJson(){
        try {
            AuthSession session = AuthSession.getInstance();
            JSONObject user = AppInfo.buildUserInfo(session.getUserId(), session.getCompId());
            user.put("ltoken", session.getToken());
            return user.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
