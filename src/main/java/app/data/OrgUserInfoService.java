package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequestClient;

import network.ApiResponse;
import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat2.DetailUserInfo;
import app.db.ChatDatabase;
import app.imageloader.PicassoHelper;
import app.security.AppInfo;
import app.security.Logger;
import util.Callback;
import app.util.StringCodec;
import app.util.StringUtils;

/**
 * Request payloads are JSON strings. The server URL, device token and encrypted ids come from
 * ApiBase state.
 */
public class OrgUserInfoService extends ApiBase {
    private String logTag = "ezWebAPI_OrgUserInfo";
    private String apiName = "api";
    private String orgUserInfoName = "OrgUserInfo";

    /**
     * Takes plain ids and encrypts them with StringCodec before storing them. Because the fields
     * are shared statics, this replaces the ids for all existing instances.
     */
    public OrgUserInfoService(Context context, String userId, String companyId, String token) {
        this.context = context;
        deviceToken = token;
        encryptedUserId = StringCodec.encrypt(userId);
        encryptedCompanyId = StringCodec.encrypt(companyId);
    }

    /**
     * Takes ids that are already encrypted and stores them unchanged; the boolean only picks this
     * overload.
     */
    public OrgUserInfoService(Context context, String encryptedUserId, String encryptedCompanyId, String token, boolean alreadyEncrypted) {
        this.context = context;
        deviceToken = token;
        ApiBase.encryptedUserId = encryptedUserId;
        ApiBase.encryptedCompanyId = encryptedCompanyId;
    }

