/*
 * Gives API clients two ways to run a Retrofit call, plus one header builder per backend. enqueue
 * runs the call in the background and reports an ApiResponse on the main thread. execute blocks
 * and yields the body or null. Subclasses build their service in createService and pass these
 * headers to its calls. Failures are logged here on both paths, so callers only see the error text
 * or a null.
 */
package app.remoteapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

import app.chat2.EmoticonManager;
import app.security.Logger;
import network.ApiResponse;
import retrofit2.Call;
import retrofit2.Response;
import util.Callback;

/**
 * Base of the API clients (talk API, bootstrap API, EmoticBox, FCM, Zoom tenant): each builds its
 * Retrofit service in createService(); this class supplies the request headers and runs the
 * calls. Asynchronous results are delivered on the main thread, since callers show dialogs and
 * touch views from their callbacks.
 */
public abstract class ApiClientBase {
    /** The FCM legacy server key; it is not part of the app's source. */
    private static final String FCM_SERVER_KEY = "";

    /**
     * Each subclass returns its own Retrofit interface, typed as the marker ApiService.
     */
    public abstract ApiService createService();

    /** Talk/bootstrap/tenant API header: the session's auth JSON under "key". */
    protected HashMap<String, String> getHeader() {
        // A fresh map on each call, so a caller may add entries without affecting other requests.
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        // The auth JSON is fetched on every header build rather than kept here.
        header.put("key", ApiHelper.buildAuthJson());
        return header;
    }

    /** EmoticBox token exchange: identifies the app's EmoticBox service. */
    protected HashMap<String, String> getAuthHeader() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        String serviceId = EmoticonManager.getServiceId();
        // A null service id is sent as "" rather than left out.
        header.put("serviceId", serviceId == null ? "" : serviceId);
        return header;
    }

    /** EmoticBox content calls: the cached access token and the device language. */
    protected HashMap<String, String> getContextHeader(Context context) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        // Callers only come here once ensureAccessToken has produced a token, so the cached one is
        // handed over at once; a late answer (after a refresh) only fills the discarded holder.
        final String[] token = { "" };
        EmoticonManager.ensureAccessToken(context, result -> token[0] = result == null ? "" : (String) result);
        header.put("Authorization", "Bearer " + token[0]);
        if (context != null) {
            // Only the language part of the device locale is sent, and with a null context the
            // header is left out.
            header.put("Accept-Language", context.getResources().getConfiguration().locale.getLanguage());
        }
        return header;
    }

    /** FCM legacy send API header. */
    protected HashMap<String, String> getFcmHeader() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        header.put("Authorization", "key=" + FCM_SERVER_KEY);
        return header;
    }

    /**
     * Runs the call in the background. The callback (may be null) gets, on the main thread, the
     * reply body on a 2xx reply, else an error with the HTTP status or the failure's message.
     */
    protected <T> void enqueue(Call<T> call, final Callback<ApiResponse<T, String>> callback) {
        call.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // isSuccessful covers statuses 200 to 299. Any other status becomes an error built
                // from code and message, such as "404 Not Found".
                if (response.isSuccessful()) {
                    deliver(callback, ApiResponse.<T, String>success(response.body()));
                } else {
                    deliver(callback, ApiResponse.<T, String>error(response.code() + " " + response.message()));
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                // A network failure has no status, so the throwable's message becomes the error
                // text; a null message becomes "null".
                deliver(callback, ApiResponse.<T, String>error(String.valueOf(t.getMessage())));
            }
        });
    }

    private static <T> void deliver(final Callback<ApiResponse<T, String>> callback, final ApiResponse<T, String> response) {
        // Every failure is logged here, even when no callback is listening.
        if (!response.isSuccess()) {
            Logger.debug("API request failed : " + response.getError());
        }
        if (callback == null) {
            return;
        }
        // On the main thread the callback runs at once. Otherwise it is posted to the main looper,
        // because callers touch views from it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(response);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(response));
        }
    }

    /** Runs the call on this thread; the reply body on a 2xx reply, else null. */
    @SuppressWarnings("unchecked")
    protected <T> T execute(Call call) {
        try {
            // Blocks the calling thread until the reply arrives or the call fails.
            Response response = call.execute();
            if (response.isSuccessful()) {
                return (T) response.body();
            }
            Logger.debug("API request failed : " + response.code() + " " + response.message());
        } catch (IOException | RuntimeException e) {
            Logger.debug("API request failed : " + e);
        }
        // A null therefore stands for any failure, and also for a 2xx reply whose body is null.
        return null;
    }
}
