package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the company's servers' data: the in-memory store that the stand-in API server and
 * the stand-in chat server share, loaded at start from the seed file (stubs/seed.json).
 * User ids are kept in the app's full form, "login@company".
 */
public class Store {
    public String compId;
    public JSONObject company;
    public JSONObject version;
    public JSONObject emoticbox;
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    public final List<JSONObject> departments = new ArrayList<>();
    public final List<JSONObject> addJobs = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Map<String, String> devices = new LinkedHashMap<>();
    /** The login tokens the chat server has been told of since it started (a restart forgets them). */
    public final java.util.Set<String> chatSessions = new java.util.HashSet<>();
    /** Where the API keeps its tokens and devices across restarts, as its database would (null: nowhere). */
    public Path accountsFile;
    public final Map<String, String> pushStates = new LinkedHashMap<>();
    public final Map<String, Integer> failCounts = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private int nextId = 100;

    public static class Group {
        public String id, owner, title;
        public final List<String> members = new ArrayList<>();
    }

    public static class Member {
        public long mseq, startmseq;
        public String delflag = "N", push = "Y", pinType = "0", title = "";
        public int displayOrder;
    }

    public static class Message {
        public long mseq;
        public String userid, message, regdate, type, filepath = "", thumnailpath = "", filelimit = "";
        public long size;
        public int width, height;
        public boolean deleted;
    }

    public static class Room {
        public String id, title = "", strdate;
        public int type;
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();

