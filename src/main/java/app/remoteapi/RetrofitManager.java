/*
 * Hands out Retrofit instances for the API server, cached under two keys: api for URLs ending in
 * /api/ and base for URLs ending in /. Each key holds one entry, so switching servers replaces
 * that entry. The scalars converter sends String bodies as text and returns responses as String.
 */
package app.remoteapi;

import app.security.Logger;
import app.util.StringUtils;
import network.ServerConfig;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.HashMap;

public class RetrofitManager {
    private static HashMap<String, RetrofitEntry> retrofitCache = new HashMap<>();

    public static Retrofit getRetrofit() {
        ApiConfig apiConfig = ApiConfig.getInstance();

        // Throws a RuntimeException when host or port has not been set, so no Retrofit is built
        // from an incomplete URL.
        if(StringUtils.isEmpty(apiConfig.getHost()) || StringUtils.isEmpty(apiConfig.getPort())){
            throw new RuntimeException("API Server IP does not set.");
        }

        return getApiRetrofit(new ServerConfig(apiConfig.getHost(), apiConfig.getPort(), apiConfig.isSecure()));
    }

    public static Retrofit getDefaultRetrofit(){
        ApiConfig apiConfig = ApiConfig.getInstance();
        // Uses the built-in host and port only when the configured values are null, and always
        // uses plain http because secure is passed as false.
        return getApiRetrofit(new ServerConfig(
                apiConfig.getHost()==null ? "api-server.example" : apiConfig.getHost(),
                apiConfig.getPort()==null ? "31301" : apiConfig.getPort(),
                false));
    }

    /** API서버 접속용 Retrofit 객체를 캐슁하면서 돌려줌 */
    private static Retrofit getOrCreateRetrofit(ServerConfig config, Boolean base){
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

    private static Retrofit createRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(HttpClientFactory.createHttpClient())
                .build();
    }

    public static Retrofit getBaseRetrofit(ServerConfig config){
        return getOrCreateRetrofit(config, true);
    }

    private static Retrofit getApiRetrofit(ServerConfig config){
        return getOrCreateRetrofit(config, false);
    }

    /**
     * Pairs a Retrofit with the URL it was built on, so later calls can check that the cached
     * instance still targets the requested server.
     */
    private static class RetrofitEntry {
        String baseUrl;
        Retrofit retrofit;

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
