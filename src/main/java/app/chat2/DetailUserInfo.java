/*
 * Holds one user's profile as public fields and fills it from three sources: a map in one key
 * scheme, a partial-update map, and a JSON object with lowercase keys. toMap writes a subset back
 * out in the map scheme. Equality rests on the user id alone, which lets GroupInfo find and remove
 * members by a stub that carries only the id. Most string fields start as "", but loading from a
 * map can set them to null when a key is missing.
 */
package app.chat2;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailUserInfo {
    public String user_id_ = "", name_ = "", comp_id_ = "",
            comp_name_ = "", dept_id_ = "",
            dept_name_ = "", title_ = "", position_ = "",
            email_ = "", mobile_ = "",
            tel_ = "", profile_image_ = "",  profile_image_s_ = "",
            lang_ = "", message_ = "", name1_ = "", name2_ = "",
            owner_id_ = "", group_id_ = "";

    public String furigana = "";
    public String extension_phone = "";
    public String office_mobile = "";

    /**
     * Unlike the other strings this has no initializer, so it stays null until assigned.
     */
    public String encode_user_id_;

    public boolean favorite_ = false;
    public boolean isDeleted = false;

    /**
     * Starts at "0"; updateFromMap likewise turns a null status2 value into "0".
     */
    public String status = "0";

    public String status2 = Multi_Dex.DEFAULT_STATUS;
    public String job = "";
    /**
     * HashMap으로 사용자정보리스트를 받아 바로 set
     */
    public void setFromMap(HashMap<String, String> user) {
        // Every key is read unconditionally, so a missing key sets its field to null. Phone and
        // Tel are not read here, although toMap writes them. OwnerID, GroupID, DisplayName1 and
        // DisplayName2 are read here but never written by toMap, so a round trip through toMap
        // sets those four fields to null.
        owner_id_ = user.get("OwnerID");
        group_id_ = user.get("GroupID");
        user_id_ = user.get("UserID");
        comp_id_ = user.get("CompID");
        name_ = user.get("DisplayName");
        message_ = user.get("Profile");
        email_ = user.get("Email");
        profile_image_s_ = user.get("ImgPath_s");
        profile_image_ = user.get("ImgPath");
        position_ = user.get("Position");
        dept_name_ = user.get("DeptName");
        name1_ = user.get("DisplayName1");
        name2_ = user.get("DisplayName2");
        comp_name_ = user.get("CompName");
        status = user.get("Status");

        status2 = user.get("status2");
        job = user.get("job");
    }

    /**
     * HashMap으로 사용자정보리스트를 받아 바로 set
     */
    public void updateFromMap(String userId, HashMap<String, String> userInfo) {
        // The id is set before the null check, so a null map still updates the id and leaves every
        // other field as it was.
        user_id_ = userId;

        if (userInfo == null) {
            return;
        }

        // These ten keys are read unconditionally and become null when absent. The keys below are
        // guarded by containsKey, so a missing key there keeps the old value.
        name_ = userInfo.get("DisplayName");
        comp_id_ = userInfo.get("CompID");
        dept_id_ = userInfo.get("DeptID");
        position_ = userInfo.get("Position");
        email_ = userInfo.get("Email");
        mobile_ = userInfo.get("Phone");
        tel_ = userInfo.get("Tel");
        profile_image_ = userInfo.get("ImgPath");
        profile_image_s_ = userInfo.get("ImgPath_s");
        message_ = userInfo.get("Profile");

        if (userInfo.containsKey("CompName")) {
            comp_name_ = userInfo.get("CompName");
        }

        if (userInfo.containsKey("DeptName")) {
            dept_name_ = userInfo.get("DeptName");
        }

        if (userInfo.containsKey("Title")) {
            title_ = userInfo.get("Title");
        }

        if (userInfo.containsKey("userLang")) {
            lang_ = userInfo.get("userLang");
        }

        if (userInfo.containsKey("Status")) {
            status = userInfo.get("Status");
        }

        if (userInfo.containsKey("job")) {
            job = userInfo.get("job");
        }

        if (userInfo.containsKey("status2")) {
            // A key that is present with a null value falls back to "0" instead of storing null.
            status2 = userInfo.get("status2") == null ? "0" : userInfo.get("status2");
        }
    }

    public void setFromJson(String userId, JSONObject userInfo) throws JSONException {
        try{
            // getString throws on any missing required key, and the catch hands that on to the
            // caller. Fields set before that key keep their new values and the rest keep their old
            // ones.
            user_id_ = userId;
            name_ = userInfo.getString("name");
            comp_id_ = userInfo.getString("compid");
            dept_id_ = userInfo.getString("deptid");
            position_ = userInfo.getString("position");
            email_ = userInfo.getString("email");
            mobile_ = userInfo.getString("mobile");
            tel_ = userInfo.getString("tel");
            profile_image_ = userInfo.getString("profileimage");
            profile_image_s_ = userInfo.getString("profileimage_s");
            message_ = userInfo.getString("message");
            name1_ = userInfo.getString("name1");
            name2_ = userInfo.getString("name2");

            // Optional keys overwrite only when present, so a partial object keeps the earlier
            // company name, department, title, language, status, status2 and job.
            if(userInfo.has("compname")){ comp_name_ = userInfo.getString("compname");}
            if(userInfo.has("deptname")){ dept_name_ = userInfo.getString("deptname");}
            if(userInfo.has("title")){ title_ = userInfo.getString("title");}

            if(userInfo.has("lang")){ lang_ = userInfo.getString("lang");}

            if (userInfo.has("status")) {
                status = userInfo.getString("status");
            }

            if (userInfo.has("status2")) {
                status2 = userInfo.getString("status2");
            }

            if (userInfo.has("job")) {
                job = userInfo.getString("job");
            }
        }catch(JSONException e){
            throw e;
        }
    }

    /**
     * Builds a fresh map in setFromMap's key scheme; for example, mobile_ goes out as "Phone".
     * dept_id_, title_, lang_, name1_, name2_, the owner and group ids and both boolean flags are
     * left out.
     */
    public HashMap<String, String> toMap(){
        HashMap<String, String> result = new HashMap<>();
        result.put("UserID", user_id_);
        result.put("DisplayName", name_);
        result.put("CompName", comp_name_);
        result.put("CompID", comp_id_);
        result.put("DeptName", dept_name_);
        result.put("Position", position_);
        result.put("Email", email_);
        result.put("Phone", mobile_);
        result.put("Tel", tel_);
        result.put("ImgPath_s", profile_image_s_);
        result.put("ImgPath", profile_image_);
        result.put("Profile", message_);
        result.put("Status", status);

        result.put("status2", status2);
        result.put("job", job);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two DetailUserInfo objects with the same user_id_ are equal whatever their other fields
        // hold. This is what lets members.remove in GroupInfo.updateMember match a new stub that
        // holds only the id. Any other type falls back to identity.
        if (obj instanceof DetailUserInfo) {
            return user_id_.equals(((DetailUserInfo) obj).user_id_);
        }

        return this == obj;
    }

    public void setFavorite(boolean favorite){
        this.favorite_ = favorite;
    }

    @Override
    public String toString() {
        // Lists every field, including those toMap leaves out; encode_user_id_ prints as null
        // until it is set.
        return "DetailUserInfo{" +
                "user_id_='" + user_id_ + '\'' +
                ", name_='" + name_ + '\'' +
                ", comp_id_='" + comp_id_ + '\'' +
                ", comp_name_='" + comp_name_ + '\'' +
                ", dept_id_='" + dept_id_ + '\'' +
                ", dept_name_='" + dept_name_ + '\'' +
                ", title_='" + title_ + '\'' +
                ", position_='" + position_ + '\'' +
                ", email_='" + email_ + '\'' +
                ", mobile_='" + mobile_ + '\'' +
                ", tel_='" + tel_ + '\'' +
                ", profile_image_='" + profile_image_ + '\'' +
                ", profile_image_s_='" + profile_image_s_ + '\'' +
                ", lang_='" + lang_ + '\'' +
                ", message_='" + message_ + '\'' +
                ", name1_='" + name1_ + '\'' +
                ", name2_='" + name2_ + '\'' +
                ", owner_id_='" + owner_id_ + '\'' +
                ", group_id_='" + group_id_ + '\'' +
                ", furigana='" + furigana + '\'' +
                ", extension_phone='" + extension_phone + '\'' +
                ", office_mobile='" + office_mobile + '\'' +
                ", encode_user_id_='" + encode_user_id_ + '\'' +
                ", favorite_=" + favorite_ +
                ", isDeleted=" + isDeleted +
                ", status=" + status +
                ", status2=" + status2 +
                ", job=" + job +
                '}';
    }
}
