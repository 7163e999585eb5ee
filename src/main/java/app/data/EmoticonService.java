/*
 * Fetches emoticon tokens and emoticon packs through the EmoticBox API clients and hands the
 * parsed JSON to the EmoticonManager singleton. Each request method first checks connectivity with
 * the stored context; when offline it shows the no-network dialog and reports false. Otherwise it
 * sends a JSON payload, and a handler parses the asynchronous reply and reports one Boolean.
 * getAccessToken feeds initAccessToken and getEmoticAccessToken feeds initAuthToken.
 * loadEmoticonBox waits for EmoticonManager.ensureAccessToken and downloads the pack list;
 * saveEmoticonPacks then registers each pack and starts a separate getEmoticonPack request for it,
 * whose result is discarded.
 */
package app.data;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequestClient;
import api.client.EmoticBoxApiClient;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;

import app.chat2.EmoticonManager;

import app.security.Dialogs;
import app.security.Logger;

import app.util.StringUtils;
import network.ApiResponse;
import app.util.StringCodec;
import util.Callback;

public class EmoticonService {
    /**
     * Used for the connectivity check, the no-network dialog and, in loadEmoticonBox and
     * getEmoticonPack, to build EmoticBoxApiClient.
     */
    public Context context;

    public EmoticonService(Context context) {
        this.context = context;
    }

    /**
     * Sends the given token under authToken to requestApiToken; callback gets false at once when
     * offline, otherwise the Boolean from handleAccessTokenResponse.
     */
    public void getAccessToken(Callback<Boolean> callback, String token) {
        if (!ChatCommonHelper.isNetworkConnected(context)) {
            Dialogs.showNoNetworkDialog(context);
            callback.onResult(false);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("authToken", token);
            String params = payload.toString();
            Logger.debug("Get AccessToken");

            new EmoticBoxApiClient().requestApiToken(params, response ->
                    handleAccessTokenResponse(callback, response));

        } catch (JSONException e) {
            Logger.debug("GetAccessToken ERROR : " + e);
        }
    }

    /**
     * Reports true only when the call succeeded, the body is non-empty, and the body parses as a
     * JSON object that initAccessToken takes without a JSONException; a successful reply with an
     * empty body, or with the body ok, yields false.
     */
    private static void handleAccessTokenResponse(Callback<Boolean> callback, ApiResponse response) {
        String responseBody = (String) response.getBody();
        Logger.debug("GetAccessToken [" + response.isSuccess() + "]");

        boolean success;
        if (response.isSuccess() && !StringUtils.isEmpty(responseBody)) {
            Boolean value = Boolean.FALSE;
            try {
                JSONObject data = new JSONObject(responseBody);
                EmoticonManager.getInstance().initAccessToken(data);
                value = Boolean.TRUE;
            } catch (JSONException e) {
                Logger.debug("GetAccessToken ERROR : " + e);
            }
            success = value;
        } else {
            success = Boolean.FALSE;
        }
        callback.onResult(success);
    }

    /**
     * Requests the EmoticBox auth token, keyed by the encoded session user id.
     */
    public void getEmoticAccessToken(Callback<Boolean> callback) {
        if (!ChatCommonHelper.isNetworkConnected(context)) {
            Dialogs.showNoNetworkDialog(context);
            callback.onResult(false);
            return;
        }
        try {
            JSONObject params = new JSONObject();
            Logger.debug("UserInfo.UserID : " + UserSession.userId + " | " +
                    StringCodec.encode(UserSession.userId));
            // With no session user id the emotickey field is left out and the payload is just {}.
            if (!TextUtils.isEmpty(UserSession.userId)) {
                params.put("emotickey", StringCodec.encode(UserSession.userId));
            }
            String payload = params.toString();
            Logger.debug("PARAMS : " + payload);

            new ApiRequestClient().requestEmoticBoxAuthToken(payload, response ->
                    handleEmoticAccessTokenResponse(callback, response));

        } catch (JSONException e) {
            Logger.debug("Authentication_GetEmoticAccessToken ERROR : " + e);
        }
    }

    /**
     * Same success rule as handleAccessTokenResponse, but the parsed object goes to initAuthToken.
     */
    private static void handleEmoticAccessTokenResponse(Callback<Boolean> callback, ApiResponse response) {
        String responseBody = (String) response.getBody();
        Logger.debug("GET EMOTIC AUTH TOKEN RESPONSE [" + response.isSuccess() + "]");

        boolean success;
        if (response.isSuccess() && !StringUtils.isEmpty(responseBody)) {
            Boolean value = Boolean.FALSE;
            try {
                JSONObject data = new JSONObject(responseBody);
                EmoticonManager.getInstance().initAuthToken(data);
                value = Boolean.TRUE;
            } catch (JSONException e) {
                Logger.debug("Authentication_GetEmoticAccessToken ERROR : " + e);
            }
            success = value;
        } else {
            success = Boolean.FALSE;
        }
        callback.onResult(success);
    }

