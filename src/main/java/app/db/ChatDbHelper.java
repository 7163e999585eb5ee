/*
 * Manages one local SQLite chat database through SQLiteOpenHelper. It creates the department,
 * user, group, room, message, extra-job and favorite-room tables, and it migrates older files step
 * by step. It also offers generic row helpers addressed by table name. Each write helper gets the
 * writable database, opens a transaction, runs its statements, marks the transaction successful
 * and ends it in a shared finally step, so the statements of one call commit together or are
 * rolled back. Read helpers run either a whole-table query or caller-supplied SQL and turn rows
 * into column-name to string maps. The insert, delete, update and query methods are synchronized
 * on the helper instance, so they run one at a time across threads.
 */
package app.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import app.data.LoginThread;

import org.apache.http.util.TextUtils;

import app.chat.common.AppLog;
import app.chat.common.ValueCallback;

import app.chat2.RoomInfo;
import app.chat2.RoomMember;

import app.security.Logger;

import app.chat.common.UserSession;

import app.util.StringCodec;

/**
 * Extends SQLiteOpenHelper, so the platform opens the database file lazily on first use and calls
 * onCreate or onUpgrade then. The helper instance is also the lock shared by all of its
 * synchronized methods.
 */
class ChatDbHelper extends SQLiteOpenHelper{
    /**
     * Tag handed to AppLog when onCreate and onUpgrade run.
     */
    private String logTag = "ChatSQLiteOpenHelper";
    /**
     * Kept for onUpgrade, which passes it to LoginThread and to the progress dialog built by
     * progressHandler.
     */
    public Context context;
    protected ChatDbHelper(Context context) {
        // Version 13 is compared with the version stored in the file: a new file goes through
        // onCreate, and an older one goes to onUpgrade with its old number. An old number that has
        // no case label in onUpgrade runs no migration step.
        super(context, "ezTalk.db", null, 13);
        // Write-ahead logging lets readers work while a writer holds a transaction, and the helper
        // applies it when it opens the database.
        setWriteAheadLoggingEnabled(true);
        this.context = context;

    }
    // Hook for releasing a database after a read; nothing to do here.
    protected void releaseDatabase(SQLiteDatabase mydatabase){
    }
    /**
     * Private shortcut used by every write method. SQLiteOpenHelper caches the opened database,
     * and no method here closes it, so each call reuses the same connection.
     */
    private SQLiteDatabase writableDb(){
        SQLiteDatabase mydatabase = getWritableDatabase();
        return mydatabase;
    }
    /**
     * Hands the writable database to outside code. Work done through it does not take the helper's
     * lock, so it is not serialized with the synchronized methods.
     */
    public SQLiteDatabase getDatabase(){
        SQLiteDatabase mydatabase = getWritableDatabase();
        return mydatabase;
    }
    /**
     * Empties the named table in one transaction. A locked database is absorbed, and the method
     * returns without committing. Any other failure is rolled back and rethrown wrapped in a plain
     * Exception.
     */
    public synchronized void clearTable(String tableName) throws Exception{
        Logger.debug("delete Table : "+ tableName);
        SQLiteDatabase mydatabase = null;
        try {
            String strsql = "";

            mydatabase = writableDb();

            mydatabase.beginTransaction();

            // The table name is joined into the SQL text because SQLite cannot bind identifiers,
            // so it must name an existing table.
            strsql += "DELETE FROM "+tableName+";";

            mydatabase.execSQL(strsql);

            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // Runs on success and on failure: it commits when setTransactionSuccessful ran and
            // rolls back otherwise. If writableDb itself threw, mydatabase is still null and the
            // call does nothing.
            endTransactionQuietly(mydatabase);
        }
    }
    /**
     * Deletes the rows whose column equals one value. For example, table TBL_ROOM_MASTER, column
     * RoomID and value r1 run DELETE FROM TBL_ROOM_MASTER WHERE RoomID = ? with r1 bound. Only the
     * value is bound; the table and column names are joined into the text.
     */
    public synchronized void deleteWhereEquals(String tableName, String columnId, String whereInId) throws Exception{

        SQLiteDatabase mydatabase = null;
        try {
            String strsql = "";

            mydatabase = writableDb();

            mydatabase.beginTransaction();

            strsql += "DELETE FROM "+tableName + " WHERE "+columnId + " = ?;";

            // String.valueOf turns a null id into the text null, so a null argument matches rows
            // holding that literal text and not rows where the column is SQL NULL.
            mydatabase.execSQL(strsql, new Object[] { String.valueOf(whereInId) });

            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
        }
    }
    /**
     * Runs one delete per key, all inside a single transaction, so an exception on any key rolls
     * back the deletes already made for earlier keys.
     */
    public synchronized  void deleteRowsByKeys (String tableName, String columnId, ArrayList<String> whereInList) throws Exception{

        SQLiteDatabase mydatabase = null;
        try {
            String strsql = "";

            mydatabase = writableDb();

            mydatabase.beginTransaction();
            for (int i = 0 ; i < whereInList.size(); i ++) {
                String key_id =  whereInList.get(i);
                // The statement text is the same on every pass; only the bound key changes.
                strsql = "DELETE FROM "+tableName;
                strsql += " WHERE "+columnId + " = ?;";

                mydatabase.execSQL(strsql, new Object[] { String.valueOf(key_id) });
            }

            // An empty key list reaches this point too and commits an empty transaction.
            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
        }
    }

