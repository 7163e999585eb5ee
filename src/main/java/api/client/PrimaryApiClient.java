package api.client;

import app.remoteapi.ApiService;
import app.remoteapi.AuthApi;
import app.remoteapi.PhotoPicker;
import app.remoteapi.RetrofitManager;
import network.ApiResponse;
import request.ApiCall;
import util.Callback;

public class PrimaryApiClient extends PhotoPicker {

    public PrimaryApiClient(){}
    public void requestUserInfo(final Callback<ApiResponse<String, String>> callback) {
        ApiCall call = getService().getUserInfo(getHeader());
        enqueue(call, callback);
    }

    /**
     * Builds a new AuthApi proxy from the default Retrofit on every call. getService casts the
     * result back, so this must keep returning an AuthApi.
     */
    public ApiService createService() {
        return RetrofitManager.getDefaultRetrofit().create(AuthApi.class);
    }
    private AuthApi getService() {
        return (AuthApi) createService();
    }
}
