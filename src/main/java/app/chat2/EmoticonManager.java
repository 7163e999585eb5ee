/*
 * Keeps emoticon state in static fields: a service id, an auth token, an access token, a list of
 * built-in packs from EmoticonCatalog, and a map of packs received from the server. Tokens come in
 * two stages. fetchAuthToken supplies the auth token, and ensureAccessToken exchanges it through
 * EmoticonService for an access token, reusing a cached access token until it expires.
 * initAuthToken and initAccessToken seed this state from server data, and clearTokens resets the
 * tokens. The instance from getInstance has no fields of its own, so every instance method works
 * on the same shared collections.
 */
package app.chat2;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.data.EmoticonService;
import app.emoticon.EmoticonCatalog;
import app.security.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonManager {
    private static EmoticonManager instance = null;
    private static String serviceId = "";
    private static String accessToken = "";
    private static String authToken = "";
    private static ArrayList<EmoticonPack> packs = new ArrayList<>();
    private static HashMap<String, EmoticonPack> packMap = new HashMap<String, EmoticonPack>();
    /**
     * Stays true until initAccessToken reads an "isGuest" value; getDeeplinkUrl appends the token
     * only when this is true.
     */
    public static boolean isGuest = true;

    public static String getServiceId() {
        return serviceId;
    }

    public static void ensureAccessToken(final Context context, final EmoticonManager.Callback callback) {
        Logger.debug("getEmoticboxAccessToken | IS GUEST ->" + isGuest);
        // The cached token is decoded as a JWT only when it is non-empty, and its expiry is
        // checked with a 10-second leeway.
        Boolean isExp = false;
        String token = accessToken;
        if (!TextUtils.isEmpty(token)) {
            com.auth0.android.jwt.JWT jwt = new com.auth0.android.jwt.JWT(token);
            Logger.debug("GET EMOTICON ACCESSTOKEN : " + jwt.getExpiresAt());
            isExp = jwt.isExpired(10L);
        }
        Logger.debug("IS EXP : " + isExp);
        // A non-empty, unexpired token goes straight to the callback. Only this path tolerates a
        // null callback; the refresh path below calls the callback without checking.
        if( !isExp && !TextUtils.isEmpty(token)) {
            if(callback != null){
                callback.onResult(token);
            }
        }else {
            // If fetchAuthToken's service call fails, the caller gets an empty string.
            fetchAuthToken(context, new Callback() {
                @Override
                public void onResult(Object result) {
                    Logger.debug("GET ACCESSTOKEN authToken");
                    if (TextUtils.isEmpty((String) result)) {
                        callback.onResult("");
                        return;
                    }

                    // On success the callback receives the current value of the static
                    // accessToken, not a value passed by the service; on failure it receives an
                    // empty string.
                    EmoticonService emoticonService = new EmoticonService(context);
                    emoticonService.getAccessToken(valid -> deliverAccessToken(callback, valid), (String) result);
                }

                private void deliverAccessToken(EmoticonManager.Callback callback, Boolean valid) {
                    if(valid){
                        callback.onResult(accessToken);
                        Logger.debug("GET EMOTICBOX EMOTICBOX_ACCESS_TOKEN");
                    } else {
                        callback.onResult("");
                    }
                }
            });
        }
    }

    public static EmoticonManager getInstance() {
        if (instance == null) {
            instance = new EmoticonManager();
        }

        return instance;
    }

    /**
     * Packs are keyed by id, so adding a pack whose id already exists replaces the earlier one.
     */
    public void addPack(EmoticonPack pack) {
        packMap.put(pack.id, pack);
    }

    public EmoticonPack getPack(String id) {
        if (packMap.containsKey(id) == false) {
            return null;
        }

        return packMap.get(id);
    }

    public boolean hasPack(String id) {
        return packMap.containsKey(id);
    }

    public void addPackFromJson(JSONObject msg) {
        EmoticonPack item = new EmoticonPack(msg);
        addPack(item);
    }


    /**
     * Calls ensureAccessToken first, then always calls back with the deeplink URL. The token is
     * appended only for guests, so for other users the URL ends in "token=". A failed token fetch
     * appends an empty string.
     */
    public void getDeeplinkUrl(Context context, final EmoticonManager.Callback callback){
        ensureAccessToken(context, new Callback() {
            @Override
            public void onResult(Object token) {
                String url = "https://api.emoticbox.com/deeplink/v0?option=app&token=";
                if (isGuest) {
                    url = "https://api.emoticbox.com/deeplink/v0?option=app&token=" + token;
                }
                Logger.debug("IS GUEST : " + isGuest);
                callback.onResult(url);
            }
        });
    }

    /**
     * A cached auth token is returned directly. Otherwise the service is asked for one, and on
     * failure the callback gets an empty string.
     */
    public static void fetchAuthToken(final Context context, final EmoticonManager.Callback callback) {
        String token = authToken;
        if(!TextUtils.isEmpty(token)){
            if(callback != null){
                callback.onResult(token);
            }
        }else{
            EmoticonService emoticonService = new EmoticonService(context);
            // deliverAuthToken reads the static authToken once the service reports success, so
            // that field's value at that moment is what the callback receives.
            emoticonService.getEmoticAccessToken(valid -> deliverAuthToken(callback, valid));
        }
    }

    /**
     * Keys absent from authInfo leave the current values. If reading the auth token fails after
     * the service id was set, the new service id is kept and the error is only logged.
     */
    public static void initAuthToken(JSONObject authInfo) {
        try {
            Logger.debug("initAuthToken");
            if (authInfo.has("emoticserviceid")) { setServiceId(authInfo.getString("emoticserviceid")); }
            if (authInfo.has("emoticauthtoken")) { setAuthToken(authInfo.getString("emoticauthtoken")); }

            Logger.debug("initAuthToken ServiceId : " + serviceId);
        } catch (JSONException e) {
            Logger.debug("Emoticon f> initAuthToken ERROR : " + e);
        }
    }

    public static void initAccessToken(JSONObject openInfo) {
        Logger.debug("initAccessToken");
        try {
            // isGuest is set before the access token, so a bad "accessToken" value still leaves
            // isGuest updated.
            if (openInfo.has("isGuest")) { isGuest = openInfo.getBoolean("isGuest"); }
            if (openInfo.has("accessToken")) { setAccessToken(openInfo.getString("accessToken")); }
        } catch (JSONException e) {
            Logger.debug("Emoticon f> initAccessToken ERROR : " + e);
        }
    }

    /**
     * isGuest and both pack collections are not touched, so the previous guest flag persists until
     * initAccessToken changes it.
     */
    public static void clearTokens() {
        setAccessToken("");
        setAuthToken("");
        setServiceId("");
    }

    public static void setServiceId(String token) {
        serviceId = token;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    private static void deliverAuthToken(EmoticonManager.Callback callback, Boolean valid){
        if(valid){
            callback.onResult(authToken);
            Logger.debug("GET EMOTICBOX AUTHTOKEN");
        } else {
            callback.onResult("");
        }
    }

    /**
     * Any code containing "EA_" maps to the looping image and every other code maps to the static
     * image, after both prefixes are stripped. For example, "EA_123" gives the loop path ending in
     * "/123", and "ES_123" gives the static path ending in "/123".
     */
    public String getEmoticonImageUrl(String code) {
        boolean animated = code.contains("EA_");
        String emoticName = code.replace("EA_", "").replace("ES_", "");
        return "https://emoticon.emoticbox.com" + (animated ? "/dist/png/320/loop/" : "/dist/png/320/static/") + emoticName;
    }

    /**
     * The built-in list is sorted by id in place and copied first. Server packs follow in HashMap
     * iteration order, which is unspecified. A pack held in both collections appears twice.
     */
    public ArrayList<EmoticonPack> getAllItems() {
        ArrayList<EmoticonPack> result = new ArrayList<>();

        Collections.sort(packs, new Comparator<EmoticonPack>() {
            @Override
            public int compare(EmoticonPack t1, EmoticonPack t2) {
                return t1.id.compareTo(t2.id);
            }
        });

        for (EmoticonPack pack : packs) {
            result.add(pack);
        }

        for (EmoticonPack pack : packMap.values()) {
            result.add(pack);
        }

        return result;
    }

    /**
     * Rebuilds the built-in list from scratch, keeping only catalog entries marked defaultPack;
     * packMap is not touched.
     */
    public void loadDefaultPacks() {
        if (packs != null) {
            packs.clear();
        }
        for (int i = 0; i < EmoticonCatalog.emoticonDefs.length; i++) {
            EmoticonDef def = EmoticonCatalog.emoticonDefs[i];
            if(def.defaultPack) {
                EmoticonPack pack = new EmoticonPack(def);
                packs.add(pack);
            }
        }
    }

    /**
     * Matches by substring, so the first catalog entry whose name occurs anywhere in emoticName
     * decides the result. Catalog order therefore matters when one name contains another. No match
     * returns false.
     */
    public static Boolean isEmoticonFlagged(String emoticName) {
        boolean isPaid = false;
        for (EmoticonDef def : EmoticonCatalog.emoticonDefs) {
            Logger.debug("emoticName : " + def.name);
            if (emoticName.contains(def.name)) {
                isPaid = def.paid;
                break;
            }
        }
        return isPaid;
    }

    /**
     * Strips every "emoji_" occurrence, then builds a path from the first catalog entry whose name
     * occurs in the code. For example, "emoji_x001" with an entry named "x" and extension "png"
     * ends in "/x/x001.png". No match returns "".
     */
    public static String getBaseEmoticonPath(String emoticName) {
        String result = "";
        String emoticCode = emoticName.replace("emoji_", "");
        for (EmoticonDef def : EmoticonCatalog.emoticonDefs) {
            Logger.debug("emoticName : " + def.name);
            if (emoticCode.contains(def.name)) {
                result = "http://chat.example/chat/Emoticbox_emoticon/" + def.name + "/" + emoticCode + "." + def.extension;
                break;
            }
        }
        Logger.debug("getBaseEmoticonPath : " + result);
        return result;
    }

    /**
     * Only packs registered in packMap are updated; the built-in list is never searched, and an
     * empty or missing "emoticons" array changes nothing. Existing items are cleared first, so a
     * JSONException partway through leaves the pack with only the items read so far, unsorted.
     */
    public void updateEmoticonItem(JSONObject msg) {
        try {
            Logger.debug("Emoticon.java f>updateEmoticonItem : " + msg);
            String id = msg.has("id") ? msg.getString("id") : "";
            JSONArray list = msg.has("emoticons") ? msg.getJSONArray("emoticons") : new JSONArray();
            if (list.length() > 0) {
                EmoticonPack pack = getPack(id);
                if (pack != null) {
                    pack.items.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = (JSONObject) list.get(i);
                        EmoticonItem emoticon = new EmoticonItem(item);
                        // Each item inherits the pack's animated flag, which decides the EA_ or
                        // ES_ prefix of its code.
                        emoticon.animated = pack.isAnimated;
                        emoticon.packId = id;
                        pack.items.add(emoticon);
                    }
                    pack.sortItems();
                }
            }
        } catch (JSONException e) {
            Logger.debug("Emoticon.java f>updateEmoticonItem ->" + e);
        }
    }

    /**
     * Results are passed as Object, and receivers cast them: tokens and URLs arrive as String, and
     * EmoticonPack.loadItems passes its item list.
     */
    public interface Callback {
        void onResult(Object object);
    }
}
