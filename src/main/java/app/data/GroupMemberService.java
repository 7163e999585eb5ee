/*
 * Builds the group member list and merges it into the rooms held by RoomDataStore. The list is
 * either downloaded, which also rewrites the TBL_GROUP_MEMBER_MASTER table, or read from that
 * table. Each member row is a map of fixed keys; it is turned into a DetailUserInfo and placed
 * into every room whose group id matches. Then the signed-in user's own entry goes into the first
 * room and each room's members are sorted. The constructor writes the encoded ids and device token
 * into ApiBase's static fields, which every ApiBase subclass shares.
 */
package app.data;

import android.content.Context;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import api.client.ApiRequestClient;

import app.chat.common.UserSession;

import app.chat2.DetailUserInfo;
import app.chat2.GroupInfo;
import app.chat2.RoomDataStore;

import app.util.StringCodec;

import app.db.ChatDatabase;

import app.security.AppInfo;
import app.security.Logger;

public class GroupMemberService extends ApiBase {

    private String logTag = "ezWebAPI_GroupMember";
    private String apiPrefix = "api";
    private String memberKey = "GroupMember";

    public GroupMemberService(Context context, String encryptedUserId, String encryptedCompanyId,
                              String deviceToken) {
        this.context = context;
        ApiBase.encryptedUserId = StringCodec.encode(encryptedUserId);
        ApiBase.encryptedCompanyId = StringCodec.encode(encryptedCompanyId);
        ApiBase.deviceToken = deviceToken;
    }

    /**
     * Returns the member rows, or null if any step throws. The rooms must already be loaded, with
     * the profile group at index 0 as GroupService.refreshGroupInfo leaves them, because the own
     * entry goes into getRooms().get(0).
     */
    public ArrayList<HashMap<String, String>> getGroupMembers(
            String encryptedUserId, String encryptedCompanyId, int langCode,
            boolean refresh, ChatDatabase chatDatabase) {
        ArrayList<HashMap<String, String>> results = new ArrayList<>();
        try {
            if (refresh) {
                JSONObject jObj = AppInfo.buildUserInfo(encryptedUserId, encryptedCompanyId);
                jObj.put("lan", langCode);

                String params = jObj.toString();
                ApiRequestClient apiClient = new ApiRequestClient();

                // Synchronous call; the reply must parse as a JSON array of member objects.
                String result = (String) apiClient.getGroupMemberList(params);

                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject data = jsonArray.getJSONObject(i);

                    Logger.debug("GROUP MEMBER  :" + data);

                    HashMap<String, String> item = new HashMap<String, String>();
                    // Required fields use getString, so one member lacking, for instance, deptname
                    // makes the whole call return null; only status2 and compname have fallbacks.
                    item.put("UserID", data.getString("userid"));
                    item.put("DisplayName", data.getString("name"));
                    item.put("CompID", data.getString("compid"));
                    item.put("DeptName", data.getString("deptname"));
                    item.put("OwnerID", data.getString("ownerid"));
                    item.put("GroupID", data.getString("groupid"));
                    item.put("ImgPath", data.getString("profileimage"));
                    item.put("ImgPath_s", data.getString("profileimage_s"));
                    item.put("Profile", data.getString("message"));
                    item.put("Position", data.getString("position"));
                    item.put("DisplayName1", data.getString("name1"));
                    item.put("DisplayName2", data.getString("name2"));
                    item.put("Status", data.getString("status"));
                    item.put("status2", data.has("status2") ? data.getString("status2") : Multi_Dex.DEFAULT_STATUS);
                    item.put("CompName", data.has("compname") ? data.getString("compname") : "");

                    results.add(item);
                }

                // Runs only after every member parsed; clearing first leaves the table holding
                // exactly this download.
                chatDatabase.clearTable("TBL_GROUP_MEMBER_MASTER");
                chatDatabase.insertRows("TBL_GROUP_MEMBER_MASTER", results);
            } else {
                // Offline path: rows come from the stored table for this company and user.
                results = chatDatabase.getGroupMemberList(encryptedCompanyId, encryptedUserId);
            }

            ArrayList<GroupInfo> groups = RoomDataStore.getInstance().getRooms();
            // Every member is rebuilt for every room, so 5 rooms and 40 members create 200
            // DetailUserInfo objects; only those whose group_id_ equals the room's group_id are
            // stored.
            for (GroupInfo group : groups) {
                for (int i = 0; i < results.size(); i++) {
                    HashMap<String, String> member = results.get(i);
                    DetailUserInfo userInfo = new DetailUserInfo();
                    userInfo.setFromMap(member);
                    if (group.group_id.equals(userInfo.group_id_)){
                        // contains and indexOf go through DetailUserInfo.equals, so a member
                        // already in the room is replaced by the fresh copy rather than added
                        // twice.
                        if (group.members.contains(userInfo)){
                            group.members.set(group.members.indexOf(userInfo), userInfo);
                        } else{
                            group.members.add(userInfo);
                        }
                    }
                }
            }

            // The own profile is added to the first entry, the profile group
            DetailUserInfo me = new DetailUserInfo();
            me.owner_id_ = UserSession.userId;
            me.group_id_ = "CODE_MY_PROFILE";
            me.user_id_ = me.owner_id_;
            me.name_ = UserSession.displayName;
            me.profile_image_s_ = UserSession.imgPathSmall;
            me.profile_image_ = UserSession.imgPath;
            me.position_ = UserSession.position;
            me.dept_name_ = UserSession.deptName;
            me.message_ = UserSession.profile;
            // As for the members above, an own entry already there is replaced, not added twice.
            ArrayList<DetailUserInfo> profileMembers = RoomDataStore.getInstance().getRooms().get(0).members;
            if (profileMembers.contains(me)) {
                profileMembers.set(profileMembers.indexOf(me), me);
            } else {
                profileMembers.add(me);
            }

            // Sorting runs after all inserts, including the own entry.
            for (GroupInfo group : groups){
                group.sortMembers();
            }
        } catch (Exception e) {
            Logger.logException(e);
            results = null;
        }

        return results;
    }
}
