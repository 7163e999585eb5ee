/*
 * Serves the chat protocol over TCP. A daemon accept thread hands each socket to a Connection
 * running on its own daemon thread. That thread reads frames of an int packet id, an int body
 * length and a UTF-8 JSON body, and it closes the socket when the stream ends or the length is
 * negative or above ChatConnection.MAX_BODY. Each packet is handled while holding the Store's
 * lock, and the store is saved afterwards; a packet that throws is printed to stderr and the
 * connection keeps reading. Until packet 2001 succeeds, only ids 1000 and 2001 get an answer and
 * every other id is dropped; 2001 needs a valid token that is also in the store's chat sessions.
 * Replies go out through one connection's synchronized send, and room events go through toMembers
 * or sendRoom to every connection whose logged-in user is a room member not flagged "Y"; a
 * connection whose read or write fails removes itself from the shared list.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.socket.ChatConnection;
import app.util.StringCodec;

/**
 * Stand-in for the company's chat server (TCP, port 31030 as the app names it). It speaks the
 * app's own frame format (see app.socket.ChatConnection): logs users in with a token the
 * stand-in API server issued or renewed since the chat server started, stores what is sent in the shared {@link Store} and pushes to the
 * other connected members what the app's listeners receive.
 */
public class ChatServer {
    public static final int PORT = 31030;
    public static final String HOST = "chat-server.example";

    private final Store store;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public ChatServer(Store store) {
        this.store = store;
    }

