/*
 * Sends authentication, device-registration, push-state and version requests and turns the replies
 * into simple result codes. Most methods build a JSON body, usually from AppInfo.buildUserInfo
 * plus extra fields, and hand it to one of the api.client classes with a lambda. A private handler
 * then parses the reply and calls the callback with a string, Boolean or int, and every failure
 * collapses to a fixed value such as "ERROR", "-1", null, false or 400. authLogin, isPushStateOn
 * and isMultiLangUsed instead return the client's reply directly. Login replies pass through
 * updateLoginInfo, and loadApiInfo fills the static server fields inherited from ApiBase.
 */
package app.data;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.eztalk.R;

import app.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequestClient;
import api.client.FcmApiClient;
import api.client.PrimaryApiClient;
import api.client.TenantApiClient;
import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;
import app.chat2.EmoticonManager;
import app.remoteapi.ApiConfig;
import app.security.AppInfo;
import app.security.Dialogs;
import app.security.Logger;
import network.ApiResponse;
import app.net.AuthSession;
import app.config.ServerConfig;
import app.util.StringCodec;
import util.Callback;

@SuppressWarnings("deprecation")
public class AuthApi extends ApiBase{
	private Handler handler;
	private static String tag = "ezWebAPI_Auth";
	
	public AuthApi(Context context){
		this.context = context;
		// new Handler() binds to the calling thread's Looper and throws if that thread has none,
		// so this constructor must run on a Looper thread; the four-argument constructor leaves
		// handler null.
		this.handler = new Handler();
	}
	
	/**
	 * Writes the static deviceToken and the StringCodec-encoded ids, so every instance sees the
	 * last values set. An encoding failure is only logged, and fields not yet assigned keep their
	 * old values.
	 */
	public AuthApi(Context context, String pUserID, String pCompanyID, String pToken){
		try {
			this.context = context;
			this.deviceToken = pToken;
			this.encryptedUserId = StringCodec.encode(pUserID);
			this.encryptedCompanyId = StringCodec.encode(pCompanyID);
		} catch (Exception e) {
			AppLog.logWebApiError(e, tag, "ezWebAPI _ Auth");
		}
	}
	
	/**
	 * Reports true only when the request succeeded, the body is non-empty and saveApiServerInfo
	 * stored the values. A JSON error, such as a missing webdomain key, is logged and reported as
	 * false.
	 */
	private void handleApiInfo(Callback callback, String action, ApiResponse response) {
		if(response.isSuccess()) {
			if(!StringUtils.isEmpty((String) response.getBody())) {
				Boolean result = false;
				try {
					Logger.debug("GET API INFO -> " + (String) response.getBody());
					result = saveApiServerInfo((String) response.getBody());
				} catch (Exception e) {
					AppLog.logWebApiError(e, tag, action);
				}
				callback.onResult(result);
			} else {
				callback.onResult(false);
			}
		} else {
			callback.onResult(false);
		}		
	}
	
	public void loadApiInfo(Callback<Boolean> callback) {
		// Only the two domains are checked. Once saveApiServerInfo has filled them in this
		// process, later calls answer true without making any request.
		if (!TextUtils.isEmpty(webApiDomain) && !TextUtils.isEmpty(fileApiDomain)) {
			callback.onResult(true);
		} else {
			// Offline, a dialog is shown and false is reported at once, with no request.
			if(!ChatCommonHelper.isNetworkConnected(context)){
				Dialogs.showNoNetworkDialog(context);
				callback.onResult(false);
			} else {
				PrimaryApiClient apiClient = new PrimaryApiClient();
				apiClient.requestApiInfo(response -> handleApiInfo(callback, "Authentication_GetAllIPInfo", response));
			}
		}
	}
	