    /**
     * Deletes the rows that match every column-value pair, joined with AND. For example,
     * {RoomID=r1, UserID=u2} gives DELETE FROM t WHERE RoomID = ? AND UserID = ? with r1 and u2
     * bound. Columns and values stay aligned because both are appended in the same loop, in the
     * map's iteration order.
     */
    public synchronized  void deleteRowsMatching (String tableName, HashMap<String,String> whereIdMap) throws Exception{

        SQLiteDatabase mydatabase = null;
        try {
            String strsql = "";

            mydatabase = writableDb();

            mydatabase.beginTransaction();

            {

                strsql = "DELETE FROM "+tableName+" WHERE ";
                ArrayList<Object> bindArgs = new ArrayList<Object>();
                int i =0;
                for (String key: whereIdMap.keySet()){
                    String col_value = whereIdMap.get(key);
                    strsql += key + " = ?";
                    bindArgs.add(String.valueOf(col_value));
                    // Adds AND after every pair but the last, counted with i because keySet has no
                    // index: two keys get one AND. An empty map leaves nothing after WHERE, so
                    // SQLite rejects the statement and the error is rethrown.
                    if ( i < whereIdMap.keySet().size()-1) strsql += " AND ";
                    i++;
                }
                strsql += ";";

                mydatabase.execSQL(strsql, bindArgs.toArray());
            }

            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
        }
    }

