/*
 * Fetches chat rooms, members and messages from the remote API and stores them in the local
 * ChatDatabase and in RoomManager's in-memory RoomInfo map. Each public method builds a JSON
 * request, mostly passing ids through StringCodec.encode, and calls ApiRequestClient either
 * synchronously or with a response lambda. The body then goes to private parse and save helpers,
 * and the deliver helpers turn an ApiResponse into a callback value, with null, false, "ERROR" or
 * 400 meaning failure. Message rows go into TBL_MSG_MASTER with INSERT OR REPLACE inside a
 * transaction that dbHelper.finishTransaction closes. getRoomList rebuilds the whole room list,
 * replaces TBL_ROOM_MASTER and installs the result in RoomManager.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiRequestClient;

import app.chat.FavoriteRoomManager;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;

import app.chat2.DetailUserInfo;
import app.chat2.EmoticonManager;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;

import app.db.ChatDatabase;

import app.remoteapi.ApiConfig;

import app.security.AppInfo;
import app.security.Logger;

import network.ApiResponse;
import app.net.AuthSession;

import app.util.StringCodec;

import app.util.StringUtils;

import util.Callback;

/**
 * Extends ApiBase, whose static deviceToken, encryptedUserId and encryptedCompanyId are rewritten
 * by the constructor, so every instance shares the values set by the most recently constructed
 * one.
 */
public class RoomDataSource extends ApiBase {
    private String apiPath = "api";
    /**
     * Set once in the constructor. Every local read and write of rooms, users and messages goes
     * through it, including opening and finishing transactions.
     */
    private ChatDatabase dbHelper;
    /**
     * Tag passed to AppLog.logWebApiError by the request methods below.
     */
    private String logTag = "ezWebAPI_Room";
    private String roomType = "Room";


    /**
     * The callback fires only when the response succeeded, the body is non-empty and it parses as
     * JSON. It receives the "result" value, or "" when that key is absent. On a parse error the
     * callback is never called and the error is only logged. The ROOM_LIST_FIX_SYNC preference is
     * logged on every path, including failures.
     */
    private void notifyPinTypeResult(EmoticonManager.Callback callback, ApiResponse response) {
        Logger.debug("setRoomPinType : " + (String) response.getBody());
        if (response.isSuccess() && !StringUtils.isEmpty((String) response.getBody())) {
            try {
                JSONObject jsonObjectResult = new JSONObject((String) response.getBody());
                callback.onResult(jsonObjectResult.has("result") ? jsonObjectResult.getString("result") : "");
            } catch (JSONException e) {
                Logger.debug("setRoomPinType JSONException error : " + e.toString());
            } catch (Exception e2) {
                Logger.debug("setRoomPinType Exception error : " + e2.toString());
            }
        }
        Logger.debug("IS ROOM FIX SYNC RESPONSE : " + ChatCommonHelper.getPref(context, "ROOM_LIST_FIX_SYNC", false));
    }


    /**
     * Starts from AppInfo.buildUserInfo(scope, filter) and asks for every room. regdate is added
     * only when a date is known and forceSync is false. For example, forceSync=true with any
     * regDate gives params without a regdate key, and so does regDate=null.
     */
    private String buildRoomListParams(String scope, String filter, boolean forceSync, String regDate) throws JSONException {
        JSONObject paramsJson = AppInfo.buildUserInfo(scope, filter);
        paramsJson.put("roomid", "ALL");
        paramsJson.put("type", "Y");
        if (!(regDate == null || forceSync)) {
            paramsJson.put("regdate", regDate);
        }
        return paramsJson.toString();
    }

