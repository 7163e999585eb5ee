/*
 * Sends a message to Firebase Cloud Messaging. sendPush builds a fresh FcmApi proxy for the fixed
 * SSL host, attaches the inherited FCM header and enqueues the call with the caller's callback.
 * Proxy creation is not guarded, so its exceptions reach the caller of sendPush.
 */
package api.client;

import app.remoteapi.ApiService;
import app.remoteapi.FcmApi;
import app.remoteapi.ApiClientBase;
import app.remoteapi.RetrofitManager;
import network.ApiResponse;
import network.ServerConfig;
import retrofit2.Call;
import util.Callback;

public class FcmApiClient extends ApiClientBase {
    private String host = "fcm.googleapis.com";
    private String port = "";
    private boolean useSsl = true;
    public FcmApiClient(){}

    public void sendPush(String which, final Callback<ApiResponse<String, String>> callback) {
        Call call = getService().sendFcmMessage(getFcmHeader(), which);
        enqueue(call, callback);
    }

    /**
     * Creates a new FcmApi proxy per call, using the fixed host over SSL with no port.
     */
    public ApiService createService() {
        return RetrofitManager.getBaseRetrofit(new ServerConfig(host, port, useSsl)).create(FcmApi.class);
    }
    private FcmApi getService() {
        return (FcmApi) createService();
    }
}
