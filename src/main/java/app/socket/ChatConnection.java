/*
 * Carries chat packets over one TCP socket. connect opens the channel in blocking mode, and the
 * owner then passes it to SocketEventLoop.register. From then on the loop's thread calls
 * onReadable, which gathers bytes in inbound until whole frames are present and passes each one to
 * dispatch. dispatch parses the JSON body by packet id and forwards it to the listeners of the
 * NetworkClient given to setManager. sendPacket may run on another thread and writes straight to
 * the channel. A read or write error, end of stream or bad frame length goes through
 * connectionLost, which closes the channel and reports onDisconnect; release then frees the event
 * loop.
 */
package app.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.common.UserSession;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;
import app.net.SocketEventLoop;
import app.security.Logger;
import app.util.StringCodec;

/**
 * One chat-server connection: it connects, frames and writes the packets SocketCommon builds,
 * reads the server's packets and calls the listeners of its NetworkClient.
 *
 * <h3>Wire format (the only place that defines it)</h3>
 * Every packet, in both directions, is one frame:
 * <pre>
 *   int32 big-endian  packet id
 *   int32 big-endian  body length in bytes (0 .. MAX_BODY)
 *   body              UTF-8 JSON object text
 * </pre>
 * Ids are encoded with StringCodec ("enc") as in the requests; seqs and counts are decimal strings
 * (numbers are accepted too); dates are "yyyyMMddHHmmss"; "result" is "OK" on success.
 *
 * <h3>Packets from the server</h3>
 * <pre>
 *  100  heartbeat answer   {"roomseqs":{"1":"roomId|seq",...}}  rooms to resync -> onJsonReceived
 * 1000  server info        {"result","ip","port"}                           -> onServerInfo
 * 2001  auth result        {"result"}                                       -> onLoginResult
 * 2100  room created       {"result","uID":enc creator,"room":ROOM}         -> onRoomInfo (+ onRoomCreated)
 * 2103  members invited    {"result","room":ROOM}                           -> onRoomInfo (+ onUserListUpdate)
 * 3004  room info          {"result","room":ROOM}                           -> onRoomInfo
 * 2106  member left        {"rID","uID":enc}                                -> onRoomJoin(roomId, userId)
 * 2200  new message        {"rID","sData":{"rID","uID":enc,"msg":enc,"type","size","file","tn",
 *                            "tcx","tcy","mSeq","date","fld","unread":[enc,...]}}
 *                                                                           -> onChatRoomInfo (+ onMessageAck to the sender)
 * 2205  read positions     {"rID","reads":[{"mID":enc,"mSeq"}]}             -> onRoomList
 * 2206  members' reads     {"rID","reads":[{"mID":enc,"mSeq"}]}             -> onRoomList, onMemberUpdate
 * 3006  message deleted    {"rID","mSeq","type"}                            -> onMessageReceived
 * 3101  status2 changed    {"uID":enc,"st2"}                                -> onError(userId, status2)
 * 44003 read mark          {"rID","uID":enc,"mSeq"}                         -> onRoomEvent(mSeq, roomId, userId)
 * ROOM = {"rID","rType","rName":enc or "","push":"Y"|"N","startMseq","maxMseq","unread",
 *         "lastMsg":enc,"lastMsgSeq","lastMsgDate","lastMsgType","lastMsgUser":enc,
 *         "member":[{"mID":enc,"mSeq","delFlag":"Y"|"N","regDate"}]}
 * </pre>
 * Other ids (acknowledgements of 2111, 2113, 2114, 3002, 3005) carry nothing the app uses.
 * Callbacks run on the NetworkClient thread.
 */
public class ChatConnection {
    /** Bytes of the frame header: packet id and body length. */
    public static final int HEADER_SIZE = 8;
    /** Largest body accepted; a longer announced length is a protocol error and closes. */
    public static final int MAX_BODY = 4 * 1024 * 1024;

    /**
     * Passed to Socket.connect, because SocketChannel.connect has no timeout of its own. A host
     * that stays silent for 10 s fails with an IOException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Bounds how long sendPacket keeps retrying writes that accept no bytes.
     */
    private static final long WRITE_TIMEOUT_MS = 10000L;