    /**
     * Posts the encrypted company id, the language and the stored settings time, if there is one,
     * then turns each element of the returned JSON array into one ContentValues keyed by
     * user-table column names. Any exception makes the whole result null, not a partial list: a
     * three-user array gives three rows, but if the second object lacks "email", getString throws
     * and the method returns null.
     */
    private ArrayList<ContentValues> buildUserValues(String companyId, int languageType) {
        ArrayList<ContentValues> list = new ArrayList<>();
        String serverUrl = serverConfig.getServerUrl();
        try {
            JSONObject payload = new JSONObject();
            payload.put("compid", StringCodec.encrypt(companyId));
            payload.put("lan", languageType);
            // When no settings time is stored, the payload leaves out "regdate".
            String regDate = ChatCommonHelper.getSettingTime(context);
            if (!TextUtils.isEmpty(regDate)) {
                payload.put("regdate", regDate);
            }
            String requestBody = payload.toString();
            ApiRequestClient client = new ApiRequestClient();
            // Blocking call; its result is cast to String and must parse as a JSON array.
            String respString = (String) client.getAllUserInfo(requestBody);
            JSONArray jsonArray = new JSONArray(respString);
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                JSONObject obj = jsonArray.getJSONObject(idx);
                Logger.debug("GETALL USERINFO jsonObject : " + obj);
                String userId = obj.getString("userid");
                String imgSmall = obj.getString("profileimage_s");
                String imgOrig = obj.getString("profileimage");
                // Only on a request without "regdate", users already in the in-memory cache are
                // refreshed in place from the same JSON. Users not in the cache are not added to
                // it.
                if (TextUtils.isEmpty(regDate) && Multi_Dex.userInfoCache != null) {
                    DetailUserInfo info = Multi_Dex.userInfoCache.get(userId);
                    if (info != null) {
                        info.setFromJson(userId, obj);
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put("UserID", userId);
                cv.put("DisplayName", obj.getString("name"));
                cv.put("DisplayName1", obj.getString("name1"));
                cv.put("DisplayName2", obj.getString("name2"));
                cv.put("Email", obj.getString("email"));
                cv.put("CompID", obj.getString("compid"));
                cv.put("DeptID", obj.getString("deptid"));
                cv.put("Position", obj.getString("position"));
                cv.put("Position1", obj.getString("position1"));
                cv.put("Position2", obj.getString("position2"));
                cv.put("Tel", obj.getString("tel"));
                cv.put("Position", obj.getString("position"));
                cv.put("Phone", obj.getString("mobile"));
                cv.put("ImgPath_s", imgSmall);
                cv.put("ImgPath", imgOrig);
                cv.put("OrderBy", obj.getString("orderby"));
                cv.put("Profile", obj.getString("message"));
                cv.put("Status", obj.getString("status"));
                // Only compname, status2 and job are optional. They fall back to the session
                // company name, the default status and an empty string; every other key is
                // required.
                cv.put("CompName", obj.has("compname") ? obj.getString("compname") : app.chat.common.UserSession.compName);
                cv.put("status2", obj.has("status2") ? obj.getString("status2") : Multi_Dex.DEFAULT_STATUS);
                cv.put("job", obj.has("job") ? obj.getString("job") : "");
                // With a settings time stored and both image paths non-empty,
                // PicassoHelper.removeFromCache is given the server URL, both paths and the user
                // id.
                if (regDate != null && !imgSmall.isEmpty() && !imgOrig.isEmpty()) {
                    String targetUser = (String) cv.get("UserID");
                    Logger.debug("해당유저의 이미지 캐시 삭제 - OkHttp 캐시 제거 : " + targetUser);
                    PicassoHelper.removeFromCache(serverUrl, imgOrig, imgSmall, targetUser, context);
                }
                list.add(cv);
            }
            return list;
        } catch (Exception ex) {
            Logger.logException(ex);
            return null;
        }
    }

    /**
     * A failed response or an empty body gives the callback null without touching the database.
     */
    private static void handleDetailResponse(Callback<DetailUserInfo> callback, String userId, ChatDatabase dbHelper, ApiResponse apiResponse) {
        if (!apiResponse.isSuccess() || StringUtils.isEmpty((String) apiResponse.getBody())) {
            callback.onResult(null);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject((String) apiResponse.getBody());
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            HashMap<String, String> userMap = UserSession.parseJsonUserInfo(userId, jsonObject);
            // Rows are written to the user table only when parsing produced fields. The callback
            // still receives a detail object either way, unless a key it needs is missing.
            if (userMap.size() > 0) {
                rows.add(userMap);
                Logger.debug("DETAIL INFO : " + rows);
                dbHelper.insertRows("TBL_USER_MASTER", rows);
            }
            DetailUserInfo detail = new DetailUserInfo();
            detail.setFromJson(userId, jsonObject);
            callback.onResult(detail);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onResult(null);
        }
    }

    /**
     * Failures give an empty map, not null, so callers should test isEmpty.
     */
    private void handleMapResponse(Callback<HashMap<String, String>> callback, String userId, ApiResponse apiResponse) {
        if (!apiResponse.isSuccess() || StringUtils.isEmpty((String) apiResponse.getBody())) {
            callback.onResult(new HashMap<>());
            return;
        }
        try {
            HashMap<String, String> map = parseUserMap((String) apiResponse.getBody(), userId);
            callback.onResult(map);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onResult(new HashMap<>());
        }
    }

    /**
     * TRUE only when the body is JSON whose "result" equals OK in any letter case. For example
     * {"result":"ok"} gives TRUE, while {"result":"FAIL"} or a missing key gives FALSE.
     */
    private static void handleBooleanResponse(Callback<Boolean> callback, ApiResponse apiResponse) {
        if (!apiResponse.isSuccess() || StringUtils.isEmpty((String) apiResponse.getBody())) {
            callback.onResult(Boolean.FALSE);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject((String) apiResponse.getBody());
            callback.onResult(jsonObject.getString("result").equalsIgnoreCase("OK") ? Boolean.TRUE : Boolean.FALSE);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onResult(Boolean.FALSE);
        }
    }

    /**
     * Any missing required key makes getString throw JSONException, which propagates to the
     * caller. UserID is the userId argument, not a value read from the JSON.
     */
    private HashMap<String, String> parseUserMap(String json, String userId) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(json);
        map.put("UserID", userId);
        map.put("DisplayName", jsonObject.getString("name"));
        map.put("CompID", jsonObject.getString("compid"));
        map.put("CompName", jsonObject.getString("compname"));
        map.put("DeptID", jsonObject.getString("deptid"));
        map.put("DeptName", jsonObject.getString("deptname"));
        map.put("Title", jsonObject.getString("title"));
        map.put("Position", jsonObject.getString("position"));
        map.put("Email", jsonObject.getString("email"));
        map.put("Phone", jsonObject.getString("mobile"));
        map.put("Tel", jsonObject.getString("tel"));
        map.put("ImgPath_s", jsonObject.getString("profileimage_s"));
        map.put("ImgPath", jsonObject.getString("profileimage"));
        map.put("userLang", jsonObject.getString("lang"));
        map.put("Profile", jsonObject.getString("message"));
        // Status falls back to "0" here, while buildUserValues treats status as required.
        map.put("Status", jsonObject.has("status") ? jsonObject.getString("status") : "0");
        map.put("status2", jsonObject.has("status2") ? jsonObject.getString("status2") : Multi_Dex.DEFAULT_STATUS);
        map.put("job", jsonObject.has("job") ? jsonObject.getString("job") : "");
        // OrderBy comes from the local ChatDatabase singleton, looked up by userId and the
        // response's compid, not from the response.
        map.put("OrderBy", ChatDatabase.getInstance().getUserOrderby(userId, jsonObject.getString("compid")));
        return map;
    }

