/*
 * Keeps the local TBL_DEPT_MASTER department table in step with the web API, and separately copies
 * per-user status values from a second endpoint into the chat database. syncDepartments reads the
 * stored sync time and calls fetchDepartments, then runs either a full sync, emptying the table
 * before writing, or an incremental one that only writes the returned rows. fetchDepartments
 * decides which request to send by adding a regdate filter only when this is not a first sync and
 * a sync time is stored. As in the other sync tasks, the constructor writes the device token and
 * StringCodec-encoded ids into static ApiBase fields shared by every subclass.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import app.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.client.ApiRequestClient;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;

import app.db.ChatDatabase;

import app.security.Logger;

import app.util.StringCodec;

public class DeptSyncTask extends ApiBase {

    private String logTag = "ezWebAPI_OrgDeptInfo";
    private String apiCategory = "api";
    private String infoName = "OrgDeptInfo";

    public DeptSyncTask(Context context, String userId, String compId, String deviceToken) {
        this.context = context;
        ApiBase.deviceToken = deviceToken;
        ApiBase.encryptedUserId = StringCodec.encode(userId);
        ApiBase.encryptedCompanyId = StringCodec.encode(compId);
    }

    /**
     * Returns one row per JSON array element, with keys named as the TBL_DEPT_MASTER columns, or
     * null if the request, the parse or any missing key throws, so a partial list is never
     * returned.
     */
    private ArrayList<ContentValues> fetchDepartments(String compId, int languageCode, boolean isFirstSync) {
        ArrayList<ContentValues> departmentRows = new ArrayList<>();
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("compid", StringCodec.encode(compId));
            requestBody.put("lan", languageCode);

            // With no regdate the request is not narrowed by time; for example, a first sync or a
            // device with no stored setting time asks for the full department list.
            if (!isFirstSync) {
                String lastSyncTime = ChatCommonHelper.getSettingTime(context);
                if (lastSyncTime != null) {
                    requestBody.put("regdate", lastSyncTime);
                }
            }

            String responseJson = (String) new ApiRequestClient().getAllDeptInfo(requestBody.toString());
            JSONArray deptArray = new JSONArray(responseJson);
            for (int i = 0; i < deptArray.length(); i++) {
                JSONObject deptObject = deptArray.getJSONObject(i);
                ContentValues deptRow = new ContentValues();
                deptRow.put("DeptID", deptObject.getString("deptid"));
                deptRow.put("DeptName", deptObject.getString("deptname"));
                deptRow.put("DeptEmail", deptObject.getString("deptemail"));
                deptRow.put("ParentDeptID", deptObject.getString("parentdeptid"));
                deptRow.put("CompID", deptObject.getString("compid"));
                deptRow.put("IsLeaf", deptObject.getString("isleaf"));
                deptRow.put("DOrderBy", deptObject.getString("dorderby"));
                departmentRows.add(deptRow);
            }
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "getAllDept Info2");
            departmentRows = null;
        }
        return departmentRows;
    }

    /**
     * Fetches status entries for one department and writes each entry's status2 into its user
     * through the ChatDatabase singleton rather than a passed-in database. An empty response
     * string or an empty array changes nothing, and errors only reach the debug log, so the caller
     * gets no result either way.
     */
    public void syncDeptUserStatus(String compId, String deptId, String languageCode) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("compid", StringCodec.encode(compId));
            requestBody.put("deptid", StringCodec.encode(deptId));
            requestBody.put("lan", languageCode);

            String responseJson = (String) new ApiRequestClient().getDeptUserStatus(requestBody.toString());
            if (!StringUtils.isEmpty(responseJson)) {
                JSONArray statusArray = new JSONArray(responseJson);
                if (statusArray.length() > 0) {
                    for (int i = 0; i < statusArray.length(); i++) {
                        JSONObject statusObject = (JSONObject) statusArray.get(i);
                        String userId = statusObject.getString("userid");
                        String status2 = statusObject.getString("status2");
                        ChatDatabase.getInstance().setUserStatus2(userId, status2);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.debug("getDeptUserStatus  error : " + ex.toString());
        }
    }

    /**
     * Returns false only when something in the fetch-and-store path throws; an incremental sync
     * that returns no rows still reports true.
     */
    public boolean syncDepartments(ChatDatabase chatDatabase, String compId, int languageCode, boolean isFirstSync) {
        boolean success = true;
        try {
            // Read again here so the clear below follows the same condition that decided whether
            // fetchDepartments sent regdate.
            String lastSyncTime = ChatCommonHelper.getSettingTime(context);
            ArrayList<ContentValues> departmentRows = fetchDepartments(compId, languageCode, isFirstSync);
            Logger.debug("GET ALL DEPT DATA[" + departmentRows.size() + "] : " + departmentRows);

            // A full sync clears the table only after its fetch succeeded, so a failed one leaves
            // the table as it was.
            if (lastSyncTime == null || isFirstSync) {
                chatDatabase.clearTable("TBL_DEPT_MASTER");
            }

            // On an incremental sync the table is not cleared, so rows the server did not return
            // stay in place.
            if (departmentRows.size() != 0) {
                chatDatabase.replaceRows("TBL_DEPT_MASTER", departmentRows);
            }
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "setOrgDept Info2");
            success = false;
        }
        return success;
    }
}