    public ChatServer start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(Servers.ip()));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Connection c = new Connection(server.accept());
                    connections.add(c);
                    Thread t = new Thread(c, "standin-chat-" + connections.size());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-chat-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        for (Connection c : connections) c.close();
    }

    private class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String user;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int id = in.readInt();
                    int length = in.readInt();
                    if (length < 0 || length > ChatConnection.MAX_BODY) break;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    String text = new String(body, StandardCharsets.UTF_8);
                    try {
                        handle(this, id, text.isEmpty() ? new JSONObject() : new JSONObject(text));
                        store.save();
                    } catch (Exception e) {
                        System.err.println("[chat stand-in] packet " + id + ": " + e);
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                close();
            }
        }

        synchronized void send(int id, JSONObject body) {
            try {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(id);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String decodeUser(JSONObject json, String key) {
        String v = json.optString(key, "");
        return v.isEmpty() ? "" : store.fullId(StringCodec.decode(v));
    }

    /** Sends a packet to every logged-in connection of the room's current members. */
    private void toMembers(Store.Room room, int id, JSONObject body) {
        for (Connection c : connections) {
            Store.Member m = c.user == null ? null : room.members.get(c.user);
            if (m != null && !"Y".equals(m.delflag)) c.send(id, body);
        }
    }

    private JSONObject roomJson(Store.Room room, String forUser) throws Exception {
        Store.Member me = room.members.get(forUser);
        String title = me != null && !me.title.isEmpty() ? me.title : room.title;
        JSONObject o = new JSONObject().put("rID", room.id).put("rType", room.type)
                .put("rName", title.isEmpty() ? "" : StringCodec.encode(title))
                .put("push", me == null ? "Y" : me.push).put("startMseq", me == null ? "0" : String.valueOf(me.startmseq))
                .put("maxMseq", String.valueOf(room.maxSeq()));
        int unread = 0;
        for (Store.Message m : room.messages) {
            if (me != null && m.mseq > me.mseq && !m.userid.equals(forUser) && !m.deleted) unread++;
        }
        o.put("unread", String.valueOf(unread));
        if (!room.messages.isEmpty()) {
            Store.Message last = room.messages.get(room.messages.size() - 1);
            o.put("lastMsg", StringCodec.encode(last.message)).put("lastMsgSeq", String.valueOf(last.mseq))
                    .put("lastMsgDate", last.regdate).put("lastMsgType", last.type)
                    .put("lastMsgUser", StringCodec.encode(last.userid));
        }
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Store.Member> e : room.members.entrySet()) {
            members.put(new JSONObject().put("mID", StringCodec.encode(e.getKey()))
                    .put("mSeq", String.valueOf(e.getValue().mseq)).put("delFlag", e.getValue().delflag)
                    .put("regDate", room.strdate == null ? "" : room.strdate));
        }
        return o.put("member", members);
    }

    /** A member came in ("2") or went out ("3"): a message of theirs holding their name, relayed as 2200. */
    private void notice(Store.Room room, String user, String type) throws Exception {
        JSONObject u = store.users.get(user);
        Store.Message m = store.addMessage(room, user, u == null ? user : u.getString("name"), type, null);
        JSONObject sData = new JSONObject().put("rID", room.id).put("uID", StringCodec.encode(user))
                .put("msg", StringCodec.encode(m.message)).put("type", type).put("mSeq", String.valueOf(m.mseq))
                .put("date", m.regdate).put("unread", new JSONArray());
        toMembers(room, 2200, new JSONObject().put("rID", room.id).put("sData", sData));
    }

    private JSONArray reads(Store.Room room) throws Exception {
        JSONArray reads = new JSONArray();
        for (Map.Entry<String, Store.Member> e : room.members.entrySet()) {
            if ("Y".equals(e.getValue().delflag)) continue;
            reads.put(new JSONObject().put("mID", StringCodec.encode(e.getKey())).put("mSeq", String.valueOf(e.getValue().mseq)));
        }
        return reads;
    }

    private void sendRoom(Store.Room room, int id, String creator) throws Exception {
        for (Connection c : connections) {
            Store.Member m = c.user == null ? null : room.members.get(c.user);
            if (m == null || "Y".equals(m.delflag)) continue;
            JSONObject body = new JSONObject().put("result", "OK").put("room", roomJson(room, c.user));
            if (creator != null) body.put("uID", StringCodec.encode(creator));
            c.send(c.user.equals(creator) || id == 2103 ? id : 3004, body);
        }
    }

    private void handle(Connection c, int id, JSONObject in) throws Exception {
        synchronized (store) {
            Store.Room room = in.has("rID") ? store.rooms.get(in.optString("rID")) : null;
            switch (id) {
                case 1000:
                    c.send(1000, new JSONObject().put("result", "OK").put("ip", HOST).put("port", PORT));
                    return;
                case 2001: {
                    String user = decodeUser(in, "id");
                    boolean ok = store.tokenValid(user, in.optString("token")) && store.chatSessions.contains(in.optString("token"));
                    if (ok) c.user = user;
                    c.send(2001, new JSONObject().put("result", ok ? "OK" : "FAIL"));
                    return;
                }
                default:
                    break;
            }
            if (c.user == null) return; // everything else needs a logged-in connection
            switch (id) {
                case 100: {
                    JSONObject changed = new JSONObject();
                    JSONArray list = in.optJSONArray("roomseqs");
                    JSONObject known = list == null ? null : list.optJSONObject(0);
                    for (int i = 1; known != null && known.has(String.valueOf(i)); i++) {
                        String[] parts = known.getString(String.valueOf(i)).split("\\|");
                        Store.Room r = store.rooms.get(parts[0]);
                        if (r != null && r.members.containsKey(c.user) && parts.length > 1
                                && !parts[1].equals(String.valueOf(r.maxSeq()))) {
                            changed.put(String.valueOf(changed.length() + 1), r.id + "|" + r.maxSeq());
                        }
                    }
                    c.send(100, new JSONObject().put("roomseqs", changed));
                    return;
                }
                case 2100: {
                    Store.Room r = new Store.Room();
                    r.id = store.newId("R");
                    r.type = Integer.parseInt(in.optString("rType", "1"));
                    String name = in.optString("rName", "");
                    r.title = name.isEmpty() ? "" : StringCodec.decode(name);
                    r.strdate = Store.now();
                    r.members.put(c.user, new Store.Member());
                    JSONArray members = in.optJSONArray("member");
                    for (int i = 0; members != null && i < members.length(); i++) {
                        String member = store.fullId(StringCodec.decode(members.getJSONObject(i).getString("mID")));
                        r.members.putIfAbsent(member, new Store.Member());
                    }
                    store.rooms.put(r.id, r);
                    sendRoom(r, 2100, c.user);
                    return;
                }
                case 2103: {
                    if (room == null) return;
                    JSONArray members = in.optJSONArray("member");
                    List<String> joined = new ArrayList<>();
                    for (int i = 0; members != null && i < members.length(); i++) {
                        String member = store.fullId(StringCodec.decode(members.getJSONObject(i).getString("mID")));
                        Store.Member m = room.members.get(member);
                        if (m == null || "Y".equals(m.delflag)) joined.add(member);
                        if (m == null) {
                            m = new Store.Member();
                            m.mseq = m.startmseq = room.maxSeq();
                            room.members.put(member, m);
                        }
                        m.delflag = "N";
                    }
                    sendRoom(room, 2103, null);
                    for (String member : joined) notice(room, member, "2");
                    return;
                }
                case 2106: {
                    String user = decodeUser(in, "uID");
                    if (room == null || !room.members.containsKey(user)) return;
                    JSONObject body = new JSONObject().put("rID", room.id).put("uID", StringCodec.encode(user));
                    toMembers(room, 2106, body);
                    room.members.get(user).delflag = "Y";
                    notice(room, user, "3");
                    return;
                }
                case 2200: {
                    if (room == null) return;
                    JSONObject data = in.getJSONObject("sData");
                    Store.Message m = store.addMessage(room, c.user, StringCodec.decode(data.optString("msg", "")),
                            data.optString("type", "1"), null);
                    m.size = Long.parseLong(data.optString("size", "0").isEmpty() ? "0" : data.optString("size", "0"));
                    m.filepath = data.optString("file", "");
                    m.thumnailpath = data.optString("tn", "");
                    m.width = data.optInt("tcx");
                    m.height = data.optInt("tcy");
                    // the server keeps a sent file for 30 days ("flt" is the app's forward list)
                    m.filelimit = m.filepath.isEmpty() ? "" : new java.text.SimpleDateFormat("yyyyMMddHHmmss")
                            .format(new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
                    JSONArray unread = new JSONArray();
                    for (Map.Entry<String, Store.Member> e : room.members.entrySet()) {
                        if (!e.getKey().equals(c.user) && !"Y".equals(e.getValue().delflag)) {
                            unread.put(StringCodec.encode(e.getKey()));
                        }
                    }
                    JSONObject sData = new JSONObject().put("rID", room.id).put("uID", StringCodec.encode(c.user))
                            .put("msg", StringCodec.encode(m.message)).put("type", m.type).put("size", String.valueOf(m.size))
                            .put("file", m.filepath).put("tn", m.thumnailpath).put("tcx", String.valueOf(m.width))
                            .put("tcy", String.valueOf(m.height)).put("mSeq", String.valueOf(m.mseq)).put("date", m.regdate)
                            .put("fld", m.filelimit).put("unread", unread);
                    toMembers(room, 2200, new JSONObject().put("rID", room.id).put("sData", sData));
                    return;
                }
                case 2205:
                case 2206:
                    if (room != null) c.send(id, new JSONObject().put("rID", room.id).put("reads", reads(room)));
                    return;
                case 3004:
                    if (room != null) c.send(3004, new JSONObject().put("result", "OK").put("room", roomJson(room, c.user)));
                    return;
                case 3005: {
                    Store.Member me = room == null ? null : room.members.get(c.user);
                    if (me != null) me.push = "N".equals(in.optString("ps")) ? "N" : "Y";
                    c.send(3005, new JSONObject().put("result", "OK"));
                    return;
                }
                case 3006: {
                    if (room == null) return;
                    long seq = Long.parseLong(in.optString("mSeq", "0"));
                    for (Store.Message m : room.messages) {
                        if (m.mseq == seq && m.userid.equals(c.user)) {
                            m.deleted = true;
                            toMembers(room, 3006, new JSONObject().put("rID", room.id).put("mSeq", String.valueOf(seq))
                                    .put("type", in.optString("type")));
                        }
                    }
                    return;
                }
                case 3101: {
                    JSONObject u = store.users.get(c.user);
                    if (u == null) return;
                    u.put("status2", in.optString("st2"));
                    JSONObject body = new JSONObject().put("uID", StringCodec.encode(c.user)).put("st2", in.optString("st2"));
                    for (Connection other : connections) if (other.user != null) other.send(3101, body);
                    return;
                }
                case 44003: {
                    Store.Member me = room == null ? null : room.members.get(c.user);
                    if (me == null) return;
                    long seq = Long.parseLong(in.optString("mSeq", "0"));
                    if (seq > me.mseq) me.mseq = Math.min(seq, room.maxSeq());
                    toMembers(room, 44003, new JSONObject().put("rID", room.id).put("uID", StringCodec.encode(c.user))
                            .put("mSeq", String.valueOf(me.mseq)));
                    return;
                }
                default:
                    c.send(id, new JSONObject().put("result", "OK"));
            }
        }
    }

    /** Ids of the users connected now (for tests). */
    public List<String> connectedUsers() {
        List<String> users = new ArrayList<>();
        for (Connection c : connections) if (c.user != null) users.add(c.user);
        return users;
    }
}
