/*
 * Drives the app's socket layer end to end under Robolectric: each test starts on fresh servers,
 * logs Alice in on the Device and waits until her socket is connected and room R1 is known, while
 * ChatClient gives Bob his own socket. The tests push packets both ways and poll the app's static
 * state (SocketCommon, RoomManager, ChatDatabase, Multi_Dex) and its recorded broadcasts through
 * waitFor, which pumps the device between checks. setUp must finish before any step relies on R1
 * or Bob, and tearDown closes Bob's socket and calls SocketIntentService.resetState before the
 * next test.
 */
package com.belrazo.eztalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belrazo.eztalk.EZTalkMainActivity;
import com.belrazo.eztalk.EZTalkSplashActivity;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.chat.common.UserSession;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.db.ChatDatabase;
import app.socket.NetworkClient;
import app.socket.SocketCommon;
import app.socket.ChatConnection;
import app.util.StringCodec;
import standin.ApiServer;
import standin.ChatServer;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/**
 * Alice logs in on the device (the socket service starts, connects and authenticates); Bob is a
 * raw chat-socket client. Their packets go through the stand-in chat server both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class SocketIntentServiceTest {
    private Device device;
    /**
     * Receives everything the device prints; screenText empties it before each print, so only the
     * latest screen is read.
     */
    private ByteArrayOutputStream screen;
    private ChatClient bob;

    @Before
    public void setUp() throws Exception {
        Servers.startFresh();
        // The room registry is reached through getInstance, so rooms left by an earlier test are
        // cleared before logging in.
        RoomManager.getInstance().clearRoomInfoMap();
        screen = new ByteArrayOutputStream();
        device = new Device(null, new PrintStream(screen, true));
        device.boot();
        device.logIn("alice", "alice123", "1234");
        // Setup is not done until the running flag, a connected socket and room R1 are all
        // present, because the tests read R1 at once; after 15 s this fails with an
        // AssertionError.
        waitFor(() -> SocketCommon.running && SocketCommon.socket != null && SocketCommon.socket.isConnected()
                && RoomManager.getInstance().getRoom("R1") != null, 15000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
        // Bob logs in only after Alice's socket and room are ready.
        bob = ChatClient.login("bob", "bob123");
    }

    @After
    public void tearDown() throws Exception {
        // Bob stays null when setUp fails before his login.
        if (bob != null) bob.close();
        SocketIntentService.resetState();
    }

    @Test
    public void twoUsersSeeMessagesReadMarksAndStatusLive() throws Exception {
        // These baselines are read before Bob writes, and the asserts below expect each to rise by
        // exactly one: with seq 2 and unread 0, R1 must end at 3 and 1.
        long seq = RoomManager.getInstance().getRoom("R1").lastMsgSeq;
        int unread = RoomManager.getInstance().getRoom("R1").unreadCount;
        // Bob writes: Alice's store, room registry and room list get it
        bob.send(2200, new JSONObject().put("rID", "R1").put("sData", new JSONObject().put("rID", "R1")
                .put("uID", StringCodec.encode("bob@belrazo")).put("type", "1").put("msg", StringCodec.encode("Lunch at noon?"))));
        // Draining this frame also matters later: next skips frames by id, and Alice's reply is
        // awaited with the same 2200.
        bob.next(2200); // his own copy
        // The message goes out encoded with StringCodec, so this waits for the decoded text to
        // appear as R1's last message.
        waitFor(() -> "Lunch at noon?".equals(RoomManager.getInstance().getRoom("R1").lastMsg), 5000);
        RoomInfo r1 = RoomManager.getInstance().getRoom("R1");
        assertEquals(seq + 1, r1.lastMsgSeq);
        assertEquals(unread + 1, r1.unreadCount);
        assertEquals(String.valueOf(seq + 1), ChatDatabase.getInstance().getLastMessageSeq("R1", "belrazo"));
        // broadcast scans every intent recorded since the app started, so a refresh sent during
        // login would also pass this check.
        assertTrue(broadcast("ROOM_LIST_REFRESH"));
        // The printed screen text doubles as the failure message when the preview is missing.
        device.command("click btn_tab_room");
        String text = screenText();
        assertTrue(text, text.contains("Lunch at noon?"));

        // Alice answers through the app's request: Bob receives it
        SocketCommon.requestChatMessage("R1", UserSession.userId, "1", "Yes, see you.", "");
        // Returns the first 2200 frame within 10 s; frames with other ids polled in the meantime
        // are discarded.
        JSONObject got = bob.next(2200);
        assertEquals("Yes, see you.", StringCodec.decode(got.getJSONObject("sData").getString("msg")));
        // Alice's reply is the next message in the room, so it carries seq + 2.
        assertEquals(String.valueOf(seq + 2), got.getJSONObject("sData").getString("mSeq"));

        // Bob reads up to 4: Alice sees his read mark
        bob.send(44003, new JSONObject().put("rID", "R1").put("uID", StringCodec.encode("bob@belrazo")).put("mSeq", String.valueOf(seq + 2)));
        // The read mark arrives as Bob's member nowMseq; if getMember returned null here, the
        // check would throw a NullPointerException instead of timing out.
        waitFor(() -> RoomManager.getInstance().getRoom("R1").getMember("bob@belrazo").nowMseq == seq + 2, 5000);

        // Bob changes his status: Alice's store keeps it and the groups list is told
        bob.send(3101, new JSONObject().put("uID", StringCodec.encode("bob@belrazo")).put("st2", "2"));
        // Once a matching intent is recorded, broadcast stays true, so this only waits for the
        // first GROUP_LIST_REFRESH.
        waitFor(() -> broadcast("GROUP_LIST_REFRESH"), 5000);
        // This is read only after the broadcast, so by then the store is expected to hold st2 as
        // status2.
        assertEquals("2", ChatDatabase.getInstance().getUserDetail("bob@belrazo", "belrazo").get("status2"));

        // Bob deletes his message (the last one is Alice's, so the preview stays)
        bob.send(3006, new JSONObject().put("rID", "R1").put("uID", StringCodec.encode("bob@belrazo")).put("mSeq", String.valueOf(seq + 1)).put("type", "1"));
        // Nothing changes that could be polled, since the preview must stay the same, so the 2206
        // round trip and a one-second pump give the app time to handle the delete before the
        // check.
        bob.send(2206, new JSONObject().put("rID", "R1").put("cID", StringCodec.encode("belrazo")));
        bob.next(2206);
        device.pump(1000);
        assertEquals("Yes, see you.", RoomManager.getInstance().getRoom("R1").lastMsg);

        // Bob leaves the room: Alice sees him marked as gone
        bob.send(2106, new JSONObject().put("rID", "R1").put("uID", StringCodec.encode("bob@belrazo")));
        // Bob's entry is expected to stay in the room with exitRoom set; getMember must still find
        // him.
        waitFor(() -> RoomManager.getInstance().getRoom("R1").getMember("bob@belrazo").exitRoom, 5000);
    }

    @Test
    public void backgroundAndLostConnectionReconnect() throws Exception {
        // a disconnect still sends what was queued before it
        SocketCommon.requestChatMessage("R1", UserSession.userId, "1", "Bye for now", "");
        // The message is requested before the disconnect, so Bob receiving it shows the queued
        // packet was still written.
        SocketCommon.disconnect();
        assertEquals("Bye for now", StringCodec.decode(bob.next(2200).getJSONObject("sData").getString("msg")));
        // the app goes to the background and comes back: the socket service connects again
        while (device.top() != null) {
            device.top().finish();
            device.pump(300);
        }
        // as the system tells an app whose last screen went away
        RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Both states are checked right after the callback, with no pump, so they are expected to
        // change synchronously.
        assertTrue(Multi_Dex.isInBackground);
        assertTrue(SocketCommon.socket == null && !SocketCommon.running);
        // Launching the splash again brings the app back, and the socket gets up to 20 s to
        // reconnect.
        device.launch(EZTalkSplashActivity.class.getName(), null);
        waitFor(() -> SocketCommon.socket != null && SocketCommon.running && SocketCommon.socket.isConnected(), 20000);

        // The socket is kept so the test can prove that a new object replaces it later.
        NetworkClient first = SocketCommon.socket;
        // the chat server restarts: it refuses the phone's next socket login until the token is refreshed
        Servers.ensureRunning().chatSessions.clear();
        // Closing the live channel drops the connection, so the app has to reconnect and log in
        // again.
        first.channel.close();
        // The refused socket login is expected to raise tokenUpdateRequired first.
        waitFor(() -> Multi_Dex.tokenUpdateRequired, 20000);
        // A different, connected socket with the flag cleared again means the token was refreshed
        // and the new login worked; the 30 s allows for the retry.
        waitFor(() -> SocketCommon.socket != first && SocketCommon.socket != null && SocketCommon.running
                && SocketCommon.socket.isConnected() && !Multi_Dex.tokenUpdateRequired, 30000);
        assertNotSame(first, SocketCommon.socket);
        // the new connection is logged in: Bob's message arrives
        bob.send(2200, new JSONObject().put("rID", "R1").put("sData", new JSONObject().put("rID", "R1")
                .put("uID", StringCodec.encode("bob@belrazo")).put("type", "1").put("msg", StringCodec.encode("Still there?"))));
        waitFor(() -> "Still there?".equals(RoomManager.getInstance().getRoom("R1").lastMsg), 5000);
    }

    /**
     * Like a Supplier but allowed to throw, so the lambdas can call JSON and database methods
     * directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Checks once, then pumps the device 200 ms between tries so the app's queued work runs; a
     * check that passes at once never pumps. The deadline uses wall-clock time, and the
     * AssertionError fires on the first failed check after it.
     */
    private void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            device.pump(200);
        }
    }

    /**
     * Looks through every broadcast intent recorded by Robolectric's shadow of the application;
     * nothing here clears that record.
     */
    private boolean broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private String screenText() {
        screen.reset();
        device.printScreen();
        return screen.toString();
    }

    /** A second user on a raw chat socket, logged in with the token the API stand-in issues. */
    static class ChatClient {
        final Socket socket;
        /**
         * Holds each parsed frame as {Integer id, JSONObject body}; next takes frames from the
         * front and drops those it does not want.
         */
        final BlockingQueue<Object[]> inbox = new LinkedBlockingQueue<>();

        ChatClient(Socket socket) {
            this.socket = socket;
            // DataInputStream reads each frame as a big-endian int id, a big-endian int length and
            // that many UTF-8 JSON bytes. Any exception ends the thread without a report, whether
            // from the socket closing or a body that is not JSON.
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        int id = in.readInt();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        inbox.add(new Object[] {id, new JSONObject(new String(body, StandardCharsets.UTF_8))});
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // The thread is a daemon, so a reader blocked on readInt does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Gets an ltoken from the HTTP login, then opens the chat socket and sends 2001 with the
         * encoded full user id and that token. The test fails unless the 2001 reply has result OK.
         */
        static ChatClient login(String user, String password) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + Servers.ip() + ":" + ApiServer.PORT + "/api/Authentication/Login").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("userid", StringCodec.encode(user)).put("pwd", StringCodec.encode(password))
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            String token = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("ltoken");
            ChatClient client = new ChatClient(new Socket(Servers.ip(), ChatServer.PORT));
            client.send(2001, new JSONObject().put("id", StringCodec.encode(user + "@belrazo")).put("token", token));
            assertEquals("OK", client.next(2001).getString("result"));
            return client;
        }

        /**
         * Frames the body with the app's ChatConnection.encodeFrame and writes it straight to the
         * socket.
         */
        void send(int id, JSONObject body) throws Exception {
            socket.getOutputStream().write(ChatConnection.encodeFrame(id, body.toString()));
        }

        /**
         * Waits up to 10 s for a frame with this id, taking and discarding frames with any other
         * id, so a test must read packets in the order they arrive or lose them.
         */
        JSONObject next(int id) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Object[] frame = inbox.poll(200, TimeUnit.MILLISECONDS);
                if (frame != null && (int) frame[0] == id) return (JSONObject) frame[1];
            }
            throw new AssertionError("no packet " + id);
        }

        void close() throws Exception {
            // Closing the socket makes the reader's blocking read throw, which ends its thread.
            socket.close();
        }
    }
}
