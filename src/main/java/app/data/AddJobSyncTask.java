/*
 * Fetches a company's per-user department and position records from the web API and replaces the
 * contents of the local TBL_ADDJOB_MASTER table with them. The constructor stores the context and
 * writes the device token and the StringCodec-encoded user and company ids into static ApiBase
 * fields, so the most recently constructed task sets them for every ApiBase subclass. syncAddJobs
 * is the public entry point: it calls fetchAddJobs, which returns null on any request or parse
 * failure, and clears and refills the table only when a list came back.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.client.ApiRequestClient;

import app.chat.common.AppLog;

import app.db.ChatDatabase;

import app.security.Logger;

import app.util.StringCodec;

public class AddJobSyncTask extends ApiBase {
    private static String logTag = "ezWebAPI_AddJob";
    private String apiCategory = "api";
    private String infoName = "OrgUserInfo";

    public AddJobSyncTask(Context context, String userId, String compId, String deviceToken) {
        try {
            this.context = context;
            ApiBase.deviceToken = deviceToken;
            ApiBase.encryptedUserId = StringCodec.encode(userId);
            ApiBase.encryptedCompanyId = StringCodec.encode(compId);
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "ezWebAPI_ AddJobInfo");
        }
    }

    /**
     * Sends the encoded company id and the language code, expects a JSON array, and maps each
     * element to one row whose keys are the table's column names. A missing key, a non-array
     * response or a network error discards the partial list and returns null, so callers can tell
     * a failure from an empty result.
     */
    private ArrayList<ContentValues> fetchAddJobs(String compId, int languageCode) {
        ArrayList<ContentValues> addJobRows = new ArrayList<>();
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("compid", StringCodec.encode(compId));
            requestBody.put("lan", languageCode);

            // The client's result is cast to String; any other result type throws here and ends in
            // the catch with a null return.
            String responseJson = (String) new ApiRequestClient().getAllAddJobInfo(requestBody.toString());
            JSONArray addJobArray = new JSONArray(responseJson);
            for (int i = 0; i < addJobArray.length(); i++) {
                JSONObject addJobObject = addJobArray.getJSONObject(i);
                ContentValues addJobRow = new ContentValues();
                addJobRow.put("USERID", addJobObject.getString("userid"));
                addJobRow.put("DEPTID", addJobObject.getString("deptid"));
                addJobRow.put("POSITION", addJobObject.getString("position"));
                addJobRow.put("POSITION1", addJobObject.getString("position1"));
                addJobRow.put("POSITION2", addJobObject.getString("position2"));
                addJobRow.put("ORDERBY", addJobObject.getString("orderby"));
                Logger.debug("jsonObject.getString(\"userid\") : " + addJobObject);
                addJobRows.add(addJobRow);
            }
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "getAdd Job Info");
            addJobRows = null;
        }
        return addJobRows;
    }

    /**
     * Returns true only when the fetch produced at least one row and the write ran without
     * throwing.
     */
    public boolean syncAddJobs(ChatDatabase chatDatabase, String compId, int languageCode) {
        boolean success = true;
        try {
            ArrayList<ContentValues> addJobRows = fetchAddJobs(compId, languageCode);
            // The table is cleared only after a fetch that succeeded, so a failed fetch leaves it
            // as it was; an empty list leaves it empty.
            if (addJobRows != null) {
                chatDatabase.clearTable("TBL_ADDJOB_MASTER");
            }
            // An empty list has already cleared the table above, so the table ends up empty and
            // the method still reports false.
            if (addJobRows.size() != 0) {
                chatDatabase.replaceRows("TBL_ADDJOB_MASTER", addJobRows);
            } else {
                success = false;
            }
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "setAdd Job Info");
            success = false;
        }
        return success;
    }
}