    /**
     * Reports true once the pack list is parsed and saved; the per-pack downloads started by
     * saveEmoticonPacks finish later and do not change this result.
     */
    public void loadEmoticonBox(Callback<Boolean> callback) {
        if (!ChatCommonHelper.isNetworkConnected(context)) {
            Dialogs.showNoNetworkDialog(context);
            callback.onResult(false);
            return;
        }
        // The emoticon list is requested only once an access token is available
        EmoticonManager.ensureAccessToken(context, new EmoticonManager.Callback() {
            @Override
            public void onResult(Object accessToken) {
                // An empty token ends here with false, so requestEmoticons is not sent on this
                // path without one.
                if (!((String) accessToken).isEmpty()) {
                    String accessParams = (new JSONObject()).toString();

                    new EmoticBoxApiClient(context).requestEmoticons(accessParams, response ->
                            handleEmoticonResponse(callback, response));
                } else {
                    Logger.debug("EMOTICBOX ACCESSTOKEN IS EMPTY");
                    callback.onResult(false);
                }
            }

            // saveEmoticonPacks catches its own JSONException, so here only a body that is not a
            // JSON object turns a successful, non-empty reply into false.
            private void handleEmoticonResponse(Callback<Boolean> callback, ApiResponse response) {
                String responseBody = (String) response.getBody();
                Logger.debug("GetEmoticon [" + response.isSuccess() + "] -> " + responseBody);

                boolean success;
                if (response.isSuccess() && !StringUtils.isEmpty(responseBody)) {
                    Boolean value = Boolean.FALSE;
                    try {
                        JSONObject data = new JSONObject(responseBody);
                        saveEmoticonPacks(data);
                        value = Boolean.TRUE;

                    } catch (JSONException e) {
                        Logger.debug("GetEmoticon ERROR : " + e);
                    }
                    success = value;
                } else {
                    success = Boolean.FALSE;
                }
                callback.onResult(success);
            }
        });
    }

    /**
     * Downloads one pack's content by id; the parsed object goes to updateEmoticonItem, with the
     * same Boolean rule as the token handlers.
     */
    public void getEmoticonPack(String packId, Callback<Boolean> callback) {
        if (!ChatCommonHelper.isNetworkConnected(context)) {
            Dialogs.showNoNetworkDialog(context);
            callback.onResult(false);
            return;
        }
        new EmoticBoxApiClient(context).requestEmoticonPack(packId, response ->
                handleEmoticonPackResponse(callback, packId, response));
    }

    private static void handleEmoticonPackResponse(Callback<Boolean> callback, String packId, ApiResponse response) {
        String responseBody = (String) response.getBody();
        boolean success;
        if (response.isSuccess() && !StringUtils.isEmpty(responseBody)) {
            Boolean value = Boolean.FALSE;
            try {
                JSONObject data = new JSONObject(responseBody);
                EmoticonManager.getInstance().updateEmoticonItem(data);
                Logger.debug("EMOTICON PACK[" + packId + "] -> " + data);
                value = Boolean.TRUE;
            } catch (JSONException e) {
                Logger.debug("GetAccessToken ERROR : " + e);
            }
            success = value;
        } else {
            success = Boolean.FALSE;
        }
            callback.onResult(success);
    }

    /**
     * Reads the emoticonPacks array, treating a missing key as an empty array, so such a reply
     * adds nothing.
     */
    public void saveEmoticonPacks(JSONObject data) {
        Logger.debug("SAVE EMOTICON PACKS : " + data);
        try {
            JSONArray items = data.has("emoticonPacks") ?
                    data.getJSONArray("emoticonPacks") : new JSONArray();
            for (int index = 0; index < items.length(); index++) {
                // The id is read before the pack is added, so an entry without id throws into the
                // catch and ends the loop; with three packs and no id on the second, only the
                // first is added and fetched.
                String id = items.getJSONObject(index).getString("id");
                EmoticonManager.getInstance().addPackFromJson(items.getJSONObject(index));

                // Each pack's result goes to ignoreResult, so a failed pack download is reported
                // nowhere.
                getEmoticonPack(id, result -> ignoreResult(result));
            }
        } catch (JSONException e) {
            Logger.debug("SaveEmoticonPacks ERROR : " + e);
        }
    }

    private static void ignoreResult(Boolean result) {
    }
}