	/**
	 * Returns false for empty input or when all four values are empty. The keys webdomain,
	 * webport, filedomain and fileport are required, and a missing one throws JSONException to
	 * handleApiInfo.
	 */
	private boolean saveApiServerInfo(String serverInfo) throws JSONException {
		if(!TextUtils.isEmpty(serverInfo)) {
			JSONObject jsonObjectServerInfo = new JSONObject(serverInfo);
			 String webapiDomain = jsonObjectServerInfo.getString("webdomain");
			 String webapiPort = jsonObjectServerInfo.getString("webport");
			 String fileApiDomain = jsonObjectServerInfo.getString("filedomain");
			 String fileApiPort = jsonObjectServerInfo.getString("fileport");
			 
			 if(!TextUtils.isEmpty(webapiDomain) || !TextUtils.isEmpty(webapiPort) || !TextUtils.isEmpty(fileApiDomain) || !TextUtils.isEmpty(fileApiPort)) {
				 // The image keys are optional and default to empty strings.
				 String imageApiDomain = jsonObjectServerInfo.has("imagedomain")? jsonObjectServerInfo.getString("imagedomain") : "";
				 String imageApiPath = jsonObjectServerInfo.has("imagepath")? jsonObjectServerInfo.getString("imagepath") : "";
				 String imageApiPort = jsonObjectServerInfo.has("imageport")? jsonObjectServerInfo.getString("imageport") : "";
						 
				 if(!TextUtils.isEmpty(imageApiDomain)) {
					 // For imagedomain d, imageport 90 and imagepath p the URL is d:90/p; with no
					 // port it is d/p. With no image domain, the ServerConfig image URL keeps its
					 // earlier value.
					 String imgUrl = imageApiDomain + ((!imageApiPort.isEmpty())? ":" + imageApiPort + "/" : "/") + imageApiPath;
					 ServerConfig.getInstance().setImageUrl(imgUrl);
				 }
				 
				 // Stored under the key names that getFileApiUrl reads back when its static values
				 // are empty.
				 ChatCommonHelper.putPref(context, "webApiDomain", webapiDomain);
				 ChatCommonHelper.putPref(context, "webApiPort", webapiPort);
				 ChatCommonHelper.putPref(context, "fileApiDomain", fileApiDomain);
				 ChatCommonHelper.putPref(context, "fileApiPort", fileApiPort);
				 
				 // These are ApiBase's static fields, so the values reach every instance and also
				 // the cached check in loadApiInfo.
				 this.webApiDomain = webapiDomain;
				 this.webApiPort = webapiPort;
				 this.fileApiDomain = fileApiDomain;
				 this.fileApiPort = fileApiPort;

				 // Only the web pair goes to ApiConfig; the file pair is kept in the static fields
				 // and in preferences.
				 ApiConfig.getInstance().setHost(this.webApiDomain);
				 ApiConfig.getInstance().setPort(this.webApiPort);
				 
				 Logger.debug("saveApiServerInfo : " + ApiConfig.getInstance().getHost() + ":" + ApiConfig.getInstance().getPort());
				 return true;
			 }
		}
		
		return false;
	}
	
