package app.remoteapi;

import app.security.Logger;
import g7.u_2;
import server.ServerConfig;

import java.util.HashMap;

public class RetrofitManager {
    private static HashMap<String, RetrofitEntry> retrofitCache = new HashMap<>();

    public static u_2 getRetrofit() {
        ApiConfig apiConfig = ApiConfig.getInstance();

        if(f4.c_2.a(apiConfig.getHost()) || f4.c_2.a(apiConfig.getPort())){
            throw new RuntimeException("API Server IP does not set.");
        }

        return getApiRetrofit(new ServerConfig(apiConfig.getHost(), apiConfig.getPort(), apiConfig.isSecure()));
    }

    public static u_2 getDefaultRetrofit(){
        ApiConfig apiConfig = ApiConfig.getInstance();
        return getApiRetrofit(new ServerConfig(
                apiConfig.getHost()==null ? "api-server.example" : apiConfig.getHost(),
                apiConfig.getPort()==null ? "31301" : apiConfig.getPort(),
                false));
    }

    /** API서버 접속용 Retrofit 객체를 캐슁하면서 돌려줌 */
    private static u_2 getOrCreateRetrofit(ServerConfig config, Boolean base){
        Logger.debug("getOrCreateRetrofit : " + base + " | " + config.getHost() + ":" + config.getPort() + " | " + retrofitCache.size());

        // base가 true 이면  "/"로 접속하는 Retrofit 객체를, 아니면 "/api/"로 접속하는 Retrofit 객체를 돌려줌
        String key = base ? "base" : "api";
        if(retrofitCache.containsKey(key)){
            RetrofitEntry t = retrofitCache.get(key);
            String baseUrl = config.getHost() + ":" + config.getPort();

            Logger.debug("BASE URl -> " + t.baseUrl + " | " + baseUrl);

            if(t.baseUrl.contains(baseUrl)){
                return retrofitCache.get(key).retrofit;
            }
        }

        RetrofitEntry entry = new RetrofitEntry(config, base);
        retrofitCache.put(base ? "base" : "api", entry);
        return entry.retrofit;
    }

    private static u_2 createRetrofit(String baseUrl) {
        return new u_2.b_2()
                .b(baseUrl)
                .a(h7.k_2.f())
                .f(HttpClientFactory.createHttpClient())
                .d();
    }

    public static u_2 getBaseRetrofit(ServerConfig config){
        return getOrCreateRetrofit(config, true);
    }

    private static u_2 getApiRetrofit(ServerConfig config){
        return getOrCreateRetrofit(config, false);
    }

    private static class RetrofitEntry {
        String baseUrl;
        u_2 retrofit;

        public RetrofitEntry(ServerConfig config, boolean base){
            String baseUrl = base ? buildBaseUrl(config) : buildApiUrl(config);
            this.baseUrl = baseUrl;
            this.retrofit = RetrofitManager.createRetrofit(baseUrl);
        }

        private String buildApiUrl(ServerConfig config){
            return ApiHelper.buildServerUrl(config) + "/api/";
        }

        private String buildBaseUrl(ServerConfig config){
            return ApiHelper.buildServerUrl(config) + "/";
        }
    }
}
