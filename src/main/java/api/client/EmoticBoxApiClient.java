/*
 * Calls EmoticonApi at a fixed host over SSL, building a new proxy through
 * RetrofitManager.getBaseRetrofit for every request. The token request sends the inherited auth
 * header, while the emoticon list and pack requests send a header built from the stored Context.
 * Each request* method enqueues its Call with the caller's callback. Proxy creation has no error
 * handling here, so its exceptions reach the caller.
 */
package api.client;

import android.content.Context;

import app.remoteapi.ApiService;
import app.remoteapi.EmoticonApi;
import app.remoteapi.ApiClientBase;
import app.remoteapi.RetrofitManager;
import network.ApiResponse;
import network.ServerConfig;
import retrofit2.Call;
import util.Callback;

public class EmoticBoxApiClient extends ApiClientBase {
    /**
     * These are read on each createService call. The port stays empty and SSL stays on.
     */
    private String host = "api.emoticbox.com";
    private String port = "";
    private boolean useSsl = true;

    /**
     * Leaves context null; requestEmoticons and requestEmoticonPack then pass that null to
     * getContextHeader.
     */
    public EmoticBoxApiClient(){}

    private Context context;
    public EmoticBoxApiClient(Context context){
        this.context = context;
    }

    public void requestApiToken(String which, final Callback<ApiResponse<String, String>> callback) {
        Call call = getService().getApiToken(getAuthHeader(), which);
        enqueue(call, callback);
    }

    public ApiService createService() {
        return RetrofitManager.getBaseRetrofit(new ServerConfig(host, port, useSsl)).create(EmoticonApi.class);
    }
    public void requestEmoticons(String which, final Callback<ApiResponse<String, String>> callback) {
        // The which argument is ignored here, because getEmoticons takes only the header.
        Call call = getService().getEmoticons(getContextHeader(context));
        enqueue(call, callback);
    }

    public void requestEmoticonPack(String which, final Callback<ApiResponse<String, String>> callback) {
        Call call = getService().getEmoticonPack(getContextHeader(context), which);
        enqueue(call, callback);
    }

    private EmoticonApi getService() {
        return (EmoticonApi) createService();
    }
}
