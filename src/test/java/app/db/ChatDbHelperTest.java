/*
 * Checks that the chat database helper creates the current file at version 13 and upgrades a file
 * of each older version to exactly the same tables and columns. Each old file is written directly
 * with SQLiteDatabase, and its version is stamped with setVersion, so opening it through the
 * helper runs the upgrade from that version. Each file is compared with a fresh file through a
 * sorted map of table names to column names. The helper's row insert and queries are then run on
 * the result, and the login sync started by one upgrade step is awaited before the file is deleted
 * for the next version.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.LoginThread;

/**
 * ezTalk.db is created at version 13, and a file of each older version 1..12 is upgraded to the same
 * tables and columns, keeping its rows. The old files are built with the tables each upgrade step
 * implies: a step ALTERs in exactly what the file of its version lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDbHelperTest {
    /**
     * The Robolectric application context, which holds the database directory for every file used
     * here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static TreeMap<String, TreeSet<String>> schema(SQLiteDatabase db) {
        TreeMap<String, TreeSet<String>> tables = new TreeMap<>();
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'TBL_%'", null);
        while (t.moveToNext()) {
            TreeSet<String> cols = new TreeSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) cols.add(c.getString(1));
            c.close();
            tables.put(t.getString(0), cols);
        }
        t.close();
        return tables;
    }

    /**
     * Joins the non-null parts with ", ", so a column group that a version lacks is passed as null
     * and disappears from the CREATE statement.
     */
    private static String cols(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (p != null) sb.append(sb.length() == 0 ? "" : ", ").append(p);
        return sb.toString();
    }

    /** The tables of a file at version v, as the upgrade steps imply them. */
    private static void createOld(SQLiteDatabase db, int v) {
        db.execSQL("CREATE TABLE TBL_DEPT_MASTER (DeptID TEXT PRIMARY KEY, ParentDeptID TEXT, DeptName TEXT, DeptEmail TEXT, DOrderBy INTEGER, IsLeaf TEXT, CompID TEXT)");
        // The DisplayName1/2 and Position1/2 group only exists from version 6, and Status, status2
        // and CompName only from 12; earlier files must get these columns from the upgrade.
        db.execSQL("CREATE TABLE TBL_USER_MASTER (" + cols("UserID TEXT PRIMARY KEY, DeptID TEXT, DisplayName TEXT",
                v > 5 ? "DisplayName1 TEXT, DisplayName2 TEXT, Position1 TEXT, Position2 TEXT" : null,
                "Position TEXT, ImgPath TEXT, ImgPath_s TEXT, Phone TEXT, Email TEXT, Tel TEXT, Profile TEXT, OrderBy INTEGER, CompID TEXT",
                v > 11 ? "Status TEXT, status2 TEXT, CompName TEXT" : null) + ")");
        db.execSQL("CREATE TABLE TBL_GROUP_MASTER (GroupID TEXT PRIMARY KEY, GroupUserID TEXT, GroupTitle TEXT, CompID TEXT)");
        // The second display names exist from version 7, and company name and status from 12.
        db.execSQL("CREATE TABLE TBL_GROUP_MEMBER_MASTER (" + cols("OwnerID TEXT, GroupID TEXT, UserID TEXT, DisplayName TEXT",
                v > 6 ? "DisplayName1 TEXT, DisplayName2 TEXT" : null,
                "ImgPath TEXT, ImgPath_s TEXT, Profile TEXT, DeptName TEXT, Position TEXT, CompID TEXT",
                v > 11 ? "CompName TEXT, Status TEXT, status2 TEXT" : null, "PRIMARY KEY(GroupID,UserID)") + ")");
        // Room columns arrive in three steps: read marks and preview fields from 7, member and
        // unread counts from 5, and registration date and member list from 10.
        db.execSQL("CREATE TABLE TBL_ROOM_MASTER (" + cols("RoomID TEXT, RoomStartMseq TEXT",
                v > 6 ? "MSeq TEXT, maxseq TEXT, ImgPath_s TEXT, Content TEXT, MsgTime TEXT" : null,
                "RoomTitle TEXT, RoomType TEXT", v > 4 ? "RoomMemberCount INTEGER, RoomUnreadCount INTEGER" : null,
                "RoomCompID TEXT", v > 9 ? "REGDATE TEXT, RoomMember TEXT" : null, "PRIMARY KEY(RoomID,RoomCompID)") + ")");
        db.execSQL("CREATE TABLE TBL_ROOMMEMBER_MASTER (RoomID TEXT, UserID TEXT, MSeq TEXT, DelFlag TEXT, CompID TEXT, PRIMARY KEY(RoomID,UserID))");
        // MsgStatus only exists from version 11, so files below that test the step that adds it.
        db.execSQL("CREATE TABLE TBL_MSG_MASTER (" + cols("RoomID TEXT, MsgSeq INTEGER, Content TEXT, UserID TEXT, MsgTime TEXT, MsgType TEXT, FilePath TEXT, FileSize TEXT, FileThumnail TEXT, FileThumnailWidth TEXT, FileThumnailHeight TEXT, FileLimitDate TEXT, CompID TEXT",
                v > 10 ? "MsgStatus INTEGER" : null, "PRIMARY KEY(RoomID,MsgSeq)") + ")");
        if (v > 5) db.execSQL("CREATE TABLE TBL_ADDJOB_MASTER (USERID TEXT, DEPTID TEXT, POSITION TEXT, POSITION1 TEXT, POSITION2 TEXT, ORDERBY INTEGER)");
        // Version 9 has the favorite table without USERID and COMPID, and versions 10 and later
        // have it with them; files below 9 have no favorite table at all.
        if (v == 9) db.execSQL("CREATE TABLE TBL_FAVORITE_ROOM_MASTER (ROOMID TEXT, REGDATE TEXT)");
        if (v > 9) db.execSQL("CREATE TABLE TBL_FAVORITE_ROOM_MASTER (ROOMID TEXT, REGDATE TEXT, USERID TEXT, COMPID TEXT)");
        // One message and one user row, written without MsgStatus or later columns, must survive
        // the upgrade.
        db.execSQL("INSERT INTO TBL_MSG_MASTER (RoomID, MsgSeq, Content, UserID, MsgTime, MsgType, CompID) VALUES ('R1', 1, 'hello', 'bob@belrazo', '20200101090000', '1', 'belrazo')");
        db.execSQL("INSERT INTO TBL_USER_MASTER (UserID, DeptID, DisplayName, CompID) VALUES ('bob@belrazo', 'D110', 'Bob Lee', 'belrazo')");
        // Stamps the file's user version, so the helper takes it as version v and runs its upgrade
        // from there.
        db.setVersion(v);
    }

    /** Version 5's step re-runs the login sync on a thread; let it finish before the file changes. */
    private static void awaitLoginSync() throws Exception {
        // Joins every live LoginThread for up to 30 seconds each, then runs the main looper's
        // queued work, so callbacks from the sync do not touch a file that has already been
        // deleted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof LoginThread) {
                t.join(30000);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createsTheStoreAndUpgradesEveryOlderVersion() throws Exception {
        // Removing the file makes the helper run its create path, not an upgrade.
        context.deleteDatabase("ezTalk.db");
        ChatDbHelper fresh = new ChatDbHelper(context);
        SQLiteDatabase db = fresh.getWritableDatabase();
        assertEquals(13, db.getVersion());
        TreeMap<String, TreeSet<String>> current = schema(db);
        // The current schema has nine TBL_ tables; this map is the reference that every upgraded
        // file must equal.
        assertEquals(9, current.size());
        fresh.close();

        // Versions 12 down to 1, each from a newly written file, so every upgrade step runs from
        // every starting point.
        for (int v = 12; v >= 1; v--) {
            context.deleteDatabase("ezTalk.db");
            // The file is opened directly, not through the helper, so no create or upgrade code
            // runs while the old tables are built.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ezTalk.db"), null);
            createOld(old, v);
            // Closed before the helper opens the same file for the upgrade.
            old.close();

            ChatDbHelper helper = new ChatDbHelper(context);
            db = helper.getWritableDatabase();
            assertEquals("from version " + v, 13, db.getVersion());
            assertEquals("from version " + v, current, schema(db));
            // The first argument is passed as an empty string; the single stored message must
            // still be readable after the upgrade.
            HashMap<String, String> msg = helper.queryRowMap("", "SELECT * FROM TBL_MSG_MASTER");
            assertEquals("from version " + v, "bob@belrazo", msg.get("UserID"));
            assertEquals("from version " + v, "20200101090000", msg.get("MsgTime"));
            assertNotNull("from version " + v, msg.get("Content"));
            // Files below 11 had no MsgStatus, and the upgraded row reads as 1.
            if (v <= 10) assertEquals("1", msg.get("MsgStatus"));

            HashMap<String, String> user = new HashMap<>();
            user.put("UserID", "carol@belrazo");
            user.put("DisplayName", "Carol Park");
            // No old file has a job column in TBL_USER_MASTER, so this insert and the select below
            // only work if the upgrade added one.
            user.put("job", "Lead");
            helper.insertRow("TBL_USER_MASTER", user);
            assertEquals("Lead", helper.queryFirstValue("", "SELECT job FROM TBL_USER_MASTER WHERE UserID = 'carol@belrazo'"));
            // Must come before close and the next deleteDatabase, because the sync started by
            // version 5's step may still be running.
            awaitLoginSync();
            helper.close();
        }
    }
}
