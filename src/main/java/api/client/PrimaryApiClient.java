/*
 * Fetches API information through AuthApi, using the default Retrofit instance and the standard
 * header. requestApiInfo takes no payload, builds a new proxy on each call and hands the Call to
 * the inherited enqueue with the callback.
 */
package api.client;

import app.remoteapi.ApiService;
import app.remoteapi.AuthApi;
import app.remoteapi.ApiClientBase;
import app.remoteapi.RetrofitManager;
import network.ApiResponse;
import retrofit2.Call;
import util.Callback;

public class PrimaryApiClient extends ApiClientBase {

    public PrimaryApiClient(){}
    public void requestApiInfo(final Callback<ApiResponse<String, String>> callback) {
        Call call = getService().getApiInfo(getHeader());
        enqueue(call, callback);
    }

    public ApiService createService() {
        return RetrofitManager.getDefaultRetrofit().create(AuthApi.class);
    }
    private AuthApi getService() {
        return (AuthApi) createService();
    }
}