    private final SocketEventLoop loop;
    /**
     * While this is null, frames are still read and logged but not dispatched, and a lost
     * connection reports nothing.
     */
    private NetworkClient manager;
    /**
     * Volatile because the event-loop thread and sending threads read it while close sets it to
     * null. Each method copies it into a local once, so one call works on one channel throughout.
     */
    private volatile SocketChannel channel;
    /**
     * Bytes received but not yet consumed as whole frames. It stays in write mode between calls,
     * so its position is the number of bytes held. It starts at 16 bytes and grows as needed.
     */
    private ByteBuffer inbound = ByteBuffer.allocate(HEADER_SIZE * 2);

    public ChatConnection(SocketEventLoop loop) {
        this.loop = loop;
    }

    public void setManager(NetworkClient client) {
        this.manager = client;
    }

    /** Opens the TCP connection in blocking mode; SocketEventLoop.register makes it non-blocking. */
    public void connect(String host, int port) throws IOException {
        SocketChannel ch = SocketChannel.open();
        try {
            ch.socket().connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            ch.socket().setTcpNoDelay(true);
            ch.socket().setKeepAlive(true);
        } catch (IOException e) {
            // The half-open channel is closed before rethrowing, and channel is assigned only
            // after success, so a failed connect leaves the field as it was.
            ch.close();
            throw e;
        }
        channel = ch;
    }

    /** The live channel, or null once closed. */
    public SelectableChannel getChannel() {
        return channel;
    }

    /** Builds one frame: id, body length, UTF-8 body. */
    public static byte[] encodeFrame(int packetId, String body) {
        // A null body becomes an empty one, so the frame is just the 8-byte header with length 0.
        byte[] payload = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(HEADER_SIZE + payload.length);
        frame.putInt(packetId);
        // The length counts UTF-8 bytes, not characters: a body of "é" gives length 2 and a
        // 10-byte frame.
        frame.putInt(payload.length);
        frame.put(payload);
        return frame.array();
    }

    /** Writes one framed packet. A write error closes the connection. */
    public void sendPacket(int packetId, String body) {
        SocketChannel ch = channel;
        if (ch == null) {
            // With no channel the packet is dropped without any notice to the caller.
            return;
        }
        ByteBuffer frame = ByteBuffer.wrap(encodeFrame(packetId, body));
        long deadline = System.currentTimeMillis() + WRITE_TIMEOUT_MS;
        try {
            while (frame.hasRemaining()) {
                // Once registered the channel is non-blocking, so write can take no bytes while
                // the send buffer is full. It then waits 5 ms and retries until the 10 s deadline
                // passes.
                if (ch.write(frame) == 0) {
                    if (System.currentTimeMillis() > deadline) {
                        throw new IOException("write timeout");
                    }
                    Thread.sleep(5);
                }
            }
            Logger.debug("SEND [" + packetId + "] " + body);
        } catch (IOException | InterruptedException e) {
            Logger.debug("sendPacket [" + packetId + "] error : " + e);
            // Any write failure drops the whole connection, so a partly sent frame is never
            // followed by further packets on the same stream.
            connectionLost();
        }
    }

    /**
     * Called by SocketEventLoop when the channel is readable: reads into buffer, then decodes and
     * dispatches every complete frame.
     */
    public void onReadable(ByteBuffer buffer) {
        SocketChannel ch = channel;
        if (ch == null) {
            return;
        }
        int read;
        try {
            read = ch.read(buffer);
        } catch (IOException e) {
            // A read error is handled the same way as end of stream.
            read = -1;
        }
        // A result of -1 means the server closed its side.
        if (read < 0) {
            connectionLost();
            return;
        }
        // Puts the borrowed buffer in read mode so its new bytes can be copied. A read of 0 bytes
        // copies nothing and only reruns the frame scan.
        buffer.flip();
        if (inbound.remaining() < buffer.remaining()) {
            // Grows inbound when the new bytes do not fit. For example, capacity 16 holding 10
            // bytes plus 100 new ones gives max(32, 110) = 110 bytes. The old bytes are copied
            // first so their order is kept.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(inbound.capacity() * 2, inbound.position() + buffer.remaining()));
            inbound.flip();
            bigger.put(inbound);
            inbound = bigger;
        }
        inbound.put(buffer);

        // Switches to read mode so whole frames can be scanned from the start.
        inbound.flip();
        while (inbound.remaining() >= HEADER_SIZE) {
            // Absolute gets read the header without moving position, so an incomplete frame stays
            // in place for the next read.
            int packetId = inbound.getInt(inbound.position());
            int length = inbound.getInt(inbound.position() + 4);
            // A length outside 0..MAX_BODY leaves no way to find the next frame, so the buffered
            // bytes are dropped and the connection is closed.
            if (length < 0 || length > MAX_BODY) {
                Logger.debug("bad frame [" + packetId + "] length " + length);
                inbound.clear();
                connectionLost();
                return;
            }
            // A header that announces 50 bytes needs 58 buffered; with fewer, the scan stops and
            // waits for more data.
            if (inbound.remaining() < HEADER_SIZE + length) {
                break;
            }
            inbound.position(inbound.position() + HEADER_SIZE);
            byte[] payload = new byte[length];
            inbound.get(payload);
            // Each frame is dispatched before the next one is read, so several packets that arrive
            // in one read are handled in order.
            dispatch(packetId, new String(payload, StandardCharsets.UTF_8));
        }
        // Moves any partial frame to the front and returns to write mode for the next read's
        // bytes.
        inbound.compact();
    }

