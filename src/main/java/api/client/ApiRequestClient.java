/*
 * Sends requests to the remote TalkApi endpoints, each with a header map from the inherited
 * getHeader and one string payload named which. Asynchronous request* methods go through
 * executeRequest, which gets a TalkApi proxy from getApiService, maps an ApiRequestType to the
 * matching TalkApi method in dispatchRequest, and passes the resulting Call and the callback to
 * the inherited enqueue. Synchronous methods such as getRoomMemberSeq and doLogin build the proxy
 * directly, make one call through the inherited execute and return its result cast to the caller's
 * type. The class declares no fields, and each request builds a fresh proxy through createService.
 */
package api.client;

import java.util.HashMap;

import app.chat.common.ChatCommonHelper;
import app.remoteapi.ApiService;
import app.remoteapi.ApiClientBase;
import app.remoteapi.RetrofitManager;
import app.remoteapi.TalkApi;
import network.ApiResponse;
import retrofit2.Call;
import util.Callback;

public class ApiRequestClient extends ApiClientBase {

    /**
     * Builds the TalkApi proxy for the asynchronous path. Any exception from createService becomes
     * an error ApiResponse sent to the callback, and the method returns null, so executeRequest
     * stops without throwing. With a null callback the failure is silent.
     */
    private <T> TalkApi getApiService(final Callback<ApiResponse<T, String>> callback) {
        try {
            return (TalkApi) createService();
        } catch (Exception dbex) {
            if (callback != null) {
                callback.onResult(ApiResponse.error("API Server's IP and Port does not exists."));
            }
            // A null return tells executeRequest that the callback already has its error, so
            // neither dispatch nor enqueue runs.
            return null;
        }
    }

    /**
     * Runs one asynchronous request in three steps: get the proxy, build the Call, enqueue it. For
     * example, requestSetRoomTitle(payload, cb) ends with service.setRoomTitle(header, payload)
     * enqueued with cb. The result, or the error from a failed proxy, reaches the caller only
     * through the callback.
     */
    private <T> void executeRequest(ApiRequestType requestType, String which, final Callback<ApiResponse<T, String>> callback) {
        TalkApi service = getApiService(callback);
        if (service != null) {
            // The raw Call lets dispatchRequest's Call<String> go to enqueue with a callback typed
            // by T. If the request type has no case, the RuntimeException from dispatchRequest is
            // thrown here, before enqueue, and reaches the caller of the request* method instead
            // of the callback.
            Call call = dispatchRequest(requestType, service, which);
            enqueue(call, callback);
        }
    }

    /**
     * Maps each handled ApiRequestType to the TalkApi method of the same meaning. A few spellings
     * differ, for example getRoomMessageBySEQ maps to getRoomMessageBySeq and chkMultiLangUsed
     * maps to checkMultiLangUsed. The header is read once and passed unchanged, together with
     * which, to whichever method is chosen.
     */
    private Call<String> dispatchRequest(ApiRequestType requestType, TalkApi service, String which) {
        HashMap header = getHeader();
        switch (requestType) {
            case uIdToLid:
                return service.uidToLid(header, which);
            case login:
                return service.login(header, which);
            case tokenLogin:
                return service.tokenLogin(header, which);
            case setDeviceInfo:
                return service.setDeviceInfo(header, which);
            case deleteDeviceInfo:
                return service.deleteDeviceInfo(header, which);
            case getDevicePushState:
                return service.getDevicePushState(header, which);
            case setDevicePushState:
                return service.setDevicePushState(header, which);
            case chkMultiLangUsed:
                return service.checkMultiLangUsed(header, which);
            case getVersion:
                return service.getVersion(header, which);
            case passwordChangeCheck:
                return service.passwordChangeCheck(header, which);
            case chkRegistDevice:
                return service.checkRegistDevice(header, which);
            case getDetailUserInfo:
                return service.getDetailUserInfo(header, which);
            case getDeptUserStatus:
                return service.getDeptUserStatus(header, which);
            case getAllDeptInfo:
                return service.getAllDeptInfo(header, which);
            case getAllUserInfo:
                return service.getAllUserInfo(header, which);
            case getDeptUserInfo:
                return service.getDeptUserInfo(header, which);
            case setProfileMessage:
                return service.setProfileMessage(header, which);
            case getDeleteOrganInfo:
                return service.getDeleteOrganInfo(header, which);
            case getAllAddJobInfo:
                return service.getAllAddJobInfo(header, which);
            case getGroupList:
                return service.getGroupList(header, which);
            case getGroupMemberList:
                return service.getGroupMemberList(header, which);
            case createGroup:
                return service.createGroup(header, which);
            case deleteGroup:
                return service.deleteGroup(header, which);
            case updateGroupTitle:
                return service.updateGroupTitle(header, which);
            case updateGroup:
                return service.updateGroup(header, which);
            case getRoomList:
                return service.getRoomList(header, which);
            case getRoomMessageById:
                return service.getRoomMessageById(header, which);
            case getRoomMessageBySEQ:
                return service.getRoomMessageBySeq(header, which);
            case getRoomMessageALLBySEQ:
                return service.getRoomMessageAllBySeq(header, which);
            case getUserUnReadCountAll:
                return service.getUserUnreadCountAll(header, which);
            case getRoomMemberAll:
                return service.getRoomMemberAll(header, which);
            case setRoomTitle:
                return service.setRoomTitle(header, which);
            case getRoomMemberSEQ:
                return service.getRoomMemberSeq(header, which);
            case getRoomMemberStatus:
                return service.getRoomMemberStatus(header, which);
            case getEmoticBoxAuthToken:
                return service.getEmoticBoxAuthToken(header, which);
            case setRoomPinTypeAll:
                return service.setRoomPinTypeAll(header, which);
            case setRoomPinType:
                return service.setRoomPinType(header, which);
            // Only CheckRegistZoom, ZoomInviteRoom and verifyFCMToken reach this branch, because
            // every other ApiRequestType constant has a case above. A constant added to the enum
            // needs its own case here before it can be dispatched.
            default:
                throw new RuntimeException("No Such request type.");
        }
    }

