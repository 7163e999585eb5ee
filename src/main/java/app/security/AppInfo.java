/*
 * Builds two JSON payloads: a version record with build number and Android release, returned as a
 * string, and a user record whose id is qualified with the company id, with both ids passed
 * through StringCodec.encode.
 */
package app.security;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringCodec;

public class AppInfo {

    public static String getVersionInfo(){
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("", "2.0.22");
            jsonObject.put("build", 180);
            jsonObject.put("osver", "Android" + Build.VERSION.RELEASE);
            jsonObject.put("", "");

            json = jsonObject.toString();
        }catch (Exception e){
        }
        return json;
    }

    public static JSONObject buildUserInfo(String userId, String companyId) throws JSONException{
        JSONObject obj = new JSONObject();
        // The suffix is added only when missing: "user1" with company "c9" becomes "user1@c9", and
        // "user1@c9" is left as is.
        if(!userId.contains("@" + companyId)){
            userId += ("@" + companyId);
        }
        Logger.debug("userId : " + userId);
        obj.put("userid", StringCodec.encode(userId));
        obj.put("compid", StringCodec.encode(companyId));

        return obj;
    }


}
