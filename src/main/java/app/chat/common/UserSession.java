/*
 * Holds the signed-in user's profile in static fields shared by every caller in the process. The
 * fields are filled either from a DetailUserInfo or from a string map keyed by names such as
 * "UserID" and "ImgPath_s". parseJsonUserInfo turns a JSON object into such a map, filterUserInfo
 * trims a map to the keys it recognises, and the map overload of setUserInfo copies it into the
 * fields. Both setters overwrite the same profile fields, then derive userIdHash, compIdHash and
 * favoriteKey from the new userId and compId. loginName, sessionKey, sessionToken and userLevel
 * are not written by any method here.
 */
package app.chat.common;

import app.chat2.DetailUserInfo;
import app.security.Logger;
import app.util.StringCodec;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

  public static String userId;
  public static String compId;
  public static String compName;
  public static String deptId;
  public static String deptName;

  public static String userIdHash;
  public static String compIdHash;
  public static String loginName;

  public static String displayName;
  public static String title;

  public static String position;
  public static String email;
  public static String phone;
  public static String tel;
  public static String job;
  public static String profile;


  public static String imgPath;
  public static String imgPathSmall;

  public static String userLang;

  /**
   * Set to userId plus "_favorite" by both setters, so userId "u1" gives "u1_favorite"; a null
   * userId gives "null_favorite" through string concatenation.
   */
  public static String favoriteKey;
  public static String sessionKey;

  public static String status, sessionToken, status2;

  public static int userLevel;


  /**
   * Requires a non-null duinfo, because its lang_ is read for the log line before any field is
   * assigned.
   */
  public static void setUserInfo(DetailUserInfo duinfo) {
    Logger.debug("SET MY INFO : " + duinfo.lang_);
    userId = duinfo.user_id_;
    displayName = duinfo.name_;
    compId = duinfo.comp_id_;
    compName = duinfo.comp_name_;
    deptId = duinfo.dept_id_;
    deptName = duinfo.dept_name_;
    title = duinfo.title_;
    position = duinfo.position_;
    email = duinfo.email_;
    phone = duinfo.mobile_;
    tel = duinfo.tel_;
    imgPath = duinfo.profile_image_;
    imgPathSmall = duinfo.profile_image_s_;
    userLang = duinfo.lang_;
    profile = duinfo.message_;
    status = duinfo.status;
    status2 = duinfo.status2;
    job = duinfo.job;
    // The hashes are computed after the ids are assigned, so they reflect this call's userId and
    // compId rather than the previous values.
    userIdHash = StringCodec.hash(userId);
    compIdHash = StringCodec.hash(compId);

    favoriteKey = userId + "_favorite";
  }


  // Copies only the known user-info keys into a new map.
  public static HashMap<String, String> filterUserInfo(HashMap<String, String> userInfo) {

    // A key is copied only when present, so absent keys stay absent rather than mapping to null,
    // while a present key whose value is null is copied as null. Matching is case-sensitive:
    // "status2" and "job" are lowercase while "Status" is not.
    HashMap<String, String> filterData = new HashMap<>();
    if (userInfo.containsKey("UserID")) {
      filterData.put("UserID", userInfo.get("UserID"));
    }
    if (userInfo.containsKey("DeptID")) {
      filterData.put("DeptID", userInfo.get("DeptID"));
    }
    if (userInfo.containsKey("DisplayName")) {
      filterData.put("DisplayName", userInfo.get("DisplayName"));
    }

    if (userInfo.containsKey("DisplayName1")) {
      filterData.put("DisplayName1", userInfo.get("DisplayName1"));
    }
    if (userInfo.containsKey("DisplayName2")) {
      filterData.put("DisplayName2", userInfo.get("DisplayName2"));
    }

    if (userInfo.containsKey("Position")) {
      filterData.put("Position", userInfo.get("Position"));
    }
    if (userInfo.containsKey("Position1")) {
      filterData.put("Position1", userInfo.get("Position1"));
    }
    if (userInfo.containsKey("Position2")) {
      filterData.put("Position2", userInfo.get("Position2"));
    }
    if (userInfo.containsKey("ImgPath")) {
      filterData.put("ImgPath", userInfo.get("ImgPath"));
    }
    if (userInfo.containsKey("ImgPath_s")) {
      filterData.put("ImgPath_s", userInfo.get("ImgPath_s"));
    }
    if (userInfo.containsKey("Phone")) {
      filterData.put("Phone", userInfo.get("Phone"));
    }
    if (userInfo.containsKey("Email")) {
      filterData.put("Email", userInfo.get("Email"));
    }
    if (userInfo.containsKey("Tel")) {
      filterData.put("Tel", userInfo.get("Tel"));
    }
    if (userInfo.containsKey("Profile")) {
      filterData.put("Profile", userInfo.get("Profile"));
    }
    if (userInfo.containsKey("OrderBy")) {
      filterData.put("OrderBy", userInfo.get("OrderBy"));
    }
    if (userInfo.containsKey("Status")) {
      filterData.put("Status", userInfo.get("Status"));
    }
    if (userInfo.containsKey("status2")) {
      filterData.put("status2", userInfo.get("status2"));
    }

    if (userInfo.containsKey("CompName")) {
      filterData.put("CompName", userInfo.get("CompName"));
    }

    if (userInfo.containsKey("CompID")) {
      filterData.put("CompID", userInfo.get("CompID"));
    }
    if (userInfo.containsKey("job")) {
      filterData.put("job", userInfo.get("job"));
    }

    // The result never holds "DeptName", "Title" or "userLang", so passing it to
    // setUserInfo(HashMap) leaves deptName, title and userLang null.
    return filterData;
  }


  /**
   * Builds the map that setUserInfo(HashMap) reads. The id comes from strUserId rather than from
   * the JSON, and JSON names are renamed, so "mobile" becomes "Phone" and "profileimage_s" becomes
   * "ImgPath_s".
   */
  public static HashMap<String, String> parseJsonUserInfo(String strUserId, JSONObject jsonObj) {
    HashMap<String, String> result = new HashMap<>();
    try {
      // getString throws on a missing key, and both image keys are read before anything is put. If
      // either or a later key is absent, the returned map is empty.
      String profileSmall = jsonObj.getString("profileimage_s");
      String profile = jsonObj.getString("profileimage");
      result.put("UserID", strUserId);
      result.put("DisplayName", jsonObj.getString("name"));
      result.put("Email", jsonObj.getString("email"));
      result.put("CompID", jsonObj.getString("compid"));
      result.put("DeptID", jsonObj.getString("deptid"));
      result.put("Tel", jsonObj.getString("tel"));
      result.put("Position", jsonObj.getString("position"));
      result.put("Phone", jsonObj.getString("mobile"));
      result.put("ImgPath_s", profileSmall);
      result.put("ImgPath", profile);
      result.put("Profile", jsonObj.getString("message"));
      result.put("Status", jsonObj.getString("status"));

      // Optional keys fall back to defaults: compname to the session's current compName (which may
      // still be null), status2 to Multi_Dex.DEFAULT_STATUS, and job to an empty string.
      result.put("CompName", jsonObj.has("compname") ? jsonObj.getString("compname") : compName);
      result.put("status2", jsonObj.has("status2") ? jsonObj.getString("status2") : Multi_Dex.DEFAULT_STATUS);
      result.put("job", jsonObj.has("job") ? jsonObj.getString("job") : "");
    } catch (JSONException e) {
      Logger.logException(e);
      // Callers can test isEmpty() to detect a parse failure instead of receiving a partly filled
      // map.
      result.clear();
    }
    return result;
  }

  public static void setUserInfo(HashMap<String, String> userInfo) {
    Logger.debug("setUserInfo: " + userInfo);
    // A null map leaves every field as it was. Any other map overwrites all the listed fields, and
    // a key missing from it sets that field to null, since HashMap.get returns null.
    if (userInfo == null) {
      return;
    }
    userId = userInfo.get("UserID");
    displayName = userInfo.get("DisplayName");
    compId = userInfo.get("CompID");
    compName = userInfo.get("CompName");
    deptId = userInfo.get("DeptID");
    deptName = userInfo.get("DeptName");
    title = userInfo.get("Title");
    position = userInfo.get("Position");
    email = userInfo.get("Email");
    phone = userInfo.get("Phone");
    tel = userInfo.get("Tel");
    imgPath = userInfo.get("ImgPath");
    imgPathSmall = userInfo.get("ImgPath_s");
    userLang = userInfo.get("userLang");
    profile = userInfo.get("Profile");
    status = userInfo.get("Status");
    status2 = userInfo.get("status2");

    job = userInfo.get("job");

    userIdHash = StringCodec.hash(userId);
    compIdHash = StringCodec.hash(compId);

    favoriteKey = userId + "_favorite";
  }
}