    public void close() {
        SocketChannel ch = channel;
        // Cleared before closing, so a concurrent sendPacket or onReadable returns early instead
        // of using a closing channel.
        channel = null;
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException e) {
                Logger.debug("ChatConnection close : " + e);
            }
        }
    }

    /** Frees the event loop's selector and buffers; called after close when the client ends. */
    public void release() {
        // Cancels this channel's key, then closes the whole selector and pool. The loop can still
        // be registered again later, because register reopens the selector.
        loop.unregister(this);
        loop.close();
        // A fresh small buffer, so leftover bytes of the old connection never end up in front of
        // the next connection's frames.
        inbound = ByteBuffer.allocate(HEADER_SIZE * 2);
    }

    private void connectionLost() {
        // onReadable or sendPacket may call this, so onDisconnect can run on the loop thread or on
        // a sender's thread.
        close();
        if (manager != null && manager.connectListener != null) {
            manager.connectListener.onDisconnect();
        }
    }

    private void dispatch(int packetId, String body) {
        Logger.debug("RECV [" + packetId + "] " + body);
        if (manager == null) {
            return;
        }
        // The listeners are read once per packet, so swapping one during a dispatch affects only
        // later packets.
        SocketListener socketListener = manager.disconnectListener;
        LoginListener loginListener = manager.dataListener;
        ChatListener chatListener = manager.connectListener;

        try {
            // An empty body becomes an empty object, so every opt lookup below returns its
            // default.
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            // Compared ignoring case, and a missing result counts as not OK.
            boolean ok = "OK".equalsIgnoreCase(json.optString("result"));

            switch (packetId) {
                case 100: {
                    JSONObject rooms = json.optJSONObject("roomseqs");
                    if (rooms != null && socketListener != null) {
                        socketListener.onJsonReceived(rooms);
                    }
                    break;
                }
                case 1000: {
                    String ip = json.optString("ip");
                    // optInt gives 0 when the port is missing or not a number.
                    int port = json.optInt("port");
                    if (socketListener != null) {
                        socketListener.onServerInfo(ok, ip, port);
                    }
                    if (loginListener != null) {
                        loginListener.onServerInfo(ok, ip, port);
                    }
                    break;
                }
                case 2001: {
                    if (socketListener != null) {
                        socketListener.onLoginResult(ok);
                    }
                    if (loginListener != null) {
                        loginListener.onLoginResult(ok);
                    }
                    break;
                }
                case 2100:
                case 2103:
                case 3004: {
                    JSONObject roomJson = json.optJSONObject("room");
                    // A failed reply, or one without a room, is dropped without any callback.
                    if (!ok || roomJson == null) {
                        break;
                    }
                    RoomInfo room = parseRoom(roomJson);
                    if (socketListener != null) {
                        socketListener.onRoomInfo(room);
                    }
                    if (loginListener != null) {
                        ArrayList<RoomMember> members = new ArrayList<>(room.members.values());
                        if (packetId == 2100) {
                            // onRoomCreated receives the members as maps with only "UserID" set to
                            // the decoded id.
                            ArrayList<HashMap<String, String>> memberMaps = new ArrayList<>();
                            for (RoomMember member : members) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("UserID", member.memberId);
                                memberMaps.add(map);
                            }
                            // uID names the creator, and decodeId turns a missing one into "".
                            loginListener.onRoomCreated(room.roomType, decodeId(json.optString("uID")), room.roomId, memberMaps);
                        } else if (packetId == 2103) {
                            loginListener.onUserListUpdate(room.roomId, members);
                        }
                    }
                    break;
                }
                case 2106: {
                    if (socketListener != null) {
                        socketListener.onRoomJoin(json.optString("rID"), decodeId(json.optString("uID")));
                    }
                    break;
                }
                case 2200: {
                    String roomId = json.optString("rID");
                    // The message fields come from sData when it is present, otherwise from the
                    // top level of the packet.
                    TalkMessage message = parseMessage(roomId, json.has("sData") ? json.getJSONObject("sData") : json);
                    if (socketListener != null) {
                        socketListener.onChatRoomInfo(message, roomId);
                    }
                    // Only the echo of a message this user sent is acknowledged, with the seq as
                    // text and the server's date. message.userId is never null after decodeId, so
                    // the equals call is safe even when UserSession.userId is null.
                    if (chatListener != null && message.userId.equals(UserSession.userId)) {
                        chatListener.onMessageAck(roomId, String.valueOf(message.msgSeq), message.regDate);
                    }
                    break;
                }
                case 2205:
                case 2206: {
                    String roomId = json.optString("rID");
                    JSONArray reads = json.optJSONArray("reads");
                    // A missing list becomes an empty one, so the listeners never receive null.
                    if (reads == null) {
                        reads = new JSONArray();
                    }
                    if (socketListener != null) {
                        socketListener.onRoomList(roomId, reads);
                    }
                    if (chatListener != null) {
                        chatListener.onRoomList(roomId, reads);
                    }
                    if (packetId == 2206) {
                        // Only packet 2206 turns the reads into RoomMember objects for the member
                        // listeners.
                        ArrayList<RoomMember> members = parseReads(roomId, reads);
                        if (socketListener != null) {
                            socketListener.onMemberUpdate(roomId, members);
                        }
                        if (chatListener != null) {
                            chatListener.onMemberUpdate(roomId, members);
                        }
                    }
                    break;
                }
                case 3006: {
                    // Sent on as a map keyed RoomID, MsgSeq and MsgType, holding the raw text of
                    // each field.
                    HashMap<String, String> deleted = new HashMap<>();
                    deleted.put("RoomID", json.optString("rID"));
                    deleted.put("MsgSeq", json.optString("mSeq"));
                    deleted.put("MsgType", json.optString("type"));
                    if (socketListener != null) {
                        socketListener.onMessageReceived(deleted);
                    }
                    break;
                }
                case 3101: {
                    if (socketListener != null) {
                        // The decoded user id and the raw st2 text go to onError.
                        socketListener.onError(decodeId(json.optString("uID")), json.optString("st2"));
                    }
                    break;
                }
                case 44003: {
                    String roomId = json.optString("rID");
                    String userId = decodeId(json.optString("uID"));
                    String mSeq = json.optString("mSeq");
                    if (socketListener != null) {
                        socketListener.onRoomEvent(mSeq, roomId, userId);
                    }
                    if (chatListener != null) {
                        chatListener.onRoomEvent(mSeq, roomId, userId);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.debug("dispatch [" + packetId + "] error : " + e);
        }
    }

    private static String decodeId(String encoded) {
        // A null or empty id maps to "" without calling StringCodec.
        return encoded == null || encoded.isEmpty() ? "" : StringCodec.decode(encoded);
    }

    /**
     * Builds the room from a ROOM object. Values the server leaves out (unread count, last
     * message) are kept from the room RoomManager already holds; pin order is local only.
     */
    private static RoomInfo parseRoom(JSONObject json) {
        RoomInfo room = new RoomInfo();
        room.roomId = json.optString("rID");
        // The room RoomManager already holds, or null for a new room. It supplies the values the
        // packet leaves out.
        RoomInfo known = RoomManager.getInstance().getRoom(room.roomId);

        // The room type defaults to 1 when the packet leaves it out.
        room.roomType = json.optInt("rType", 1);
        String name = json.optString("rName");
        room.userDefineRoomName = name.isEmpty() ? "" : StringCodec.decode(name);
        // Push stays on unless the packet says exactly "N", so a missing value means on.
        room.isPush = !"N".equals(json.optString("push", "Y"));
        room.startMseq = json.optLong("startMseq", known != null ? known.startMseq : 0);
        room.roomMaxMseq = json.optLong("maxMseq", known != null ? known.roomMaxMseq : 0);
        // If the known room has an unread count of 5 and the packet has no "unread", the count
        // stays 5; a new room gets 0.
        room.unreadCount = json.optInt("unread", known != null ? known.unreadCount : 0);

        // lastMsgSeq alone decides the source. All five last-message fields come from the packet
        // or all from the known room, so the two sources never mix.
        if (json.has("lastMsgSeq")) {
            String lastMsg = json.optString("lastMsg");
            room.lastMsg = lastMsg.isEmpty() ? "" : StringCodec.decode(lastMsg);
            room.lastMsgSeq = json.optLong("lastMsgSeq");
            room.lastMsgDate = json.optString("lastMsgDate");
            room.lastMsgType = json.optString("lastMsgType");
            room.lastMsgUserId = decodeId(json.optString("lastMsgUser"));
        } else if (known != null) {
            room.lastMsg = known.lastMsg;
            room.lastMsgSeq = known.lastMsgSeq;
            room.lastMsgDate = known.lastMsgDate;
            room.lastMsgType = known.lastMsgType;
            room.lastMsgUserId = known.lastMsgUserId;
        } else {
            // For a new room with no last message, only the date is set, to "".
            room.lastMsgDate = "";
        }
        if (known != null) {
            // fixRoom, sortName and lastUserImage never come from the server, so only a known room
            // can supply them.
            room.fixRoom = known.fixRoom;
            room.sortName = known.sortName;
            room.lastUserImage = known.lastUserImage;
        }

        JSONArray members = json.optJSONArray("member");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject item = members.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                RoomMember member = new RoomMember();
                member.encodedMemberId = item.optString("mID");
                member.memberId = decodeId(member.encodedMemberId);
                member.nowMseq = item.optLong("mSeq");
                member.exitRoom = "Y".equals(item.optString("delFlag"));
                member.regDate = item.optString("regDate");
                member.roomId = room.roomId;
                member.roomType = room.roomType;
                // Members are keyed by decoded id, so a repeated member replaces the earlier entry
                // and totalMemberCount counts distinct ids.
                room.members.put(member.memberId, member);
            }
        }
        room.totalMemberCount = room.members.size();
        return room;
    }

    private static TalkMessage parseMessage(String roomId, JSONObject data) {
        TalkMessage message = new TalkMessage();
        // An rID inside sData takes precedence over the outer room id.
        message.roomId = data.optString("rID", roomId);
        message.msgSeq = data.optLong("mSeq");
        message.userId = decodeId(data.optString("uID"));
        String text = data.optString("msg");
        message.msg = text.isEmpty() ? "" : StringCodec.decode(text);
        message.type = data.optString("type");
        message.regDate = data.optString("date");
        message.fileSize = data.optLong("size");
        message.fileUrl = data.optString("file");
        message.thumbnailUrl = data.optString("tn");
        message.thumbnailCx = data.optInt("tcx");
        message.thumbnailCy = data.optInt("tcy");
        message.fileLimitDate = data.optString("fld");
        // compId comes from the current UserSession, not from the packet.
        message.compId = UserSession.compId;
        // Null when the packet has no unread list.
        message.unreadIds = data.optJSONArray("unread");
        return message;
    }

    /**
     * Only the id, seq and room are filled in; the other RoomMember fields keep their defaults.
     */
    private static ArrayList<RoomMember> parseReads(String roomId, JSONArray reads) {
        ArrayList<RoomMember> members = new ArrayList<>();
        for (int i = 0; i < reads.length(); i++) {
            JSONObject item = reads.optJSONObject(i);
            if (item == null) {
                continue;
            }
            RoomMember member = new RoomMember();
            member.encodedMemberId = item.optString("mID");
            member.memberId = decodeId(member.encodedMemberId);
            member.nowMseq = item.optLong("mSeq");
            member.roomId = roomId;
            members.add(member);
        }
        return members;
    }
}