	/**
	 * Runs the password login and returns a map of LoginFlag, LoginFailCount and LoginToken, taken
	 * from the reply's authvalue, failcnt and ltoken. Returns null when offline (after showing a
	 * dialog) or on any exception, including a missing key in the reply. The reply comes back from
	 * doLogin directly, not through a callback.
	 */
	public HashMap<String, String> authLogin(String userId, String password, String compId) {
		if(!checkNetwork())
			return null;
		
		try {
			JSONObject jsonObj = AppInfo.buildUserInfo(userId, compId);
			// The password goes out only in StringCodec-encoded form.
			jsonObj.put("pwd", StringCodec.encode(password));
			jsonObj.put("type", "M");
			
			final String requestParameter = jsonObj.toString();
			// The log copy is a re-parsed clone with pwd masked, so requestParameter itself still
			// carries the encoded password.
			JSONObject logParams = new JSONObject(requestParameter);
			logParams.put("pwd", "****");
			Logger.debug("AUTH LOGIN PARAMS : " + logParams);
			
			final ApiRequestClient netHelper = new ApiRequestClient();
			String loginInfo = (String)netHelper.doLogin(requestParameter);
			Logger.debug("AUTH LOGIN RESULT : " + loginInfo);
			JSONObject json = new JSONObject(loginInfo);
			Logger.debug("AUTH LOGIN : " + json);

			// All three keys are required. A missing one throws, and the method returns null
			// without calling updateLoginInfo or saving the session.
			final String result = json.getString("authvalue");
			final String failedCount = json.getString("failcnt");
			final String pLoginToken = json.getString("ltoken");

			// updateLoginInfo reads result if the reply has it, else authvalue, then updates the
			// emoticon service id and the talk server.
			updateLoginInfo(json);

			final HashMap<String, String> resultInfo = new HashMap<String, String>();
			resultInfo.put("LoginFlag", result);
			resultInfo.put("LoginFailCount", failedCount);
			resultInfo.put("LoginToken", pLoginToken);

			// The session is saved whatever authvalue says, as long as ltoken was present.
			AuthSession.getInstance().saveSession(userId, compId, pLoginToken);

			return resultInfo;
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return null;
	}
	
	/**
	 * Logs in with a stored login token instead of a password. The callback gets the server's
	 * result string, or "-1" when offline, when building the request fails, or when the reply is
	 * unusable.
	 */
	public void pinLogin(String userId, String loginToken, String compId, Callback<String> callback) {
		if(!ChatCommonHelper.isNetworkConnected(context)) {
			Logger.debug("network is unavailiable.");
			callback.onResult("-1");
		} else {
			try {
	            // The device's local IPv4 address is sent as ipaddr together with the token.
	            String ip = ChatCommonHelper.getLocalIpv4Address();
	            JSONObject jsonObj = AppInfo.buildUserInfo(userId, compId);
	            jsonObj.put("ipaddr", ip);
	            jsonObj.put("ltoken", loginToken);

	            ApiRequestClient netHelper = new ApiRequestClient();
	            netHelper.requestTokenLogin(jsonObj.toString(), response -> handleTokenLogin(callback, response));
	        } catch(Exception e) {
	        	AppLog.logWebApiError(e, tag, "Authentication _ PinLogin");
	        	callback.onResult("-1");
	        }
		}
	}
	
	/**
	 * A reply without a result key throws before updateLoginInfo and gives "-1". Otherwise
	 * updateLoginInfo runs before the callback, so ServerConfig's talk server is already set when
	 * the caller sees the result.
	 */
	private void handleTokenLogin(Callback callback, ApiResponse response) {
		if(response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {
                JSONObject jsonObj = new JSONObject((String) response.getBody());
                Logger.debug("TOKEN LOGIN : " + jsonObj);
                final String result = jsonObj.getString("result");

                updateLoginInfo(jsonObj);
                callback.onResult(result);
            } catch(Exception e) {
                callback.onResult("-1");
            }
		} else {
			callback.onResult("-1");
		}	
	}	
	
	// noop call
	public void sendNoop(String chatId, String userId, String topic, Callback<String> callback) {
		// No request is made: the callback always receives "1" and the arguments are ignored.
		callback.onResult("1");
	}
	
	/**
	 * The body is parsed only to check that it is JSON. The callback receives the original body
	 * string, or null for a failed request, an empty body or invalid JSON.
	 */
	private void handleVersionResponse(Callback callback, ApiResponse response) {
		if(response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {				
				JSONObject jsonObject = new JSONObject((String) response.getBody());
				Logger.debug("RESPONSE GETVERSION : " + jsonObject);
				callback.onResult((String) response.getBody());
			} catch (Exception e) {
				e.printStackTrace();
				callback.onResult(null);
			}
		} else {
			callback.onResult(null);
		}
	}
	
	public void checkVersion(Callback<String> callback) {
		try {
	        JSONObject jsonObj = new JSONObject();
	        // type A and the fixed buildNumber are always sent. popupDate, userid and compid are
	        // added only when present, so the request can be built before UserSession holds any
	        // user.
	        jsonObj.put("type", "A");
	        jsonObj.put("buildNumber", 180);

	        String versionPopupTimeText = ChatCommonHelper.getVersionPopupTimeText(context);
	        if(!TextUtils.isEmpty(versionPopupTimeText))
	            jsonObj.put("popupDate", versionPopupTimeText);

	        if(!TextUtils.isEmpty(UserSession.userId))
	            jsonObj.put("userid", StringCodec.encode(UserSession.userId));
	        if(!TextUtils.isEmpty(UserSession.compId))
	            jsonObj.put("compid", StringCodec.encode(UserSession.compId));

	        ApiRequestClient netHelper = new ApiRequestClient();
	        String requestParam = jsonObj.toString();
	        Logger.debug("GET VERSION REQUEST PARAMS : " + requestParam);
	        netHelper.requestVersion(requestParam, response -> handleVersionResponse(callback, response));
        } catch(Exception e) {
        	AppLog.logWebApiError(e, tag, "Authentication_UpdateCheck");
        	callback.onResult(null);
        }
	}
	
	/**
	 * Starts from "ERROR" and replaces it only when the request succeeded with a JSON body. The
	 * replacement is the reply re-serialized by JSONObject.toString, and invalid JSON also gives
	 * "ERROR".
	 */
	private static void handleRegistZoomCheck(Callback callback, ApiResponse response) {
		String resCallback = "ERROR";
		try {
			if(response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
				JSONObject resultJson = new JSONObject((String) response.getBody());
				resCallback = resultJson.toString();
				Logger.debug("CheckRegistZoom result : " + resCallback);
			}
			callback.onResult(resCallback);
		} catch (Exception e) {
			Logger.debug("CheckRegistZoom Error : " + e);
			callback.onResult("ERROR");
		}		
	}
	
	/**
	 * Sends the two ids as given, without buildUserInfo, through TenantApiClient rather than
	 * ApiRequestClient. A failure while building the body reports "ERROR" at once.
	 */
	public void checkRegistZoom(String userId, String zoomCompanyId, Callback<String> callback) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userid", userId);
			jsonObject.put("zoom_company_id", zoomCompanyId);
			
			String requestParams = jsonObject.toString();
			Logger.debug("CheckRegistZoom Params -> " + requestParams);
			
			TenantApiClient apiClient = new TenantApiClient();
			apiClient.requestZoomRegistrationCheck(requestParams, response -> handleRegistZoomCheck(callback, response));
		} catch (Exception e) {
			Logger.debug("CheckRegistZoom Error : " + e);
			callback.onResult("ERROR");
		}		
	}	
	
	/**
	 * Same result contract as handleRegistZoomCheck: compact JSON text on success and "ERROR"
	 * otherwise.
	 */
	private static void handleZoomInvite(Callback callback, ApiResponse response) {
		if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {
				JSONObject jsonObject = new JSONObject((String) response.getBody());
				callback.onResult(jsonObject.toString());
			} catch (Exception e) {
				e.printStackTrace();
				callback.onResult("ERROR");
			}
		} else {
			callback.onResult("ERROR");
		}	
	}
	
	// ZOOM 초대 챠트방 개설
	public void zoomInviteRoom(String userId, String companyId, final Callback<String> callback) {
		// Uses the same body fields and client as checkRegistZoom.
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userid", userId);
			jsonObject.put("zoom_company_id", companyId);
			
			TenantApiClient apiClient = new TenantApiClient();
			apiClient.requestZoomInvite(jsonObject.toString(), response -> handleZoomInvite(callback, response));
		} catch (Exception e) {
			AppLog.logWebApiError(e, tag, "ZoomInviteRoom");
			callback.onResult("ERROR");
		}	
	}
	
	// Push ON/OFF 상태 조회
	public boolean isPushStateOn(String userId, String compId) {
		// Waits for getDevicePushState's return value instead of using a callback; LoginThread
		// calls it from its worker thread.
		boolean pushState = false;
		
		try{
			String requestParam = AppInfo.buildUserInfo(userId, compId).toString();
			
			ApiRequestClient netHelper = new ApiRequestClient();
			String pushStateResult = (String) netHelper.getDevicePushState(requestParam);
			if(!StringUtils.isEmpty(pushStateResult)) {
				JSONObject jsonObj = new JSONObject(pushStateResult);
				String state = jsonObj.getString("result");
				
				// Anything but "N" counts as on: "Y" and "ERROR" give true and "N" gives false. An
				// empty reply, or one without result (which throws), leaves false.
				if("ERROR".equals(state) || "Y".equals(state) || !"N".equals(state))
					pushState = true;
			}
		} catch (Exception e) {
			AppLog.logWebApiError(e, tag, "getDevice Push State");
		}
		
		return pushState;
	}
	
	/**
	 * An integer result of 1 maps to "OK" and any other integer to "NOREG". A failed request or
	 * empty body keeps "ERROR", and a missing or non-integer result throws and also gives "ERROR".
	 */
	private static void handleRegistDeviceCheck(Callback callback, ApiResponse response) {
		String checkResult = "ERROR";
		
		try {
			if(response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
				JSONObject jsonObj = new JSONObject((String) response.getBody());
				Logger.debug("CHECK REGIST DEVICE : " + jsonObj);
				int resCode = jsonObj.getInt("result");
				checkResult = resCode == 1? "OK" : "NOREG";
			}
			callback.onResult(checkResult);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onResult("ERROR");
		}
	}
	
	// 등록된 디바이스 체크
	public void checkRegistDevice(String userId, String devId, String token, String companyId, Callback<String> callback) {
		// The body is the user info plus devid and ptoken, and the reply is mapped by
		// handleRegistDeviceCheck to "OK", "NOREG" or "ERROR".
		try{
			JSONObject jsonObject = AppInfo.buildUserInfo(userId, companyId);
			jsonObject.put("devid", devId);
			jsonObject.put("ptoken", token);
			
			String requestParams = jsonObject.toString();
			Logger.debug("CHK REGIST DEVICE PARAMS -> " + requestParams);
			
			ApiRequestClient apiClient = new ApiRequestClient();
			apiClient.requestChkRegistDevice(requestParams, response -> handleRegistDeviceCheck(callback, response));
		} catch (Exception e){
			Logger.debug("getChkRegistDevice error : " + e);
			callback.onResult("ERROR");
		}
	}
	
	// UserID To LoginID
	public void userIdToLoginId(String userId, String compId, Callback<ApiResponse<String, String>> callback) {
		// Offline, a dialog is shown, and the callback still gets ApiResponse.success wrapping the
		// localized no-network text rather than a failure.
		if(!ChatCommonHelper.isNetworkConnected(context)) {
			Dialogs.showNoNetworkDialog(context);
			callback.onResult(ApiResponse.success(this.context.getString(R.string.common_not_network)));
		} else {
			try {
				String paramUserInfo = AppInfo.buildUserInfo(userId, compId).toString();
				Logger.debug("UserIdToLoginId param : " + paramUserInfo);

				ApiRequestClient apiClient = new ApiRequestClient();
				// The callback goes to the client unchanged, so the reply is not parsed here. Only
				// a failure while building the request gives ApiResponse.failure().
				apiClient.requestUIdToLid(paramUserInfo, callback);
			} catch(Exception e) {
				Logger.logException(e);
				callback.onResult(ApiResponse.failure());
			}
		}
	}
	
	private static void handlePushStateResult(Callback callback, ApiResponse response) {
		if(response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {
				JSONObject resultJson = new JSONObject((String) response.getBody());
				String state = resultJson.getString("result");
				// Same mapping as isPushStateOn: only "N" gives false. Here, though, a failed
				// request, empty body or missing result also gives false.
				Boolean stateYN = "ERROR".equals(state) || "Y".equals(state)? true : "N".equals(state)? false : true;
				callback.onResult(stateYN);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onResult(false);
			}
		} else {
			callback.onResult(false);
		}
	}
	
	// PushState 조회
	public void loadPushState(String userId, String companyId, Callback<Boolean> callback) {
		// Callback form of isPushStateOn, using requestDevicePushState; a failure while building
		// the body reports false.
		String requestParam;
		try {
			requestParam = AppInfo.buildUserInfo(userId, companyId).toString();
			ApiRequestClient apiClient = new ApiRequestClient();
			apiClient.requestDevicePushState(requestParam, response -> handlePushStateResult(callback, response));
		} catch (Exception e) {
			AppLog.logWebApiError(e, tag, "getDevice PushState");
			callback.onResult(false);
		}
	}
	
	/**
	 * Shared by both logins: reads result when present, as handleTokenLogin does, otherwise
	 * authvalue, as authLogin does. It then sets the emoticon service id on success and the talk
	 * server in all cases; errors are only logged.
	 */
	public void updateLoginInfo(JSONObject resultJson) {
		try {
			String loginResult = resultJson.getString(resultJson.has("result") ? "result" : "authvalue");
			Logger.debug("LOGIN [" + loginResult + "]: " + resultJson);

			// Only a result of "1" touches the emoticon service id. The id arrives encoded and is
			// stored after StringCodec.decode, and an absent or empty id leaves the previous one.
			if(loginResult.equals("1")) {
				String serviceId = resultJson.has("emoticserviceid")? resultJson.getString("emoticserviceid") : "";
				if(!serviceId.isEmpty())
					EmoticonManager.setServiceId(StringCodec.decode(serviceId));

				Logger.debug("SERVICE ID : " + EmoticonManager.getServiceId());
			}

			//토픽서버 연동 처리
			String topicDomain = resultJson.has("talkdomain")? resultJson.getString("talkdomain") : "";
			String topicPort = resultJson.has("talkport")? resultJson.getString("talkport") : "";

			// Runs whatever the login result, and a missing talkdomain or talkport is passed as an
			// empty string. If neither result nor authvalue exists, getString throws first and
			// this step is skipped.
			serverConfig.setTalkServer(topicDomain, topicPort);
		} catch (Exception e) {
			Logger.debug("UpdateLoginInfo Error -> " + e);
		}

	}
	
	/**
	 * Registers or updates this device. The token argument goes to devsubtype and pToken to
	 * ptoken, with devtype fixed to Android and isupdate set to Y or N. The callback may be null;
	 * when given, it gets the server's integer result, or 400 on any failure.
	 */
	public void setDeviceInfo(String userId, String deviceId, String token, String pToken, String companyId, Boolean pUpdate, ValueCallback callback) {
		if(!ChatCommonHelper.isNetworkConnected(context)){
			Dialogs.showNoNetworkDialog(context);			
			// Offline, 400 is reported if there is a callback; otherwise nothing further happens.
			if(callback != null) {
				callback.onProgress(400);
			} else {
				return;
			}
		} else {
			try {
				String myIP = ChatCommonHelper.getLocalIpv4Address();
	            JSONObject jsonObj = AppInfo.buildUserInfo(userId, companyId);
	            jsonObj.put("devid", deviceId);
	            jsonObj.put("devtype", "Android");
	            jsonObj.put("devsubtype", token);
	            jsonObj.put("ptoken", pToken);
	            jsonObj.put("ipaddr", myIP);
	            // A null pUpdate fails on unboxing, and the catch turns that into 400.
	            jsonObj.put("isupdate", (pUpdate)? "Y" : "N");
	            
	            String paramsRequest = jsonObj.toString();
	            
	            ApiRequestClient apiClient = new ApiRequestClient();
	            apiClient.requestSetDeviceInfo(paramsRequest, response -> handleSetDeviceResult(callback, response));
	        } catch(Exception e) {
	        	AppLog.logWebApiError(e, tag, "set Device Info");
	        	if(callback != null)
	        		callback.onProgress(400);
	        }
		} 		
	}
	
	/**
	 * The body is logged before the null check, so the reply is logged even without a callback.
	 * The server's integer result is passed through as is, and 400 stands for every local failure.
	 */
	private static void handleSetDeviceResult(ValueCallback callback, ApiResponse response) {
		Logger.debug("SET DEVICEINFO -> " + (String) response.getBody());
		if (callback == null)
			return;
		
		if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {
				JSONObject jsonObject = new JSONObject((String) response.getBody());
				int resCode = jsonObject.getInt("result");
				callback.onProgress(resCode);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onProgress(400);
			}
		} else {
			callback.onProgress(400);
		}	
	}
	
	/**
	 * The callback is used without a null guard, so it must be non-null. It receives only 200 or
	 * 400.
	 */
	public void deleteDeviceInfo(String userId, String companyId, ValueCallback callback) {
		if(!ChatCommonHelper.isNetworkConnected(context)){
			Dialogs.showNoNetworkDialog(context);			
			callback.onProgress(400);
		} else {
			try {
	            JSONObject jsonObj = AppInfo.buildUserInfo(userId, companyId);
	            String requestParam = jsonObj.toString();
	            
	            ApiRequestClient apiClient = new ApiRequestClient();
	            apiClient.requestDeleteDeviceInfo(requestParam, response -> handleDeleteDeviceResult(callback, response));
	        } catch(Exception e) {
	        	AppLog.logWebApiError(e, tag, "setDeleteDeviceInfo");
	        	callback.onProgress(400);
	        }
		}		
	}
	
	private static void handleDeleteDeviceResult(ValueCallback callback, ApiResponse response) {
		Logger.debug("DELETE DEVICEINFO -> " + (String) response.getBody());
		if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {
				JSONObject jsonObject = new JSONObject((String) response.getBody());
				String resultStr = jsonObject.getString("result");
				// Only a result string of "OK" maps to 200; any other value, including a numeric
				// one, maps to 400.
				int result = "OK".equals(resultStr)? 200 : 400;
				callback.onProgress(result);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onProgress(400);
			}
		} else {
			callback.onProgress(400);
		}	
	}
	
	/**
	 * Sends pushstate Y or N and reports the outcome through callback.onResult as a Boolean. A
	 * null pState fails on unboxing and reports false.
	 */
	public void setDevicePushState(String userId, final Boolean pState, String compId, ValueCallback callback) {
		try {
			JSONObject jsonObj = AppInfo.buildUserInfo(userId, compId);
			jsonObj.put("pushstate", (pState)? "Y" : "N");
			String requestParams = jsonObj.toString();
			
			ApiRequestClient apiClient = new ApiRequestClient();
			apiClient.requestSetDevicePushState(requestParams, response -> handleSetPushStateResult(callback, response));
		} catch (Exception e) {
			AppLog.logWebApiError(e, tag, "setDevice PushState");
			callback.onResult(false);
		}
	}
	
	private static void handleSetPushStateResult(ValueCallback callback, ApiResponse response) {
		if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try {
				JSONObject objResult = new JSONObject((String) response.getBody());
				String resultStr = objResult.getString("result");
				// True only for a result of exactly "OK".
				callback.onResult("OK".equals(resultStr)? true : false);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onResult(false);
			}
		} else {
			callback.onResult(false);
		}	
	}
	
	/**
	 * Shows the no-network dialog as a side effect when offline; authLogin checks this before its
	 * direct request.
	 */
	private boolean checkNetwork() {
		if(!ChatCommonHelper.isNetworkConnected(context)) {
			Dialogs.showNoNetworkDialog(this.context);
			return false;
		}

		return true;
	}
	
	/**
	 * Sends one high-priority data message to the token through FcmApiClient and reports whether
	 * the service accepted it. On any exception while building or sending, only a log line is
	 * written and the callback is never called.
	 */
	public void verifyFcmToken(String token, Callback<String> callback) {
		try {
			// The token is inserted into the JSON text directly, so a token containing a double
			// quote makes the parse below throw.
			String message = "{ \"to\" : \"" + token + "\", \"priority\" : \"high\", \"data\" : { \"title\" : \"FG Title\"} }";

			JSONObject jsonObject = new JSONObject(message);
			message = jsonObject.toString();

			FcmApiClient apiClient = new FcmApiClient();
			Logger.debug("Verify Token -> " + message); 
			apiClient.sendPush(message, response -> handleFcmVerifyResult(callback, response));
		} catch (Exception e) {
			Logger.debug("FCM VerifyToken error : " + e.toString());
		}
	}
	
	/**
	 * Looks only at the first entry of results: an error key there gives "ERROR", otherwise "OK".
	 * An empty or missing array throws and also gives "ERROR".
	 */
	private static void handleFcmVerifyResult(Callback callback, ApiResponse response) {
		if(response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
			try{
				Logger.debug("FCM VERIFY TOKEN -> " + (String) response.getBody());
				JSONObject jsonObject = new JSONObject((String) response.getBody());
				JSONObject jsonObj = jsonObject.getJSONArray("results").getJSONObject(0);
				if(jsonObj.has("error")) {
					String errorMsg = jsonObj.getString("error");
					Logger.debug("FCM VERIFY TOKEN -> errorMsg : " + errorMsg);
					callback.onResult("ERROR");
				} else {
					Logger.debug("FCM VERIFY TOKEN -> successs " );
					callback.onResult("OK");
				}
			} catch(Exception e){
				e.printStackTrace();
				callback.onResult("ERROR");
			}
		} else {
			callback.onResult("ERROR");
		}
	}
	
	/**
	 * True only when current is strictly lower than compare, comparing major, then minor, then
	 * patch as integers. For example, 1.2.3 against 1.3.0 gives true, 2.0.0 against 1.9.9 gives
	 * false, and equal versions give false. Both strings need at least three dot-separated numeric
	 * parts, and parts after the third are ignored. Parse and index errors are rethrown to the
	 * caller.
	 */
	public boolean isVersionOlder(String current, String compare) {
		boolean returnValue = false;
		try {
			String[] currentParts = current.split("\\.");
			String[] compareParts = compare.split("\\.");

			if(Integer.parseInt(currentParts[0]) < Integer.parseInt(compareParts[0])) { // Major version
				returnValue = true;
			} else if(Integer.parseInt(currentParts[0]) == Integer.parseInt(compareParts[0])) {
				if(Integer.parseInt(currentParts[1]) < Integer.parseInt(compareParts[1])) { // Minor version
					returnValue = true;
				} else if(Integer.parseInt(currentParts[1]) == Integer.parseInt(compareParts[1])) {
					if(Integer.parseInt(currentParts[2]) < Integer.parseInt(compareParts[2])) { // Patch version
						returnValue = true;
					}
				}
			}
		} catch(Exception e) {
			throw e;
		}

		return returnValue;
	}
	
	// 다국어 사용 여부 확인
	public boolean isMultiLangUsed(String userId, String companyId) {
		// Waits for checkMultiLangUsed's return value. Only a result of OK, in any letter case,
		// gives true; NO, ERROR, any other value, an unparseable reply or an exception all give
		// false.
		boolean result = false;
		try{
			JSONObject jsonObject = AppInfo.buildUserInfo(userId, companyId);
			String requestParams = jsonObject.toString();
            
			ApiRequestClient apiNetClient = new ApiRequestClient();
			
			String chkResult = (String) apiNetClient.checkMultiLangUsed(requestParams);
			JSONObject jsonObj = new JSONObject(chkResult);
			String chkKey = jsonObj.getString("result");
			if(chkKey.equalsIgnoreCase("OK"))
				result = true;
			else if(chkKey.equalsIgnoreCase("NO"))
				result = false;
			else if(chkKey.equalsIgnoreCase("ERROR"))
				result = false;
		}catch(Exception e){
			AppLog.logWebApiError(e, tag, "getChk Multi LangUsed");
		}
		
		return result;
	}
}