    /**
     * Turns each array row into a map whose RoomID and CompID come from the arguments, not from
     * the row. A missing key makes getString throw a JSONException, which abandons the whole list
     * and reaches the caller. An empty array gives an empty list.
     */
    private ArrayList<HashMap<String, String>> parseRoomMembers(String payload, String roomId, String compId) throws JSONException {
        ArrayList<HashMap<String, String>> members = new ArrayList<>();
        JSONArray array = new JSONArray(payload);
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            HashMap<String, String> member = new HashMap<>();
            member.put("RoomID", roomId);
            member.put("UserID", row.getString("memberid"));
            member.put("MSeq", row.getString("mseq"));
            member.put("DelFlag", row.getString("delflag"));
            member.put("CompID", compId);
            members.add(member);
        }
        return members;
    }

    /**
     * Builds row maps for callers without touching the database. Content is decoded only when
     * non-empty. Thumbnail sizes are added only when a thumbnail path exists, and MsgStatus only
     * when the row has DelMsg. Any exception, including a non-numeric mseq, returns null and drops
     * every row parsed before it.
     */
    private ArrayList<HashMap<String, String>> parseRoomMessages(String payload, String compId) {
        ArrayList<HashMap<String, String>> messages = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(payload);
            int i2 = 0;
            while (i2 < array.length()) {
                JSONObject row = array.getJSONObject(i2);
                String content = row.getString("message");
                String userId = row.getString("userid");
                String msgSeq = row.getString("mseq");
                String roomId = row.getString("roomid");
                if (!TextUtils.isEmpty(content)) {
                    content = StringCodec.decode(content);
                }
                HashMap<String, String> message = new HashMap<>();
                message.put("UserID", userId);
                message.put("Content", content);
                message.put("MsgSeq", msgSeq);
                message.put("MsgTime", row.getString("regdate"));
                message.put("MsgType", row.getString("type"));
                message.put("FilePath", row.getString("filepath"));
                String thumbPath = row.getString("thumnailpath");
                message.put("FileThumnail", thumbPath);
                if (!TextUtils.isEmpty(thumbPath)) {
                    message.put("FileThumnailHeight", row.getString("height"));
                    message.put("FileThumnailWidth", row.getString("width"));
                }
                message.put("RoomID", roomId);
                message.put("FileSize", row.getString("size"));
                message.put("FileLimitDate", row.getString("filelimit"));
                message.put("CompID", compId);
                if (row.has("DelMsg")) {
                    String delFlag = row.getString("DelMsg");
                    String msgStatus = "1";
                    // Only "Y" marks the message as status "3". Any other DelMsg value gives "1".
                    if (delFlag != null && "Y".equals(delFlag)) {
                        msgStatus = "3";
                    }
                    message.put("MsgStatus", msgStatus);
                }
                // Keeps the in-memory room pointing at its highest sequence. For example, with
                // roomMaxMseq 10 and rows with mseq 12 then 11, the first row sets 12 and its
                // sender and text, and the second row is skipped, so row order does not matter.
                RoomInfo room = RoomManager.getInstance().getRoom(roomId);
                if (room != null && room.roomMaxMseq < Long.parseLong(msgSeq)) {
                    room.roomMaxMseq = Long.parseLong(msgSeq);
                    room.lastMsgUserId = userId;
                    room.lastMsg = content;
                }
                messages.add(message);
                i2++;
            }
            return messages;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 200 on success and 400 on any exception; these values are handed directly to
     * ValueCallback.onProgress. A transaction is opened only for a non-empty array, so for an
     * empty array db stays null and finishTransaction receives null. An exception in the middle of
     * the loop skips setTransactionSuccessful for the whole batch.
     */
    private int saveRoomMessages(String payload, String compId, HashSet<String> deletedMsgKeys) {
        int status;
        SQLiteDatabase db = null;
        try {
            JSONArray array = new JSONArray(payload);
            ChatCommonHelper.recordTimeCheckpoint("RESPONSE GET ROOMMESSAGEBYID : " + array.length());
            StringBuffer sb = new StringBuffer();
            if (array.length() > 0) {
                db = this.dbHelper.getDatabase();
                db.beginTransaction();
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                String content = row.getString("message");
                if (!StringUtils.isEmpty(content)) {
                    content = StringCodec.decode(content);
                }
                TalkMessage messageObj = new TalkMessage();
                messageObj.userId = row.getString("userid");
                messageObj.msg = content;
                messageObj.msgSeq = Long.parseLong(row.getString("mseq"));
                messageObj.regDate = row.getString("regdate");
                messageObj.type = row.getString("type");
                messageObj.fileUrl = row.getString("filepath");
                messageObj.thumbnailUrl = row.getString("thumnailpath");
                if (!messageObj.thumbnailUrl.equals("")) {
                    messageObj.thumbnailCx = Integer.parseInt(row.getString("width"));
                    messageObj.thumbnailCy = Integer.parseInt(row.getString("height"));
                }
                messageObj.roomId = row.getString("roomid");
                messageObj.fileSize = Long.parseLong(row.getString("size"));
                messageObj.fileLimitDate = row.getString("filelimit");
                messageObj.compId = compId;
                // With DelMsg "Y" the status is 3 and with "N" it is 1. Any other value, or a row
                // with no DelMsg key, leaves msgStatus as TalkMessage initialises it.
                if (row.has("DelMsg")) {
                    String delMsg = row.getString("DelMsg");
                    if (delMsg != null) {
                        if ("Y".equals(delMsg)) {
                            messageObj.msgStatus = Integer.valueOf("3");
                        } else if ("N".equals(delMsg)) {
                            messageObj.msgStatus = Integer.valueOf("1");
                        }
                    } else {
                        messageObj.msgStatus = Integer.valueOf("1");
                    }
                }
                // Only roomMaxMseq is raised here, and only when the row's sequence is higher.
                // Unlike parseRoomMessages, lastMsg and lastMsgUserId stay unchanged.
                RoomInfo roomInfo = RoomManager.getInstance().getRoom(messageObj.roomId);
                if (roomInfo != null && roomInfo.roomMaxMseq < messageObj.msgSeq) {
                    roomInfo.roomMaxMseq = messageObj.msgSeq;
                }
                sb.setLength(0);
                // The key format matches queryDeletedMessageKeys. For example, room "R1" with
                // sequence 42 becomes "R1,42". Removing a key after it matches means each key
                // skips at most one row.
                if (deletedMsgKeys != null) {
                    String key = messageObj.roomId + "," + messageObj.msgSeq;
                    boolean bDeletedMsg = deletedMsgKeys.contains(key);
                    if (bDeletedMsg) {
                        // messages deleted locally are not written back
                        deletedMsgKeys.remove(key);
                        continue;
                    }
                }
                sb.append("INSERT OR REPLACE INTO");
                sb.append(" TBL_MSG_MASTER");
                sb.append(" (RoomID, MsgSeq, Content, UserID, MsgTime, MsgType, FilePath, FileSize, FileThumnail, FileThumnailWidth, FileThumnailHeight, FileLimitDate, CompID, MsgStatus)");
                sb.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ");
                // The CompID column is bound from UserSession.compId; the compId argument stored
                // in messageObj.compId is not read by this statement.
                db.execSQL(sb.toString(), new Object[]{messageObj.roomId, Long.toString(messageObj.msgSeq), messageObj.msg, messageObj.userId, messageObj.regDate, messageObj.type, messageObj.fileUrl, Long.toString(messageObj.fileSize), messageObj.thumbnailUrl, Integer.toString(messageObj.thumbnailCx), Integer.toString(messageObj.thumbnailCy), messageObj.fileLimitDate, UserSession.compId, Integer.valueOf(messageObj.msgStatus)});
            }
            if (array.length() > 0) {
                db.setTransactionSuccessful();
            }
            // Records in milliseconds when the last batch was saved. It is reached only when no
            // exception occurred, including for an empty array.
            ChatCommonHelper.putPref(context, "asyk_message_time", String.valueOf(System.currentTimeMillis()));
            status = 200;
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
        }
        this.dbHelper.finishTransaction(db);
        return status;
    }


    /**
     * Like parseRoomMessages, but RoomID comes from the argument and content is always decoded,
     * even when empty. RoomManager is not updated. DelMsg "Y" gives status "3" and "N" gives "1";
     * any other value adds no MsgStatus. Any exception returns null.
     */
    private ArrayList<HashMap<String, String>> parseRoomMessageList(String payload, String roomId, String compId) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            JSONArray jSONArray = new JSONArray(payload);
            for (int i = 0; i < jSONArray.length(); i++) {
                HashMap<String, String> hashMap = new HashMap<>();
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                hashMap.put("UserID", jSONObject.getString("userid"));
                hashMap.put("RoomID", roomId);
                hashMap.put("Content", StringCodec.decode(jSONObject.getString("message")));
                hashMap.put("MsgSeq", jSONObject.getString("mseq"));
                hashMap.put("MsgTime", jSONObject.getString("regdate"));
                hashMap.put("FilePath", jSONObject.getString("filepath"));
                String string = jSONObject.getString("thumnailpath");
                hashMap.put("FileThumnail", string);
                if (!TextUtils.isEmpty(string)) {
                    hashMap.put("FileThumnailHeight", jSONObject.getString("height"));
                    hashMap.put("FileThumnailWidth", jSONObject.getString("width"));
                }
                hashMap.put("FileLimitDate", jSONObject.getString("filelimit"));
                hashMap.put("FileSize", jSONObject.getString("size"));
                hashMap.put("MsgType", jSONObject.getString("type"));
                hashMap.put("CompID", compId);
                if (jSONObject.has("DelMsg")) {
                    String string2 = jSONObject.getString("DelMsg");
                    if (string2 != null) {
                        if ("Y".equals(string2)) {
                            hashMap.put("MsgStatus", "3");
                        } else if ("N".equals(string2)) {
                            hashMap.put("MsgStatus", "1");
                        }
                    } else {
                        hashMap.put("MsgStatus", "1");
                    }
                }
                list.add(hashMap);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores one room's messages under the roomId argument and UserSession.compId. Unlike
     * saveRoomMessages, it opens the transaction even for an empty array and marks it successful.
     * It returns false on any exception, for example a missing key or a non-numeric size.
     */
    private boolean saveRoomMessagesBySeq(String payload, String roomId) {
        boolean result = true;
        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getDatabase();
            JSONArray array = new JSONArray(payload);
            StringBuffer sb = new StringBuffer();
            db.beginTransaction();
            Logger.debug("returnJsonString : " + array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                TalkMessage messageObj = new TalkMessage();
                messageObj.msgSeq = Long.parseLong(row.getString("mseq"));
                messageObj.userId = row.getString("userid");
                String content = row.getString("message");
                if (!(content == null || content.isEmpty())) {
                    content = StringCodec.decode(content);
                }
                messageObj.msg = content;
                messageObj.regDate = row.getString("regdate");
                messageObj.fileUrl = row.getString("filepath");
                messageObj.thumbnailUrl = row.getString("thumnailpath");
                if (!messageObj.thumbnailUrl.equals("")) {
                    messageObj.thumbnailCx = Integer.parseInt(row.getString("width"));
                    messageObj.thumbnailCy = Integer.parseInt(row.getString("height"));
                }
                messageObj.fileSize = Long.parseLong(row.getString("size"));
                messageObj.type = row.getString("type");
                messageObj.fileLimitDate = row.getString("filelimit");
                messageObj.roomId = roomId;
                messageObj.compId = UserSession.compId;
                // the last row becomes the room's latest message
                if (array.length() - 1 == i) {
                    // roomMaxMseq is set directly from this row's sequence without comparing it to
                    // the current value. lastMsg decodes the raw message field again, even when it
                    // is empty.
                    RoomInfo roomInfo = RoomManager.getInstance().getRoom(roomId);
                    if (roomInfo != null) {
                        roomInfo.roomMaxMseq = messageObj.msgSeq;
                        roomInfo.lastMsgUserId = messageObj.userId;
                        roomInfo.lastMsg = StringCodec.decode(row.getString("message"));
                    }
                }
                if (row.has("DelMsg")) {
                    String delMsg = row.getString("DelMsg");
                    if (delMsg != null) {
                        if ("Y".equals(delMsg)) {
                            messageObj.msgStatus = Integer.valueOf("3");
                        } else if ("N".equals(delMsg)) {
                            messageObj.msgStatus = Integer.valueOf("1");
                        }
                    } else {
                        messageObj.msgStatus = Integer.valueOf("1");
                    }
                }
                sb.setLength(0);
                sb.append("INSERT OR REPLACE INTO");
                sb.append(" TBL_MSG_MASTER");
                sb.append(" (RoomID, MsgSeq, Content, UserID, MsgTime, MsgType, FilePath, FileSize, FileThumnail, FileThumnailWidth, FileThumnailHeight, FileLimitDate, CompID, MsgStatus)");
                sb.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ");
                db.execSQL(sb.toString(), new Object[]{messageObj.roomId, Long.toString(messageObj.msgSeq), messageObj.msg, messageObj.userId, messageObj.regDate, messageObj.type, messageObj.fileUrl, Long.toString(messageObj.fileSize), messageObj.thumbnailUrl, Integer.toString(messageObj.thumbnailCx), Integer.toString(messageObj.thumbnailCy), messageObj.fileLimitDate, UserSession.compId, Integer.valueOf(messageObj.msgStatus)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        this.dbHelper.finishTransaction(db);
        return result;
    }

    /**
     * Collects "RoomID,MsgSeq" keys for rows with MsgStatus '2' for the current company. MsgTime
     * is compared as text against a compact yyyyMMddHHmmss value, which orders correctly because
     * both sides are fixed-width digit strings. The keys let saveRoomMessages skip these rows.
     */
    private HashSet<String> queryDeletedMessageKeys(String fromDate) throws Exception {
        String whereClause = "SELECT RoomID, MsgSeq  FROM TBL_MSG_MASTER WHERE MsgTime >= '" + fromDate + "'  AND MsgStatus = '2'  AND CompID = '" + UserSession.compId + "' ";
        Logger.debug("GetRoomMessageForDeletedMe SQL : " + whereClause);
        ArrayList<HashMap<String, String>> deletedRows = this.dbHelper.queryRowList("TBL_MSG_MASTER", whereClause);
        Logger.debug("GetRoomMessageForDeletedMe result size : " + deletedRows.size());
        HashSet<String> deletedKeys = new HashSet<>();
        Iterator<HashMap<String, String>> it = deletedRows.iterator();
        while (it.hasNext()) {
            HashMap<String, String> row = it.next();
            deletedKeys.add(row.get("RoomID") + "," + row.get("MsgSeq"));
        }
        return deletedKeys;
    }

    /**
     * Returns null when there is no reference date or a full sync is forced, which turns the
     * deletion filter in saveRoomMessages off. Otherwise it reformats a "yyyy-MM-dd HH:mm:ss"
     * value into yyyyMMddHHmmss. A value in any other format throws a ParseException, which the
     * callers report as 400.
     */
    private HashSet<String> getDeletedMessageKeysSince(String regDate, boolean forceSync) throws Exception {
        if (regDate == null || forceSync) {
            return null;
        }
        return queryDeletedMessageKeys(new SimpleDateFormat("yyyyMMddHHmmss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(regDate)));
    }

    /**
     * Sends false for a failed or empty response. Otherwise it sends the result of saving the body
     * as that room's messages.
     */
    private void deliverSaveResult(Callback<Boolean> callback, String roomId, ApiResponse response) {
        if (!response.isSuccess() || StringUtils.isEmpty((String) response.getBody())) {
            callback.onResult(false);
        } else {
            callback.onResult(saveRoomMessagesBySeq((String) response.getBody(), roomId));
        }
    }

    /**
     * Sends the "ERROR" sentinel for a failed or empty response, a non-JSON body or a missing
     * "result" key. Otherwise it sends the server's result string.
     */
    private static void deliverResultString(Callback<String> callback, ApiResponse response) {
        if (!response.isSuccess() || StringUtils.isEmpty((String) response.getBody())) {
            callback.onResult("ERROR");
            return;
        }
        try {
            callback.onResult(new JSONObject((String) response.getBody()).getString("result"));
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onResult("ERROR");
        }
    }

    /**
     * Sends null for a failed or empty response, a parse failure or zero rows. Only a non-empty
     * list advances asyk_msg_setting_time, and it does so before the callback runs, so the stored
     * time moves forward only when messages actually arrived.
     */
    private void deliverParsedMessages(Callback<ArrayList<HashMap<String, String>>> callback, String compId, ApiResponse response) {
        if (!response.isSuccess() || StringUtils.isEmpty((String) response.getBody())) {
            callback.onResult(null);
            return;
        }
        ArrayList<HashMap<String, String>> messages = parseRoomMessages((String) response.getBody(), compId);
        if (messages == null || messages.isEmpty()) {
            callback.onResult(null);
            return;
        }
        ChatCommonHelper.putPref(context, "asyk_msg_setting_time", String.valueOf(System.currentTimeMillis()));
        callback.onResult(messages);
    }

    /**
     * Reports the 200 or 400 status code from saveRoomMessages as the progress value, or 400
     * directly when the response is unusable.
     */
    private void deliverSaveStatus(ValueCallback callback, String compId, HashSet<String> deletedMsgKeys, ApiResponse response) {
        if (!response.isSuccess() || StringUtils.isEmpty((String) response.getBody())) {
            callback.onProgress(400);
            return;
        }
        try {
            callback.onProgress(saveRoomMessages((String) response.getBody(), compId, deletedMsgKeys));
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onProgress(400);
        }
    }

    /**
     * Sends null for an unusable response, a parse failure or an empty list, so callers never
     * receive an empty list.
     */
    private void deliverMessageList(Callback<ArrayList<HashMap<String, String>>> callback, String roomId, String compId, ApiResponse response) {
        if (!response.isSuccess() || StringUtils.isEmpty((String) response.getBody())) {
            callback.onResult(null);
            return;
        }
        ArrayList<HashMap<String, String>> messages = parseRoomMessageList((String) response.getBody(), roomId, compId);
        if (messages == null || messages.isEmpty()) {
            callback.onResult(null);
        } else {
            callback.onResult(messages);
        }
    }

    /**
     * Uses the shared ChatDatabase instance; the other constructor lets a different database be
     * supplied.
     */
    public RoomDataSource(Context ctx, String userId, String compId, String deviceToken) {
        this(ctx, userId, compId, deviceToken, ChatDatabase.getInstance());
    }

    /**
     * Encodes the user and company ids with StringCodec and stores them, with the device token, in
     * static ApiBase fields that the other methods send with their requests.
     */
    public RoomDataSource(Context ctx, String userId, String compId, String deviceToken, ChatDatabase database) {
        this.context = ctx;
        ApiBase.deviceToken = deviceToken;
        ApiBase.encryptedUserId = StringCodec.encode(userId);
        ApiBase.encryptedCompanyId = StringCodec.encode(compId);
        this.dbHelper = database;
    }

    /**
     * Type "0" returns the localized write-to-me title. Type "1", or any other type with a
     * non-null list that splits into at least one part, gets the member list passed through
     * ChatCommonHelper.unreplaceProtocolChar with the user's display name. For example, "," splits
     * into zero parts and is returned unchanged, and null returns null.
     */
    public String getRoomTitle(String roomType, String memberList) {
        if (roomType.equals(String.valueOf(0))) {
            return this.context.getString(R.string.common_write_to_me);
        }
        if (roomType.equals(String.valueOf(1))) {
            return ChatCommonHelper.unreplaceProtocolChar(memberList, UserSession.displayName, ",");
        }
        if (memberList != null && memberList.split(",").length > 0) {
            return ChatCommonHelper.unreplaceProtocolChar(memberList, UserSession.displayName, ",");
        }
        return memberList;
    }

    /**
     * The user and company ids are encoded, but roomList is sent as given. If building the params
     * fails, the error is only logged and the callback is never called. The response is handled by
     * notifyPinTypeResult.
     */
    public void notifyPinTypeAll(String userId, String compId, JSONArray roomList, final EmoticonManager.Callback callback) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("userid", StringCodec.encode(userId));
            requestJson.put("compid", StringCodec.encode(compId));
            requestJson.put("roomlist", roomList);
            String params = requestJson.toString();
            Logger.debug("setRoomPinType Params : " + params);
            new ApiRequestClient().requestSetRoomPinTypeAll(params, response -> notifyPinTypeResult(callback, response));
        } catch (Exception ex) {
            Logger.debug("setRoomPinTypeAll error : " + ex.toString());
        }
    }

    /**
     * Rebuilds the whole room list from one synchronous call that returns a row per room and
     * member pair. The first pass finds members missing from Multi_Dex.userInfoCache and loads
     * them from the database in bulk. The second pass groups rows into RoomInfo objects, then
     * unread counts are applied and TBL_ROOM_MASTER and RoomManager are replaced. The returned
     * list holds only user infos fetched through OrgUserInfoService.
     */
    public ArrayList<DetailUserInfo> getRoomList(int refreshFlag) {
        StringBuffer insertSql = new StringBuffer();
        ArrayList<DetailUserInfo> returnList = new ArrayList<>();
        HashMap<String, RoomInfo> roomList = new HashMap<>();
        try {
            String noTitleName = this.context.getResources().getString(R.string.chat_title_no);
            String unknownTitleName = this.context.getResources().getString(R.string.chat_title_unknown);
            // Created once and used only as the last lookup, for active members found neither in
            // the cache nor in the database.
            OrgUserInfoService orgUserInfoService = new OrgUserInfoService(this.context, ApiBase.encryptedUserId, ApiBase.encryptedCompanyId, ApiBase.deviceToken, true);
            int nUserLan = ChatCommonHelper.getUserLanguage(this.context);
            String myCompId = StringCodec.decode(ApiBase.encryptedCompanyId);
            HashMap<String, DetailUserInfo> deleteMember = new HashMap<>();
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("userid", UserSession.userIdHash);
            paramsJson.put("compid", UserSession.compIdHash);
            paramsJson.put("lan", ChatCommonHelper.getUserLanguage(this.context));
            String params = paramsJson.toString();
            Logger.debug("UserInfo.encode_UserID1 : " + UserSession.userIdHash + " | " + StringCodec.decode(UserSession.userIdHash));
            Logger.debug("RESPONSE GET ROOMMEMBERALL Params : " + params);
            String returnJsonString = (String) new ApiRequestClient().getRoomMemberAll(params);
            JSONArray membersArray = new JSONArray(returnJsonString);
            ChatCommonHelper.recordTimeCheckpoint("RESPONSE GET ROOMMEMBERALL : " + membersArray.length());
            // The retry counter is reset only when the server returned at least one row. An empty
            // response leaves it unchanged.
            if (membersArray.length() > 0) {
                Multi_Dex.roomListRetryCount = 0;
            }
            Logger.debug("GetRoomMemberAll size : " + membersArray.length());
            // members whose user info is not cached in memory yet
            HashSet<String> userList_unmemory_arr = new HashSet<>();
            for (int i = 0; i < membersArray.length(); i++) {
                JSONObject memberObj = membersArray.getJSONObject(i);
                if (memberObj != null) {
                    String memberId = memberObj.has("memberid") ? memberObj.getString("memberid") : "";
                    if (!userList_unmemory_arr.contains(memberId) && Multi_Dex.userInfoCache.get(memberId) == null) {
                        userList_unmemory_arr.add(memberId);
                    }
                }
            }
            Logger.debug("GetRoomMemberAll userList_unmemory_arr -> " + userList_unmemory_arr.size());
            // One database query covers every uncached id instead of one query per member. Each
            // loaded user is then put into the shared cache.
            if (userList_unmemory_arr.size() > 0) {
                String[] userIds = new String[userList_unmemory_arr.size()];
                for (HashMap<String, String> userInfo : this.dbHelper.getUsersByIdArray(userList_unmemory_arr.toArray(userIds), myCompId)) {
                    DetailUserInfo userInfoObject = new DetailUserInfo();
                    userInfoObject.user_id_ = userInfo.get("UserID");
                    userInfoObject.name_ = userInfo.get("DisplayName");
                    userInfoObject.profile_image_ = userInfo.get("ImgPath");
                    userInfoObject.profile_image_s_ = userInfo.get("ImgPath_s");
                    userInfoObject.position_ = userInfo.get("Position");
                    userInfoObject.dept_id_ = userInfo.get("DeptID");
                    userInfoObject.dept_name_ = userInfo.get("DeptName");
                    userInfoObject.comp_id_ = userInfo.get("CompID");
                    userInfoObject.status = userInfo.get("Status");
                    userInfoObject.status2 = userInfo.get("status2");
                    Multi_Dex.userInfoCache.put(userInfoObject.user_id_, userInfoObject);
                }
            }
            HashMap<String, String> roomMessageNoSet = new HashMap<>();
            HashMap<String, String> roomFavorite = new HashMap<>();
            for (int i = 0; i < membersArray.length(); i++) {
                JSONObject propertyObj = membersArray.getJSONObject(i);
                if (propertyObj != null) {
                    RoomMember member = new RoomMember();
                    member.roomId = propertyObj.has("roomid") ? propertyObj.getString("roomid") : "";
                    member.memberId = propertyObj.has("memberid") ? propertyObj.getString("memberid") : "";
                    member.regDate = propertyObj.has("strdate") ? propertyObj.getString("strdate") : "";
                    // Missing keys fall back to 0 for the sequences and 1 for the room type. A
                    // present but non-numeric value throws and ends the method through the catch
                    // below.
                    member.nowMseq = propertyObj.has("mseq") ? Long.parseLong(propertyObj.getString("mseq")) : 0L;
                    member.startMseq = propertyObj.has("startmseq") ? Long.parseLong(propertyObj.getString("startmseq")) : 0L;
                    member.roomMaxMseq = propertyObj.has("maxseq") ? Long.parseLong(propertyObj.getString("maxseq")) : 0L;
                    member.roomType = propertyObj.has("roomtype") ? Integer.parseInt(propertyObj.getString("roomtype")) : 1;
                    member.encodedMemberId = StringCodec.encode(member.memberId);
                    String deltag = propertyObj.has("delflag") ? propertyObj.getString("delflag") : "N";
                    if (deltag.equals("Y")) {
                        member.setExitRoom(true);
                    }
                    // The title is read only from the current user's own row. It becomes
                    // userDefineRoomName in the unread-count pass.
                    if (member.memberId.equals(UserSession.userId) && propertyObj.has("title")) {
                        member.title = propertyObj.getString("title");
                    }
                    // Lookup order is memory cache, then database, then the remote service. A
                    // member who left the room and is not found locally gets a placeholder marked
                    // deleted in deleteMember, which is only counted in the log.
                    DetailUserInfo findUserInfo = Multi_Dex.userInfoCache.get(member.memberId);
                    if (findUserInfo == null) {
                        findUserInfo = this.dbHelper.getUserProfile(member.memberId, myCompId, member);
                        if (findUserInfo == null) {
                            if (!member.exitRoom) {
                                findUserInfo = orgUserInfoService.fetchUserInfo(member.memberId, myCompId, nUserLan);
                                if (findUserInfo != null) returnList.add(findUserInfo);
                            } else {
                                DetailUserInfo deletedUser = new DetailUserInfo();
                                deletedUser.user_id_ = member.memberId;
                                deletedUser.isDeleted = true;
                                deleteMember.put(deletedUser.user_id_, deletedUser);
                            }
                        }
                    }
                    // Copies profile fields into the member and stores status2 as "0" when empty.
                    // It then puts the user back into the cache under the member id, so the next
                    // call finds the user in memory.
                    if (findUserInfo != null) {
                        findUserInfo.user_id_ = member.memberId;
                        member.memberName = findUserInfo.name_;
                        member.profileImage = findUserInfo.profile_image_;
                        member.profileImageSmall = findUserInfo.profile_image_s_;
                        member.position = findUserInfo.position_;
                        member.deptId = findUserInfo.dept_id_;
                        member.deptName = findUserInfo.dept_name_;
                        member.status = findUserInfo.status;
                        member.status2 = TextUtils.isEmpty(findUserInfo.status2) ? "0" : findUserInfo.status2;
                        Multi_Dex.userInfoCache.put(findUserInfo.user_id_, findUserInfo);
                    }
                    // Rooms are built up across rows. defaultRoomName, unknownMemberName and
                    // roomMaxMseq are rewritten by every row, so the last row seen for a room
                    // supplies roomMaxMseq.
                    RoomInfo roomInfo = roomList.get(member.roomId);
                    if (roomInfo == null) {
                        roomInfo = new RoomInfo();
                        roomInfo.roomId = member.roomId;
                    }
                    roomInfo.defaultRoomName = noTitleName;
                    roomInfo.unknownMemberName = unknownTitleName;
                    roomInfo.members.put(member.memberId, member.copy());
                    roomInfo.roomMaxMseq = member.roomMaxMseq;
                    // Only the current user's own row sets room-level state: last date, start
                    // sequence, room type, push flag, favourite pin and the entry used for unread
                    // counting.
                    if (member.memberId.equals(UserSession.userId)) {
                        roomInfo.lastMsgDate = member.regDate;
                        roomInfo.startMseq = member.startMseq;
                        roomInfo.myId = member.memberId;
                        roomInfo.roomType = member.roomType;
                        // Any row with a push key sets the global Multi_Dex.usePushSetting to
                        // true; nothing here sets it back to false.
                        if (propertyObj.has("push")) {
                            Multi_Dex.usePushSetting = true;
                            if ("Y".equals(propertyObj.getString("push"))) {
                                roomInfo.isPush = true;
                            } else {
                                roomInfo.isPush = false;
                            }
                        }
                        // A room is a favourite only when both keys are present and pinType is
                        // "1". displayOrder is kept as a string, and this map replaces
                        // FavoriteRoomManager.favoriteRooms as a whole below.
                        if (propertyObj.has("pinType") && propertyObj.has("displayOrder")) {
                            String pinType = propertyObj.getString("pinType");
                            String displayOrder = propertyObj.getString("displayOrder");
                            if (pinType.equals("1")) {
                                roomFavorite.put(roomInfo.roomId, displayOrder);
                            }
                        }
                        // Maps each room the user belongs to onto the user's own mseq; this map is
                        // the input to getUnreadCounts.
                        roomMessageNoSet.put(roomInfo.roomId, String.valueOf(member.nowMseq));
                        if (refreshFlag == 1) {
                            // placeholder row that stores the room's max sequence
                            SQLiteDatabase db = null;
                            // Each room gets its own short transaction. A failure is only logged
                            // and the loop continues with the next row. The row's MsgSeq is the
                            // roomMaxMseq taken from the row currently being processed.
                            try {
                                db = this.dbHelper.getDatabase();
                                insertSql.setLength(0);
                                insertSql.append("INSERT OR REPLACE INTO");
                                insertSql.append(" TBL_MSG_MASTER");
                                insertSql.append(" (RoomID, MsgSeq, Content, UserID, MsgTime, MsgType, FilePath, FileSize, FileThumnail, FileThumnailWidth, FileThumnailHeight, FileLimitDate, CompID)");
                                insertSql.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ");
                                db.beginTransaction();
                                db.execSQL(insertSql.toString(), new Object[]{roomInfo.roomId, Long.toString(roomInfo.roomMaxMseq), "dummy", UserSession.userId, "99991212120000", "100", "", "0", "", "0", "0", "0", UserSession.compId});
                                db.setTransactionSuccessful();
                            } catch (Exception ex01) {
                                ex01.printStackTrace();
                            } finally {
                                this.dbHelper.finishTransaction(db);
                            }
                        }
                    }
                    // Title and single-member state are recomputed after each row is added. The
                    // unread pass below recomputes them once the room is complete.
                    roomInfo.updateSingleRoomMember();
                    roomInfo.updateRoomTitle();
                    roomList.put(roomInfo.roomId, roomInfo);
                }
            }
            ChatCommonHelper.recordTimeCheckpoint("FINISH ROOM LIST PARSING1");
            if (roomMessageNoSet.size() > 0) {
                Iterator<String> roomid_iter = roomMessageNoSet.keySet().iterator();
                // One database call returns unread counts for every room in roomMessageNoSet.
                HashMap<String, String> unReadCountMap = this.dbHelper.getUnreadCounts(roomMessageNoSet);
                while (roomid_iter.hasNext()) {
                    String roomId = roomid_iter.next();
                    RoomInfo roomInfo2 = roomList.get(roomId);
                    // A room missing from the result counts as 0 and a negative count is clamped
                    // to 0. A non-numeric count throws and ends the method.
                    int unreadCount = unReadCountMap.containsKey(roomId) ? Integer.valueOf(unReadCountMap.get(roomId)) : 0;
                    // This is never null, because roomMessageNoSet only holds rooms in which the
                    // current user's own row was seen and stored in members.
                    RoomMember myRoomMember = roomInfo2.members.get(UserSession.userId);
                    roomInfo2.unreadCount = unreadCount;
                    if (unreadCount < 0) {
                        roomInfo2.unreadCount = 0;
                    }
                    // For type 0, the self-chat room, unread is forced to 0 and the user's nowMseq
                    // is moved up to roomMaxMseq. Because myRoomMember is the object held in
                    // members, the change stays with the room.
                    if (roomInfo2.roomType == 0) {
                        roomInfo2.userDefineRoomName = this.context.getString(R.string.common_write_to_me);
                        roomInfo2.unreadCount = 0;
                        myRoomMember.nowMseq = myRoomMember.roomMaxMseq;
                    } else {
                        // Comes from the user's own row and is null when that row had no title
                        // key.
                        roomInfo2.userDefineRoomName = myRoomMember.title;
                    }
                    roomInfo2.updateSingleRoomMember();
                    roomInfo2.updateRoomTitle();
                    roomList.put(roomInfo2.roomId, roomInfo2);
                }
            }
            Logger.debug("GETROOM MEMVER ALL roomFavorite[" + roomFavorite.size() + "] -> " + roomFavorite);
            FavoriteRoomManager.favoriteRooms = roomFavorite;
            ChatCommonHelper.recordTimeCheckpoint("FINISH ROOM LIST PARSING1");
            // The table is cleared and then refilled. RoomManager receives the new map only if
            // both database steps finish without an exception.
            this.dbHelper.clearTable("TBL_ROOM_MASTER");
            ChatCommonHelper.recordTimeCheckpoint("FINISH ROOM LIST PARSING2");
            this.dbHelper.saveRooms("TBL_ROOM_MASTER", roomList);
            ChatCommonHelper.recordTimeCheckpoint("FINISH ROOM LIST PARSING3 | " + roomList.size());
            RoomManager.getInstance().setRoomInfoMap(roomList);
            ChatCommonHelper.recordTimeCheckpoint("FINISH ROOM LIST PARSING4");
            Logger.debug("DELETE USER LIST -> " + deleteMember.size());
            ChatCommonHelper.recordTimeCheckpoint("FINISH ROOM LIST PARSING5");
            return returnList;
        } catch (Exception e) {
            Logger.logWithCaller("getRoomMemberById 1: " + e);
            Logger.debug("returnList : " + returnList);
        }
        return returnList;
    }

    /**
     * Returns each member's current mseq for one room and decodes memberid, whereas
     * parseRoomMembers keeps it as sent. An empty response gives an empty list and any failure
     * gives null.
     */
    public ArrayList<RoomMember> getRoomMemberSeqs(String roomId, String compId) {
        ArrayList<RoomMember> result = new ArrayList<>();
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("roomid", roomId);
            requestJson.put("compid", StringCodec.encode(compId));
            String params = requestJson.toString();
            JSONArray missingRoomArray = new JSONArray((String) new ApiRequestClient().getRoomMemberSeq(params));
            for (int idx = 0; idx < missingRoomArray.length(); idx++) {
                JSONObject rowObj = missingRoomArray.getJSONObject(idx);
                RoomMember member = new RoomMember();
                member.roomId = roomId;
                member.memberId = StringCodec.decode(rowObj.getString("memberid"));
                member.nowMseq = Long.parseLong(rowObj.getString("mseq"));
                result.add(member);
            }
            return result;
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "GetRoom Member SEQ_");
            return null;
        }
    }

    /**
     * Synchronous version of requestRoomMessageBySeq. It fetches messages after the given sequence
     * and saves them, returning false when the request, the parse or the save fails.
     */
    public boolean syncRoomMessageBySeq(String roomId, String mseq, String compId) {
        boolean result = false;
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("roomid", roomId);
            userInfo.put("mseq", mseq);
            userInfo.put("compid", StringCodec.encode(compId));
            String params = userInfo.toString();
            Logger.debug("GetRoomMessageBySEQSync! : " + userInfo);
            String returnJsonString = (String) new ApiRequestClient().getRoomMessageBySeq(params);
            result = saveRoomMessagesBySeq(returnJsonString, roomId);
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "GetRoomMessage BySEQ___");
        }
        return result;
    }

    /**
     * The response is saved by deliverSaveResult on the client's callback path. If building the
     * params fails, the error is only logged and the callback is never called.
     */
    public void requestRoomMessageBySeq(String roomId, String mseq, String compId, final Callback<Boolean> callback) {
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("roomid", roomId);
            userInfo.put("mseq", mseq);
            userInfo.put("compid", StringCodec.encode(compId));
            String params = userInfo.toString();
            new ApiRequestClient().requestRoomMessageBySeq(params, response -> deliverSaveResult(callback, roomId, response));
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "GetRoomMessage BySEQ___");
        }
    }


    /**
     * The request uses the static encoded ids from ApiBase, not the userId and compId arguments,
     * and sends the title as given. A failure while building the params sends "ERROR" at once.
     */
    public void setRoomTitle(String userId, String roomId, String roomTitle, String compId, final Callback<String> callback) {
        try {
            JSONObject nameInfo = new JSONObject();
            nameInfo.put("userid", ApiBase.encryptedUserId);
            nameInfo.put("roomid", roomId);
            nameInfo.put("title", roomTitle);
            nameInfo.put("compid", ApiBase.encryptedCompanyId);
            String params = nameInfo.toString();
            new ApiRequestClient().requestSetRoomTitle(params, response -> deliverResultString(callback, response));
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "Set Room Title");
            callback.onResult("ERROR");
        }
    }


    /**
     * Although it takes a callback, the request runs synchronously and the callback runs on the
     * calling thread before the response is logged. It sends null for zero rows or any exception.
     */
    public void getRoomMemberSeqByPush(String roomId, String compId, final Callback<ArrayList<HashMap<String, String>>> callback) {
        try {
            Logger.debug("getRoomMemberSEQ_ByPush @@@@@");
            ApiRequestClient df = new ApiRequestClient();
            JSONObject userInfo = new JSONObject();
            userInfo.put("roomid", roomId);
            userInfo.put("compid", StringCodec.encode(compId));
            String params = userInfo.toString();
            String returnJsonString = (String) df.getRoomMemberSeq(params);
            ArrayList<HashMap<String, String>> results = parseRoomMembers(returnJsonString, roomId, compId);
            if (results == null || results.isEmpty()) {
                callback.onResult(null);
            } else {
                callback.onResult(results);
            }
            Logger.debug("getRoomMemberSEQ_ByPush returnJsonString : " + returnJsonString);
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "getRoom Member SEQ _ ByPush");
            callback.onResult(null);
        }
    }

    /**
     * Maps each member id to its status2 value and writes the same value into the local user
     * table. On an exception the map holds only the rows processed before it.
     */
    public HashMap<String, String> getRoomMemberStatus(String compId, String roomId) {
        HashMap<String, String> result = new HashMap<>();
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("compid", StringCodec.encode(compId));
            userInfo.put("roomid", roomId);
            String returnJsonString = (String) new ApiRequestClient().getRoomMemberStatus(userInfo.toString());
            JSONArray users = new JSONArray(returnJsonString);
            for (int idx = 0; idx < users.length(); idx++) {
                JSONObject rowUser = users.getJSONObject(idx);
                result.put(rowUser.getString("memberid"), rowUser.getString("status2"));
                this.dbHelper.setUserStatus2(rowUser.getString("memberid"), rowUser.getString("status2"));
            }
        } catch (Exception ex) {
            Logger.debug("getRoom Member Status error : " + ex.toString());
        }
        return result;
    }

    /**
     * Adds regdate only when a message setting time is stored. deliverParsedMessages then returns
     * the rows without saving them and advances that time when rows arrive.
     */
    public void getRoomMessages(String userId, String compId, final Callback<ArrayList<HashMap<String, String>>> callback) {
        try {
            JSONObject userInfo = AppInfo.buildUserInfo(userId, compId);
            userInfo.put("roomid", "ALL");
            userInfo.put("type", "Y");
            String messageSettingTimeString = ChatCommonHelper.getMessageSettingTime(this.context);
            if (messageSettingTimeString != null) {
                userInfo.put("regdate", messageSettingTimeString);
            }
            String params = userInfo.toString();
            new ApiRequestClient().requestRoomMessageById(params, response -> deliverParsedMessages(callback, compId, response));
        } catch (Exception ex) {
            Logger.logException(ex);
            callback.onResult(null);
        }
    }

    /**
     * The params and the deleted-key set are computed before the request, and the lambda uses that
     * same set. bSyncCallBack plays the forceSync role, dropping both regdate and the filter. Any
     * exception before the request reports 400 synchronously.
     */
    public void getRoomMessagesByIdAsync(String userId, String compId, boolean bSyncCallBack, final ValueCallback valueCallback) {
        try {
            String messageSettingTimeString = ChatCommonHelper.getAdjustedMessageTime(this.context);
            String params = buildRoomListParams(userId, compId, bSyncCallBack, messageSettingTimeString);
            HashSet<String> deletedMsgKeys = getDeletedMessageKeysSince(messageSettingTimeString, bSyncCallBack);
            new ApiRequestClient().requestRoomMessageById(params, response -> deliverSaveStatus(valueCallback, compId, deletedMsgKeys, response));
        } catch (Exception ex) {
            Logger.debug("getRoom Message By IDAsync error : " + ex.toString());
            valueCallback.onProgress(400);
        }
    }

    /**
     * Synchronous counterpart of getRoomMessagesByIdAsync that returns the 200 or 400 status from
     * saveRoomMessages. It returns 400 when the params, the deleted-key lookup or the request
     * fails.
     */
    public int getRoomMessageById(String userId, String compId, boolean forceSync) {
        int result;
        try {
            String messageSettingTimeString = ChatCommonHelper.getAdjustedMessageTime(this.context);
            String params = buildRoomListParams(userId, compId, forceSync, messageSettingTimeString);
            HashSet<String> deletedMsgKeys = getDeletedMessageKeysSince(messageSettingTimeString, forceSync);
            String returnJsonString = (String) new ApiRequestClient().getRoomMessageById(params);
            result = saveRoomMessages(returnJsonString, compId, deletedMsgKeys);
        } catch (Exception ex) {
            Logger.debug("getRoomMessageByID error : " + ex.toString());
            AppLog.logWebApiError(ex, logTag, "getRoomMessageByID");
            result = 400;
        }

        return result;
    }

    /**
     * Fetches messages after the given sequence and hands them to the callback as maps through
     * deliverMessageList; nothing is stored.
     */
    public void getRoomMessageBySeq(String roomId, String mseq, String compId, final Callback<ArrayList<HashMap<String, String>>> callback) {
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("roomid", roomId);
            userInfo.put("mseq", mseq);
            userInfo.put("compid", StringCodec.encode(compId));
            String params = userInfo.toString();
            new ApiRequestClient().requestRoomMessageBySeq(params, response -> deliverMessageList(callback, roomId, compId, response));
        } catch (Exception ex) {
            AppLog.logWebApiError(ex, logTag, "getRoomMessageBySEQ _ ByPush ");
            callback.onResult(null);
        }
    }

    /**
     * Returns 0 when the request fails, the body lacks "result", the result is empty or it is not
     * a number. Otherwise it returns the parsed count.
     */
    public int getUserUnReadCountAll(String cId, String cKey) {
        int unReadCount = 0;
        try {
            // A default host and port are filled in only when either one is empty.
            if (StringUtils.isEmpty(ApiConfig.getInstance().getHost()) || StringUtils.isEmpty(ApiConfig.getInstance().getPort())) {
                ApiConfig.getInstance().setHost("chat-gateway.example");
                ApiConfig.getInstance().setPort("31301");
            }
            JSONObject jsonParams = AppInfo.buildUserInfo(cId, cKey);
            // The request params are built from cId and cKey before any session restore and are
            // not changed by it.
            String tokenCheck = jsonParams.toString();

            AuthSession gToken = AuthSession.getInstance();
            if (StringUtils.isEmpty(gToken.getToken()) || StringUtils.isEmpty(gToken.getCompId())) {
                // Also stores the saved login token as ApiBase.deviceToken before handing the login to AuthSession.
                ChatCommonHelper.saveAuthSession(cId, cKey, ApiBase.deviceToken = ChatCommonHelper.getPref(this.context, "loginToken", null));
            }

            String response = (String) new ApiRequestClient().getUserUnReadCountAll(tokenCheck);
            String unreadCount = new JSONObject(response).getString("result");

            if (!StringUtils.isEmpty(unreadCount)) {
                unReadCount = Integer.parseInt(unreadCount);
            }
        } catch (Exception e) {
            Logger.logWithCaller("getUserUnReadCountAll : " + e);
        }

        return unReadCount;
    }


}
