/*
 * Checks the chat message store against one room of 40 received messages: storing, paging, text
 * search, hiding and deleting, the room list preview, the file folder, and leaving the room. Every
 * step goes through the process-wide store singleton, and each step builds on the rows and
 * statuses the steps before it left. So the order of the assertions matters: the deletion of seq
 * 40 is what makes the room preview the deleted-message text.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belrazo.eztalk.R;

import app.chat.FavoriteRoomManager;
import app.chat.common.UserSession;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.TalkMessage;

/** Messages received on the socket are stored, paged, searched, marked, deleted and listed by kind. */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {
    /**
     * The store is a process-wide singleton, so rows from other tests in the same process can
     * still be in it.
     */
    private ChatDatabase db;

    /**
     * The session ids and the room and favorite maps are static. They are set or cleared before
     * the singleton is fetched, so each run starts from the same session and empty room maps.
     */
    @Before
    public void setUp() {
        UserSession.compId = "belrazo";
        UserSession.userId = "alice@belrazo";
        RoomManager.getInstance().clearRoomInfoMap();
        FavoriteRoomManager.favoriteRooms = new HashMap<>();
        db = ChatDatabase.getInstance();
    }

    /**
     * Stores one message from bob in room R1. The day of regDate is seq % 28 + 1, so it stays
     * within 1..28; seq 40 gives 40 % 28 + 1 = 13, or 20261213090000.
     */
    private void receive(long seq, String type, String text, String file) {
        TalkMessage m = new TalkMessage();
        m.roomId = "R1";
        m.msgSeq = seq;
        m.msg = text;
        m.userId = "bob@belrazo";
        m.regDate = String.format("202612%02d090000", seq % 28 + 1);
        m.type = type;
        m.fileUrl = file;
        db.insertMessage(m);
    }

    /**
     * Joins the MsgSeq values of the rows with commas in list order; an empty list gives an empty
     * string.
     */
    private static String seqs(ArrayList<HashMap<String, String>> rows) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> r : rows) sb.append(sb.length() == 0 ? "" : ",").append(r.get("MsgSeq"));
        return sb.toString();
    }

    @Test
    public void storePageSearchMarkDeleteAndListFiles() throws Exception {
        // Seq 10 is kind 4 with a file, 11 is kind 5 with a file, 12 is kind 2 with no file, and
        // the other 37 are kind 1 text.
        for (long seq = 1; seq <= 40; seq++) {
            if (seq == 10) receive(seq, "4", "report.pdf", "\\files\\report.pdf");
            else if (seq == 11) receive(seq, "5", "clip.mp4", "\\files\\clip.mp4");
            else if (seq == 12) receive(seq, "2", "bob joined", "");
            else receive(seq, "1", "text " + seq, "");
        }
        // The room's last sequence is the highest stored one; for a room with no rows the result
        // is null, not "0".
        assertEquals("40", db.getLastMessageSeq("R1", "belrazo"));
        assertNull(db.getLastMessageSeq("R9", "belrazo"));

        // a page: the newest 30 up to the last sequence, oldest first; then back to a position
        ArrayList<HashMap<String, String>> page = db.getChatMessages("alice@belrazo", "R1", "0", "belrazo", 30, "40");
        // A page of 30 ending at seq 40 starts at 40 - 30 + 1 = 11.
        assertEquals(30, page.size());
        assertEquals("11", page.get(0).get("MsgSeq"));
        // The message text is returned under the Content key.
        assertEquals("text 40", page.get(29).get("Content"));
        // Asking for the rows down to position 5 returns all 40 rows here, not just one page of
        // 30.
        assertEquals(40, db.getChatMessagesByCurrent("alice@belrazo", "R1", "0", "belrazo", 30, "40", "5").size());
        // The start sequence is exclusive: from "35" the rows are 36 to 40.
        assertEquals("36,37,38,39,40", seqs(db.getChatMessages("alice@belrazo", "R1", "35", "belrazo", 30, "40")));

        // text search covers text messages only, newest first
        ArrayList<HashMap<String, String>> texts = db.getTextMessageSeqs("R1", "belrazo", "0");
        // 37 = 40 messages minus seqs 10, 11 and 12, the only ones that are not kind 1.
        assertEquals(37, texts.size());
        assertEquals("40", texts.get(0).get("MsgSeq"));

        // hidden (status 2) leaves the page; a deletion notice turns status 1 into 3, once
        db.updateMessageStatus("R1", "39", "2");
        HashMap<String, String> notice = new HashMap<>();
        notice.put("MsgSeq", "40");
        notice.put("MsgStatus", "3");
        // The count of changed rows: 1 the first time, when seq 40 goes from status 1 to 3, and 0
        // on a repeat, because that row no longer has status 1.
        assertEquals(1, db.deleteChatMessages("R1", "belrazo", notice));
        assertEquals(0, db.deleteChatMessages("R1", "belrazo", notice));
        // 39 is hidden, but the deleted 40 is still listed; only status 2 leaves the page.
        assertEquals("36,37,38,40", seqs(db.getChatMessages("alice@belrazo", "R1", "35", "belrazo", 30, "40")));

        // the room list shows the deleted-message text as the preview; a renamed room keeps its apostrophe
        db.executeSql("INSERT INTO TBL_ROOM_MASTER (RoomID, RoomCompID, RoomTitle, RoomType, MSeq) VALUES ('R1', 'belrazo', 'Bob', '1', '0')");
        // The apostrophe checks that the new name is stored and read back unchanged, not cut or
        // rejected as SQL.
        db.updateRoomName("Bob's room", "R1");
        assertEquals("Bob's room", db.getRoomName("R1"));
        ArrayList<RoomInfo> rooms = db.getRoomList();
        assertEquals(1, rooms.size());
        // The newest message, 40, has status 3, so the preview is the app's deleted-message string
        // rather than its text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_msg_deleted), rooms.get(0).lastMsg);
        // The last sequence still counts the deleted message.
        assertEquals(40, rooms.get(0).lastMsgSeq);

        // the room's files and photos
        ArrayList<HashMap<String, String>> folder = db.getChatMessagesByFolder("R1", "0", "belrazo");
        // Only the two file messages, newest first. Seq 12 is excluded even though it is not text.
        assertEquals("11,10", seqs(folder));
        // MsgTime is cut to the date: seq 11 is stored as 20261212090000 (11 % 28 + 1 = 12) and
        // comes back as the 8 characters 20261212.
        assertEquals(8, folder.get(0).get("MsgTime").length());
        // The file list keeps kind 4 only, so seq 11 of kind 5 is left out.
        assertEquals("10", seqs(db.getFileMessages("R1")));

        // leaving the room drops its messages and its row
        db.deleteChatData("R1", "belrazo");
        assertNull(db.getLastMessageSeq("R1", "belrazo"));
        assertNull(db.getRoomName("R1"));
    }
}