    /**
     * Asynchronous detail lookup; the handler may insert the parsed row into the user table. If
     * building the payload throws, the callback runs with null on the calling thread before any
     * request is sent.
     */
    public void requestDetailInfo(String userId, String targetId, int languageType, ChatDatabase dbHelper, Callback<DetailUserInfo> callback) {
        try {
            JSONObject payload = AppInfo.buildUserInfo(userId, targetId);
            payload.put("lan", languageType);
            String body = payload.toString();
            Logger.debug("DETAIL INFO LANGUAGE : " + languageType);
            new ApiRequestClient().requestDetailUserInfo(body, response -> handleDetailResponse(callback, userId, dbHelper, response));
        } catch (Exception ex) {
            Logger.logException(ex);
            callback.onResult(null);
        }
    }

    /**
     * Blocking counterpart of requestDetailInfo. It does not check a success flag and writes
     * nothing to the database; any failure returns null.
     */
    public DetailUserInfo fetchUserInfo(String userId, String targetId, int languageType) {
        DetailUserInfo info = null;
        try {
            JSONObject payload = AppInfo.buildUserInfo(userId, targetId);
            payload.put("lan", languageType);
            String body = payload.toString();
            ApiRequestClient client = new ApiRequestClient();
            String respString = (String) client.getDetailUserInfo(body);
            JSONObject jsonObject = new JSONObject(respString);
            info = new DetailUserInfo();
            info.setFromJson(userId, jsonObject);
        } catch (Exception ex) {
            Logger.logException(ex);
            info = null;
        }
        return info;
    }

    /**
     * Asynchronous lookup that yields the column map from parseUserMap, or an empty map on
     * failure.
     */
    public void requestUserMap(String userId, String targetId, int languageType, Callback<HashMap<String, String>> callback) {
        try {
            JSONObject payload = AppInfo.buildUserInfo(userId, targetId);
            payload.put("lan", languageType);
            String body = payload.toString();
            new ApiRequestClient().requestDetailUserInfo(body, response -> handleMapResponse(callback, userId, response));
        } catch (Exception ex) {
            Logger.logException(ex);
            callback.onResult(new HashMap<>());
        }
    }

    /**
     * Blocking form of requestUserMap with the same empty-map result on failure.
     */
    public HashMap<String, String> getUserMap(String userId, String targetId, int languageType) {
        try {
            JSONObject payload = AppInfo.buildUserInfo(userId, targetId);
            payload.put("lan", languageType);
            String body = payload.toString();
            ApiRequestClient client = new ApiRequestClient();
            String result = (String) client.getDetailUserInfo(body);
            return parseUserMap(result, userId);
        } catch (Exception ex) {
            Logger.logException(ex);
            return new HashMap<>();
        }
    }

    /**
     * Returns true after the table is refreshed. It returns false if fetching, parsing or writing
     * fails at any step.
     */
    public boolean saveOrgUserInfo(ChatDatabase dbHelper, String companyId, int languageType) {
        boolean success;
        try {
            success = true;
            // Read before the fetch, so the full-sync decision uses the settings time as it stood
            // when the call began.
            boolean fullSync = ChatCommonHelper.getSettingTime(context) == null;
            ArrayList<ContentValues> values = buildUserValues(companyId, languageType);
            // buildUserValues returns null on failure. The size() call then throws, the catch
            // below handles it, and the method returns false with the table as it was.
            Logger.debug("setOrgUserInfo2 : [" + values.size() + "] -> " + values);
            // With no stored settings time this is a full sync, so the user table is emptied once
            // the fetch has succeeded. The rows returned below then become its whole contents.
            if (fullSync) {
                dbHelper.clearTable("TBL_USER_MASTER");
            }
            // On an incremental sync that returns no users, the table is left unchanged.
            if (values.size() != 0) {
                dbHelper.replaceRows("TBL_USER_MASTER", values);
            }
        } catch (Exception ex) {
            // Errors are logged under this class's logTag with a short label naming the operation.
            AppLog.logWebApiError(ex, logTag, "setOrg UserInfo");
            success = false;
        }
        return success;
    }

    /**
     * Passes languageType where the lookup methods pass targetId, then adds the message. The
     * callback gets TRUE only when the server answers with result OK.
     */
    public void setProfileMessage(String userId, String languageType, String message, Callback<Boolean> callback) {
        try {
            JSONObject payload = AppInfo.buildUserInfo(userId, languageType);
            payload.put("message", message);
            String body = payload.toString();
            new ApiRequestClient().requestSetProfileMessage(body, response -> handleBooleanResponse(callback, response));
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "set Profile Message");
            callback.onResult(Boolean.FALSE);
        }
    }
}
