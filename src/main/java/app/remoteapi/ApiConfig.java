/*
 * Process-wide singleton holding the API server host and port that RetrofitManager reads. Host and
 * port stay null until their setters run. secure starts false and has no setter, and getScheme
 * ignores that field, choosing by its argument alone.
 */
package app.remoteapi;

public class ApiConfig {

    private static ApiConfig instance = new ApiConfig();
    public static ApiConfig getInstance(){
        return instance;
    }

    private String host;
    private String port;
    private boolean secure;
    private String apiPrefix;

    private ApiConfig() {
        this.secure = false;
        this.apiPrefix = "api";
    }

    public String getHost() {
        return this.host;
    }
    public String getPort(){
        return this.port;
    }

    public String getScheme(boolean secure){
        return secure ? "https://" : "http://";
    }

    public boolean isSecure(){
        return this.secure;
    }

    public void setHost(String host){
        this.host = host;
    }

    public void setPort(String port){
        this.port = port;
    }

}