    /**
     * Upserts each ContentValues row with replace, which removes any row clashing on a primary or
     * unique key before it inserts. replace returns -1 for a row it cannot store instead of
     * throwing, and the loop goes on to the next row. Only a locked database is caught here, and
     * it is logged.
     */
    public synchronized void replaceRows(String tableName, ArrayList<ContentValues> objects) {
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = writableDb();
            mydatabase.beginTransaction();
            for(int i = 0; i < objects.size(); i++) {
                mydatabase.replace(tableName, null, objects.get(i));
            }
            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e){
            Logger.logWithCaller("SQL HELPER[" + tableName + "] ERROR : " +e);
        } finally{
            endTransactionQuietly(mydatabase);
        }
    }

    /**
     * Stores each RoomInfo as an INSERT OR REPLACE row keyed by room id and the session's company
     * id, so saving a room again overwrites its earlier row. Only the map's values are used. The
     * target table must have the eight columns named below.
     */
    public synchronized void saveRooms(String tableName, HashMap<String,RoomInfo> rooms) throws Exception{
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = writableDb();
            StringBuffer sql = new StringBuffer();
            mydatabase.beginTransaction();
            for (HashMap.Entry<String,RoomInfo> room :rooms.entrySet()){
                RoomInfo roominfo = room.getValue();
                // Called before the row is built, so the stored RoomTitle is whatever
                // updateRoomTitle leaves in roomTitle.
                roominfo.updateRoomTitle();
                String ImgPath_s = "";
                // Room type 0 stores the session's own image path. Any other type stores up to
                // four member images joined by commas.
                if(roominfo.roomType != 0){
                    //이미지처리

                    ArrayList<String> img = new ArrayList<String>();
                    for (String mId : roominfo.members.keySet()) {
                        RoomMember m = roominfo.members.get(mId);
                        // Members who left the room are skipped, and so is the current user. A
                        // member without a profile image adds the placeholder default_image, so
                        // the member still takes a slot.
                        if(!m.exitRoom) {
                            if(!mId.equals(UserSession.userId)){
                                String path = (!android.text.TextUtils.isEmpty(m.profileImage))?m.profileImage:"default_image";
                                img.add(path);
                                // The check comes after the add, so the loop stops once the fourth
                                // path is in the list (size 4 > 3).
                                if(img.size() > 3) break;
                            }
                        }
                    }
                    // Two members with images a and b plus one without give a,b,default_image, in
                    // the iteration order of members. If no member qualifies, the result is an
                    // empty string.
                    ImgPath_s = android.text.TextUtils.join(",",img);
                }else{
                    ImgPath_s = UserSession.imgPath;
                }
                sql.append("INSERT OR REPLACE INTO ");
                sql.append(tableName);
                sql.append(" (RoomID, RoomCompID,");
                sql.append(" RoomTitle, RoomType, MSeq, RoomMemberCount, RoomUnreadCount, ImgPath_s)");
                sql.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?); ");
                // Values bind to the eight placeholders in column order. startMseq is stored in
                // MSeq, and the member count is bound as text.
                mydatabase.execSQL(sql.toString(),new Object[] { roominfo.roomId, UserSession.compId, roominfo.roomTitle, roominfo.roomType, roominfo.startMseq, "" + roominfo.getMemberCount(), roominfo.unreadCount,ImgPath_s});
            }

            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
        }
    }
    /**
     * Inserts or replaces each map as one row in a single transaction. Each map may carry its own
     * set of columns, because buildInsertSql builds the SQL per row. A null list returns at once,
     * and an empty list commits nothing.
     */
    public synchronized void insertRows(String tableName, ArrayList<HashMap<String, String>> objects) throws Exception{

        if (objects == null) return;

        SQLiteDatabase mydatabase = null;
        try {

            mydatabase = writableDb();

            mydatabase.beginTransaction();

            for(int h = 0; h < objects.size(); h ++){
                HashMap<String, String> data = objects.get(h);

                ArrayList<Object> bindArgs = new ArrayList<Object>();
                // A fresh bindArgs per row matters: buildInsertSql appends to the list, so reusing
                // it would shift earlier rows' values into this row's placeholders.
                String sql = buildInsertSql(tableName, data, bindArgs);

                mydatabase.execSQL(sql, bindArgs.toArray());

            }

            mydatabase.setTransactionSuccessful();
        }catch (SQLiteDatabaseLockedException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
        }
    }
    /**
     * Builds INSERT OR REPLACE SQL from a column-to-value map and appends each value to bindArgs
     * in the same order as its placeholder. For {UserID=u1, DeptID=} iterated in that order, it
     * returns INSERT OR REPLACE INTO t (UserID, DeptID) VALUES (?, ?); and adds u1, then null.
     * Keys go into the SQL unquoted, so they must be valid column names.
     */
    private static String buildInsertSql(String tableName, HashMap<String, String> data, ArrayList<Object> bindArgs){
        String sqlCols = "";
        String sqlVals = "";
        int i = 0;
        for (String key: data.keySet()){
            sqlCols += key;
            String col_value = data.get(key);
            sqlVals += "?";
            // Null and empty strings both become SQL NULL, so this path cannot store an empty
            // string.
            bindArgs.add(TextUtils.isEmpty(col_value) ? null : col_value);
            if (i < data.keySet().size()-1){
                sqlCols += ", ";
                sqlVals += ", ";
            }
            i++;
        }
        // OR REPLACE makes a row whose primary or unique key already exists replace the old row
        // instead of failing. An empty map gives empty column and value lists, which SQLite
        // rejects.
        return "INSERT OR REPLACE INTO "+ tableName + " (" + sqlCols + ") VALUES ("+sqlVals+");";
    }
    private static boolean isTextColumn(String key_name){
        boolean isText = !(key_name.equals("RoomMemberCount") ||  key_name.equals("RoomUnreadCount"));
        return isText;
    }
    /**
     * Performs the same row inserts as insertRows, then reports the outcome through
     * callback.onProgress. The callback fires from the finally block, so it runs even when an
     * exception is about to reach the caller. A null list fails inside the try, and the callback
     * still gets the failure code.
     */
    public synchronized void insertRowsWithCallback(String tableName, ArrayList<HashMap<String, String>> objects, ValueCallback callback) throws Exception{


        SQLiteDatabase mydatabase = null;
        boolean succeeded = false;
        try {

            mydatabase = writableDb();


            mydatabase.beginTransaction();



            for(int h = 0; h < objects.size(); h ++){
                HashMap<String, String> data = objects.get(h);

                ArrayList<Object> bindArgs = new ArrayList<Object>();
                String sql = buildInsertSql(tableName, data, bindArgs);

                mydatabase.execSQL(sql, bindArgs.toArray());

            }

            mydatabase.setTransactionSuccessful();
            // Set only after setTransactionSuccessful, so an exception at any earlier step leaves
            // the failure code for the callback.
            succeeded = true;
        } catch (SQLiteDatabaseLockedException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
            // 200 when the rows were stored, 400 otherwise
            if (callback!=null) callback.onProgress(succeeded ? 200 : 400);
        }
    }
    /**
     * Runs one caller-supplied statement in its own transaction. A null or empty string skips the
     * transaction, and the finally call then finds none to end, so endTransactionQuietly absorbs
     * that error. Only a locked database is caught; other SQL errors propagate after the rollback.
     */
    public synchronized void executeSql(String sql) {
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = writableDb();
            if (!TextUtils.isEmpty(sql)) {
                mydatabase.beginTransaction();
                mydatabase.execSQL(sql);
                mydatabase.setTransactionSuccessful();
            }
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } finally {
            endTransactionQuietly(mydatabase);
        }
    }
    /**
     * Single-row form of insertRows: one INSERT OR REPLACE in which empty values are stored as
     * NULL. A locked database makes the method return with nothing written.
     */
    public synchronized void insertRow(String tableName, HashMap<String, String> data) throws Exception{


        SQLiteDatabase mydatabase = null;
        try {

            mydatabase = writableDb();


                ArrayList<Object> bindArgs = new ArrayList<Object>();
                // The SQL is built before beginTransaction. If data is null, the failure happens
                // with no transaction open, and the finally step absorbs the resulting
                // endTransaction error.
                String sql = buildInsertSql(tableName, data, bindArgs);
                mydatabase.beginTransaction();
                mydatabase.execSQL(sql, bindArgs.toArray());
                mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
                endTransactionQuietly(mydatabase);
        }
    }
    /**
     * Returns every result row as a column-name to string map, in cursor order. An empty query
     * reads the whole of tableName. Otherwise tableName is not used, and the query runs as given
     * with no bind arguments. getString returns numbers as their text and SQL NULL as null.
     */
    public synchronized  ArrayList<HashMap<String, String>> queryRowList(String tableName,String query) throws Exception{
        Cursor c = null;
        ArrayList<HashMap<String, String>> rtn = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = openReadDatabase();
            // A null query throws here and reaches the caller wrapped in Exception.
            if (query.equalsIgnoreCase("")) {
                c = mydatabase.query(tableName, null, null, null, null, null, null);
            } else {
                c = mydatabase.rawQuery(query, null);
            }
            while (c.moveToNext()) {
                int cnt = c.getColumnCount();
                HashMap<String, String> row_data = new HashMap<String, String>();
                for (int i = 0; i < cnt; i++){
                    String column_name =  c.getColumnName(i);
                    String column_value = c.getString(i);
                    row_data.put(column_name, column_value);
                }
                rtn.add(row_data);
            }
            c.close();
        }  catch (SQLiteDatabaseLockedException e) {
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // closeCursor skips a cursor already closed by the normal path, and it still closes
            // one left open when an exception interrupts the loop.
            closeCursor(c);
            releaseDatabase(mydatabase);
        }
        // After a lock error this holds only the rows gathered before it, possibly none.
        return rtn;

    }
    /**
     * Returns a single value as text, or null when no row comes back. For example, SELECT COUNT(*)
     * FROM t over twelve rows returns 12.
     */
    public synchronized  String queryFirstValue(String tableName,String query) throws Exception{
        Cursor c = null;
        String result = null;
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = openReadDatabase();
            if (query.equalsIgnoreCase("")) {
                c = mydatabase.query(tableName, null, null, null, null, null, null);
            } else {
                c = mydatabase.rawQuery(query, null);
            }
            // keeps the first column of the last row
            while (c.moveToNext()) {
                result =  c.getString(0);
            }
            c.close();
        }  catch (SQLiteDatabaseLockedException e) {
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            closeCursor(c);
            releaseDatabase(mydatabase);
        }
        return result;
    }

    /**
     * Returns the first result row as a map, or an empty map when there are no rows. A caller
     * cannot tell an empty result from a locked database, since both return an empty map.
     */
    public synchronized HashMap<String,String> queryRowMap(String tableName,String query) throws Exception{
        Cursor c = null;
        HashMap<String, String> row_data = new HashMap<String, String>();
        SQLiteDatabase mydatabase = null;
        try {
            mydatabase = openReadDatabase();
            if (query.equalsIgnoreCase("")) {
                c = mydatabase.query(tableName, null, null, null, null, null, null);
            } else {
                c = mydatabase.rawQuery(query, null);
            }
            while (c.moveToNext()) {
                int cnt = c.getColumnCount();

                for (int i = 0; i < cnt; i++){
                    String column_name =  c.getColumnName(i);
                    String column_value = c.getString(i);
                    row_data.put(column_name, column_value);
                }
                // Leaves after the first row, so with an ORDER BY in the query the map holds the
                // top-ranked row, and later rows are never read.
                break;
            }
            c.close();
        }  catch (SQLiteDatabaseLockedException e) {
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            closeCursor(c);
            releaseDatabase(mydatabase);
        }
        return row_data;
    }
    /**
     * Sets one column to newValue on rows that match every key column, and returns the number of
     * rows update reports as changed. row_id holds column names and row_ids_values holds their
     * values at the same index, so the two arrays must be the same length. Only a locked database
     * is wrapped and rethrown here; other errors propagate unchanged after rollback.
     */
    public synchronized int updateRows(String tableName,  String[] row_id, String[] row_ids_values, String colName, String newValue) throws Exception{

        SQLiteDatabase mydatabase = null;
        int ret =0;
        try {
            mydatabase = writableDb();
            mydatabase.beginTransaction();

            String strWhere = "";
            for (int i = 0; i < row_id.length; i++) {
                String ri = row_id[i];
                // AND goes before every condition but the first: {RoomID, UserID} gives RoomID=?
                // AND UserID=?.
                if (i != 0) strWhere += " AND ";
                strWhere += ri + "=?";
            }
            ContentValues values = new ContentValues();
            values.put(colName, newValue);
            // An empty row_id array leaves strWhere empty, and update then changes every row in
            // the table.
            ret = mydatabase.update(tableName, values, strWhere, row_ids_values);

            mydatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e) {
            throw new Exception(e);
        } finally {
            endTransactionQuietly(mydatabase);
        }
        return ret;
    }
    /**
     * Lets callers that opened a transaction on getDatabase end it with the same quiet handling; a
     * null database is ignored.
     */
    public void finishTransaction(SQLiteDatabase db){
        if(db != null) endTransactionQuietly(db);
    }
    protected SQLiteDatabase openReadDatabase(){
        SQLiteDatabase mydatabase = getReadableDatabase();
        // read_uncommitted lets reads see data from transactions not yet committed, where SQLite's
        // shared-cache mode applies.
        mydatabase.execSQL("PRAGMA read_uncommitted = true;");
        return mydatabase;
    }
    /**
     * endTransaction commits if setTransactionSuccessful ran and rolls back otherwise. Its own
     * exceptions, such as having no open transaction, are printed and dropped, so they never
     * replace an exception thrown by the try block.
     */
    private void  endTransactionQuietly(SQLiteDatabase mydatabase){
        if (mydatabase != null) {
            try {
                mydatabase.endTransaction();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Null-safe close for finally blocks; a cursor that is already closed is left alone.
     */
    public void closeCursor(Cursor c){
        if (c != null && !c.isClosed()) c.close();
    }
    /**
     * Runs only for a file with no schema and builds the current schema directly, so a new install
     * never passes through onUpgrade. The tables here must end up the same as what onUpgrade
     * produces from an old file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        AppLog.logPageEntry(logTag,"onCreate");

        String execSQL = "";
        execSQL = "CREATE TABLE IF NOT EXISTS TBL_DEPT_MASTER (";
        execSQL += "DeptID" +" TEXT PRIMARY KEY, ";
        execSQL += "ParentDeptID TEXT, ";
        execSQL += "DeptName TEXT, ";
        execSQL += "DeptEmail TEXT, ";
        execSQL += "DOrderBy INTEGER, ";
        execSQL += "IsLeaf TEXT, ";
        execSQL += "CompID TEXT";
        execSQL += ");";
        db.execSQL(execSQL);
        // These CREATE INDEX statements have no IF NOT EXISTS, so they rely on onCreate running
        // against an empty database.
        execSQL = "CREATE INDEX TBL_DEPT_MASTER_idx"+ " ON TBL_DEPT_MASTER(DeptID);";
        db.execSQL(execSQL);
        execSQL = "CREATE TABLE IF NOT EXISTS TBL_USER_MASTER (";
        execSQL += "UserID" +" TEXT PRIMARY KEY, ";
        execSQL += "DeptID TEXT, ";
        execSQL += "DisplayName TEXT, ";
        execSQL += "DisplayName1 TEXT, ";
        execSQL += "DisplayName2 TEXT, ";
        execSQL += "Position TEXT, ";
        execSQL += "Position1 TEXT, ";
        execSQL += "Position2 TEXT, ";
        execSQL += "ImgPath TEXT, ";
        execSQL += "ImgPath_s TEXT, ";
        execSQL += "Phone TEXT, ";
        execSQL += "Email TEXT, ";
        execSQL += "Tel TEXT, ";
        execSQL += "Profile TEXT, ";
        execSQL += "OrderBy INTEGER, ";
        execSQL += "Status TEXT, ";
        execSQL += "status2 TEXT, ";
        execSQL += "CompName TEXT, ";
        execSQL += "CompID TEXT,";
        execSQL += "job TEXT";
        execSQL += "); ";

        db.execSQL(execSQL);
        execSQL = "CREATE INDEX TBL_USER_MASTER_idx"+ " ON TBL_USER_MASTER(UserID);";
        db.execSQL(execSQL);

        execSQL = "CREATE TABLE IF NOT EXISTS TBL_GROUP_MASTER (";
        execSQL += "GroupID" +" TEXT PRIMARY KEY, ";
        execSQL += "GroupUserID TEXT, ";
        execSQL += "GroupTitle TEXT, ";
        execSQL += "CompID TEXT";
        execSQL += "); ";
        db.execSQL(execSQL);
        execSQL = "CREATE INDEX TBL_GROUP_MASTER_idx"+ " ON TBL_GROUP_MASTER(GroupID);";
        db.execSQL(execSQL);

        execSQL = "CREATE TABLE IF NOT EXISTS TBL_GROUP_MEMBER_MASTER (";
        execSQL += "OwnerID" +" TEXT, ";
        execSQL += "GroupID TEXT, ";
        execSQL += "UserID TEXT, ";
        execSQL += "DisplayName TEXT, ";
        execSQL += "DisplayName1 TEXT, ";
        execSQL += "DisplayName2 TEXT, ";
        execSQL += "ImgPath TEXT, ";
        execSQL += "ImgPath_s TEXT, ";
        execSQL += "Profile TEXT, ";
        execSQL += "DeptName TEXT, ";
        execSQL += "Position TEXT, ";
        execSQL += "CompID TEXT, ";
        execSQL += "CompName TEXT, ";
        execSQL += "Status TEXT, ";
        execSQL += "status2 TEXT, ";
        // A member row is unique per group and user, so inserting the same pair again through
        // INSERT OR REPLACE overwrites it.
        execSQL += "PRIMARY KEY(GroupID,UserID)";
        execSQL += "); ";
        db.execSQL(execSQL);
        execSQL = "CREATE INDEX TBL_GROUP_MEMBER_MASTER_idx"+ " ON TBL_GROUP_MEMBER_MASTER(GroupID,UserID);";
        db.execSQL(execSQL);

        // The room table definition sits in a public method so the same columns are reachable
        // outside onCreate.
        createRoomTable(db);


        execSQL = "CREATE TABLE IF NOT EXISTS TBL_ROOMMEMBER_MASTER (";
        execSQL += "RoomID" +" TEXT, ";
        execSQL += "UserID TEXT, ";
        execSQL += "MSeq TEXT, ";
        execSQL += "DelFlag TEXT, ";
        execSQL += "CompID TEXT, ";
        execSQL += "PRIMARY KEY(RoomID,UserID)";
        execSQL += ");";

        db.execSQL(execSQL);
        execSQL = "CREATE INDEX TBL_ROOMMEMBER_MASTER_idx"+ " ON TBL_ROOMMEMBER_MASTER(RoomID,UserID);";
        db.execSQL(execSQL);

        execSQL = "CREATE TABLE IF NOT EXISTS TBL_MSG_MASTER (";
        execSQL += "RoomID" +" TEXT, ";
        execSQL += "MsgSeq INTEGER, ";
        execSQL += "Content TEXT, ";
        execSQL += "UserID TEXT, ";
        execSQL += "MsgTime TEXT, ";
        execSQL += "MsgType TEXT, ";
        execSQL += "FilePath TEXT, ";
        execSQL += "FileSize TEXT, ";
        execSQL += "FileThumnail TEXT, ";
        execSQL += "FileThumnailWidth TEXT, ";
        execSQL += "FileThumnailHeight TEXT, ";
        execSQL += "FileLimitDate TEXT, ";
        execSQL += "CompID TEXT, ";
        execSQL += "MsgStatus INTEGER, ";
        execSQL += "PRIMARY KEY(RoomID,MsgSeq)";
        execSQL += "); ";

        db.execSQL(execSQL);
        // Messages get an extra index on MsgTime. The composite primary key already gives SQLite
        // an index on RoomID and MsgSeq.
        execSQL = "CREATE INDEX TBL_MSG_MASTER_idx2"+ " ON TBL_MSG_MASTER(MsgTime);";
        db.execSQL(execSQL);

        execSQL = "CREATE TABLE IF NOT EXISTS TBL_ADDJOB_MASTER ( ";
        execSQL += "USERID" +" TEXT, ";
        execSQL += "DEPTID TEXT, ";
        execSQL += "POSITION TEXT, ";
        execSQL += "POSITION1 TEXT, ";
        execSQL += "POSITION2 TEXT, ";
        execSQL += "ORDERBY INTEGER ";
        execSQL += ");";

        db.execSQL(execSQL);
        // Unique on USERID and DEPTID, so a user has at most one extra-job row per department, and
        // INSERT OR REPLACE updates that row.
        execSQL ="CREATE UNIQUE INDEX IF NOT EXISTS TBL_ADDJOB_MASTER_INDEX ON TBL_ADDJOB_MASTER(USERID, DEPTID);";
        db.execSQL(execSQL);

        execSQL = "CREATE TABLE IF NOT EXISTS TBL_FAVORITE_ROOM_MASTER ( ";
        execSQL += "ROOMID" +" TEXT, ";
        execSQL += "REGDATE TEXT, ";
        execSQL += "USERID TEXT,";
        execSQL += "COMPID TEXT";
        execSQL += ");";

        db.execSQL(execSQL);
        // Unique on ROOMID alone, so a room id appears at most once in the favorites whatever its
        // USERID.
        execSQL ="CREATE UNIQUE INDEX IF NOT EXISTS TBL_FAVORITE_ROOM_MASTER_INDEX ON TBL_FAVORITE_ROOM_MASTER(ROOMID);";
        db.execSQL(execSQL);
    }

    public void createRoomTable(SQLiteDatabase db){
        String execSQL = "CREATE TABLE IF NOT EXISTS TBL_ROOM_MASTER (";
        execSQL += "RoomID" +" TEXT, ";
        execSQL += "RoomStartMseq TEXT, ";
        execSQL += "MSeq TEXT, ";
        execSQL += "maxseq TEXT, ";
        execSQL += "ImgPath_s TEXT, ";
        execSQL += "Content TEXT, ";
        execSQL += "RoomTitle TEXT, ";
        execSQL += "RoomType TEXT, ";
        execSQL += "MsgTime TEXT, ";
        execSQL += "RoomMemberCount INTEGER, ";
        execSQL += "RoomUnreadCount INTEGER, ";
        execSQL += "RoomCompID TEXT, ";
        execSQL += "REGDATE TEXT, ";
        execSQL += "RoomMember TEXT, ";
        // Rooms are keyed by room id together with company id. saveRooms supplies
        // UserSession.compId here, so the same room id under another company is a separate row.
        execSQL += "PRIMARY KEY(RoomID,RoomCompID)";
        execSQL += ");";
        db.execSQL(execSQL);
        execSQL = "CREATE INDEX TBL_ROOM_MASTER_idx"+ " ON TBL_ROOM_MASTER(RoomID,RoomCompID);";
        db.execSQL(execSQL);
    }

    /**
     * Enters the switch at the stored version and falls through every later case, because only the
     * last case has a break. For example, a file at version 5 runs cases 5 through 12 in order.
     * Each case moves the schema one version forward, so a new step belongs in a case after 12,
     * with the break at the end.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("onUpgrade :  oldVersion : "+oldVersion + " | "+newVersion);
        AppLog.logPageEntry(logTag, "onUpgrade");


        // SQLiteOpenHelper calls this only when the stored version is lower than the requested
        // one, so the check matters only for direct calls.
        if (newVersion > oldVersion) {
            Cursor cursor;
            Logger.debug("oldVersion : "+ oldVersion);
            switch (oldVersion) {
                case 1:
                    String execSQL = "";
                    execSQL = "SELECT ";
                    execSQL += "MsgSeq" +", ";
                    execSQL += "RoomID, ";
                    execSQL += "Content";
                    execSQL += " FROM ";
                    execSQL += "TBL_MSG_MASTER";
                    // Each message row gets its Content passed through StringCodec.decode.
                    cursor = db.rawQuery(execSQL, null);
                    while(cursor.moveToNext()){
                        String sql = "";
                        sql = "UPDATE TBL_MSG_MASTER SET Content = ? ";
                        sql += "WHERE MsgSeq = ? ";
                        sql += "AND RoomID = ?;";
                        db.execSQL(sql, new Object[] { StringCodec.decode(cursor.getString(2)), cursor.getString(0), cursor.getString(1) });
                    }

                    cursor.close();

                // Versions 2 to 4 share one step. It adds the room counters with zero values, then
                // lowers the id and company columns in every table.
                case 2:
                case 3:
                case 4:
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN RoomUnreadCount INTEGER");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN RoomMemberCount INTEGER");
                    db.execSQL("UPDATE TBL_ROOM_MASTER SET RoomUnreadCount = 0, RoomMemberCount = 0");

                    execSQL = "UPDATE " + "TBL_USER_MASTER" + " SET UserID = LOWER(UserID), ";
                    execSQL += "DeptID = LOWER(DeptID), ";
                    execSQL += "CompID = LOWER(CompID)";
                    db.execSQL(execSQL);

                    execSQL = "UPDATE " + "TBL_GROUP_MASTER" + " SET GroupUserID = LOWER(GroupUserID), ";
                    execSQL += "CompID = LOWER(CompID)";
                    db.execSQL(execSQL);

                    execSQL = "UPDATE " + "TBL_GROUP_MEMBER_MASTER" + " SET OwnerID = LOWER(OwnerID), ";
                    execSQL += "UserID = LOWER(UserID), ";
                    execSQL += "CompID = LOWER(CompID)";
                    db.execSQL(execSQL);

                    execSQL = "UPDATE " + "TBL_DEPT_MASTER" + " SET DeptID = LOWER(DeptID), ";
                    execSQL += "ParentDeptID = LOWER(ParentDeptID), ";
                    execSQL += "CompID = LOWER(CompID)";
                    db.execSQL(execSQL);

                    // Runs after DeptID and ParentDeptID were lowered above, which turned the root
                    // marker Top into top; this restores the capitalized value.
                    execSQL = "UPDATE " + "TBL_DEPT_MASTER" + " SET ParentDeptID = 'Top' WHERE ParentDeptID = 'top'";
                    db.execSQL(execSQL);

                    execSQL = "UPDATE " + "TBL_ROOM_MASTER" + " SET RoomCompID = LOWER(RoomCompID)";
                    db.execSQL(execSQL);

                    execSQL = "UPDATE " + "TBL_ROOMMEMBER_MASTER" + " SET UserID = LOWER(UserID), ";
                    execSQL += "CompID = LOWER(CompID)";
                    db.execSQL(execSQL);

                    execSQL = "UPDATE " + "TBL_MSG_MASTER" + " SET UserID = LOWER(UserID), ";
                    execSQL += "CompID = LOWER(CompID)";
                    db.execSQL(execSQL);
                // Version 5 adds the extra-job table and the alternate name and position columns
                // on users.
                case 5:
                    execSQL = "CREATE TABLE IF NOT EXISTS TBL_ADDJOB_MASTER ( ";
                    execSQL += "USERID" +" TEXT, ";
                    execSQL += "DEPTID TEXT, ";
                    execSQL += "POSITION TEXT, ";
                    execSQL += "POSITION1 TEXT, ";
                    execSQL += "POSITION2 TEXT, ";
                    execSQL += "ORDERBY INTEGER ";
                    execSQL += ");";

                    db.execSQL(execSQL);
                    execSQL ="CREATE UNIQUE INDEX IF NOT EXISTS TBL_ADDJOB_MASTER_INDEX ON TBL_ADDJOB_MASTER(USERID, DEPTID);";
                    db.execSQL(execSQL);

                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN DisplayName1 TEXT");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN DisplayName2 TEXT");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN Position1 TEXT");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN Position2 TEXT");
                    // LoginThread is given the session's user, company and login name, plus
                    // progressHandler, the handler below that turns progress messages into a
                    // dialog on the main thread.
                    LoginThread loginThread = new LoginThread(context,progressHandler);
                    loginThread.setCredentials(UserSession.userId, UserSession.compId, UserSession.loginName);
                    loginThread.onSyncPause(true);
                    loginThread.onSyncEnd(true);
                    loginThread.start();

                // Version 6 adds alternate names to group members and the last-message columns to
                // the room table.
                case 6:
                    Logger.debug("DB VERSION : 6 ");
                    db.execSQL("ALTER TABLE TBL_GROUP_MEMBER_MASTER ADD COLUMN DisplayName1 TEXT");
                    db.execSQL("ALTER TABLE TBL_GROUP_MEMBER_MASTER ADD COLUMN DisplayName2 TEXT");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN MSeq TEXT");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN maxseq TEXT");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN MsgTime TEXT");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN Content TEXT");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN ImgPath_s TEXT");
                // Version 7 rewrites every message's Content through StringCodec.encode, keyed by
                // MsgSeq and RoomID. A version 1 file reaches this step after case 1 has already
                // passed the same column through decode.
                case 7:
                    Logger.debug("DB VERSION : 7 ");
                    //컨텐츠 인코딩 처리
                    execSQL = "SELECT ";
                    execSQL += "MsgSeq" +", ";
                    execSQL += "RoomID, ";
                    execSQL += "Content";
                    execSQL += " FROM ";
                    execSQL += "TBL_MSG_MASTER";
                    cursor = db.rawQuery(execSQL, null);
                    while(cursor.moveToNext()){
                        execSQL  = "UPDATE TBL_MSG_MASTER SET Content = ? ";
                        execSQL  += "WHERE MsgSeq = ? ";
                        execSQL  += "AND RoomID = ?;";
                        db.execSQL(execSQL, new Object[] { StringCodec.encode(cursor.getString(2)), cursor.getString(0), cursor.getString(1) });
                    }
                    cursor.close();

                case 8:
                    Logger.debug("DB VERSION : 8 ");
                    // Version 9 held the table without USERID and COMPID; case 9 adds them.
                    execSQL = "CREATE TABLE IF NOT EXISTS TBL_FAVORITE_ROOM_MASTER ( ";
                    execSQL += "ROOMID" +" TEXT, ";
                    execSQL += "REGDATE TEXT";
                    execSQL += ");";

                    db.execSQL(execSQL);
                // Version 9 adds the registration and member columns to rooms, and user and
                // company columns to the favorite table.
                case 9:
                    Logger.debug("DB VERSION : 9 ");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN REGDATE TEXT");
                    db.execSQL("ALTER TABLE TBL_ROOM_MASTER ADD COLUMN RoomMember TEXT");
                    execSQL = "CREATE TABLE IF NOT EXISTS TBL_FAVORITE_ROOM_MASTER ( ";
                    execSQL += "ROOMID" +" TEXT, ";
                    execSQL += "REGDATE TEXT,";
                    execSQL += "USERID TEXT,";
                    execSQL += "COMPID TEXT";
                    execSQL += ");";
                    db.execSQL(execSQL);
                    db.execSQL("ALTER TABLE TBL_FAVORITE_ROOM_MASTER ADD COLUMN USERID TEXT");
                    db.execSQL("ALTER TABLE TBL_FAVORITE_ROOM_MASTER ADD COLUMN COMPID TEXT");
                // Version 10 adds MsgStatus and sets it to 1 on every existing message.
                case 10:
                    Logger.debug("DB VERSION : 10 ");
                    db.execSQL("ALTER TABLE TBL_MSG_MASTER ADD COLUMN MsgStatus INTEGER");
                    db.execSQL("UPDATE TBL_MSG_MASTER SET MsgStatus = 1");
                case 11:
                    Logger.debug("DB VERSION : 11 ");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN Status TEXT");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN status2 TEXT");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN CompName TEXT");
                    db.execSQL("ALTER TABLE TBL_GROUP_MEMBER_MASTER ADD COLUMN Status TEXT");
                    db.execSQL("ALTER TABLE TBL_GROUP_MEMBER_MASTER ADD COLUMN status2 TEXT");
                    db.execSQL("ALTER TABLE TBL_GROUP_MEMBER_MASTER ADD COLUMN CompName TEXT");
                // Version 12 adds the job column, and the break ends the fall-through.
                case 12:
                    Logger.debug("DB VERSION : 12");
                    db.execSQL("ALTER TABLE TBL_USER_MASTER ADD COLUMN job TEXT");
                    break;
            }
        }

    }

    /**
     * Created by the first progress message and reused for every later one.
     */
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so dialog updates run on the UI thread whichever thread sends the
     * message. Each message carries its percent under progressRunning and its label under
     * progressRunningMsg; a missing percent reads as 0.
     */
    final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int restNumPercent = msg.getData().getInt("progressRunning");
            String restLabel = msg.getData().getString("progressRunningMsg");
            if (progressDialog == null) progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(restLabel);
            progressDialog.setProgress(restNumPercent);
            // A percent of 100 or more dismisses the dialog. The instance is kept, so a later
            // message updates the same dialog.
            if(restNumPercent >= 100) progressDialog.dismiss();
        }
    };

}
