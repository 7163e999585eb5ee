/*
 * Stores and reads the chat client's local SQLite data: messages, rooms, room members, users,
 * departments, extra job postings, groups and favorite rooms. One shared instance is made by init
 * and handed out by getInstance. Methods reach the database through helpers inherited from
 * ChatDbHelper, either by building SQL text with values quoted by sqlLiteral or by binding
 * parameters. Most methods catch every exception, log it and return a fallback value (false, 0, an
 * empty string, an empty list or map, or null, depending on the method), so callers must check
 * what comes back. Writers such as setChatMessages, insertMessage and addUserAndDept fill the
 * tables that getChatMessages, getUnreadCounts and getRoomList read, and getRoomList also loads
 * its results into the shared RoomManager.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.chat.FavoriteRoomManager;
import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat2.DetailUserInfo;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;
import app.security.Logger;
import app.util.StringCodec;

/**
 * Data-access layer over the chat tables, built on ChatDbHelper. Callers reach it through the
 * static instance set up by init.
 */
public class ChatDatabase extends ChatDbHelper
{
    /**
     * Set only by init and null until then, so getInstance returns null if it is called before
     * init.
     */
    private static ChatDatabase instance;
    /**
     * Tag passed to AppLog.logDbError by the methods that report database failures through it.
     */
    private String logTag2 = "BelrazoSQLiteControler";

    /**
     * Turns a value into a quoted SQL string literal with embedded single quotes doubled, so it
     * can be spliced into query text. String.valueOf turns null into the text null, so a null
     * argument becomes the literal 'null' and not SQL NULL.
     */
    private static String sqlLiteral(String value)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // Counts unread messages for at most 100 rooms per query and recurses for the remaining rooms.
    private HashMap<String, String> getUnreadCountLimit(HashMap<String, String> roomMap, HashMap<String, String> unCountMap)
    {
        try
        {
            // Works on a copy so that finished rooms can be removed while the original is
            // iterated; whatever is left in the copy after this batch goes to the recursive call.
            HashMap<String, String> temp_roomMap = new HashMap<String, String>(roomMap);
            Iterator<String> iter = roomMap.keySet().iterator();
            int tempCount = 0;
            boolean addColoumn = false;
            String sql0 = "SELECT * ";
            sql0 += "FROM ";
            sql0 += "(";
            // HashMap iteration order decides which rooms fall into this batch, but each room
            // lands in exactly one batch. For example, 250 rooms give batches of 100, 100 and 50,
            // which means three queries and two recursive calls.
            while (iter.hasNext())
            {
                String room_Id = iter.next();
                String max_mseq = roomMap.get(room_Id);

                if (addColoumn)
                {
                    sql0 += " UNION ";
                }

                // Each branch counts the room's messages whose sequence is above the given one,
                // leaving out types 3 and 2. A room with no such messages yields no row, so it is
                // absent from the result map rather than mapped to 0.
                sql0 += "SELECT RoomID, COUNT(*) AS unread_count " ;
                sql0 += "FROM TBL_MSG_MASTER ";

                sql0 += "WHERE RoomID = " + sqlLiteral(room_Id) + " ";
                sql0 += "AND MsgSeq > " + sqlLiteral(max_mseq) + " ";
                sql0 += "AND MsgType NOT IN('3','2') ";
                sql0 += "GROUP BY RoomID";

                addColoumn = true;
                tempCount++;
                temp_roomMap.remove(room_Id);

                // Caps a single UNION at 100 SELECT branches so one statement does not grow
                // without bound; the remaining rooms are handled by the next call.
                if(tempCount == 100)
                {
                    break;
                }
            }

            // Closes the derived table opened before the loop; the outer SELECT * only returns the
            // union's RoomID and unread_count columns.
            sql0 += ");";

            ArrayList<HashMap<String, String>> msgs = queryRowList("TBL_MSG_MASTER", sql0);
            for(HashMap<String, String> map : msgs)
            {
                // Counts come back as strings keyed by the RoomID alias. A later batch never
                // repeats a room, so no entry is overwritten.
                unCountMap.put(map.get("RoomID"), map.get("unread_count"));
            }

            Logger.debug("ROOMMAP COUNT - > " + temp_roomMap.size());

            if(temp_roomMap.size() > 0)
            {
                // unCountMap is shared by every level of the recursion, so the deepest call
                // returns the map holding all batches.
                return getUnreadCountLimit(temp_roomMap, unCountMap);
            }
        }
        catch (Exception e)
        {
            // On failure at any depth, the counts already gathered in the shared map are still
            // returned.
            Logger.logWithCaller("GetUnreadCountLimit Parsing Error -> " + e);
        }

        return unCountMap;
    }

    /**
     * Private so that instances come only from init.
     */
    private ChatDatabase(Context context)
    {
        super(context);
    }

    /**
     * Creates the instance only on the first call; later calls keep the first instance and ignore
     * their context.
     */
    public static void init(Context context)
    {
        if(instance == null)
        {
            instance = new ChatDatabase(context);
        }
    }

    public static ChatDatabase getInstance()
    {
        return instance;
    }

    /**
     * Rebuilds a group for userId: the group's old member rows are deleted, then the group row is
     * inserted, then one member row per id with userId as owner. Returns false if any helper
     * throws; the steps done before the failing one stay in place.
     */
    public boolean createGroup(String userId, String groupId, String groupTitle, String compId, ArrayList<String> memberIdList)
    {
        boolean result = true;
        HashMap<String, String> values = null;
        try
        {
            HashMap<String, String> conditionColumns = new HashMap<>();
            conditionColumns.put("GroupID", groupId);

            // Deleting the members first means a repeated call for the same GroupID ends up with
            // only the new member list rather than adding to the old one.
            deleteRowsMatching("TBL_GROUP_MEMBER_MASTER", conditionColumns);

            values = new HashMap<String, String>();
            values.put("GroupID", groupId);
            values.put("GroupUserID", userId);
            values.put("GroupTitle", groupTitle);
            values.put("CompID", compId);

            insertRow("TBL_GROUP_MASTER", values);

            // Member rows are collected first and then written with one insertRows call; an empty
            // memberIdList gives an empty batch.
            ArrayList<HashMap<String, String>> valueList = new ArrayList<>();
            for (int i = 0; i < memberIdList.size(); i++)
            {
                values = new HashMap<String, String>();
                values.put("GroupID", groupId);
                values.put("OwnerID", userId);
                values.put("UserID", memberIdList.get(i));
                values.put("CompID", compId);
                valueList.add(values);
            }
            insertRows("TBL_GROUP_MEMBER_MASTER", valueList);

        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, "CreateGroup");
        }

