/*
 * Maintains the chat group list. It loads groups from the server or the TBL_GROUP_MASTER table and
 * rebuilds RoomDataStore's room lists, and it sends create, update and delete requests whose
 * replies come back through a ValueCallback. createGroup and updateGroup encode the owner, member
 * and company ids with StringCodec before sending. refreshGroupInfo sets the room order that
 * GroupMemberService.getGroupMembers relies on: the profile group first, then the favorite group
 * if present, then the rest sorted by title. Create and update report a result string through
 * onResult; delete reports 200 or 400 through onProgress.
 */
package app.data;

import android.content.Context;

import api.client.ApiRequestClient;

import app.chat.common.AppLog;
import app.chat.common.MapKeyComparator;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;

import app.chat2.GroupInfo;
import app.chat2.RoomDataStore;

import app.db.ChatDatabase;

import app.security.AppInfo;
import app.security.Logger;

import app.util.StringUtils;
import network.ApiResponse;
import app.util.StringCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupService extends ApiBase {

    public static boolean syncing = false;
    private String logTag = "ezWebAPI_Group";
    private String apiPrefix = "api";
    private String groupKey = "Group";

    /**
     * As in GroupMemberService, each construction overwrites ApiBase's static id and token fields.
     */
    public GroupService(Context context, String encryptedUserId, String encryptedCompanyId,
                        String deviceToken) {
        this.context = context;
        ApiBase.encryptedUserId = StringCodec.encode(encryptedUserId);
        ApiBase.encryptedCompanyId = StringCodec.encode(encryptedCompanyId);
        ApiBase.deviceToken = deviceToken;
    }

    /**
     * Synchronous download; returns rows sorted with MapKeyComparator on GroupTitle, or null if
     * the request, the parsing or a missing field throws.
     */
    private ArrayList<HashMap<String, String>> fetchGroupList(String encryptedUserId, String encryptedCompanyId) {
        ArrayList<HashMap<String, String>> results = new ArrayList<>();
        try {
            JSONObject jObj = AppInfo.buildUserInfo(encryptedUserId, encryptedCompanyId);
            String params = jObj.toString();

            ApiRequestClient apiClient = new ApiRequestClient();
            String result = (String) apiClient.getGroupList(params);

            JSONArray jsonArray = new JSONArray(result);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject data = jsonArray.getJSONObject(i);

                HashMap<String, String> item = new HashMap<String, String>();
                item.put("GroupUserID", data.getString("userid"));
                item.put("GroupID", data.getString("groupid"));
                item.put("GroupTitle", data.getString("title"));
                item.put("CompID", data.getString("compid"));

                results.add(item);
            }

            Collections.sort(results, new MapKeyComparator("GroupTitle"));
        } catch (Exception e) {
            AppLog.logWebApiError(e, logTag, "getGroupList");
            results = null;
        }

        return results;
    }

    /**
     * Passes the reply's result field to onResult. It passes null when the call failed, when the
     * body is empty or unparseable, or when result is ERROR in any case: {"result":"error"} gives
     * null, while any other value is passed on as the group id.
     */
    private static void handleStringResult(ValueCallback result, ApiResponse response) {
        String groupId;
        if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
            try {
                JSONObject data = new JSONObject((String) response.getBody());
                String resultValue = data.getString("result");
                if (resultValue.equalsIgnoreCase("ERROR")) {
                    resultValue = null;
                }
                groupId = resultValue;
            } catch (Exception e) {
                e.printStackTrace();
                groupId = null;
            }
        } else {
            groupId = null;
        }
        result.onResult(groupId);
    }

    /**
     * memberIds is changed in place: each entry is replaced by its encoded form, so after the call
     * the caller's list no longer holds the plain ids.
     */
    public void createGroup(String ownerId, ArrayList<String> memberIds, String title, String companyId, ValueCallback result) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("ownerid", StringCodec.encode(ownerId));

            for (int i = 0; i < memberIds.size(); i++) {
                memberIds.set(i, StringCodec.encode(memberIds.get(i)));
            }

            jObj.put("userid", new JSONArray(memberIds));
            jObj.put("title", title);
            jObj.put("compid", StringCodec.encode(companyId));

            String params = jObj.toString();

            ApiRequestClient apiClient = new ApiRequestClient();

            apiClient.requestCreateGroup(params, response ->
                    handleStringResult(result, response));

        } catch (Exception e) {
            AppLog.logWebApiError(e, logTag, "set Create Group");
            // A failure while building the payload calls onResult(null) synchronously, before any
            // request is sent.
            result.onResult(null);
        }
    }

    /**
     * Reports through onProgress, not onResult: 200 when the server answers OK, 400 otherwise.
     */
    public void deleteGroup(String ownerId, String groupId, String companyId, ValueCallback result) {
        try {
            JSONObject jsonObject = AppInfo.buildUserInfo(ownerId, companyId);
            jsonObject.put("groupid", groupId);

            String params = jsonObject.toString();

            ApiRequestClient apiClient = new ApiRequestClient();
            apiClient.requestDeleteGroup(params, response ->
                    handleResultCode(result, response));
        } catch (Exception e) {
            Logger.logException(e);
            result.onProgress(400);
        }
    }

    /**
     * Anything but a result of OK, ignoring case, maps to 400: a failed call, an empty or non-JSON
     * body, or a missing result field. For example, ok gives 200 and FAIL gives 400.
     */
    private static void handleResultCode(ValueCallback result, ApiResponse response) {
        int resultCode = 400;
        if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
            try {
                JSONObject data = new JSONObject((String) response.getBody());
                resultCode = data.getString("result").equalsIgnoreCase("OK") ? 200 : 400;
                result.onProgress(resultCode);
            } catch (Exception e) {
                e.printStackTrace();
                result.onProgress(400);
            }
        } else {
            result.onProgress(resultCode);
        }
    }

    /**
     * With refresh, the table is replaced only when the download returned rows; a null from
     * fetchGroupList leaves the stored table untouched.
     */
    public void refreshGroupInfo(String encryptedUserId, String encryptedCompanyId, boolean refresh, ChatDatabase chatDatabase) {
        try {
            ArrayList<HashMap<String, String>> results;
            if (refresh) {
                results = fetchGroupList(encryptedUserId, encryptedCompanyId);
                if (results != null) {
                    chatDatabase.clearTable("TBL_GROUP_MASTER");
                    chatDatabase.insertRows("TBL_GROUP_MASTER", results);
                }
            } else {
                results = chatDatabase.getGroupList(encryptedCompanyId, encryptedUserId);
            }

            GroupInfo group = null;
            ArrayList<GroupInfo> groups = new ArrayList<>();
            for (HashMap<String, String> item : results) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.user_id = item.get("GroupUserID");
                groupInfo.group_id = item.get("GroupID");
                groupInfo.title = item.get("GroupTitle");
                groupInfo.companyId = item.get("CompID");
                // The lookup runs before releaseAll and the rebuild below, so a room's expanded
                // state carries over into its new GroupInfo.
                GroupInfo room = RoomDataStore.getInstance().findRoomByGroupId(groupInfo.group_id);
                if (room != null) {
                    groupInfo.expanded = room.expanded;
                }
                // The favorite group is recognised by a title equal to getFavoriteGroupKey and is
                // kept out of the sorted list.
                if (!groupInfo.title.equals(getFavoriteGroupKey())) {
                    groups.add(groupInfo);
                } else {
                    group = groupInfo;
                }
            }

            RoomDataStore.getInstance().releaseAll();
            RoomDataStore.getInstance().getPendingRooms().clear();
            RoomDataStore.getInstance().getPendingRooms().addAll(groups);

            // String.compareTo orders by UTF-16 code units, so upper case sorts before lower case:
            // titles b and A become A, b.
            Collections.sort(RoomDataStore.getInstance().getPendingRooms(),
                    new Comparator<GroupInfo>() {
                        @Override
                        public int compare(GroupInfo o1, GroupInfo o2) {
                            return o1.title.compareTo(o2.title);
                        }
                    });
            // getRooms is refilled from the sorted pending list; the favorite group then goes to
            // index 0 and the profile group in front of it, giving for example [profile, favorite,
            // A, b].
            RoomDataStore.getInstance().getRooms().clear();
            RoomDataStore.getInstance().getRooms().addAll(RoomDataStore.getInstance().getPendingRooms());

            if (group != null) {
                RoomDataStore.getInstance().getRooms().add(0, group);
            }

            // The own profile entry always comes first
            group = new GroupInfo();
            group.group_id = "CODE_MY_PROFILE";
            group.title = "\ud504\ub85c\ud544";
            RoomDataStore.getInstance().getRooms().add(0, group);
        } catch (Exception e) {
            AppLog.logWebApiError(e, logTag, "setGroupInfo");
        }
    }

    /**
     * Same payload as createGroup plus groupid; member ids are again encoded in place in the
     * caller's list.
     */
    public void updateGroup(String ownerId, String groupId, ArrayList<String> memberIds, String title, String companyId, ValueCallback result) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("ownerid", StringCodec.encode(ownerId));
            jObj.put("groupid", groupId);

            if ((memberIds != null) && (memberIds.size() > 0)) {
                for (int i = 0; i < memberIds.size(); i++) {
                    memberIds.set(i, StringCodec.encode(memberIds.get(i)));
                }
            }

            jObj.put("userid", new JSONArray(memberIds));
            jObj.put("title", title);
            jObj.put("compid", StringCodec.encode(companyId));

            String params = jObj.toString();

            ApiRequestClient apiClient = new ApiRequestClient();
            apiClient.requestUpdateGroup(params, response ->
                    handleResultString(result, response));
        } catch (Exception e) {
            AppLog.logWebApiError(e, logTag, "setUpdate Group");
            result.onResult(null);
        }
    }

    /**
     * Unlike handleStringResult, ERROR is not turned into null; the result field is passed on as
     * is, and null means the call failed or the body was empty or unparseable.
     */
    private static void handleResultString(ValueCallback result, ApiResponse response) {
        String errMsg = null;
        if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
            try {
                JSONObject data = new JSONObject((String) response.getBody());
                errMsg = data.getString("result");
            } catch (Exception e) {
                e.printStackTrace();
                errMsg = null;
            }
        }
        result.onResult(errMsg);
    }

    /**
     * Title that marks the favorite group; with a null session user id, string concatenation makes
     * it null_favorite.
     */
    public static String getFavoriteGroupKey() {
        return UserSession.userId + "_favorite";
    }
}
