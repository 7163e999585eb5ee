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
 * the stand-in chat server share, loaded at start from the seed file (stubs/seed.json), or from
 * what it saved before a restart (everything but the chat sessions), as their database would keep it.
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
    /** Where the store keeps its data across restarts, in the seed's form (null: nowhere). */
    public Path dataFile;
    private String savedText;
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

    /** The data saved in dataFile where there is some, else the seed's; changes are saved to dataFile. */
    public static Store open(Path seedFile, Path dataFile) throws Exception {
        boolean saved = dataFile != null && Files.exists(dataFile);
        Store store = load(saved ? dataFile : seedFile);
        if (saved) store.chatSessions.clear(); // a restarted chat server knows no session
        store.dataFile = dataFile;
        return store;
    }

    public Store(JSONObject seed) throws Exception {
        reset(seed);
    }

    /** Forgets everything and loads the seed again (tests start from it; nothing is saved after it). */
    public synchronized void reset(JSONObject seed) throws Exception {
        dataFile = null;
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
        nextId = seed.optInt("nextid", 100);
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
        JSONObject states = seed.optJSONObject("pushstates");
        for (String user : states == null ? new java.util.HashSet<String>() : states.keySet()) pushStates.put(user, states.getString(user));
        JSONObject fails = seed.optJSONObject("failcounts");
        for (String user : fails == null ? new java.util.HashSet<String>() : fails.keySet()) failCounts.put(user, fails.getInt(user));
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
            for (int m = 0; m < members.length(); m++) {
                JSONObject saved = members.optJSONObject(m);
                room.members.put(fullId(saved == null ? members.getString(m) : saved.getString("userid")), new Member());
            }
            JSONArray messages = r.getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject msg = messages.getJSONObject(m);
                Message added = addMessage(room, fullId(msg.getString("userid")), msg.getString("message"),
                        msg.optString("type", "1"), msg.getString("regdate"));
                added.filepath = msg.optString("filepath", "");
                added.thumnailpath = msg.optString("thumnailpath", "");
                added.filelimit = msg.optString("filelimit", "");
                added.size = msg.optLong("size");
                added.width = msg.optInt("width");
                added.height = msg.optInt("height");
                added.deleted = msg.optBoolean("deleted");
            }
            for (int m = 0; m < members.length(); m++) { // saved marks and settings, set after the messages moved the senders' marks
                JSONObject saved = members.optJSONObject(m);
                Member member = saved == null ? null : room.members.get(saved.getString("userid"));
                if (member == null) continue;
                member.mseq = saved.getLong("mseq");
                member.startmseq = saved.getLong("startmseq");
                member.delflag = saved.getString("delflag");
                member.push = saved.getString("push");
                member.pinType = saved.getString("pinType");
                member.title = saved.getString("title");
                member.displayOrder = saved.getInt("displayOrder");
            }
            room.strdate = r.optString("strdate", room.strdate);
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
        return token;
    }

    /** Writes all of the data but the chat sessions to {@link #dataFile}, if there is one and it changed. */
    public synchronized void save() {
        if (dataFile == null) return;
        try {
            JSONArray roomList = new JSONArray();
            for (Room room : rooms.values()) {
                JSONArray members = new JSONArray();
                for (Map.Entry<String, Member> e : room.members.entrySet()) {
                    Member m = e.getValue();
                    members.put(new JSONObject().put("userid", e.getKey()).put("mseq", m.mseq).put("startmseq", m.startmseq)
                            .put("delflag", m.delflag).put("push", m.push).put("pinType", m.pinType).put("title", m.title)
                            .put("displayOrder", m.displayOrder));
                }
                JSONArray messages = new JSONArray();
                for (Message m : room.messages) {
                    messages.put(new JSONObject().put("userid", m.userid).put("message", m.message).put("type", m.type)
                            .put("regdate", m.regdate).put("filepath", m.filepath).put("thumnailpath", m.thumnailpath)
                            .put("filelimit", m.filelimit).put("size", m.size).put("width", m.width).put("height", m.height)
                            .put("deleted", m.deleted));
                }
                roomList.put(new JSONObject().put("roomid", room.id).put("roomtype", room.type).put("title", room.title)
                        .put("strdate", room.strdate).put("members", members).put("messages", messages));
            }
            JSONArray groupList = new JSONArray();
            for (Group g : groups.values()) {
                groupList.put(new JSONObject().put("groupid", g.id).put("ownerid", g.owner).put("title", g.title)
                        .put("members", new JSONArray(g.members)));
            }
            JSONObject data = new JSONObject().put("version", version).put("company", company).put("emoticbox", emoticbox)
                    .put("departments", new JSONArray(departments)).put("users", new JSONArray(users.values()))
                    .put("addjobs", new JSONArray(addJobs)).put("groups", groupList).put("rooms", roomList)
                    .put("tokens", new JSONObject(tokens)).put("devices", new JSONObject(devices))
                    .put("pushstates", new JSONObject(pushStates)).put("failcounts", new JSONObject(failCounts))
                    .put("nextid", nextId);
            // a file's content never changes under its path (an upload gets a new one), so its path tells a change
            String text = data + " " + files.keySet();
            if (text.equals(savedText)) return;
            JSONObject fileData = new JSONObject();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                fileData.put(f.getKey(), java.util.Base64.getEncoder().encodeToString(f.getValue()));
            }
            Files.createDirectories(dataFile.getParent());
            Path tmp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            Files.write(tmp, data.put("files", fileData).toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            savedText = text;
        } catch (Exception e) {
            System.err.println("[store stand-in] data not saved: " + e);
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
