/*
 * Sends Zoom registration checks and room invites through ZoomApi to a fixed host and port over
 * SSL. Each request builds a new proxy through RetrofitManager.getBaseRetrofit, sends the standard
 * header with the caller's payload, and enqueues the Call with the callback. Failures while
 * building the proxy are not caught here.
 */
package api.client;

import app.remoteapi.ApiService;
import app.remoteapi.ApiClientBase;
import app.remoteapi.RetrofitManager;
import app.remoteapi.ZoomApi;
import network.ApiResponse;
import network.ServerConfig;
import retrofit2.Call;
import util.Callback;

public class TenantApiClient extends ApiClientBase {
    private String host = "tenant-api.example";
    /**
     * The port is kept as a string, like the empty ports that the other clients pass to
     * ServerConfig.
     */
    private String port = "43031";
    private boolean useSsl = true;

    public TenantApiClient(){}

    public void requestZoomRegistrationCheck(String which, final Callback<ApiResponse<String, String>> callback) {
        Call call = getService().checkZoomRegistration(getHeader(), which);
        enqueue(call, callback);
    }

    public void requestZoomInvite(String which, final Callback<ApiResponse<String, String>> callback) {
        Call call = getService().inviteToZoomRoom(getHeader(), which);
        enqueue(call, callback);
    }

    public ApiService createService() {
        return RetrofitManager.getBaseRetrofit(new ServerConfig(host, port, useSsl)).create(ZoomApi.class);
    }


    private ZoomApi getService() {
        return (ZoomApi) createService();
    }
}
