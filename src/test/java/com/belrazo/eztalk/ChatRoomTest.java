/*
 * End-to-end chat room tests. alice uses the app on a simulated device, and bob is a raw socket
 * client that logs in through the API server and then reads and writes chat frames. Each test
 * starts fresh servers and clears the process-wide store, send cache and room map, so message
 * sequences are predictable. A test acts through device commands or activity callbacks, pumps the
 * device's loopers so the app can finish its work, and then checks the adapter rows, RoomManager,
 * or the frame bob receives. Bob.next() waits for a given frame id and discards other frames, so
 * expected frames must be read in the order they are sent.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.eztalk.common.util.Multi_Dex;

import app.chat.DataHolder;
import app.chat.MessageCache;
import app.chat.common.UserSession;
import app.chat.list.ChatListAdapter;
import app.chat2.RoomManager;
import app.chat2.TalkMessage;
import app.db.ChatDatabase;
import app.socket.ChatConnection;
import app.util.StringCodec;
import standin.ApiServer;
import standin.ChatServer;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/**
 * alice logs in (password, PIN) and uses chat rooms; bob is a second user on a plain socket to the
 * stand-in chat server, so what alice sends, reads and deletes is seen from the other side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class ChatRoomTest {
    /**
     * The simulated phone alice is logged in on; every UI step and every pump goes through it.
     */
    private Device device;
    /**
     * Created after alice's login so that his connection joins a server that already knows her.
     */
    private Bob bob;

    @Before
    public void setUp() throws Exception {
        // Fresh servers mean that room R1 and its members come back in the same state for every
        // test.
        Servers.startFresh();
        // the app's store and send cache are process-wide: a test starts without other tests' messages
        ChatDatabase.getInstance().executeSql("DELETE FROM TBL_MSG_MASTER");
        MessageCache.getInstance().clearRoom("R1");
        MessageCache.getInstance().clearRoom("R2");
        RoomManager.getInstance().clearRoomInfoMap();
        Multi_Dex.totalUnreadCount = 0;
        // Device output goes to standard out.
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        // Password and PIN login; the 5-second pump lets the login sync fill the store and
        // RoomManager before any room is opened.
        device.logIn("alice", "alice123", "1234");
        device.pump(5000);
        bob = new Bob();
    }

    @After
    public void tearDown() throws Exception {
        // Closing bob's socket ends his reader thread through its read exception; the app socket
        // is disconnected too.
        if (bob != null) bob.socket.close();
        app.socket.SocketCommon.disconnect();
    }

    /**
     * chatMode 2 with a room id opens an existing room from start id 0; the 1.5-second pump lets
     * the first page load before the activity is returned.
     */
    private EZTalkChatMainActivity openRoom(String roomId) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("chatMode", 2);
        intent.putExtra("chatRoomId", roomId);
        intent.putExtra("chatStartID", "0");
        device.launch(EZTalkChatMainActivity.class.getName(), intent);
        device.pump(1500);
        return (EZTalkChatMainActivity) device.top();
    }

    private static ChatListAdapter adapter(EZTalkChatMainActivity room) {
        return (ChatListAdapter) ((androidx.recyclerview.widget.RecyclerView) room.findViewById(R.id.lv_chat)).getAdapter();
    }

    /**
     * The newest row, since rows are oldest first; fails on an empty list.
     */
    private static HashMap<String, String> last(EZTalkChatMainActivity room) {
        ArrayList<HashMap<String, String>> datas = adapter(room).getDatas();
        return datas.get(datas.size() - 1);
    }

    /**
     * Types into the message field and taps send, then pumps 2.5 seconds so the send round trip
     * and the list update can finish.
     */
    private void send(String text) throws Exception {
        device.command("type et_message " + text);
        device.command("click btn_send");
        device.pump(2500);
    }

    @Test
    public void opensARoomAndPagesBackThroughItsHistory() throws Exception {
        // the room has grown by 40 messages of every kind (ten a day), and alice has read them all
        ChatDatabase db = ChatDatabase.getInstance();
        // The room's newest sequence after the login sync; the 40 new rows take base + 1 to base +
        // 40.
        long base = RoomManager.getInstance().getRoom("R1").roomMaxMseq;
        long total = base + 40;
        // Eight kinds in a cycle of 40, so each appears five times, and even indices are alice's.
        String[] types = {"1", "7", "6", "8", "2", "3", "4", "5"};
        for (int i = 0; i < 40; i++) {
            TalkMessage m = new TalkMessage();
            m.roomId = "R1";
            m.compId = "belrazo";
            m.msgSeq = base + 1 + i;
            m.userId = i % 2 == 0 ? "alice@belrazo" : "bob@belrazo";
            m.type = types[i % types.length];
            // Kind 7 carries an emoticon name instead of text.
            m.msg = m.type.equals("7") ? "basic001" : "message " + i;
            m.fileUrl = "upload/x" + i;
            m.fileSize = 2048;
            // A far-off limit date keeps the file rows from counting as expired.
            m.fileLimitDate = "20991231000000";
            // Ten per day: i / 10 gives days 1 to 4.
            m.regDate = String.format("202701%02d120000", 1 + i / 10);
            db.insertMessage(m);
        }
        // Without raising the room's max and alice's read position, the first page would end at
        // base, and the new rows would count as unread.
        RoomManager.getInstance().getRoom("R1").roomMaxMseq = total;
        RoomManager.getInstance().getRoom("R1").getMember("alice@belrazo").nowMseq = total;
        EZTalkChatMainActivity room = openRoom("R1");
        ChatListAdapter adapter = adapter(room);
        assertEquals(30, adapter.getItemCount());
        // The first page holds the 30 newest, so it starts at total - 29, which is i = 10.
        assertEquals(String.valueOf(total - 29), adapter.getData(0).get("MsgSeq"));
        // each kind has its own row: my file 40, bob's long text 71, member in 61, out 60, my image 20,
        // bob's video 31, my text 10, bob's emoticon 51
        int[] rows = {40, 71, 61, 60, 20, 31, 10, 51};
        for (int k = 0; k < rows.length; k++) assertEquals(rows[k], adapter.getItemViewType(k));

        // the user scrolls to the top: the older page comes in front, and nothing is left
        device.command("scroll lv_chat -100000");
        device.command("scroll lv_chat -100000");
        assertEquals(total, adapter.getItemCount());
        assertEquals("1", adapter.getData(0).get("MsgSeq"));
        // With every row loaded, seq s sits at index s - 1, so the old first row, seq total - 29,
        // is now at total - 30.
        assertEquals(String.valueOf(total - 29), adapter.getData((int) total - 30).get("MsgSeq"));
    }

    @Test
    public void sendsReceivesReadsCopiesAndDeletesLive() throws Exception {
        EZTalkChatMainActivity room = openRoom("R1");
        // opening the room sends alice's read mark for its newest message
        long n = Long.parseLong(bob.next(44003, "alice@belrazo").getString("mSeq"));
        assertEquals(RoomManager.getInstance().getRoom("R1").roomMaxMseq, n);

        send("Hello Bob");
        // Alice's message as bob receives it; the text travels encoded with StringCodec.
        JSONObject got = bob.next(2200).getJSONObject("sData");
        assertEquals("Hello Bob", StringCodec.decode(got.getString("msg")));
        HashMap<String, String> mine = last(room);
        assertEquals(String.valueOf(n + 1), mine.get("MsgSeq"));
        // readcount lists the members who have not read the message yet: bob, until his read mark
        // arrives.
        assertEquals("bob@belrazo", mine.get("readcount"));

        // bob reads it: the unread count of alice's message goes
        bob.send(44003, new JSONObject().put("rID", "R1").put("uID", StringCodec.encode("bob@belrazo")).put("mSeq", String.valueOf(n + 1)));
        device.pump(2000);
        // After bob's read mark, no member is left in readcount.
        assertEquals("", last(room).get("readcount"));

        // bob answers: it shows live, and alice's read mark reaches bob
        bob.send(2200, new JSONObject().put("rID", "R1").put("sData", new JSONObject().put("rID", "R1")
                .put("uID", StringCodec.encode("bob@belrazo")).put("msg", StringCodec.encode("Hi Alice")).put("type", "1")));
        device.pump(3000);
        // Bob's answer takes sequence n + 2.
        assertEquals("Hi Alice", last(room).get("Content"));
        // Drains alice's older read marks until the one for n + 2 arrives; each next() fails after
        // about 10 seconds without one.
        while (!bob.next(44003, "alice@belrazo").getString("mSeq").equals(String.valueOf(n + 2))) {
            // earlier marks of hers
        }

        // copy, then delete her own message from the long-press options
        int position = adapter(room).getDatas().indexOf(mine);
        room.onMessageLongClick(position, mine);
        device.pump(500);
        // Option 0 of the long-press list copies the text and option 1 deletes the message, as the
        // asserts below show.
        device.command("row select_dialog_listview 0");
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        room.onMessageLongClick(position, mine);
        device.pump(500);
        device.command("row select_dialog_listview 1");
        // The delete reaches bob as a 3006 frame for sequence n + 1.
        assertEquals(String.valueOf(n + 1), bob.next(3006).getString("mSeq"));
        device.pump(1000);
        // A deleted row stays in the list with MsgStatus 3 instead of being removed.
        assertEquals("3", adapter(room).getData(position).get("MsgStatus"));

        // deleting her last message: her Chats preview says so too
        send("Wrong room, sorry");
        HashMap<String, String> wrong = last(room);
        room.onMessageLongClick(adapter(room).getDatas().indexOf(wrong), wrong);
        device.pump(500);
        device.command("row select_dialog_listview 1");
        // Waits for the delete frame before pumping, so the preview has changed by the time it is
        // checked.
        bob.next(3006);
        device.pump(1000);
        assertEquals(room.getString(R.string.chat_msg_deleted), RoomManager.getInstance().getRoom("R1").lastMsg);

        // with the socket gone, a message stays on the phone as failed
        app.socket.SocketCommon.running = false;
        send("Offline");
        HashMap<String, String> offline = last(room);
        assertEquals("3", offline.get("MsgSendStatus"));
        app.socket.SocketCommon.running = true;

        // the next one sent replaces its own local copy, not the failed one
        send("Back online");
        // The sequence the server gave the sent message, from the frame bob receives.
        String seq = bob.next(2200).getJSONObject("sData").getString("mSeq");
        int shown = 0;
        for (HashMap<String, String> row : adapter(room).getDatas()) {
            if ("Back online".equals(row.get("Content"))) {
                shown++;
                assertEquals(seq, row.get("MsgSeq"));
            }
        }
        // Exactly one Back online row, carrying the server's sequence: the local copy was replaced
        // rather than added twice, and the failed row is left as it was.
        assertEquals(1, shown);
        assertTrue(adapter(room).getDatas().contains(offline));
        assertEquals("3", offline.get("MsgSendStatus"));
    }

    @Test
    public void createsRoomsOnTheFirstMessage() throws Exception {
        // 1:1 with dave
        HashMap<String, String> dave = new HashMap<>();
        dave.put("UserID", "dave@belrazo");
        dave.put("DisplayName", "Dave Choi");
        ArrayList<HashMap<String, String>> users = new ArrayList<>();
        users.add(dave);
        Intent intent = new Intent();
        intent.putExtra("chatMode", 1);
        intent.putExtra("roomType", 1);
        intent.putExtra("chatRoomUsers", DataHolder.store(users));
        device.launch(EZTalkChatMainActivity.class.getName(), intent);
        device.pump(1000);
        EZTalkChatMainActivity room = (EZTalkChatMainActivity) device.top();
        // The title is dave's display name before any message has been sent.
        assertEquals("Dave Choi", ((TextView) room.findViewById(R.id.tv_navi_title)).getText().toString());
        send("First words");
        device.pump(2000);
        // The room id is only known after the first send, through the app's current-room field.
        String roomId = Multi_Dex.currentRoomId;
        assertTrue(roomId.startsWith("R"));
        // Two members, alice and dave, and the first message takes sequence 1.
        assertEquals(2, RoomManager.getInstance().getRoom(roomId).members.size());
        assertEquals("1", last(room).get("MsgSeq"));
        assertEquals("First words", last(room).get("Content"));

        // a department room named after the department, with bob in it
        HashMap<String, String> b = new HashMap<>();
        b.put("UserID", "bob@belrazo");
        users = new ArrayList<>();
        users.add(b);
        intent = new Intent();
        intent.putExtra("chatMode", 1);
        intent.putExtra("roomType", 2);
        intent.putExtra("chatRoomUsers", DataHolder.store(users));
        // A department room: its title comes from the department of the given id, here Sales for
        // D110.
        intent.putExtra("deptid", "D110");
        device.launch(EZTalkChatMainActivity.class.getName(), intent);
        device.pump(1000);
        room = (EZTalkChatMainActivity) device.top();
        assertEquals("Sales", ((TextView) room.findViewById(R.id.tv_navi_title)).getText().toString());
        send("Team!");
        // Bob receives the room creation, with rType 2, before the first message, so the frames
        // are read in that order.
        JSONObject created = bob.next(3004).getJSONObject("room");
        assertEquals("2", created.getString("rType"));
        assertEquals("Team!", StringCodec.decode(bob.next(2200).getJSONObject("sData").getString("msg")));
    }

    @Test
    public void sendsEmoticonsFilesAndLongTexts() throws Exception {
        EZTalkChatMainActivity room = openRoom("R1");
        // The second cell of the default emoticon grid is sent as the name basic002, and the row
        // becomes kind 7.
        device.command("click btn_emoticon");
        device.command("row gv_emoji 1");
        assertEquals("basic002", StringCodec.decode(bob.next(2200).getJSONObject("sData").getString("msg")));
        device.pump(1500);
        assertEquals("7", last(room).get("MsgType"));

        // A 10-byte file, so the size in the frame must be "10"; its contents are fetched back
        // from the API server.
        File doc = new File(room.getCacheDir().getParentFile(), "notes.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("ten bytes!".getBytes(StandardCharsets.UTF_8));
        }
        device.command("click btn_attach");
        device.command("click btn_attach_file");
        // The pick command feeds the path to the file picker; the file is sent as kind 6 with its
        // uploaded path.
        device.command("pick " + doc.getAbsolutePath());
        JSONObject file = bob.next(2200).getJSONObject("sData");
        assertEquals("6", file.getString("type"));
        assertEquals("10", file.getString("size"));
        assertEquals("ten bytes!", download(file.getString("file")));
        device.pump(1500);
        assertEquals("6", last(room).get("MsgType"));

        StringBuilder longText = new StringBuilder();
        while (longText.length() <= EZTalkChatMainActivity.LONG_TEXT_LIMIT + 1) longText.append(" long text");
        send(longText.toString().trim());
        JSONObject txt = bob.next(2200).getJSONObject("sData");
        assertEquals("8", txt.getString("type"));
        assertEquals(longText.toString().trim(), download(txt.getString("file")));
    }

    @Test
    public void sendsAndShowsEmoticonsOfTheServicePack() throws Exception {
        EZTalkChatMainActivity room = openRoom("R1");
        // The tab index of pack EB100 among all packs; if the pack is missing, the loop runs past
        // the end and throws.
        ArrayList<app.chat2.EmoticonPack> packs = app.chat2.EmoticonManager.getInstance().getAllItems();
        int tab = 0;
        while (!packs.get(tab).id.equals("EB100")) tab++;
        device.command("click btn_emoticon");
        device.command("row gv_emoji_set " + tab);
        device.pump(1500);
        // The second cell of that pack is sent as ES_cat02.
        device.command("row gv_emoji 1");
        assertEquals("ES_cat02", StringCodec.decode(bob.next(2200).getJSONObject("sData").getString("msg")));

        // bob answers with one of the animated pack: its image comes from the service, in the pack's colour
        bob.send(2200, new JSONObject().put("rID", "R1").put("sData", new JSONObject().put("rID", "R1")
                .put("uID", StringCodec.encode("bob@belrazo")).put("msg", StringCodec.encode("EA_dot03")).put("type", "7")));
        device.pump(3000);
        android.widget.ImageView image = ((androidx.recyclerview.widget.RecyclerView) room.findViewById(R.id.lv_chat))
                .findViewHolderForAdapterPosition(adapter(room).getItemCount() - 1).itemView.findViewById(R.id.tv_msg);
        // The bitmap the row draws must have this colour at its top-left pixel.
        assertEquals(0xFF4285F4, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        // offline, with no token kept, the access-token request still answers: empty
        app.chat2.EmoticonManager.clearTokens();
        // Marks the network as gone, so the token request cannot reach the service.
        app.chat.common.NetworkMonitor.onNetworkChanged(room, null, false);
        // A one-element array lets the lambda store the result. The check runs right after the
        // call, so the callback must have run before ensureAccessToken returns, and "" rather than
        // null shows that it ran.
        Object[] token = {null};
        app.chat2.EmoticonManager.ensureAccessToken(room, result -> token[0] = result);
        app.chat.common.NetworkMonitor.updateType(room);
        assertEquals("", token[0]);
    }

    @Test
    public void downloadsOpensAndManagesMembers() throws Exception {
        // bob's photo, through the server (so that later notices follow it)
        bob.send(2200, new JSONObject().put("rID", "R2").put("sData", new JSONObject().put("rID", "R2")
                .put("uID", StringCodec.encode("bob@belrazo")).put("msg", StringCodec.encode("a.png")).put("type", "4").put("file", "upload/a.png")));
        bob.next(2200);
        device.pump(1500);
        EZTalkChatMainActivity room = openRoom("R2");
        // R2 starts with three members.
        assertEquals("(3)", ((TextView) room.findViewById(R.id.tv_member_count)).getText().toString());

        // a file past its expiry date is not downloaded
        room.onFileDownload(0, "old.pdf", "upload/old.pdf", "10", "20000101000000", new android.widget.ProgressBar(room));
        device.pump(500);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // A future limit date lets the image open in the viewer; back returns to the room before
        // the folder menu is used.
        room.onImageClick(0, "upload/a.png", "10", "20991231000000");
        device.pump(500);
        assertEquals(EZTalkImageViewerActivity.class, device.top().getClass());
        device.command("back");
        device.command("menu menu_chat_folder");
        assertEquals(EZTalkChatFolderActivity.class, device.top().getClass());
        device.command("back");

        device.command("menu menu_chat_members");
        // The member dialog lists R2's three members.
        assertEquals(3, ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_list_lv)).getAdapter().getCount());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // invite dave in the member picker (Engineering, Dave, Done); the member-in line shows, then leave
        invite();
        // The invite reaches bob as a 2103 frame whose room lists four members.
        assertEquals(4, bob.next(2103).getJSONObject("room").getJSONArray("member").length());
        device.pump(2000);
        assertEquals("(4)", ((TextView) room.findViewById(R.id.tv_member_count)).getText().toString());
        // The invite adds a kind 2 member-in row with dave's name, and the header shows four.
        assertEquals("2", last(room).get("MsgType"));
        assertEquals("Dave Choi", last(room).get("Content"));

        device.command("menu menu_chat_leave");
        // Cancel closes the confirmation and leaves alice in the room.
        device.command("click dialog_confirm_cancel");
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() && device.top() == room);
        device.command("menu menu_chat_leave");
        device.command("click dialog_confirm_ok");
        // Confirming sends a 2106 frame with alice's encoded id, after which the room is removed
        // from RoomManager and the activity sets result code 993.
        assertEquals(StringCodec.encode("alice@belrazo"), bob.next(2106).getString("uID"));
        device.pump(2000);
        assertEquals(null, RoomManager.getInstance().getRoom("R2"));
        assertEquals(993, shadowOf(room).getResultCode());
    }

    @Test
    public void playsVideosOpensFilesAndShowsOlderDeletesLive() throws Exception {
        EZTalkChatMainActivity room = openRoom("R1");
        // Scrolling to the top loads the older page, so the rows for seqs 3 and 4 exist for the
        // steps below.
        device.command("scroll lv_chat -100000");
        // bob deletes his older message (not the room's last one): it shows as deleted at once
        bob.send(3006, new JSONObject().put("rID", "R1").put("mSeq", "4").put("type", "1"));
        device.pump(2000);
        assertEquals("3", adapter(room).getData(position(room, "4")).get("MsgStatus"));

        // the video (seq 3): the first tap downloads it, the next plays it in another app
        tap(room, position(room, "3"), R.id.btn_play_video);
        device.pump(2000);
        Intent play = tap(room, position(room, "3"), R.id.btn_play_video);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content://com.example.eztalk.fileprovider/internal/Download/ezTalk/clip.mp4", play.getData().toString());
        // The played file's bytes must equal the bytes the server holds for that upload path.
        assertArrayEquals(Servers.ensureRunning().files.get("upload/R1/clip.mp4"), read(room, play.getData()));

        // bob sends a file (uploaded before): the server keeps it 30 days; alice downloads and opens it
        Servers.ensureRunning().files.put("upload/R1/minutes.txt", "the minutes".getBytes(StandardCharsets.UTF_8));
        bob.send(2200, new JSONObject().put("rID", "R1").put("sData", new JSONObject().put("rID", "R1")
                .put("uID", StringCodec.encode("bob@belrazo")).put("msg", StringCodec.encode("minutes.txt")).put("type", "6")
                .put("size", "11").put("file", "upload/R1/minutes.txt")));
        device.pump(3000);
        // Both dates are fixed-width digit strings, so string order is date order.
        assertTrue(last(room).get("FileLimitDate").compareTo(standin.Store.now()) > 0);
        int file = adapter(room).getItemCount() - 1;
        // The first tap downloads and the second opens the file in another app.
        tap(room, file, R.id.file_info);
        device.pump(2000);
        Intent open = tap(room, file, R.id.file_info);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("the minutes", new String(read(room, open.getData()), StandardCharsets.UTF_8));

        // inviting dave into this 1:1 room starts a new group room: bob and dave with me
        invite();
        EZTalkChatMainActivity group = (EZTalkChatMainActivity) device.top();
        assertEquals("Bob Lee, Dave Choi", ((TextView) group.findViewById(R.id.tv_navi_title)).getText().toString());
        assertEquals("(3)", ((TextView) group.findViewById(R.id.tv_member_count)).getText().toString());
    }

    /**
     * Linear search by MsgSeq; fails the test if the row is not in the list.
     */
    private static int position(EZTalkChatMainActivity room, String msgSeq) {
        ArrayList<HashMap<String, String>> datas = adapter(room).getDatas();
        for (int i = 0; i < datas.size(); i++) if (msgSeq.equals(datas.get(i).get("MsgSeq"))) return i;
        throw new AssertionError("no message " + msgSeq);
    }

    /** Taps a view of a chat row; returns what the app started at once (another app's intent), if anything. */
    private Intent tap(EZTalkChatMainActivity room, int position, int id) throws Exception {
        // Scrolls so the row is bound and pumps so it is laid out; otherwise
        // findViewHolderForAdapterPosition returns null. Returns null when nothing was started.
        androidx.recyclerview.widget.RecyclerView list = room.findViewById(R.id.lv_chat);
        list.scrollToPosition(position);
        device.pump(300);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        return shadowOf(room).getNextStartedActivity();
    }

    /**
     * Reads the whole content URI through the app's content resolver.
     */
    private static byte[] read(Context context, android.net.Uri uri) throws Exception {
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The user invites dave in the member picker: Engineering, Dave, Done. */
    private void invite() throws Exception {
        device.command("menu menu_chat_invite");
        assertEquals(EZTalkSelectDeptActivity.class, device.top().getClass());
        // Row 1 is tapped twice, because the same list shows the department first and then its
        // people.
        device.command("row lv_organ_dept 1");
        device.command("row lv_organ_dept 1");
        device.command("click ll_navi_create");
    }

    /**
     * POSTs the JSON path to the API server's file download endpoint and returns the body as UTF-8
     * text.
     */
    private static String download(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Servers.ip() + ":" + ApiServer.PORT + "/api/file/DownloadFile").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("path", path).toString().getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** bob on the chat socket: logs in through the API server, then reads and writes frames. */
    private static class Bob {
        final Socket socket;
        final DataOutputStream out;
        /**
         * Every frame the reader receives, as [id, JSON body], in arrival order.
         */
        final LinkedBlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
        /**
         * The frame the last successful next(id) returned, which next(id, user) hands back.
         */
        JSONObject last;

        /**
         * Logs in over HTTP with the encoded id and password to get the login token. The socket
         * and reader start before the 2001 login frame is sent, so the OK reply is already being
         * queued when it arrives.
         */
        Bob() throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + Servers.ip() + ":" + ApiServer.PORT + "/api/Authentication/Login").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(new JSONObject().put("userid", StringCodec.encode("bob")).put("pwd", StringCodec.encode("bob123"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            String token = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("ltoken");
            socket = new Socket(Servers.ip(), ChatServer.PORT);
            out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Each frame is a 4-byte id, a 4-byte body length and a UTF-8 JSON body,
                        // read as big-endian integers.
                        int id = in.readInt();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        frames.add(new Object[]{id, new JSONObject(new String(body, StandardCharsets.UTF_8))});
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread, so it never keeps the JVM alive; it ends on any read error, such as
            // the socket closing in tearDown.
            reader.setDaemon(true);
            reader.start();
            send(2001, new JSONObject().put("id", StringCodec.encode("bob@belrazo")).put("token", token));
            assertEquals("OK", next(2001).getString("result"));
        }

        void send(int id, JSONObject body) throws Exception {
            // Writes are synchronized on the stream so frames from different threads do not
            // interleave; encodeFrame builds the same framing the app uses.
            synchronized (out) {
                out.write(ChatConnection.encodeFrame(id, body.toString()));
                out.flush();
            }
        }

        /** The next frame of this id sent on behalf of this user. */
        JSONObject next(int id, String user) throws Exception {
            // Skips frames of this id whose uID is not the encoded user; optString gives "" for a
            // missing uID, which never matches. Skipped frames are gone for later calls.
            while (!StringCodec.encode(user).equals(next(id).optString("uID"))) {
                // another member's
            }
            return last;
        }

        /** The next frame of this id (others are skipped), waiting while the phone works. */
        JSONObject next(int id) throws Exception {
            // Up to 100 polls of 100 ms, about 10 seconds. Frames with other ids are dropped, and
            // the main looper is idled between polls, so the app keeps working while the test
            // waits.
            for (int i = 0; i < 100; i++) {
                Object[] f = frames.poll(100, TimeUnit.MILLISECONDS);
                if (f != null && (Integer) f[0] == id) {
                    last = (JSONObject) f[1];
                    return last;
                }
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
            }
            throw new AssertionError("no packet " + id);
        }
    }
}