        return result;
    }

    /**
     * Removes the group row and then its member rows, both matched by GroupID. Returns false if
     * either delete throws.
     */
    public boolean deleteGroup(String userId, String groupId, String compId)
    {
        boolean result = true;
        try
        {
            deleteWhereEquals("TBL_GROUP_MASTER", "GroupID", groupId);
            deleteWhereEquals("TBL_GROUP_MEMBER_MASTER", "GroupID", groupId);
        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, "DeleteGroup");
        }

        return result;
    }



    /**
     * Builds one TalkMessage per room, holding the room's latest visible message and its highest
     * sequence, keyed by RoomID. getRoomList uses it to fill each room's preview.
     */
    public HashMap<String, TalkMessage> getLastMessageMap()
    {
        HashMap<String, TalkMessage> roomInfoMap;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String sql;

        roomInfoMap = new HashMap<String, TalkMessage>();

        try
        {
            // The read handle is given back through releaseDatabase in the finally block, on
            // success and on failure.
            db = openReadDatabase();

            sql = "SELECT ";
            sql += "A.RoomID ";
            // SQLite fills the bare columns (Content, UserID, MsgTime, MsgType, MsgStatus) from
            // the row that holds MAX(B.MsgSeq), so these fields all describe the same latest
            // joined message.
            sql += ",IFNULL(MAX(B.MsgSeq), 0) MAX_SEQ_PRINT ";
            sql += ",IFNULL(B.Content, '') MESSAGE ";
            sql += ",IFNULL(B.UserID, '') USER_ID ";
            sql += ",IFNULL(B.MsgTime, '') REG_DATE ";
            sql += ",IFNULL(B.MsgType, '') TYPE ";
            sql += ",IFNULL(B.MsgStatus, '') STATUS ";
            // MAX_SEQ ignores the type and status filters and covers every message of the room. It
            // can therefore be higher than MAX_SEQ_PRINT when the newest message has type 2 or 3.
            sql += ",(SELECT IFNULL(MAX(MsgSeq), 0) FROM TBL_MSG_MASTER WHERE RoomID = A.RoomID) MAX_SEQ ";
            // The type filters sit in the ON clause, so the join leaves out messages of type 2 and
            // 3.
            sql += "FROM TBL_ROOM_MASTER A LEFT OUTER JOIN TBL_MSG_MASTER B ON A.RoomID = B.RoomID AND B.MsgType != '2' AND B.MsgType != '3' ";
            // A room with no joined message has a NULL MsgStatus, and NULL != '2' is not true, so
            // such rooms drop out and get no entry in the map.
            sql += "WHERE B.MsgStatus != '2' ";
            sql += "GROUP BY A.RoomID ";

            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext())
            {
                TalkMessage info = new TalkMessage();

                // Column indexes follow the SELECT list order, so adding or reordering columns
                // above means updating these reads too.
                info.roomId = cursor.getString(0);
                info.maxSeqPrint = cursor.getInt(1);
                info.msg = cursor.getString(2);
                info.userId = cursor.getString(3);
                info.regDate = cursor.getString(4);
                info.type = cursor.getString(5);
                info.msgStatus = cursor.getInt(6);
                info.maxSeq = cursor.getInt(7);

                roomInfoMap.put(info.roomId, info);
            }

            cursor.close();

        }
        catch (Exception e)
        {
            Logger.logWithCaller(e.toString());
            // Returns null rather than an empty map on any failure, so callers must allow for
            // null.
            roomInfoMap = null;
        }
        finally
        {
            // Runs even after the explicit close above and also covers the failure path, where the
            // cursor may still be open.
            closeCursor(cursor);
            releaseDatabase(db);

        }

        return roomInfoMap;
    }



    /**
     * Writes one message with bound parameters inside a transaction. Returns false on any
     * exception, which is swallowed without logging.
     */
    public boolean insertMessage(TalkMessage msg)
    {
        SQLiteDatabase db = null;
        StringBuffer query;
        boolean result = true;

        try
        {
            query = new StringBuffer();

            // INSERT OR REPLACE makes SQLite delete any existing row that clashes on a unique
            // constraint and write this one in its place.
            query.append("INSERT OR REPLACE INTO");
            query.append(" TBL_MSG_MASTER");
            query.append(" (RoomID, MsgSeq, Content, UserID, MsgTime, MsgType, FilePath, FileSize, FileThumnail, FileThumnailWidth, FileThumnailHeight, FileLimitDate, CompID, MsgStatus)");
            // Fourteen placeholders; their order must match the column list above and the objs
            // array below.
            query.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ");


            // Numeric fields are passed as text, and CompID comes from UserSession.compId, not
            // from the message.
            Object[] objs = {msg.roomId, Long.toString(msg.msgSeq), msg.msg, msg.userId, msg.regDate,
                    msg.type, msg.fileUrl, Long.toString(msg.fileSize), msg.thumbnailUrl,
                    Integer.toString(msg.thumbnailCx), Integer.toString(msg.thumbnailCy),
                    msg.fileLimitDate, UserSession.compId, msg.msgStatus};

            db = getDatabase();
            // setTransactionSuccessful is reached only if execSQL does not throw;
            // finishTransaction in the finally block is left to end the transaction either way.
            db.beginTransaction();
            db.execSQL(query.toString(), objs);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            result = false;
        }
        finally
        {
            finishTransaction(db);
        }
        return result;
    }



    /**
     * Saves a batch of users into TBL_USER_MASTER and their departments into TBL_DEPT_MASTER. A
     * null list returns at once and an empty list writes nothing; exceptions are only logged.
     */
    public void addUserAndDept(ArrayList<DetailUserInfo> userList)
    {
        if(userList == null)
        {
            return;
        }

        try
        {
            Logger.debug("addUserAndDept size : " + userList.size());
            if (userList.size() > 0)
            {
                DetailUserInfo user;
                String userId;
                String profileImgSmall;
                String profileImgBig;
                ContentValues values;

                // Both tables are written in bulk after the loop rather than row by row.
                ArrayList<ContentValues> userInfoArray = new ArrayList<>();
                ArrayList<ContentValues> deptInfoArray = new ArrayList<>();

                // Tracks department ids already queued in this batch, so ten users of one
                // department add one department row.
                HashSet<String> set = new HashSet<>();

                for (int i = 0; i < userList.size(); i++)
                {
                    user = userList.get(i);

                    userId = user.user_id_;
                    profileImgSmall = user.profile_image_s_;
                    profileImgBig = user.profile_image_;

                    values = new ContentValues();
                    values.put("UserID", userId);
                    values.put("DisplayName", user.name_);
                    values.put("DisplayName1", user.name1_);
                    values.put("DisplayName2", user.name2_);
                    values.put("Email", user.email_);
                    values.put("CompID", user.comp_id_);
                    values.put("DeptID", user.dept_id_);
                    values.put("Position", user.position_);
                    values.put("Tel", user.tel_);
                    values.put("Phone", user.mobile_);
                    values.put("ImgPath_s", profileImgSmall);
                    values.put("ImgPath", profileImgBig);
                    values.put("Profile", user.message_);

                    userInfoArray.add(values);


                    values = new ContentValues();
                    values.put("DeptID", user.dept_id_);
                    values.put("DeptName", user.dept_name_);

                    // Each department is written only once per batch
                    if (!set.contains(user.dept_id_))
                    {
                        // Reads the stored department row, looked up under the session's company,
                        // so that the replace below keeps its parent, email, leaf flag, order and
                        // company.
                        HashMap<String, String> map = getDeptInfo(user.dept_id_, UserSession.compId);

                        if (map != null && map.size() != 0)
                        {
                            values.put("ParentDeptID", map.get("ParentDeptID"));
                            values.put("DeptEmail", map.get("DeptEmail"));
                            values.put("IsLeaf", map.get("IsLeaf"));
                            values.put("DOrderBy", map.get("DOrderBy"));
                            values.put("CompID", map.get("CompID"));
                        }

                        // If no stored department row is found, the row carries only DeptID and
                        // DeptName, and the replace writes just those two columns.
                        deptInfoArray.add(values);
                        set.add(user.dept_id_);
                    }
                }



                // Users go first, then departments; an exception in the first call skips the
                // second.
                replaceRows("TBL_USER_MASTER", userInfoArray);
                replaceRows("TBL_DEPT_MASTER", deptInfoArray);


            }
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
    }

    /**
     * Empties the message, room and room-member tables in that order. Returns false if a clear
     * throws, and the tables after it are left as they are.
     */
    public boolean deleteAllMessageInfo()
    {
        boolean result = true;
        String logKey = "del_AllMessageInfo";

        try
        {
            clearTable("TBL_MSG_MASTER");
            clearTable("TBL_ROOM_MASTER");
            clearTable("TBL_ROOMMEMBER_MASTER");

        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, logKey);

        }

        return result;
    }


    /**
     * Loads the signed-in user's favorite rooms as a map from the first column to the second
     * column of TBL_FAVORITE_ROOM_MASTER.
     */
    public HashMap<String, String> getFavoriteRoomList()
    {
        HashMap<String, String> resultList = new HashMap<>();
        String sql;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        Logger.debug("getFavoriteRoomList ");

        try
        {
            db = getReadableDatabase();
            sql = "SELECT * ";
            sql += "FROM TBL_FAVORITE_ROOM_MASTER ";
            sql += "WHERE ";
            sql += "USERID = ? ";
            sql += "AND COMPID = ? ";
            sql += "ORDER BY REGDATE ASC";

            // User and company are bound as parameters; String.valueOf turns a null session value
            // into the text null.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(UserSession.userId), String.valueOf(UserSession.compId)});

            while (cursor.moveToNext())
            {
                // Rows whose first column is an empty string are skipped.
                if(!cursor.getString(0).equals(""))
                {
                    resultList.put(cursor.getString(0), cursor.getString(1));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure discards the partly filled map and returns an empty one.
            resultList = new HashMap<>();
        }
        finally
        {
            closeCursor(cursor);
            releaseDatabase(db);
        }


        return resultList;
    }

    /**
     * Returns the unread message count per room, where roomMap maps each room id to the sequence
     * after which messages count as unread.
     */
    public HashMap<String, String> getUnreadCounts(HashMap<String, String> roomMap)
    {
        HashMap<String, String> unreadCountMap = new HashMap<>();

        try
        {
            Logger.debug("roomMap : -> " + roomMap.size());

            // An empty map returns at once, without building a query with no branches.
            if(roomMap.size() == 0)
            {
                return unreadCountMap;
            }

            // Rooms with nothing unread are missing from the result, not mapped to 0.
            return getUnreadCountLimit(roomMap, unreadCountMap);
        }
        catch (Exception e)
        {
            // A null roomMap fails on size() and ends up here, returning the empty map.
            Logger.logWithCaller("Get UnReadCount Error -> " + e);

            e.printStackTrace();

            return unreadCountMap;
        }
    }


    /**
     * Counts the users stored for one company; returns 0 when the query fails or gives no row.
     */
    public int getUserCount(String compId)
    {
        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        HashMap<String, String> map;

        int count = 0;

        try
        {
            String sql1 = "SELECT COUNT(*) AS user_cnt ";
            sql1 += "FROM TBL_USER_MASTER ";

            String sql2 = "WHERE CompID = " + sqlLiteral(compId);

            resultList = queryRowList("TBL_USER_MASTER", sql1 + sql2);

            if (resultList.size() > 0)
            {
                map = resultList.get(0);

                if (map.containsKey("user_cnt"))
                {
                    // The count comes back as text and is parsed here; a parse error falls into
                    // the empty catch and leaves 0.
                    count = Integer.parseInt(map.get("user_cnt"));
                }
            }

        }
        catch (Exception e)
        {
        }

        return count;
    }




    /**
     * Returns the user's full TBL_USER_MASTER row as a column-to-value map, or null if the query
     * throws.
     */
    public HashMap<String, String> getUserInfo(String userId, String compId)
    {
        HashMap<String, String> map = null;

        try
        {
            String sql2 = "SELECT * FROM TBL_USER_MASTER WHERE UserID = " + sqlLiteral(userId);
            String sql3 = "";

            // With a null compId the lookup is by UserID alone.
            if (compId != null) sql3 = " AND CompID = " + sqlLiteral(compId);

            map = queryRowMap("TBL_USER_MASTER", sql2 + sql3);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "getUserInfo");
        }

        return map;
    }



    /**
     * Returns the user's OrderBy value for the company, or an empty string when there is none or
     * the lookup fails.
     */
    public String getUserOrderby(String userId, String compId)
    {
        String resultValue = "";

        try
        {
            String query = "";

            query = "SELECT ";
            query += "USERS.OrderBy AS OrderBy ";
            query += "FROM TBL_USER_MASTER AS USERS ";

            query += "WHERE USERS.UserID = " + sqlLiteral(userId) + " ";
            query += "AND USERS.CompID = " + sqlLiteral(compId) + ";";

            HashMap<String, String> map = queryRowMap("TBL_USER_MASTER", query);
            if(map.containsKey("OrderBy"))
            {
                resultValue = map.get("OrderBy");
            }

        }
        catch (Exception e)
        {
            Logger.logWithCaller("BelrazoSQLiteControler getUserOrderby -> " + e);
        }

        return resultValue;
    }


    /**
     * Lists a room's messages of type 4 with status 1 in ascending sequence order, keeping only
     * file-related columns. Returns an empty list if the query throws.
     */
    public ArrayList<HashMap<String, String>> getFileMessages(String roomId)
    {
        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        String sql;

        try
        {
            sql = "SELECT ";
            sql += "Content AS Content, ";
            sql += "FilePath AS FilePath, ";
            sql += "FileThumnail AS FileThumnail, ";
            sql += "FileThumnailHeight AS FileThumnailHeight, ";
            sql += "FileThumnailWidth AS FileThumnailWidth, ";
            sql += "FileLimitDate AS FileLimitDate, ";
            sql += "FileSize AS FileSize, ";
            sql += "MsgSeq AS MsgSeq";
            sql += " ";
            sql += "FROM TBL_MSG_MASTER";
            sql += " ";
            sql += "WHERE RoomID = " + sqlLiteral(roomId) + " AND MsgType = '4' AND MsgStatus = '1' ";
            sql += "ORDER BY MsgSeq ASC;";

            resultList = queryRowList("TBL_MSG_MASTER", sql);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_ChatMessages");
        }

        return resultList;
    }


    /**
     * Returns one page of a room's messages, joined with sender names and images, in ascending
     * order. The page holds the newest `limit` messages with sequence above mseq and at most
     * last_sequence.
     */
    public ArrayList<HashMap<String, String>> getChatMessages(String userId, String roomId, String mseq, String compId, int limit, String last_sequence)
    {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        try
        {
            // Both sequence strings must parse as ints; a bad value throws and the method returns
            // an empty list.
            int int_mSequence = Integer.parseInt(mseq);
            int int_Last_sequence = Integer.parseInt(last_sequence);

            Logger.debug("get_ChatMessages " + "STARTMSEQ : " + int_mSequence
                    + " | LASTMSEQ : " + int_Last_sequence
                    + " | mRoomID : " + roomId);

            String sql = "SELECT * ";
            sql += "FROM ";
            sql += "( ";
            sql += "SELECT ";
            sql += "MESSAGE.Content AS Content, ";
            sql += "MESSAGE.MsgTime AS MsgTime, ";
            sql += "MESSAGE.MsgSeq AS MsgSeq, ";
            sql += "MESSAGE.MsgType AS MsgType, ";
            sql += "MESSAGE.FilePath AS FilePath, ";
            sql += "MESSAGE.FileThumnail AS FileThumnail, ";
            sql += "MESSAGE.FileThumnailHeight AS FileThumnailHeight, ";
            sql += "MESSAGE.FileThumnailWidth AS FileThumnailWidth, ";
            sql += "MESSAGE.FileLimitDate AS FileLimitDate, ";
            sql += "MESSAGE.FileSize AS FileSize, ";
            sql += "USERS.DisplayName AS DisplayName, ";
            sql += "USERS.ImgPath AS ImgPath, ";
            sql += "USERS.ImgPath_s AS ImgPath_s, ";
            sql += "MESSAGE.UserID AS UserID, ";
            sql += "MESSAGE.MsgStatus AS MsgStatus";
            sql += " ";
            sql += "FROM TBL_MSG_MASTER AS MESSAGE ";

            sql += "LEFT OUTER JOIN TBL_USER_MASTER AS USERS ";
            sql += "ON MESSAGE.UserID = USERS.UserID ";

            // Room and company are quoted literals, while the sequence bounds are the parsed ints
            // written inside quotes.
            sql += "WHERE MESSAGE.RoomID = " + sqlLiteral(roomId) + " ";
            sql += "AND MESSAGE.CompID = " + sqlLiteral(compId) + " ";
            sql += "AND MESSAGE.MsgType <> '100' ";
            // Example: mseq 0, last_sequence 50 and limit 20 select sequences 1 to 50, and the
            // inner DESC ordering with LIMIT keeps the newest 20, that is 31 to 50 when sequences
            // are contiguous.
            sql += "AND MESSAGE.MsgSeq > '" + int_mSequence + "' ";
            sql += "AND MESSAGE.MsgSeq <= '" + int_Last_sequence + "' ";
            // Status 1 and 3 rows are returned, so deleted messages still take their place in the
            // list, and type 100 is always left out.
            sql += "AND MESSAGE.MsgStatus IN ('1', '3') ";
            sql += "ORDER BY MESSAGE.MsgSeq DESC ";

            // The limit is applied to the newest rows first, which is why the inner query sorts
            // descending.
            sql += "LIMIT " + limit + " ";
            sql += ") ";

            // The outer query turns the page back into ascending order for display.
            sql += "ORDER BY MsgSeq ASC;";

            result = queryRowList("TBL_MSG_MASTER", sql);

            // Point already downloaded video and audio messages at their local file
            for(int i = 0 ; i < result.size() ; i++)
            {
                String msgType = result.get(i).get("MsgType");
                // Only types 5 and 6 are checked for a local copy; other rows keep their stored
                // FilePath.
                if(msgType.equals("5") ||
                        msgType.equals("6"))
                {
                    String file_path = result.get(i).get("FilePath");
                    String video_path = "";
                    // When a local file is found, the row's FilePath is replaced by the local path
                    // and VIDEO_ISDOWNLOAD is set to END; otherwise the row is left unchanged.
                    video_path = ChatCommonHelper.findExistingFilePath(context, msgType, file_path, true);

                    if (!TextUtils.isEmpty(video_path))
                    {
                        result.get(i).put("VIDEO_ISDOWNLOAD", "END");
                        result.get(i).put("FilePath", video_path);
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_ChatMessages ");
            // Any failure, including in the file checks, discards the whole page and returns an
            // empty list.
            result = new ArrayList<>();
        }
        return result;
    }


    /**
     * Works out how many messages to load so that the page reaches current_sequence, then
     * delegates to getChatMessages.
     */
    public ArrayList<HashMap<String, String>> getChatMessagesByCurrent(String userId, String roomId, String mseq, String compId, int view_cnt, String last_sequence, String current_sequence)
    {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();

        try
        {
            int int_mSequence = Integer.valueOf(mseq);
            int int_Last_sequence = Integer.valueOf(last_sequence);
            int int_Current_sequence = Integer.valueOf(current_sequence);

            Logger.debug("get_ChatMessagesByCurrent "
                    + " STARTMSEQ : " + int_mSequence
                    + " | LASTMSEQ : " + int_Last_sequence
                    + " | mRoomID : " + roomId
                    + " | currMseq : " + int_Current_sequence);

            // Example: last 500 and current 430 give 70; with view_cnt 30 the limit becomes 75,
            // which loads sequences 426 to 500 when they are contiguous. When the gap is below
            // view_cnt, or negative because current is above last, view_cnt is kept.
            int int_Current_view_count = int_Last_sequence - int_Current_sequence;

            // Load enough messages to reach the current position, plus a few more
            if(int_Current_view_count >= view_cnt)
            {
                view_cnt = int_Current_view_count + 5;
            }

            Logger.debug("get_ChatMessagesByCurrent " + " mViewCount_final : " + view_cnt);

            // getChatMessages catches its own failures, so this catch only sees errors from the
            // parsing above, which leave the empty list.
            result = getChatMessages(userId, roomId, mseq, compId, view_cnt, last_sequence);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_ChatMessagesByCurrent ");
        }

        return result;
    }


    /**
     * Lists all of a room's status 1 messages of types 4 and 5 above mseq, newest first and with
     * no limit, for a file and media listing.
     */
    public ArrayList<HashMap<String, String>> getChatMessagesByFolder(String roomId, String mseq, String compId)
    {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();

        try
        {
            int int_mSequence = Integer.parseInt(mseq);

            Logger.debug("STARTMSEQ : " + int_mSequence + " | mRoomID : " + roomId);

            String sql = "SELECT * ";
            sql += "FROM ";
            sql += "( ";
            sql += "SELECT ";
            sql += "MESSAGE.Content AS Content, ";
            // Keeps only the first 8 characters of MsgTime, so rows carry a shortened time string.
            sql += "SUBSTR(MESSAGE.MsgTime, 1, 8) AS MsgTime, ";
            sql += "MESSAGE.MsgSeq AS MsgSeq, ";
            sql += "MESSAGE.MsgType AS MsgType, ";
            sql += "MESSAGE.FilePath AS FilePath, ";
            sql += "MESSAGE.FileThumnail AS FileThumnail, ";
            sql += "MESSAGE.FileThumnailHeight AS FileThumnailHeight, ";
            sql += "MESSAGE.FileThumnailWidth AS FileThumnailWidth, ";
            sql += "MESSAGE.FileLimitDate AS FileLimitDate, ";
            sql += "MESSAGE.FileSize AS FileSize, ";
            sql += "USERS.DisplayName AS DisplayName, ";
            sql += "USERS.ImgPath AS ImgPath, ";
            sql += "USERS.ImgPath_s AS ImgPath_s, ";
            sql += "MESSAGE.UserID AS UserID, ";
            sql += "MESSAGE.MsgStatus AS MsgStatus";
            sql += " ";
            sql += "FROM TBL_MSG_MASTER AS MESSAGE ";

            sql += "LEFT OUTER JOIN TBL_USER_MASTER AS USERS ";
            sql += "ON MESSAGE.UserID = USERS.UserID ";

            sql += "WHERE MESSAGE.RoomID = " + sqlLiteral(roomId) + " ";
            sql += "AND MESSAGE.CompID = " + sqlLiteral(compId) + " ";
            sql += "AND MESSAGE.MsgType IN (4,5) ";
            sql += "AND MESSAGE.MsgSeq > '" + int_mSequence + "' ";
            sql += "AND MESSAGE.MsgStatus = '1' ";
            sql += "ORDER BY MESSAGE.MsgSeq DESC ";

            sql += ") ";

            // The outer query repeats the inner descending order, so the result stays newest
            // first.
            sql += "ORDER BY MsgSeq DESC;";
            Logger.debug("get_ChatMessagesByFolder" + " sql : " + sql);

            result = queryRowList("TBL_MSG_MASTER", sql);

            for(HashMap<String, String> map : result)
            {
                String msgType = map.get("MsgType");
                if(msgType.equals("5") ||
                        msgType.equals("6"))
                {
                    String file_path = map.get("FilePath");
                    String video_path = "";
                    // Same local-file substitution as getChatMessages: a found file replaces
                    // FilePath and sets VIDEO_ISDOWNLOAD to END.
                    video_path = ChatCommonHelper.findExistingFilePath(context, msgType, file_path, true);

                    if (!TextUtils.isEmpty(video_path))
                    {
                        map.put("VIDEO_ISDOWNLOAD", "END");
                        map.put("FilePath", video_path);
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_ChatMessagesByFolder");
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Returns one department's row for the company, or null if the query throws. queryRowMap
     * decides what a missing row gives.
     */
    public HashMap<String, String> getDeptInfo(String deptId, String compId)
    {
        HashMap<String, String> resultValue = null;

        try
        {
            String sql = "SELECT ";
            sql += "DeptID";
            sql += ", ";
            sql += "DeptName, ";
            sql += "ParentDeptID, ";
            sql += "DeptEmail, ";
            sql += "DOrderBy, ";
            sql += "IsLeaf, ";
            sql += "CompID ";

            sql += "FROM TBL_DEPT_MASTER ";
            sql += "WHERE DeptID = " + sqlLiteral(deptId) + " ";
            sql += "AND CompID = " + sqlLiteral(compId) + " ";

            resultValue = queryRowMap("TBL_DEPT_MASTER", sql);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_DeptInfo");
        }

        return resultValue;
    }


    /**
     * Lists the child departments of parentDeptId for a company, ordered by DOrderBy and then
     * name; returns an empty list on failure.
     */
    public ArrayList<HashMap<String, String>> getDeptList(String parentDeptId, String compId, boolean isFirstDept)
    {
        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        Logger.debug("get_DeptListAndCompany mParentDeptID : " + StringCodec.encode(parentDeptId) + " | mCompID : " + compId);
        try
        {
            String sql = "SELECT ";
            sql += "DeptID";
            sql += ", ";
            sql += "DeptName, ";
            sql += "ParentDeptID, ";

            sql += "IsLeaf, ";
            sql += "DOrderBy ";

            sql += "FROM TBL_DEPT_MASTER ";

            sql += "WHERE ";
            // The parent id match ignores case.
            sql += "(ParentDeptID=" + sqlLiteral(parentDeptId) + " COLLATE NOCASE ";

            // For the first level, departments with an empty ParentDeptID are included as well, so
            // top-level departments appear with the given parent's children.
            if (isFirstDept) sql += "OR ParentDeptID='' ";
            sql += ") AND CompID=" + sqlLiteral(compId) + " ";
            sql += "ORDER BY DOrderBy, DeptName;";

            resultList = queryRowList("TBL_DEPT_MASTER", sql);

        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_DeptList");
        }
        return resultList;

    }


    /**
     * Lists the groups owned by userId in a company, sorted by title; returns null on failure.
     */
    public ArrayList<HashMap<String, String>> getGroupList(String compId, String userId)
    {
        ArrayList<HashMap<String, String>> resultList = null;

        try
        {
            String sql = "SELECT ";
            sql += "GroupID";
            sql += ", ";
            sql += "GroupUserID, ";
            sql += "GroupTitle ";
            sql += "FROM TBL_GROUP_MASTER ";
            sql += "WHERE GroupUserID=" + sqlLiteral(userId) + " ";
            sql += "AND CompID = " + sqlLiteral(compId) + " ";
            sql += "ORDER BY GroupTitle asc;";

            resultList = queryRowList("TBL_GROUP_MASTER", sql);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_GroupList");
        }

        return resultList;
    }




    /**
     * Returns one map per member of one owned group, each holding only UserID, ordered by display
     * name; null on failure.
     */
    public ArrayList<HashMap<String, String>> getGroupMemberIdList(String compId, String groupId, String userId)
    {
        ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
        try
        {
            String sql = "SELECT ";
            sql += "GROUPMEMBERS." + "UserID" + " AS " + "UserID";
            sql += " ";
            sql += "FROM TBL_GROUP_MEMBER_MASTER AS GROUPMEMBERS ";
            sql += "WHERE GROUPMEMBERS.CompID = " + sqlLiteral(compId) + " ";
            sql += "AND GROUPMEMBERS.GroupID = " + sqlLiteral(groupId) + " ";
            sql += "AND GROUPMEMBERS.OwnerID = " + sqlLiteral(userId) + " ";
            sql += "ORDER BY GROUPMEMBERS.DisplayName asc;";

            resultList = queryRowList("TBL_GROUP_MASTER", sql);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_GroupMemberIDList");
            resultList = null;
        }
        return resultList;

    }



    /**
     * Returns the member rows of every group owned by userId in the company, with stored names,
     * images, department and status columns, ordered by display name; null on failure.
     */
    public ArrayList<HashMap<String, String>> getGroupMemberList(String compId, String userId)
    {
        ArrayList<HashMap<String, String>> resultList = null;

        try
        {
            String sql = "SELECT ";
            sql += "GROUPMEMBERS." + "OwnerID" + " AS " + "OwnerID";
            sql += ", ";
            sql += "GROUPMEMBERS.GroupID AS GroupID, ";
            sql += "GROUPMEMBERS.UserID AS UserID, ";
            sql += "GROUPMEMBERS.CompID AS CompID, ";
            sql += "GROUPMEMBERS.DisplayName AS DisplayName, ";
            sql += "GROUPMEMBERS.Profile AS Profile, ";
            sql += "GROUPMEMBERS.ImgPath_s AS ImgPath_s, ";
            sql += "GROUPMEMBERS.ImgPath AS ImgPath, ";
            sql += "GROUPMEMBERS.Position AS Position, ";
            sql += "GROUPMEMBERS.DeptName AS DeptName, ";
            sql += "GROUPMEMBERS.DisplayName1 AS DisplayName1, ";
            sql += "GROUPMEMBERS.Status AS Status, ";
            sql += "GROUPMEMBERS.status2 AS status2, ";
            sql += "GROUPMEMBERS.DisplayName2 AS DisplayName2";
            sql += " ";

            sql += "FROM TBL_GROUP_MEMBER_MASTER AS GROUPMEMBERS ";
            sql += "WHERE GROUPMEMBERS.CompID = " + sqlLiteral(compId) + " ";
            sql += "AND GROUPMEMBERS.OwnerID = " + sqlLiteral(userId) + " ";
            sql += "ORDER BY GROUPMEMBERS.DisplayName asc;";

            resultList = queryRowList("TBL_GROUP_MASTER", sql);

        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_GroupMemberList");
        }
        return resultList;
    }


    /**
     * Returns the highest MsgSeq stored for the room and company; the empty-string default is kept
     * if the query throws.
     */
    public String getLastMessageSeq(String roomId, String compId)
    {
        String resultValue = "";

        try
        {
            String query = "SELECT ";
            query += "MESSAGE." + "MsgSeq" + " AS " + "MsgSeq";
            query += " ";
            query += "FROM TBL_MSG_MASTER AS MESSAGE";
            query += " ";
            query += "WHERE ";
            query += "RoomID = " + sqlLiteral(roomId) + " ";
            query += "AND CompID = " + sqlLiteral(compId) + " ";

            // Descending order with LIMIT 1 leaves just the top sequence, which queryFirstValue
            // then reads.
            query += "ORDER BY MsgSeq DESC ";
            query += "LIMIT 1;";

            resultValue = queryFirstValue("TBL_MSG_MASTER", query);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_LastMessageSeq");
        }
        return resultValue;
    }


    /**
     * Loads every stored room, merges each one with its latest message and the favorite flags into
     * RoomManager, and returns RoomManager's sorted list. Rooms are updated in place when
     * RoomManager already has them.
     */
    public ArrayList<RoomInfo> getRoomList()
    {
        ArrayList<HashMap<String, String>> resultList;
        String sql = "SELECT * ";
        sql += "FROM TBL_ROOM_MASTER AS ROOM ORDER BY REGDATE DESC, MsgTime DESC";

        try
        {
            resultList = queryRowList("TBL_ROOM_MASTER", sql);

            // A null favorites map means no room is marked fixed in this pass.
            HashMap<String, String> favorite_room_map = FavoriteRoomManager.favoriteRooms;

            // getLastMessageMap returns null on failure; containsKey on null then throws, and the
            // catch below ends the pass.
            HashMap<String, TalkMessage> room_msg_map = getLastMessageMap();
            for(HashMap<String, String> map : resultList)
            {
                String roomId = "";
                if(map.containsKey("RoomID"))
                {
                    roomId = map.get("RoomID");
                }

                // Rooms without a visible last message get no entry in that map and are not added
                // here.
                if(room_msg_map.containsKey(roomId))
                {
                    TalkMessage msg = room_msg_map.get(roomId);

                    // Rooms whose last message has type 100 are left out too.
                    if(!msg.type.equals("100"))
                    {
                        // An existing RoomInfo is reused so other state on it survives; a new one
                        // is made only when RoomManager has no room with this id.
                        RoomInfo room = RoomManager.getInstance().getRoom(roomId);
                        if(room == null)
                        {
                            room = new RoomInfo();
                        }

                        String roomType = "";
                        if(map.containsKey("RoomType"))
                        {
                            roomType = map.get("RoomType");
                        }
                        String mSeq = "";
                        if(map.containsKey("MSeq"))
                        {
                            mSeq = map.get("MSeq");
                        }
                        String unreadCount = "";
                        if(map.containsKey("RoomUnreadCount"))
                        {
                            unreadCount = map.get("RoomUnreadCount");
                        }
                        String roomMemberCount = "";
                        if(map.containsKey("RoomMemberCount"))
                        {
                            roomMemberCount = map.get("RoomMemberCount");
                        }
                        // The default image name is used only when the column is absent; a present
                        // but null column gives null.
                        String imgPathSmall = "default_image";
                        if(map.containsKey("ImgPath_s"))
                        {
                            imgPathSmall = map.get("ImgPath_s");
                        }


                        room.roomId = roomId;
                        room.roomTitle = "";
                        if(map.containsKey("RoomTitle"))
                        {
                            room.roomTitle = map.get("RoomTitle");
                        }
                        // Empty or missing numeric columns become 0; a non-numeric value throws
                        // and ends the whole pass in the catch.
                        room.roomType = !TextUtils.isEmpty(roomType) ? Integer.parseInt(roomType) : 0;
                        room.startMseq = !TextUtils.isEmpty(mSeq) ? Integer.parseInt(mSeq) : 0;
                        room.unreadCount = !TextUtils.isEmpty(unreadCount) ? Integer.parseInt(unreadCount) : 0;
                        room.totalMemberCount = !TextUtils.isEmpty(roomMemberCount) ? Integer.parseInt(roomMemberCount) : 0;
                        room.lastMsg = msg.msg;
                        room.lastUserImage = imgPathSmall;

                        if(msg.msgStatus == 3)
                        {
                            // A last message with status 3 shows the deleted-message text instead
                            // of its content.
                            room.lastMsg = context.getString(R.string.chat_msg_deleted);
                        }

                        // Hide the preview when the last message is older than the room's sequence or hidden
                        if(msg.maxSeqPrint < room.startMseq || msg.msgStatus == 2)
                        {
                            // Example: startMseq 120 and maxSeqPrint 110 mean the last message
                            // comes before the room's start, so the preview becomes a single
                            // space.
                            room.lastMsg = "" + " ";
                        }

                        room.lastMsgDate = msg.regDate;
                        // lastMsgSeq takes MAX_SEQ, which counts every message, while the preview
                        // uses the filtered latest message.
                        room.lastMsgSeq = msg.maxSeq;
                        room.lastMsgUserId = msg.userId;
                        room.lastMsgType = msg.type;
                        room.unknownMemberName = context.getString(R.string.chat_title_unknown);
                        // Called after the room's fields are filled in, including
                        // unknownMemberName.
                        room.updateSingleRoomMember();

                        if(favorite_room_map != null)
                        {
                            String favorite_value = favorite_room_map.get(roomId);
                            if(favorite_value != null && !favorite_value.isEmpty())
                            {
                                // fixRoom is only ever set to true here, so a reused room that was
                                // fixed earlier stays fixed even without a favorite entry now.
                                room.fixRoom = true;
                            }
                        }

                        RoomManager.getInstance().addRoom(room);
                    }
                }

                // Runs once per stored room row, including rows that were skipped above.
                RoomManager.getInstance().reloadRoomList();
            }
        }
        catch (Exception e)
        {
            Logger.logWithCaller("GET ROOM LIST ERROR : " + e);
        }


        // Returned even after a failure, so the caller gets whatever RoomManager holds at that
        // point.
        return RoomManager.getInstance().getSortedRooms();
    }


    /**
     * Returns the room's stored title, or null if the query throws.
     */
    public String getRoomName(String roomId)
    {
        String value = null;

        try
        {
            String sql = "SELECT " + "RoomTitle" + " AS " + "RoomTitle" + " ";
            sql += "FROM TBL_ROOM_MASTER ";
            sql += "WHERE RoomID = " + sqlLiteral(roomId) + " ";

            value = queryFirstValue("TBL_ROOM_MASTER", sql);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_RoomName");
        }

        return value;
    }



    /**
     * Lists sequence and content of a room's status 1 messages of types 1, 6 and 8 above mseq,
     * newest first. Returns null if mseq does not parse or the query fails, with no logging.
     */
    public ArrayList<HashMap<String, String>> getTextMessageSeqs(String roomId, String compId, String mseq)
    {
        ArrayList<HashMap<String, String>> resultList = null;
        try
        {
            int int_mSequence = Integer.valueOf(mseq);

            String sql = "SELECT ";
            sql += "MESSAGE." + "MsgSeq" + " AS " + "MsgSeq";
            sql += ", ";
            sql += "MESSAGE.Content AS Content ";

            sql += "FROM TBL_MSG_MASTER AS MESSAGE ";
            sql += "WHERE MESSAGE.RoomID = " + sqlLiteral(roomId) + " ";
            sql += "AND MESSAGE.MsgType IN ('1','6','8') ";
            sql += "AND MESSAGE.MsgSeq > '" + int_mSequence + "' ";
            sql += "AND MESSAGE.MsgStatus = '1' ";
            sql += "ORDER BY MESSAGE.MsgSeq DESC;";

            resultList = queryRowList("TBL_MSG_MASTER", sql);
        }
        catch (Exception e)
        {
        }

        return resultList;
    }


    /**
     * Searches users whose three display-name columns contain input_value, in the company. Returns
     * both their main-department rows and one row per extra job posting; null on failure.
     */
    public ArrayList<HashMap<String, String>> searchUsers(String input_value, String compId)
    {
        ArrayList<HashMap<String, String>> result = null;
        // Localized label appended to the position of extra-job rows.
        String addJobStringValue = context.getString(R.string.common_addjob);

        try
        {
            String query1 = "";

            query1 += "SELECT ";
            query1 += "USERS." + "UserID" + " AS " + "UserID";
            query1 += ", ";
            query1 += "USERS.DisplayName AS DisplayName, ";
            query1 += "USERS.Position AS Position, ";
            query1 += "USERS.ImgPath AS ImgPath, ";
            query1 += "USERS.ImgPath_s AS ImgPath_s, ";
            query1 += "USERS.Tel AS Tel, ";
            query1 += "USERS.Status AS Status, ";
            query1 += "USERS.status2 AS status2, ";
            query1 += "USERS.CompName AS CompName, ";
            query1 += "USERS.OrderBy AS OrderBy, ";
            query1 += "DETPS.DeptID AS DeptID, ";
            query1 += "DETPS.DeptName AS DeptName ";
            query1 += " ";

            query1 += "FROM TBL_USER_MASTER AS USERS ";
            query1 += "INNER JOIN TBL_DEPT_MASTER AS DETPS ";
            query1 += "ON USERS.DeptID = DETPS.DeptID ";

            // The input is wrapped in % on both sides for a substring match; any % or _ inside the
            // input also act as LIKE wildcards.
            query1 += "WHERE ( USERS.DisplayName LIKE " + sqlLiteral("%" + input_value + "%") + " ";
            query1 += "OR USERS.DisplayName1 LIKE " + sqlLiteral("%" + input_value + "%") + " ";
            query1 += "OR USERS.DisplayName2 LIKE " + sqlLiteral("%" + input_value + "%") + " )";
            query1 += "AND USERS.CompID = " + sqlLiteral(compId) + " ";

            // Users holding an additional job in another department
            query1 += " UNION ALL ";

            query1 += "SELECT ";
            query1 += "ADDJOBS." + "USERID" + " AS " + "UserID";
            query1 += ", ";
            query1 += "USERS.DisplayName AS DisplayName, ";
            // Example: a stored position Manager gives Manager plus a space and the label in
            // parentheses, so extra-job rows can be told apart.
            query1 += "ADDJOBS." + "POSITION" + " || " + sqlLiteral(" (" + addJobStringValue + ")") + " AS " + "Position";
            query1 += ", ";
            query1 += "USERS.ImgPath AS ImgPath, ";
            query1 += "USERS.ImgPath_s AS ImgPath_s, ";
            query1 += "USERS.Tel AS Tel, ";
            query1 += "USERS.Status AS Status, ";
            query1 += "USERS.status2 AS status2, ";
            query1 += "USERS.CompName AS CompName, ";
            query1 += "USERS.OrderBy AS OrderBy, ";
            query1 += "DEPTS." + "DeptID" + " AS " + "DeptID";
            query1 += ", ";
            query1 += "DEPTS.DeptName AS DeptName ";
            query1 += " ";

            query1 += "FROM TBL_ADDJOB_MASTER AS ADDJOBS ";
            query1 += "INNER JOIN TBL_DEPT_MASTER AS DEPTS ";
            query1 += "ON ADDJOBS." + "DEPTID" + " = DEPTS.DeptID ";

            query1 += "INNER JOIN TBL_USER_MASTER AS USERS ";
            query1 += "ON ADDJOBS." + "USERID" + " = USERS.UserID ";

            query1 += "WHERE ( USERS.DisplayName LIKE " + sqlLiteral("%" + input_value + "%") + " ";
            query1 += "OR USERS.DisplayName1 LIKE " + sqlLiteral("%" + input_value + "%") + " ";
            query1 += "OR USERS.DisplayName2 LIKE " + sqlLiteral("%" + input_value + "%") + " )";
            query1 += "AND USERS.CompID = " + sqlLiteral(compId) + " ";

            // No ORDER BY is applied, so rows come back in SQLite's own order, and one user can
            // appear several times.
            result = queryRowList("TBL_USER_MASTER", query1);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_SearchUserList");
        }

        return result;
    }



    /**
     * Looks up users by the UserID value of each map in idList, in the company, sorted by display
     * name; null on failure.
     */
    public ArrayList<HashMap<String, String>> getUsersById(ArrayList<HashMap<String, String>> idList, String compId)
    {
        ArrayList<HashMap<String, String>> resultList = null;

        try
        {
            String inQuery = "";
            HashMap<String, String> map;

            for(int i = 0 ;  i < idList.size() ; i++)
            {
                map = idList.get(i);

                // Example: ids a and b build the list 'a', 'b', each value quoted by sqlLiteral.
                inQuery += sqlLiteral(map.get("UserID"));
                if (i != idList.size() - 1) inQuery += ", ";
            }

            String sql = "SELECT ";
            sql += "USERS." + "UserID" + " AS " + "UserID";
            sql += ", ";
            sql += "USERS.DisplayName AS DisplayName, ";
            sql += "USERS.Position AS Position, ";
            sql += "USERS.ImgPath AS ImgPath, ";
            sql += "USERS.ImgPath_s AS ImgPath_s, ";
            sql += "USERS.Tel AS Tel, ";
            sql += "USERS.DeptID AS DeptID, ";
            sql += "USERS.Status AS Status, ";
            sql += "USERS.status2 AS status2, ";
            sql += "USERS.CompName AS CompName, ";
            sql += "DETPS.DeptName AS DeptName ";
            sql += " ";

            sql += "FROM TBL_USER_MASTER AS USERS ";
            sql += "INNER JOIN TBL_DEPT_MASTER AS DETPS ";
            // The inner join leaves out users whose DeptID has no row in TBL_DEPT_MASTER.
            sql += "ON USERS.DeptID = DETPS.DeptID ";

            sql += "WHERE USERS.UserID IN (" + inQuery + ") ";
            sql += "AND USERS.CompID = " + sqlLiteral(compId) + " ";
            sql += "ORDER BY USERS." + "DisplayName" + " ASC;";

            resultList = queryRowList("TBL_USER_MASTER", sql);

        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_UserInfo");
        }

        return resultList;
    }



    /**
     * Same lookup as getUsersById, with the ids given as an array.
     */
    public ArrayList<HashMap<String, String>> getUsersByIdArray(String[] idList, String compId)
    {
        ArrayList<HashMap<String, String>> resultList = null;

        try
        {
            String inQuery = "";

            for(int i = 0 ;  i < idList.length ; i++)
            {
                inQuery += sqlLiteral(idList[i]);
                if (i != idList.length - 1) inQuery += ", ";
            }

            String sql = "SELECT ";
            sql += "USERS." + "UserID" + " AS " + "UserID";
            sql += ", ";
            sql += "USERS.DisplayName AS DisplayName, ";
            sql += "USERS.Position AS Position, ";
            sql += "USERS.ImgPath AS ImgPath, ";
            sql += "USERS.ImgPath_s AS ImgPath_s, ";
            sql += "USERS.Tel AS Tel, ";
            sql += "USERS.DeptID AS DeptID, ";
            sql += "USERS.Status AS Status, ";
            sql += "USERS.status2 AS status2, ";
            sql += "USERS.CompName AS CompName, ";
            sql += "DETPS.DeptName AS DeptName ";
            sql += " ";

            sql += "FROM TBL_USER_MASTER AS USERS ";
            sql += "INNER JOIN TBL_DEPT_MASTER AS DETPS ";
            sql += "ON USERS.DeptID = DETPS.DeptID ";

            sql += "WHERE USERS.UserID IN (" + inQuery + ") ";
            sql += "AND USERS.CompID = " + sqlLiteral(compId) + " ";
            sql += "ORDER BY USERS." + "DisplayName";

            resultList = queryRowList("TBL_USER_MASTER", sql);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_UserInfo");
        }

        return resultList;
    }



    /**
     * Returns one user's detail row joined with the department name, or null if the query throws;
     * users without a department row are not found.
     */
    public HashMap<String, String> getUserDetail(String userId, String compId)
    {
        HashMap<String, String> resultMap = null;

        try
        {
            String query = "";

            query = "SELECT ";
            query += "USERS." + "UserID" + " AS " + "UserID";
            query += ", ";
            query += "USERS.DisplayName AS DisplayName, ";
            query += "USERS.Position AS Position, ";
            query += "USERS.ImgPath AS ImgPath, ";
            query += "USERS.ImgPath_s AS ImgPath_s, ";
            query += "USERS.Email AS Email, ";
            query += "USERS.Tel AS Tel, ";
            query += "USERS.Phone AS Phone, ";
            query += "USERS.Profile AS Profile, ";
            query += "USERS.Status AS Status, ";
            query += "USERS.status2 AS status2, ";
            query += "USERS.CompName AS CompName, ";
            query += "USERS.DeptID AS DeptID, ";
            query += "DETPS.DeptName AS DeptName ";
            query += " ";

            query += "FROM TBL_USER_MASTER AS USERS ";
            query += "INNER JOIN TBL_DEPT_MASTER AS DETPS ";
            query += "ON USERS.DeptID = DETPS.DeptID ";

            query += "WHERE USERS.UserID = " + sqlLiteral(userId) + " ";
            query += "AND USERS.CompID = " + sqlLiteral(compId) + ";";

            resultMap = queryRowMap("TBL_USER_MASTER", query);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_UserInfo");
        }

        return resultMap;
    }


    // Loads the user's profile and copies the display fields into the given room member
    public DetailUserInfo getUserProfile(String userId, String compId, RoomMember roomMember)
    {
        // Stays null if the query throws, which then takes the null-return path below.
        HashMap<String, String> resultMap = null;
        DetailUserInfo detailUserInfo = null;

        try
        {
            String query = "";

            query = "SELECT ";
            query += "USERS." + "UserID" + " AS " + "UserID";
            query += ", ";
            query += "USERS.DisplayName AS DisplayName, ";
            query += "USERS.Position AS Position, ";
            query += "USERS.ImgPath AS ImgPath, ";
            query += "USERS.ImgPath_s AS ImgPath_s, ";
            query += "USERS.Email AS Email, ";
            query += "USERS.Tel AS Tel, ";
            query += "USERS.Phone AS Phone, ";
            query += "USERS.Profile AS Profile, ";
            query += "USERS.Status AS Status, ";
            query += "USERS.status2 AS status2, ";
            query += "USERS.CompName AS CompName, ";
            query += "USERS." + "DeptID" + " AS " + "DeptID";
            query += ", ";
            query += "DETPS." + "DeptName" + " AS " + "DeptName" + " ";
            query += " ";

            query += "FROM TBL_USER_MASTER AS USERS ";
            query += "INNER JOIN TBL_DEPT_MASTER AS DETPS ";
            query += "ON USERS.DeptID = DETPS.DeptID ";

            query += "WHERE USERS.UserID = " + sqlLiteral(userId) + " ";
            query += "AND USERS." + "CompID" + " = " + sqlLiteral(compId) + ";";

            resultMap = queryRowMap("TBL_USER_MASTER", query);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_UserInfo");
        }

        // With no row or a failed query the method returns null and roomMember is left as it was.
        // roomMember is used outside the try, so it must not be null when a row is found.
        if (resultMap != null && resultMap.size() != 0)
        {
            detailUserInfo = new DetailUserInfo();
            // The id comes from roomMember.memberId, not from the userId argument.
            detailUserInfo.user_id_ = roomMember.memberId;
            detailUserInfo.name_ = resultMap.get("DisplayName");
            detailUserInfo.profile_image_ = resultMap.get("ImgPath");
            detailUserInfo.profile_image_s_ = resultMap.get("ImgPath_s");
            detailUserInfo.position_ = resultMap.get("Position");
            detailUserInfo.dept_id_ = resultMap.get("DeptID");
            detailUserInfo.dept_name_ = resultMap.get("DeptName");
            detailUserInfo.comp_id_ = resultMap.get("CompID");

            // Copies the looked-up name, images, position and department into the caller's
            // RoomMember, so the argument is changed as well as returned.
            roomMember.memberName = detailUserInfo.name_;
            roomMember.profileImage = detailUserInfo.profile_image_;
            roomMember.profileImageSmall = detailUserInfo.profile_image_s_;
            roomMember.position = detailUserInfo.position_;
            roomMember.deptId = detailUserInfo.dept_id_;
            roomMember.deptName = detailUserInfo.dept_name_;
        }
        else
        {
            return null;
        }

        return detailUserInfo;
    }


    /**
     * Lists a department's users together with users posted there on an extra job, sorted by
     * OrderBy and display name; null on failure.
     */
    public ArrayList<HashMap<String, String>> getDeptUserList(String deptId, String compId)
    {
        ArrayList<HashMap<String, String>> user_array = null;
        String addJobStringValue = context.getString(R.string.common_addjob);

        try
        {
            String query = "";

            query = "SELECT ";
            query += "USERS." + "UserID" + " AS " + "UserID";
            query += ", ";
            query += "USERS.DisplayName AS DisplayName, ";
            query += "USERS.Position AS Position, ";
            query += "USERS.ImgPath_s AS ImgPath_s, ";
            query += "USERS.ImgPath AS ImgPath, ";
            query += "USERS.Tel AS Tel, ";
            query += "USERS.Status AS Status, ";
            query += "USERS.status2 AS status2, ";
            query += "USERS.CompName AS CompName, ";
            query += "USERS.DeptID AS DeptID, ";
            query += "DEPTS.DeptName AS DeptName, ";
            query += "USERS.OrderBy AS OrderBy ";
            query += "FROM TBL_USER_MASTER AS USERS ";
            // A left join keeps the department's own users even when their department row is
            // missing, in which case DeptName is null.
            query += "LEFT JOIN TBL_DEPT_MASTER AS DEPTS ";
            query += "ON USERS.DeptID = DEPTS.DeptID ";

            query += "WHERE USERS.DeptID = " + sqlLiteral(deptId) + " ";
            query += "AND USERS.CompID = " + sqlLiteral(compId) + " ";

            // Users holding an additional job in this department
            query += " UNION ALL ";

            query += "SELECT ";
            query += "ADDJOBS." + "USERID" + " AS " + "UserID";
            query += ", ";
            query += "USERS.DisplayName AS DisplayName, ";
            // Extra-job rows show the posting's position with the localized label appended, and
            // the OrderBy of the posting.
            query += "ADDJOBS." + "Position" + " || " + sqlLiteral(" (" + addJobStringValue + ")") + " AS " + "Position";
            query += ", ";
            query += "USERS.ImgPath_s AS ImgPath_s, ";
            query += "USERS.ImgPath AS ImgPath, ";
            query += "USERS.Tel AS Tel, ";
            query += "USERS.Status AS Status, ";
            query += "USERS.status2 AS status2, ";
            query += "USERS.CompName AS CompName, ";
            query += "DEPTS." + "DEPTID" + " AS " + "DeptID" + ", ";
            query += "DEPTS.DeptName AS DeptName, ";
            query += "ADDJOBS." + "ORDERBY" + " AS " + "OrderBy" + " ";

            query += "FROM TBL_ADDJOB_MASTER AS ADDJOBS ";
            query += "INNER JOIN TBL_DEPT_MASTER AS DEPTS ";
            query += "ON ADDJOBS." + "DEPTID" + " = DEPTS.DeptID ";

            query += "INNER JOIN TBL_USER_MASTER AS USERS ";
            query += "ON ADDJOBS." + "USERID" + " = USERS.UserID ";

            query += "WHERE ADDJOBS." + "DeptID" + " = " + sqlLiteral(deptId) + " ";
            query += "AND USERS.CompID = " + sqlLiteral(compId) + " ";

            // This ORDER BY applies to the whole UNION ALL, so both kinds of rows are sorted
            // together.
            query += "ORDER BY USERS." + "OrderBy" + " , USERS." + "DisplayName";

            user_array = queryRowList("TBL_USER_MASTER", query);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "get_UserList");
        }

        return user_array;
    }


    /**
     * True when at least one extra-job row links the user to the department; false on failure or
     * no match.
     */
    public boolean isAddJobUser(String deptId, String userId)
    {
        boolean resultValue = false;
        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        String sql1 = "SELECT USERID, POSITION FROM TBL_ADDJOB_MASTER WHERE USERID=" + sqlLiteral(userId) + " ";
        sql1 += "AND DEPTID=" + sqlLiteral(deptId) + ";";

        try
        {
            resultList = queryRowList("TBL_ADDJOB_MASTER", sql1);

            if (resultList.size() > 0)
            {
                resultValue = true;
            }
        }
        catch (Exception e)
        {
        }

        return resultValue;
    }


    /**
     * Sets the user's profile text by UserID; failures are only logged.
     */
    public void updateProfile(String userId, String profile)
    {
        try
        {
            String sql = "UPDATE TBL_USER_MASTER set Profile = " + sqlLiteral(profile) + " WHERE UserID = " + sqlLiteral(userId) + ";";
            executeSql(sql);
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
    }



    /**
     * Deletes the room's messages for the company, then the room row by RoomID alone. Returns
     * false if either delete throws, and the second is skipped if the first fails.
     */
    public boolean deleteChatData(String roomId, String compId)
    {
        boolean result = true;

        try
        {
            HashMap<String, String> conditionColumns = new HashMap<>();
            conditionColumns.put("RoomID", roomId);
            conditionColumns.put("CompID", compId);
            deleteRowsMatching("TBL_MSG_MASTER", conditionColumns);

            conditionColumns = new HashMap<>();
            conditionColumns.put("RoomID", roomId);
            deleteRowsMatching("TBL_ROOM_MASTER", conditionColumns);

        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, "set_DelChatData");
        }

        return result;
    }


    /**
     * Writes one room-member row from the member map's UserID, MSeq and optional DelFlag; false if
     * the insert throws.
     */
    public boolean setChatMember(String roomId, HashMap<String, String> member, String compId)
    {
        boolean result = true;

        try
        {
            ArrayList<HashMap<String, String>> values = new ArrayList<>();
            HashMap<String, String> value = new HashMap<>();

            value.put("RoomID", roomId);
            value.put("UserID", member.get("UserID"));
            value.put("MSeq", member.get("MSeq"));

            String del_flag = member.get("DelFlag");
            // An empty or missing DelFlag is left out of the row rather than written as empty.
            if (!TextUtils.isEmpty(del_flag))
            {
                value.put("DelFlag", del_flag);
            }
            value.put("CompID", compId);
            values.add(value);

            insertRows("TBL_ROOMMEMBER_MASTER", values);
        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, "set_Chat_Member");
        }

        return result;
    }


    /**
     * Writes each member through setChatMember. Member failures are caught inside setChatMember,
     * so the loop goes on and true is still returned; the catch here only sees errors such as a
     * null list.
     */
    public boolean setChatMembers(String roomId, ArrayList<HashMap<String, String>> values, String compId)
    {
        boolean result = true;

        int i;

        try
        {
            for (i = 0; i < values.size(); i++)
            {
                setChatMember(roomId, values.get(i), compId);
            }
        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, "set_Chat_Members");
        }

        return result;
    }


    /**
     * Maps one message from server fields into a TBL_MSG_MASTER row and inserts it; false if the
     * insert throws.
     */
    public boolean setMessageInfo(String roomId, HashMap<String, String> map, String compId)
    {
        boolean result = true;

        try
        {
            String msgType = map.get("MsgType");

            HashMap<String, String> values = new HashMap<String, String>();
            values.put("RoomID", roomId);
            values.put("MsgSeq", map.get("MsgSeq"));
            values.put("Content", map.get("Content"));
            values.put("MsgTime", map.get("MsgTime"));
            values.put("UserID", map.get("UserID"));
            values.put("FilePath", map.get("FilePath"));
            values.put("FileSize", map.get("FileSize"));
            // A message map without MsgStatus is stored with status 1, which the readers treat as
            // a normal visible message.
            if(map.containsKey("MsgStatus"))
            {
                String msgStatus = map.get("MsgStatus");
                values.put("MsgStatus", msgStatus);
            }
            else
            {
                values.put("MsgStatus", "1");
            }

            String fileThumnail = map.get("FileThumnail");
            values.put("FileThumnail", fileThumnail);
            // Without a thumbnail, both thumbnail sizes are stored as 0 instead of whatever the
            // map holds.
            if (!TextUtils.isEmpty(fileThumnail))
            {
                values.put("FileThumnailHeight", map.get("FileThumnailHeight"));
                values.put("FileThumnailWidth", map.get("FileThumnailWidth"));
            }
            else
            {
                values.put("FileThumnailHeight", "0");
                values.put("FileThumnailWidth", "0");
            }

            values.put("FileLimitDate", map.get("FileLimitDate"));
            values.put("CompID", compId);
            values.put("MsgType", msgType);

            insertRow("TBL_MSG_MASTER", values);
        }
        catch (Exception e)
        {
            result = false;
            AppLog.logDbError(e, logTag2, "set_MessageInfo");
        }

        return result;
    }


    /**
     * Changes the status of one message that currently has status 1, matched by sequence, room and
     * company, to the status given in the map. Returns the count from updateRows, or 0 if it
     * throws.
     */
    public int deleteChatMessages(String roomId, String compId, HashMap<String, String> map)
    {
        int result = 0;

        try
        {
            String msgSeq = map.get("MsgSeq");
            String msgStatus = map.get("MsgStatus");

            Logger.debug("set_Chat_Message_Delete_All : " + roomId + " / " + compId + " / " + msgSeq + " / " + msgStatus);

            // The four column names pair up by position with the four values, so both arrays must
            // keep the same order.
            result = updateRows("TBL_MSG_MASTER",
                    new String[]
                            {
                                    "MsgSeq", "RoomID", "CompID", "MsgStatus"
                            },
                    new String[]
                            {
                                    msgSeq, roomId, compId, "1"
                            },
                    "MsgStatus", msgStatus);
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "set_Chat_Message_Delete_All");

            Logger.debug("set_Chat_Message_Delete_All error : " + e.toString());
        }

        return result;
    }



    /**
     * Stores each message through setMessageInfo. Failures are caught per message there, so the
     * result is true unless the list itself cannot be read.
     */
    public boolean setChatMessages(String roomId, ArrayList<HashMap<String, String>> messageList, String compId)
    {
        boolean result = false;
        HashMap<String, String> map;
        int i;

        try
        {
            for (i = 0; i < messageList.size(); i++)
            {
                map = messageList.get(i);

                setMessageInfo(roomId, map, compId);
            }

            result = true;
        }
        catch (Exception e)
        {
            AppLog.logDbError(e, logTag2, "set_Chat_Messages");

            result = false;
        }

        return result;
    }

    /**
     * Sets a room's title by RoomID; false if the statement throws.
     */
    public boolean updateRoomName(String roomTitle, String roomId)
    {
        boolean ret = true;
        String sql = null;

        try
        {
            sql = "UPDATE TBL_ROOM_MASTER set RoomTitle = " + sqlLiteral(roomTitle) + " WHERE RoomID = " + sqlLiteral(roomId) + ";";

            executeSql(sql);
        }
        catch (Exception e)
        {
            ret = false;
            AppLog.logDbError(e, logTag2, "set_UpdateRoomName");
        }

        return ret;
    }


    /**
     * Sets status2 for the user in both the user table and the group-member table, and in the
     * cached DetailUserInfo if there is one.
     */
    public void setUserStatus2(String userId, String status)
    {
        try
        {
            String sql = "UPDATE TBL_USER_MASTER set status2 = " + sqlLiteral(status) + " WHERE UserID = " + sqlLiteral(userId) + ";";
            String sql2 = " UPDATE TBL_GROUP_MEMBER_MASTER set status2 = " + sqlLiteral(status) + " WHERE UserID = " + sqlLiteral(userId) + ";";

            // The cache is changed before the SQL runs, so it holds the new status even when the
            // updates fail.
            DetailUserInfo userInfo = Multi_Dex.userInfoCache.get(userId);
            if(userInfo != null)
            {
                userInfo.status2 = status;
            }

            executeSql(sql);
            executeSql(sql2);
        }
        catch (Exception e)
        {
            Logger.debug("setUserStatus2 Error : " + e.toString());
        }
    }


    /**
     * Sets MsgStatus for one message, matched by sequence and room with bound parameters; failures
     * are only logged.
     */
    public void updateMessageStatus(String roomId, String mseq, String state)
    {
        SQLiteDatabase db = null;

        try
        {
            db = getDatabase();
            ContentValues values = new ContentValues();
            values.put("MsgStatus", state);
            String whereClause = "MsgSeq = ?";
            // String.valueOf sends a null sequence or room as the text null, which matches no row.
            db.update("TBL_MSG_MASTER", values, whereClause + " AND RoomID = ?", new String[]{String.valueOf(mseq), String.valueOf(roomId)});
        }
        catch (Exception e)
        {
            Logger.debug("set_chat_Message_Status error : " + e.toString());
        }
        finally
        {
            finishTransaction(db);
        }
    }
}