    /**
     * Each request* wrapper fixes one ApiRequestType and forwards which and the callback to
     * executeRequest, so both type parameters of the ApiResponse are String. The method returns at
     * once, and any outcome arrives later through the callback.
     */
    public void requestUIdToLid(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.uIdToLid, which, callback);
    }
    public void requestTokenLogin(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.tokenLogin, which, callback);
    }
    public void requestSetDeviceInfo(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.setDeviceInfo, which, callback);
    }
    public void requestDeleteDeviceInfo(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.deleteDeviceInfo, which, callback);
    }
    public void requestDevicePushState(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.getDevicePushState, which, callback);
    }
    public void requestSetDevicePushState(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.setDevicePushState, which, callback);
    }
    public void requestVersion(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.getVersion, which, callback);
    }
    public void requestChkRegistDevice(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.chkRegistDevice, which, callback);
    }

    public void requestDetailUserInfo(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.getDetailUserInfo, which, callback);
    }

    public void requestSetProfileMessage(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.setProfileMessage, which, callback);
    }

    public void requestCreateGroup(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.createGroup, which, callback);
    }
    public void requestDeleteGroup(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.deleteGroup, which, callback);
    }
    public void requestUpdateGroup(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.updateGroup, which, callback);
    }
    public void requestRoomMessageById(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.getRoomMessageById, which, callback);
    }
    public void requestRoomMessageBySeq(String which, Callback<ApiResponse<String, String>> callback){
        // Uses the SEQ-spelled constant, which dispatchRequest maps to
        // TalkApi.getRoomMessageBySeq.
        executeRequest(ApiRequestType.getRoomMessageBySEQ, which, callback);
    }
    public void requestSetRoomTitle(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.setRoomTitle, which, callback);
    }
    public void requestEmoticBoxAuthToken(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.getEmoticBoxAuthToken, which, callback);
    }
    public void requestSetRoomPinType(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.setRoomPinType, which, callback);
    }
    public void requestSetRoomPinTypeAll(String which, Callback<ApiResponse<String, String>> callback){
        executeRequest(ApiRequestType.setRoomPinTypeAll, which, callback);
    }

    /**
     * Synchronous counterpart to the request* methods: the Call is run through the inherited
     * execute, and its result is returned as whatever T the caller assigns. The cast is unchecked,
     * so a type mismatch only shows up where the caller uses the value. Unlike getApiService, this
     * path does not catch exceptions from createService, and they reach the caller.
     */
    public <T> T getRoomMemberSeq(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getRoomMemberSeq(getHeader(), which);
            return execute(call);
        }
        // Returned when createService yields null, without any error value or callback.
        return null;
    }
    public <T> T getRoomMessageBySeq(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getRoomMessageBySeq(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    public <T> T getUserUnReadCountAll(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getUserUnreadCountAll(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    public <T> T getRoomMemberStatus(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getRoomMemberStatus(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    /**
     * Follows the same synchronous pattern with TalkApi.login. No request* wrapper dispatches the
     * login type, so in this class login is sent only from here.
     */
    public <T> T doLogin(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.login(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    public <T> T checkMultiLangUsed(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.checkMultiLangUsed(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    public <T> T getAllAddJobInfo(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getAllAddJobInfo(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    public <T> T getAllDeptInfo(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getAllDeptInfo(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    public <T> T getAllUserInfo(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getAllUserInfo(getHeader(), which);
            return execute(call);
        }
        return null;
    }

    /**
     * Overrides the base factory. Every call creates a new TalkApi proxy from whatever
     * RetrofitManager.getRetrofit() returns at that moment. The declared return type is
     * ApiService, so every caller in this class casts the result to TalkApi.
     */
    public ApiService createService() {
        return RetrofitManager.getRetrofit().create(TalkApi.class);
    }

    public <T> T getDeleteOrganInfo(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getDeleteOrganInfo(getHeader(), which);
            return execute(call);
        }
        return null;
    }
    public <T> T getDeptUserStatus(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getDeptUserStatus(getHeader(), which);
            return execute(call);
        }
        return null;
    }
    public <T> T getDetailUserInfo(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getDetailUserInfo(getHeader(), which);
            return execute(call);
        }
        return null;
    }
    public <T> T getDevicePushState(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getDevicePushState(getHeader(), which);
            return execute(call);
        }
        return null;
    }
    public <T> T getRoomMessageById(String which) {

        // The checkpoint is recorded before createService, so it marks the start of the whole
        // request, proxy creation included.
        ChatCommonHelper.recordTimeCheckpoint("REQUEST GET ROOMMESSAGEBYID");
        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getRoomMessageById(getHeader(), which);
            return execute(call);
        }
        return null;
    }
    public <T> T getRoomMemberAll(String which) {
        ChatCommonHelper.recordTimeCheckpoint("REQUEST GET ROOMMEMBERALL");
        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getRoomMemberAll(getHeader(), which);
            return execute(call);
        }
        return null;
    }
    public <T> T getGroupList(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getGroupList(getHeader(), which);    //새로 그룹리스트 가져오기
            return execute(call);
        }
        return null;
    }
    public <T> T getGroupMemberList(String which) {

        TalkApi service = (TalkApi) createService();
        if (service != null) {
            Call call = service.getGroupMemberList(getHeader(), which);    //새로 그룹멤버리스트 가져오기
            return execute(call);
        }
        return null;
    }
}
