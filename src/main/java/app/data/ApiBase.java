/*
 * Keeps server addresses and the caller's identity in static fields shared by every subclass
 * instance, and builds the file-server base URL from them. Subclasses must set context before
 * calling getFileApiUrl, which reloads the file domain and port from default shared preferences
 * when either is empty.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.config.ServerConfig;
import app.util.StringCodec;

public class ApiBase {
	public static String webApiDomain;
	public static String webApiPort;
	public static String fileApiDomain;
	public static String fileApiPort;
	
	public static String deviceToken;
	public static String protocolPrefix = "http://";
	public static String encryptedUserId;
	public static String encryptedCompanyId;
	
	private String defaultValue = "ezWebAPI_DefaultValue";
	public static StringCodec cryptoHelper = new StringCodec();
	
	public Context context;
	public ServerConfig serverConfig = ServerConfig.getInstance();
	
	public String getFileApiUrl() {
		// Both values are reloaded even if only one is empty, and they then stay cached in the
		// static fields for the process.
		if (TextUtils.isEmpty(fileApiDomain) || TextUtils.isEmpty(fileApiPort)){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			fileApiDomain = preferences.getString("fileApiDomain", null);
			fileApiPort = preferences.getString("fileApiPort", null);
		}
		
		return protocolPrefix + fileApiDomain + ":" + fileApiPort;
	}	
}
