/*
 * Tests the data layer after a real login flow. setUp boots a simulated device, launches the
 * splash activity, types the credentials and pumps until the login sync has filled the database.
 * Each test then reads those tables through ChatDatabase, the room and group stores and the sync
 * services, and checks what further syncs write back. Shared singletons are reset first: the
 * server, the room registry and the pinned-room map. This keeps one test's state from leaking into
 * the next.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;

import com.belrazo.eztalk.EZTalkSplashActivity;

import app.chat.FavoriteRoomManager;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat2.GroupInfo;
import app.chat2.RoomDataStore;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.RoomMember;
import app.db.ChatDatabase;
import app.remoteapi.ApiConfig;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/**
 * alice logs in by password; the login sync fills the store from the stand-in API server. Then the
 * room list, message, member and pin syncs run through RoomDataSource and FavoriteRoomManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class RoomSyncTest {
    /**
     * Driven by text commands that name views by id, such as type and click, and advanced with
     * pump.
     */
    private Device device;
    private ChatDatabase db;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The server state, the room registry and the static pinned map are reset before logging
        // in, so every test starts from the same sync result.
        Servers.startFresh();
        RoomManager.getInstance().clearRoomInfoMap();
        FavoriteRoomManager.favoriteRooms = null;
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        device.command("type et_id alice");
        device.command("type et_pass alice123");
        device.command("type et_compid belrazo");
        device.command("click btn_login");
        // Gives the login and its sync time to finish before any assertion reads the database.
        device.pump(8000);
        // Taken only after login, once the sync has filled the database.
        db = ChatDatabase.getInstance();
        context = RuntimeEnvironment.getApplication();
    }

    private ArrayList<HashMap<String, String>> rows(String sql) throws Exception {
        // Each row comes back as a map from column name to value.
        return db.queryRowList("", sql);
    }

    private RoomDataSource source() {
        // A fresh data source on every call, bound to the session that the login set up.
        return new RoomDataSource(context, UserSession.userId, UserSession.compId, UserSession.loginName);
    }

    private static String ids(ArrayList<RoomInfo> rooms) {
        StringBuilder sb = new StringBuilder();
        // Joins room ids with commas, for example R2,R1, so that an order check compares a single
        // string.
        for (RoomInfo r : rooms) sb.append(sb.length() == 0 ? "" : ",").append(r.roomId);
        return sb.toString();
    }

    @Test
    public void loginSyncSavesUsersDepartmentsJobsAndGroups() throws Exception {
        assertEquals(4, rows("SELECT * FROM TBL_USER_MASTER").size());
        // A user with no job is stored with an empty string, not null.
        assertEquals("", db.getUserInfo("carol@belrazo", "belrazo").get("job"));
        assertEquals(3, rows("SELECT * FROM TBL_DEPT_MASTER").size());
        // a department of another company under the same parent id stays out of the tree
        db.executeSql("INSERT INTO TBL_DEPT_MASTER (DeptID, ParentDeptID, DeptName, CompID) VALUES ('X1', 'D100', 'Other', 'other')");
        ArrayList<HashMap<String, String>> depts = db.getDeptList("D100", "belrazo", true);
        assertEquals(2, depts.size());
        assertEquals("Sales", depts.get(0).get("DeptName"));
        assertEquals(1, db.getDeptUserList("D120", "belrazo").size() - 1);
        // The third user holds an additional job in D110.
        assertTrue(db.isAddJobUser("D110", "carol@belrazo"));

        // user search by name: her own post and her additional job
        ArrayList<HashMap<String, String>> found = db.searchUsers("carol", "belrazo");
        // Searching by name finds two rows, the main post and the additional job. The second row's
        // position carries the localized additional-job suffix in parentheses.
        assertEquals(2, found.size());
        assertEquals("Advisor (" + context.getString(com.belrazo.eztalk.R.string.common_addjob) + ")",
                found.get(1).get("Position"));

        // groups: table and group store (profile first, then the favourite group, then by title)
        assertEquals(2, db.getGroupList("belrazo", "alice@belrazo").size());
        assertEquals(1, db.getGroupMemberIdList("belrazo", "G2", "alice@belrazo").size());
        // the group tab rebuilds the group store from the local tables once the session is known
        new GroupService(context, UserSession.userId, UserSession.compId, UserSession.loginName)
                .refreshGroupInfo(UserSession.userId, UserSession.compId, false, db);
        new GroupMemberService(context, UserSession.userId, UserSession.compId, UserSession.loginName)
                .getGroupMembers(UserSession.userId, UserSession.compId, 0, false, db);
        RoomDataStore store = RoomDataStore.getInstance();
        assertEquals("CODE_MY_PROFILE", store.getRooms().get(0).group_id);
        // loaded again without a rebuild, the profile still lists alice once
        new GroupMemberService(context, UserSession.userId, UserSession.compId, UserSession.loginName)
                .getGroupMembers(UserSession.userId, UserSession.compId, 0, false, db);
        assertEquals(1, store.getRooms().get(0).members.size());
        assertEquals("G2", store.getRooms().get(1).group_id);
        assertEquals("G1", store.getRooms().get(2).group_id);
        assertEquals("G2", store.getFavoriteGroupId());
        assertEquals("Project team", store.findRoomByGroupId("G1").title);
        assertEquals("G1", store.findRoomByTitle("Project team").group_id);
        assertTrue(store.isFavoriteMember("carol@belrazo"));
        // Search results keep the store's order, so the favourite G2 comes before G1.
        store.filterRooms("Carol");
        ArrayList<GroupInfo> hits = store.getSearchResults();
        assertEquals(2, hits.size());
        assertEquals("G2", hits.get(0).group_id);
        assertEquals("G1", hits.get(1).group_id);
        store.filterRooms("bob");
        assertEquals(1, store.getSearchResults().size());
    }

    @Test
    public void aFullSyncThatCannotReachTheServerKeepsTheOrganisation() throws Exception {
        // Clearing the saved sync time makes the next sync a full one.
        ChatCommonHelper.putPref(context, "asyk_setting_time", "");
        String port = ApiConfig.getInstance().getPort();
        ApiConfig.getInstance().setPort("1"); // nothing listens there
        try {
            String u = UserSession.userId, c = UserSession.compId, t = UserSession.loginName;
            // Each sync reports false when its request fails.
            assertFalse(new DeptSyncTask(context, u, c, t).syncDepartments(db, c, 0, true));
            assertFalse(new OrgUserInfoService(context, u, c, t).saveOrgUserInfo(db, c, 0));
            assertFalse(new AddJobSyncTask(context, u, c, t).syncAddJobs(db, c, 0));
        } finally {
            // Restored in finally, so a failed assertion cannot leave the shared ApiConfig
            // pointing at the dead port for later tests.
            ApiConfig.getInstance().setPort(port);
        }
        // The counts and the additional job still match the login sync, so a failed full sync left
        // the organisation tables untouched.
        assertEquals(3, rows("SELECT * FROM TBL_DEPT_MASTER").size());
        assertEquals(4, rows("SELECT * FROM TBL_USER_MASTER").size());
        assertTrue(db.isAddJobUser("D110", "carol@belrazo"));
    }

    @Test
    public void roomListSyncFillsTheRegistry() throws Exception {
        ArrayList<HashMap<String, String>> saved = rows("SELECT * FROM TBL_ROOM_MASTER ORDER BY RoomID");
        // Ordered by RoomID, so index 0 is R1, the one-to-one room titled with the other member's
        // name, and index 1 is R2.
        assertEquals("Bob Lee", saved.get(0).get("RoomTitle"));
        assertEquals("Sales weekly", saved.get(1).get("RoomTitle"));
        assertEquals("1", saved.get(1).get("RoomUnreadCount"));

        ArrayList<RoomInfo> list = db.getRoomList();
        // getRoomList returns R2 before R1, unlike the RoomID order above.
        assertEquals("R2,R1", ids(list));
        assertEquals("Meeting at 3 pm.", list.get(0).lastMsg);
        RoomManager rooms = RoomManager.getInstance();
        // The single unread message of R2 is the total both in the registry and in the data
        // source.
        assertEquals(1, rooms.getTotalUnreadCount());
        assertEquals(1, source().getUserUnReadCountAll(UserSession.userId, UserSession.compId));
        assertEquals("R1", rooms.findRoomBySingleMemberId("bob@belrazo").roomId);
        assertNull(rooms.getSingleRoom());
        rooms.searchRooms("sales");
        // The lower-case term still finds R2, whose title is Sales weekly.
        assertEquals("R2", ids(rooms.getSearchResults()));

        // a member the store does not know is fetched from the organisation service and saved
        db.deleteWhereEquals("TBL_USER_MASTER", "UserID", "bob@belrazo");
        // Removing the member from the table and from the in-memory cache forces refreshRoomList
        // to fetch that user from the server.
        com.belrazo.eztalk.common.util.Multi_Dex.userInfoCache.remove("bob@belrazo");
        ChatCommonHelper.refreshRoomList(context, UserSession.userId, UserSession.compId, UserSession.loginName, db, null, false);
        assertEquals("Bob Lee", db.getUserInfo("bob@belrazo", "belrazo").get("DisplayName"));
        // an answer that lacks one of a user's keys is no user: it is neither stored nor handed on
        org.json.JSONObject partial = new org.json.JSONObject().put("name", "Bob Lee").put("compid", "belrazo")
                .put("profileimage_s", "").put("profileimage", "");
        assertTrue(UserSession.parseJsonUserInfo("bob@belrazo", partial).isEmpty());
        try {
            // DetailUserInfo throws JSONException for the same partial object. fail marks the test
            // as failed if the call returns normally.
            new app.chat2.DetailUserInfo().setFromJson("bob@belrazo", partial);
            org.junit.Assert.fail();
        } catch (org.json.JSONException expected) {
        }

        // titles from member lists
        RoomDataSource ds = source();
        // Type 0 gives the localized self-chat title and type 1 the other member's name. Type 2
        // gives every name except the current user's, in list order.
        assertEquals(context.getString(com.belrazo.eztalk.R.string.common_write_to_me), ds.getRoomTitle("0", "Alice Kim"));
        assertEquals("Bob Lee", ds.getRoomTitle("1", "Alice Kim,Bob Lee"));
        assertEquals("Bob Lee,Carol Park", ds.getRoomTitle("2", "Bob Lee,Alice Kim,Carol Park"));
    }

    @Test
    public void messagesMemberSequencesAndPresenceSync() throws Exception {
        // The row count and R1's last sequence are read before the table is cleared, so they can
        // be compared after the fetch.
        int all = rows("SELECT * FROM TBL_MSG_MASTER").size();
        long last = Long.parseLong(db.getLastMessageSeq("R1", UserSession.compId));
        db.clearTable("TBL_MSG_MASTER");
        // Fetching every room's messages must return 200 and restore exactly as many rows as
        // before.
        assertEquals(200, source().getRoomMessageById(UserSession.userId, UserSession.compId, true));
        assertEquals(all, rows("SELECT * FROM TBL_MSG_MASTER").size());

        db.deleteChatData("R1", UserSession.compId);
        // Syncing from last - 1 fetches only what comes after that sequence. Example: with last at
        // 12, sequence 11 is passed and only message 12 returns, so R1 holds one row.
        assertTrue(source().syncRoomMessageBySeq("R1", String.valueOf(last - 1), UserSession.compId));
        ArrayList<HashMap<String, String>> r1 = rows("SELECT * FROM TBL_MSG_MASTER WHERE RoomID = 'R1'");
        assertEquals(1, r1.size());
        assertEquals("Morning! The report is ready.", r1.get(0).get("Content"));
        assertEquals(String.valueOf(last), db.getLastMessageSeq("R1", UserSession.compId));

        // alice wrote the last message of R1, bob the one before
        HashMap<String, Long> seqs = new HashMap<>();
        // Collects nowMseq for each member id of R1.
        for (RoomMember m : source().getRoomMemberSeqs("R1", UserSession.compId)) seqs.put(m.memberId, m.nowMseq);
        assertEquals(Long.valueOf(last), seqs.get("alice@belrazo"));
        assertEquals(Long.valueOf(last - 1), seqs.get("bob@belrazo"));

        db.executeSql("UPDATE TBL_USER_MASTER SET status2 = '9'");
        // Every presence value is set to 9 first, so a 2 read afterwards can only come from the
        // presence sync. The checks show it wrote both tables.
        db.executeSql("UPDATE TBL_GROUP_MEMBER_MASTER SET status2 = '9'");
        assertEquals("2", source().getRoomMemberStatus(UserSession.compId, "R2").get("carol@belrazo"));
        assertEquals("2", db.getUserInfo("carol@belrazo", null).get("status2"));
        assertEquals("2", rows("SELECT status2 FROM TBL_GROUP_MEMBER_MASTER WHERE UserID = 'carol@belrazo' AND GroupID = 'G1'")
                .get(0).get("status2"));
    }

    private HashMap<String, String> serverPins() {
        // Reloading the room list replaces FavoriteRoomManager.favoriteRooms with the pins held on
        // the server.
        source().getRoomList(0);
        return FavoriteRoomManager.favoriteRooms;
    }

    @Test
    public void pinnedRoomsArePinnedRenumberedUnpinnedAndUploadedOnce() throws Exception {
        FavoriteRoomManager.setFavoriteRoom(context, "R1");
        // Gives each pin's upload time to finish before the next pin is set.
        device.pump(1500);
        FavoriteRoomManager.setFavoriteRoom(context, "R2");
        device.pump(1500);
        assertEquals("1", db.getFavoriteRoomList().get("R2"));   // the new pin is kept in the local table too
        HashMap<String, String> pins = serverPins();
        assertEquals("1", pins.get("R2"));
        // The newest pin gets order 1 and moves the earlier pin to 2.
        assertEquals("2", pins.get("R1"));
        // the list the room screen shows: pinned first in their order
        ChatCommonHelper.refreshRoomList(context, UserSession.userId, UserSession.compId, UserSession.loginName, db, null, false);
        assertEquals("R2,R1", ids(db.getRoomList()));

        FavoriteRoomManager.removeFavoriteRoom(context, "R2");
        device.pump(1500);
        // After R2 is unpinned, R1 keeps order 2; it is not renumbered.
        assertEquals("{R1=2}", serverPins().toString());

        // pins kept in the local table from an older version go up once
        db.executeSql("DELETE FROM TBL_FAVORITE_ROOM_MASTER");
        db.executeSql("INSERT INTO TBL_FAVORITE_ROOM_MASTER (ROOMID, REGDATE, USERID, COMPID) VALUES ('R2', '1', 'alice@belrazo', 'belrazo')");
        // Clearing the flag makes syncRoomListFix upload the local pins again, and the check after
        // it shows the flag is set once the upload is done.
        ChatCommonHelper.putPref(context, "ROOM_LIST_FIX_SYNC", false);
        FavoriteRoomManager.syncRoomListFix(context);
        device.pump(1500);
        assertTrue(ChatCommonHelper.getPref(context, "ROOM_LIST_FIX_SYNC", false));
        assertEquals("1", serverPins().get("R2"));
        db.executeSql("UPDATE TBL_FAVORITE_ROOM_MASTER SET ROOMID = 'R1'");
        // After the local row changes to R1, a second call leaves R1 pinned on the server at order
        // 2, behind R2.
        FavoriteRoomManager.syncRoomListFix(context);
        device.pump(1500);
        assertEquals("2", serverPins().get("R1"));

        // with ten or more pins, the list and the renumbering keep the orders past nine
        JSONArray orders = new JSONArray("[{\"roomid\":\"R1\",\"pinType\":1,\"displayOrder\":9},"
                + "{\"roomid\":\"R2\",\"pinType\":1,\"displayOrder\":10}]");
        source().notifyPinTypeAll(UserSession.userId, UserSession.compId, orders, re -> { });
        device.pump(1500);
        ChatCommonHelper.refreshRoomList(context, UserSession.userId, UserSession.compId, UserSession.loginName, db, null, false);
        assertEquals("R1,R2", ids(db.getRoomList()));
        // Renumbers the pins from 1 in their current order, so 9 and 10 become 1 and 2.
        FavoriteRoomManager.rebaseRoomList("");
        assertEquals("1", FavoriteRoomManager.favoriteRooms.get("R1"));
        assertEquals("2", FavoriteRoomManager.favoriteRooms.get("R2"));
    }
}
