/*
 * Asks the web API which organisation entries have been deleted and removes them from the local
 * user, department and add-job tables. deleteOrganInfo builds one request covering all entry
 * types, sorts the returned type and id pairs into three id lists, flags matching cached users as
 * deleted, and then issues the three deletions in order. The constructor sets the shared static
 * ApiBase fields like the other sync tasks.
 */
package app.data;

import android.content.Context;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.client.ApiRequestClient;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;

import app.db.ChatDatabase;

import app.security.Logger;

import app.util.StringCodec;

public class OrganDeleteSyncTask extends ApiBase {

    private String logTag = "ezWebAPI_Organ";
    public String apiCategory = "api";

    public OrganDeleteSyncTask(Context context, String userId, String compId, String deviceToken) {
        this.context = context;
        ApiBase.deviceToken = deviceToken;
        ApiBase.encryptedUserId = StringCodec.encode(userId);
        ApiBase.encryptedCompanyId = StringCodec.encode(compId);
    }

    public boolean deleteOrganInfo(ChatDatabase chatDatabase, String compId) {
        ArrayList<String> userIdList = new ArrayList<>();
        ArrayList<String> deptIdList = new ArrayList<>();
        ArrayList<String> addJobIdList = new ArrayList<>();
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("compid", StringCodec.encode(compId));
            requestBody.put("type", "ALL");

            // When a sync time is stored the request carries it as regdate; without one the filter
            // is left out.
            String lastSyncTime = ChatCommonHelper.getSettingTime(context);
            if (lastSyncTime != null) {
                requestBody.put("regdate", lastSyncTime);
            }

            String responseJson = (String) new ApiRequestClient().getDeleteOrganInfo(requestBody.toString());
            JSONArray deleteArray = new JSONArray(responseJson);
            for (int i = 0; i < deleteArray.length(); i++) {
                JSONObject deleteObject = deleteArray.getJSONObject(i);
                String type = deleteObject.getString("type");
                String id = deleteObject.getString("id");
                // Types are matched case-insensitively; DEPT and COMP ids both go to the
                // department list, and any other type is skipped.
                if (type.equalsIgnoreCase("USER")) {
                    userIdList.add(id);
                    // Cached users are flagged only when a sync time exists; ids absent from the
                    // cache are ignored.
                    if (lastSyncTime != null && Multi_Dex.userInfoCache.containsKey(id)) {
                        Multi_Dex.userInfoCache.get(id).isDeleted = true;
                    }
                } else if (type.equalsIgnoreCase("DEPT") || type.equalsIgnoreCase("COMP")) {
                    deptIdList.add(id);
                } else if (type.equalsIgnoreCase("AJOB")) {
                    addJobIdList.add(id);
                }
            }

            Logger.debug("ORGAN DELETE USER [" + userIdList.size() + "]");
            Logger.debug("ORGAN DELETE DEPT [" + deptIdList.size() + "]");
            Logger.debug("ORGAN DELETE ADDJOB [" + addJobIdList.size() + "]");

            // The deletions start only after the whole response has parsed, so a bad response
            // deletes nothing; a failure in a later deletion leaves the earlier ones applied and
            // returns false.
            chatDatabase.deleteRowsByKeys("TBL_USER_MASTER", "UserID", userIdList);
            chatDatabase.deleteRowsByKeys("TBL_DEPT_MASTER", "DeptID", deptIdList);
            // Add-job ids are matched against the USERID column.
            chatDatabase.deleteRowsByKeys("TBL_ADDJOB_MASTER", "USERID", addJobIdList);
            return true;
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "getDelete Organ Info");
            return false;
        }
    }
}