        public long maxSeq() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).mseq;
        }
    }

    public static Store load(Path seedFile) throws Exception {
        return new Store(new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
    }

    public Store(JSONObject seed) throws Exception {
        reset(seed);
    }

    /** Forgets everything and loads the seed again (tests start from it). */
    public synchronized void reset(JSONObject seed) throws Exception {
        users.clear();
        departments.clear();
        addJobs.clear();
        groups.clear();
        rooms.clear();
        tokens.clear();
        devices.clear();
        chatSessions.clear();
        pushStates.clear();
        failCounts.clear();
        files.clear();
        nextId = 100;
        company = seed.getJSONObject("company");
        compId = company.getString("compid");
        version = seed.getJSONObject("version");
        emoticbox = seed.getJSONObject("emoticbox");
        JSONObject registered = seed.optJSONObject("devices");
        for (java.util.Iterator<String> u = registered == null ? null : registered.keys(); u != null && u.hasNext(); ) {
            String user = u.next();
            devices.put(fullId(user), registered.getString(user));
        }
        JSONObject issued = seed.optJSONObject("tokens");
        for (java.util.Iterator<String> u = issued == null ? null : issued.keys(); u != null && u.hasNext(); ) {
            String user = u.next();
            tokens.put(fullId(user), issued.getString(user));
            chatSessions.add(issued.getString(user));
        }
        JSONArray list = seed.getJSONArray("departments");
        for (int i = 0; i < list.length(); i++) departments.add(list.getJSONObject(i));
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            user.put("userid", fullId(user.getString("userid")));
            users.put(user.getString("userid"), user);
        }
        list = seed.optJSONArray("addjobs");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject job = list.getJSONObject(i);
            job.put("userid", fullId(job.getString("userid")));
            addJobs.add(job);
        }
        list = seed.getJSONArray("groups");
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.getJSONObject(i);
            Group group = new Group();
            group.id = g.getString("groupid");
            group.owner = fullId(g.getString("ownerid"));
            group.title = g.getString("title");
            JSONArray members = g.getJSONArray("members");
            for (int m = 0; m < members.length(); m++) group.members.add(fullId(members.getString(m)));
            groups.put(group.id, group);
        }
        list = seed.getJSONArray("rooms");
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            Room room = new Room();
            room.id = r.getString("roomid");
            room.type = r.getInt("roomtype");
            room.title = r.optString("title", "");
            JSONArray members = r.getJSONArray("members");
            for (int m = 0; m < members.length(); m++) room.members.put(fullId(members.getString(m)), new Member());
            JSONArray messages = r.getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject msg = messages.getJSONObject(m);
                Message added = addMessage(room, fullId(msg.getString("userid")), msg.getString("message"),
                        msg.optString("type", "1"), msg.getString("regdate"));
                added.filepath = msg.optString("filepath", "");
                added.thumnailpath = msg.optString("thumnailpath", "");
                added.filelimit = msg.optString("filelimit", "");
                added.size = msg.optLong("size");
            }
            rooms.put(room.id, room);
        }
        JSONObject seedFiles = seed.optJSONObject("files");
        for (java.util.Iterator<String> f = seedFiles == null ? null : seedFiles.keys(); f != null && f.hasNext(); ) {
            String path = f.next();
            files.put(path, java.util.Base64.getDecoder().decode(seedFiles.getString(path)));
        }
    }

    /** "alice" or "alice@belrazo" gives "alice@belrazo". */
    public String fullId(String id) {
        if (id == null) return null;
        return id.contains("@") ? id : id + "@" + compId;
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    public synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(userId, token);
        chatSessions.add(token);
        saveAccounts();
        return token;
    }

    /** Writes the tokens and devices to {@link #accountsFile}, if there is one. */
    public synchronized void saveAccounts() {
        if (accountsFile == null) return;
        try {
            Files.createDirectories(accountsFile.getParent());
            Files.write(accountsFile, new JSONObject().put("tokens", new JSONObject(tokens))
                    .put("devices", new JSONObject(devices)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("[store stand-in] accounts not saved: " + e);
        }
    }

    /** Reads the tokens and devices that {@link #saveAccounts()} wrote before a restart. */
    public synchronized void loadAccounts(Path file) throws Exception {
        accountsFile = file;
        if (!Files.exists(file)) return;
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        for (String kind : new String[] {"tokens", "devices"}) {
            JSONObject values = saved.getJSONObject(kind);
            for (String user : values.keySet()) (kind.equals("tokens") ? tokens : devices).put(user, values.getString(user));
        }
    }

    public synchronized boolean tokenValid(String userId, String token) {
        return token != null && token.equals(tokens.get(userId));
    }

    public static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** Stores a message as the room's newest one; its sender has read it. */
    public synchronized Message addMessage(Room room, String userId, String text, String type, String regdate) {
        Message m = new Message();
        m.mseq = room.maxSeq() + 1;
        m.userid = userId;
        m.message = text;
        m.type = type;
        m.regdate = regdate == null ? now() : regdate;
        room.messages.add(m);
        room.strdate = m.regdate;
        Member sender = room.members.get(userId);
        if (sender != null) sender.mseq = m.mseq;
        return m;
    }

    public synchronized List<Room> roomsOf(String userId) {
        List<Room> result = new ArrayList<>();
        for (Room room : rooms.values()) {
            Member me = room.members.get(userId);
            if (me != null && !"Y".equals(me.delflag)) result.add(room);
        }
        return result;
    }

    /** A message row as the app reads it (text encoded with the app's codec). */
    public static JSONObject messageJson(Room room, Message m) throws Exception {
        JSONObject o = new JSONObject();
        o.put("roomid", room.id);
        o.put("mseq", m.mseq);
        o.put("userid", m.userid);
        o.put("message", app.util.StringCodec.encode(m.message));
        o.put("regdate", m.regdate);
        o.put("type", m.type);
        o.put("filepath", m.filepath);
        o.put("thumnailpath", m.thumnailpath);
        if (!m.thumnailpath.isEmpty()) {
            o.put("width", m.width);
            o.put("height", m.height);
        }
        o.put("size", m.size);
        o.put("filelimit", m.filelimit);
        o.put("DelMsg", m.deleted ? "Y" : "N");
        return o;
    }

    public synchronized int unreadCount(String userId) {
        int count = 0;
        for (Room room : roomsOf(userId)) {
            Member me = room.members.get(userId);
            for (Message m : room.messages) {
                if (m.mseq > me.mseq && !m.userid.equals(userId) && !m.deleted) count++;
            }
        }
        return count;
    }
}
