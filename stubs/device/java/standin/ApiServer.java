package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.util.StringCodec;

/**
 * Stand-in for the company's talk API server, file service and image service (one HTTP server on
 * loopback, port 31301 as the app names it). It answers every endpoint the app calls with the JSON
 * the app reads, keeping its data in the shared in-memory {@link Store}.
 */
public class ApiServer {
    public static final int PORT = 31301;
    public static final String HOST = "api-server.example";

    private final Store store;
    private HttpServer server;

    public ApiServer(Store store) {
        this.store = store;
    }

    public ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(Servers.ip(), port), 50);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/standin/reset")) {
                JSONObject seed = new JSONObject(new String(java.nio.file.Files.readAllBytes(Servers.seedFile()),
                        StandardCharsets.UTF_8));
                JSONObject patch = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> k = patch.keys(); k.hasNext(); ) {
                    String name = k.next();
                    seed.put(name, patch.get(name));
                }
                store.reset(seed);
                reply = "{\"result\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/")) {
                reply = store.files.get(path.substring("/images/".length()));
                type = "image/png";
                if (reply == null) {
                    code = 404;
                    reply = new byte[0];
                }
            } else if (path.startsWith("/api/file/")) {
                reply = fileService(path.substring("/api/file/".length()), ex, body);
                if (path.endsWith("DownloadFile")) type = "application/octet-stream";
            } else if (path.startsWith("/api/")) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                Object result = api(path.substring("/api/".length()), json, authKey(ex));
                if (result == null) {
                    code = 404;
                    result = new JSONObject().put("result", "ERROR");
                }
                reply = result.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                reply = new byte[0];
            }
            store.save();
        } catch (SecurityException e) {
            code = 401;
            reply = "{\"result\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = ("{\"result\":\"ERROR\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (Boolean.getBoolean("standin.trace")) {
            System.err.println("[api stand-in] " + ex.getRequestURI() + " -> " + code + " "
                    + new String(reply, 0, Math.min(reply.length, 300), StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The "key" header: {"userid", "compid", "ltoken"} of the logged-in user, if sent. */
    private static JSONObject authKey(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("key");
        try {
            return key == null || key.isEmpty() ? new JSONObject() : new JSONObject(key);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private String decodeUser(JSONObject json, String name) {
        String value = json.optString(name, "");
        return value.isEmpty() ? "" : store.fullId(StringCodec.decode(value));
    }

    /** A change of data must carry the token of the user it acts for (header key or body ltoken). */
    private void requireToken(JSONObject json, JSONObject key, String userId) {
        String token = json.optString("ltoken", key.optString("ltoken", ""));
        if (!store.tokenValid(userId, token)) throw new SecurityException("bad token for " + userId);
    }

    private static JSONObject result(Object value) throws Exception {
        return new JSONObject().put("result", value);
    }

    private Object api(String path, JSONObject in, JSONObject key) throws Exception {
        synchronized (store) {
            String user = decodeUser(in, "userid");
            switch (path) {
                case "Authentication/GetAPIInfo": {
                    String port = String.valueOf(PORT);
                    return new JSONObject().put("webdomain", HOST).put("webport", port).put("filedomain", HOST)
                            .put("fileport", port).put("imagedomain", "http://" + HOST).put("imageport", port)
                            .put("imagepath", "images/");
                }
                case "Authentication/UIDtoLID": {
                    boolean known = store.users.containsKey(user);
                    return new JSONObject().put("value", known ? "1" : "0").put("result", known ? user : "");
                }
                case "Authentication/Login": return login(user, in);
                case "Authentication/TokenLogin": {
                    if (!store.tokenValid(user, in.optString("ltoken"))) return result("2");
                    store.chatSessions.add(in.optString("ltoken"));
                    return talkInfo(result("1"), user);
                }
                case "Authentication/SetDeviceInfo": {
                    requireToken(in, key, user);
                    String registered = store.devices.get(user);
                    String devid = in.getString("devid");
                    if (registered != null && !registered.equals(devid) && !"Y".equals(in.optString("isupdate"))) {
                        return result(2);
                    }
                    store.devices.put(user, devid);
                    return result(1);
                }
                case "Authentication/DeleteDeviceInfo":
                    requireToken(in, key, user);
                    store.devices.remove(user);
                    return result("OK");
                case "Authentication/ChkRegistDevice":
                    return result(in.optString("devid").equals(store.devices.get(user)) ? 1 : 0);
                case "Authentication/GetDevicePushState":
                    return result(store.pushStates.getOrDefault(user, "Y"));
                case "Authentication/SetDevicePushState":
                    requireToken(in, key, user);
                    store.pushStates.put(user, in.getString("pushstate"));
                    return result("OK");
                case "Authentication/ChkMultiLangUsed": // a company of the seed with "multilang": true uses it
                    return result(store.company.optBoolean("multilang") ? "OK" : "NO");
                case "Authentication/GetVersion": {
                    int build = in.optInt("buildNumber");
                    JSONObject v = store.version;
                    boolean force = build < v.getInt("minBuild");
                    boolean newer = build < v.getInt("build");
                    return new JSONObject().put("appVer", v.getString("appVer")).put("forcePopup", force ? "Y" : "N")
                            .put("updatePopup", !force && newer ? "Y" : "N");
                }
                case "Authentication/GetEmoticBoxAuthToken":
                    return new JSONObject().put("emoticserviceid", store.emoticbox.getString("serviceId"))
                            .put("emoticauthtoken", store.emoticbox.getString("authToken"));
                case "OrgUserInfo/GetDetailUserInfo": {
                    JSONObject u = store.users.get(user);
                    return u == null ? new JSONObject() : userJson(u);
                }
                case "OrgUserInfo/GetAllUserInfo": {
                    JSONArray a = new JSONArray();
                    for (JSONObject u : store.users.values()) a.put(userJson(u));
                    return a;
                }
                case "OrgUserInfo/GetDeptUserStatus": {
                    String dept = StringCodec.decode(in.optString("deptid"));
                    JSONArray a = new JSONArray();
                    for (JSONObject u : store.users.values()) {
                        if (u.getString("deptid").equals(dept)) {
                            a.put(new JSONObject().put("userid", u.getString("userid")).put("status2", status2(u)));
                        }
                    }
                    return a;
                }
                case "OrgUserInfo/SetProfileMessage":
                    requireToken(in, key, user);
                    store.users.get(user).put("message", in.getString("message"));
                    return result("OK");
                case "OrgUserInfo/GetDeleteOrganInfo":
                    return new JSONArray();
                case "OrgUserInfo/GetAllAddJobInfo": {
                    JSONArray a = new JSONArray();
                    for (JSONObject job : store.addJobs) {
                        a.put(new JSONObject(job.toString()).put("position1", job.getString("position"))
                                .put("position2", job.getString("position")));
                    }
                    return a;
                }
                case "OrgDeptInfo/GetAllDeptInfo": {
                    JSONArray a = new JSONArray();
                    for (JSONObject d : store.departments) {
                        boolean leaf = true;
                        for (JSONObject other : store.departments) {
                            if (other.getString("parentdeptid").equals(d.getString("deptid"))) leaf = false;
                        }
                        a.put(new JSONObject(d.toString()).put("compid", store.compId).put("isleaf", leaf ? "Y" : "N"));
                    }
                    return a;
                }
                case "Group/GetGroupList": {
                    JSONArray a = new JSONArray();
                    for (Store.Group g : store.groups.values()) {
                        if (g.owner.equals(user)) {
                            a.put(new JSONObject().put("userid", user).put("groupid", g.id).put("title", g.title)
                                    .put("compid", store.compId));
                        }
                    }
                    return a;
                }
                case "GroupMember/GetGroupMemberList": {
                    JSONArray a = new JSONArray();
                    for (Store.Group g : store.groups.values()) {
                        if (!g.owner.equals(user)) continue;
                        for (String member : g.members) {
                            JSONObject u = store.users.get(member);
                            if (u == null) continue;
                            a.put(userJson(u).put("groupid", g.id).put("ownerid", user));
                        }
                    }
                    return a;
                }
                case "Group/CreateGroup":
                case "Group/UpdateGroup": {
                    String owner = decodeUser(in, "ownerid");
                    requireToken(in, key, owner);
                    Store.Group g = path.endsWith("CreateGroup") ? new Store.Group() : store.groups.get(in.getString("groupid"));
                    if (g == null) return result("ERROR");
                    if (g.id == null) {
                        g.id = store.newId("G");
                        g.owner = owner;
                        store.groups.put(g.id, g);
                    }
                    g.title = in.getString("title");
                    g.members.clear();
                    JSONArray ids = in.getJSONArray("userid");
                    for (int i = 0; i < ids.length(); i++) g.members.add(store.fullId(StringCodec.decode(ids.getString(i))));
                    return result(g.id);
                }
                case "Group/DeleteGroup": {
                    requireToken(in, key, user);
                    Store.Group g = store.groups.get(in.getString("groupid"));
                    if (g == null || !g.owner.equals(user)) return result("ERROR");
                    store.groups.remove(g.id);
                    return result("OK");
                }
                default:
                    return room(path, user, in, key);
            }
        }
    }

    private Object room(String path, String user, JSONObject in, JSONObject key) throws Exception {
        switch (path) {
            case "Room/GetRoomMemberAll": {
                JSONArray a = new JSONArray();
                for (Store.Room room : store.roomsOf(user)) {
                    for (Map.Entry<String, Store.Member> e : room.members.entrySet()) {
                        Store.Member m = e.getValue();
                        JSONObject o = new JSONObject().put("roomid", room.id).put("memberid", e.getKey())
                                .put("strdate", room.strdate == null ? "" : room.strdate).put("mseq", m.mseq)
                                .put("startmseq", m.startmseq).put("maxseq", room.maxSeq()).put("roomtype", room.type)
                                .put("delflag", m.delflag);
                        if (e.getKey().equals(user)) {
                            o.put("title", m.title.isEmpty() ? room.title : m.title).put("push", m.push)
                                    .put("pinType", m.pinType).put("displayOrder", m.displayOrder);
                        }
                        a.put(o);
                    }
                }
                return a;
            }
            case "Room/GetRoomMessageByID": {
                String since = compactDate(in.optString("regdate", ""));
                JSONArray a = new JSONArray();
                for (Store.Room room : store.roomsOf(user)) {
                    for (Store.Message m : room.messages) {
                        if (since.isEmpty() || m.regdate.compareTo(since) >= 0) a.put(Store.messageJson(room, m));
                    }
                }
                return a;
            }
            case "Room/GetRoomMessageBySEQ": {
                Store.Room room = store.rooms.get(in.getString("roomid"));
                long after = Long.parseLong(in.optString("mseq", "0").isEmpty() ? "0" : in.optString("mseq", "0"));
                JSONArray a = new JSONArray();
                if (room != null) {
                    for (Store.Message m : room.messages) if (m.mseq > after) a.put(Store.messageJson(room, m));
                }
                return a;
            }
            case "Room/GetUserUnReadCountAll":
                return result(String.valueOf(store.unreadCount(user)));
            case "Room/GetRoomMemberSEQ": {
                Store.Room room = store.rooms.get(in.getString("roomid"));
                JSONArray a = new JSONArray();
                if (room != null) {
                    for (Map.Entry<String, Store.Member> e : room.members.entrySet()) {
                        a.put(new JSONObject().put("memberid", StringCodec.encode(e.getKey()))
                                .put("mseq", e.getValue().mseq).put("delflag", e.getValue().delflag));
                    }
                }
                return a;
            }
            case "Room/GetRoomMemberStatus": {
                Store.Room room = store.rooms.get(in.getString("roomid"));
                JSONArray a = new JSONArray();
                if (room != null) {
                    for (String member : room.members.keySet()) {
                        JSONObject u = store.users.get(member);
                        if (u != null) a.put(new JSONObject().put("memberid", member).put("status2", status2(u)));
                    }
                }
                return a;
            }
            case "Room/SetRoomTitle": {
                requireToken(in, key, user);
                Store.Room room = store.rooms.get(in.getString("roomid"));
                Store.Member me = room == null ? null : room.members.get(user);
                if (me == null) return result("ERROR");
                me.title = in.getString("title");
                return result("OK");
            }
            case "Room/SetRoomPinType":
            case "Room/SetRoomPinTypeAll": {
                requireToken(in, key, user);
                JSONArray list = path.endsWith("All") ? in.optJSONArray("roomlist") : new JSONArray().put(in);
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Store.Room room = store.rooms.get(item.getString("roomid"));
                    Store.Member me = room == null ? null : room.members.get(user);
                    if (me == null) continue;
                    me.pinType = item.optString("pinType", "0");
                    me.displayOrder = item.optInt("displayOrder");
                }
                return result("OK");
            }
            case "Room/GetRoomList":
                return room("Room/GetRoomMemberAll", user, in, key);
            default:
                return null;
        }
    }

    private Object login(String user, JSONObject in) throws Exception {
        JSONObject u = store.users.get(user);
        if (u == null) return new JSONObject().put("authvalue", "0").put("failcnt", "0").put("ltoken", "");
        int fails = store.failCounts.getOrDefault(user, 0);
        String forced = u.optString("authvalue", "");
        if (!forced.isEmpty()) {
            return new JSONObject().put("authvalue", forced).put("failcnt", String.valueOf(fails)).put("ltoken", "");
        }
        if (!u.getString("password").equals(StringCodec.decode(in.optString("pwd")))) {
            store.failCounts.put(user, ++fails);
            return new JSONObject().put("authvalue", "2").put("failcnt", String.valueOf(fails)).put("ltoken", "");
        }
        store.failCounts.put(user, 0);
        return talkInfo(new JSONObject().put("authvalue", "1").put("failcnt", "0").put("ltoken", store.issueToken(user)), user);
    }

    private JSONObject talkInfo(JSONObject reply, String user) throws Exception {
        return reply.put("emoticserviceid", StringCodec.encode(store.emoticbox.getString("serviceId")))
                .put("talkdomain", ChatServer.HOST).put("talkport", String.valueOf(ChatServer.PORT));
    }

    private String status2(JSONObject u) {
        return u.optString("status2", u.optString("status", "1"));
    }

    private JSONObject userJson(JSONObject u) throws Exception {
        String dept = u.getString("deptid");
        String deptName = "";
        for (JSONObject d : store.departments) if (d.getString("deptid").equals(dept)) deptName = d.getString("deptname");
        String name = u.getString("name");
        return new JSONObject().put("userid", u.getString("userid")).put("name", name).put("name1", name)
                .put("name2", name).put("compid", store.compId).put("compname", store.company.getString("compname"))
                .put("deptid", dept).put("deptname", deptName).put("title", u.getString("position"))
                .put("position", u.getString("position")).put("position1", u.getString("position"))
                .put("position2", u.getString("position")).put("email", u.getString("email"))
                .put("mobile", u.getString("mobile")).put("tel", u.getString("tel"))
                .put("profileimage_s", stored("profile/" + u.getString("userid") + "_s.png"))
                .put("profileimage", stored("profile/" + u.getString("userid") + ".png")).put("lang", "2")
                .put("message", u.optString("message", "")).put("status", u.optString("status", "1"))
                .put("status2", status2(u)).put("job", "").put("orderby", u.optInt("orderby"));
    }

    /** The path if the store holds that file (a user's photo), else "" (none). */
    private String stored(String path) {
        return store.files.containsKey(path) ? path : "";
    }

    /** "yyyy-MM-dd HH:mm:ss" to the message time form "yyyyMMddHHmmss". */
    private static String compactDate(String date) {
        return date.replaceAll("[^0-9]", "");
    }

    private byte[] fileService(String action, HttpExchange ex, byte[] body) throws Exception {
        if (action.equals("DownloadFile")) {
            JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
            byte[] data = store.files.get(in.getString("path"));
            return data == null ? new byte[0] : data;
        }
        // multipart upload: one part named uploaded_file
        String name = ex.getRequestHeaders().getFirst("uploaded_file");
        name = name == null ? "file" : java.net.URLDecoder.decode(name, "UTF-8");
        byte[] data = multipartPart(body);
        String path;
        synchronized (store) {
            path = "upload/" + store.newId("F") + "_" + name;
            store.files.put(path, data);
        }
        JSONObject type = new JSONObject(firstNonNull(ex.getRequestHeaders().getFirst("uploadfile"), "{}"));
        JSONObject out = new JSONObject().put("result", "OK").put("name", name).put("path", path)
                .put("type", type.optString("type", "5")).put("size", String.valueOf(data.length));
        if (action.equals("UploadFileByThread")) {
            // an image's size as read; what cannot be read here (a video's size and duration) stays empty
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            out.put("thumnail", path).put("duration", "").put("filelimit", "")
                    .put("height", image == null ? "" : String.valueOf(image.getHeight()))
                    .put("width", image == null ? "" : String.valueOf(image.getWidth()));
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String firstNonNull(String a, String b) {
        return a == null ? b : a;
    }

    /** The content of the first part of a multipart body (boundary from its first line). */
    private static byte[] multipartPart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        if (lineEnd < 0) return body;
        String boundary = text.substring(0, lineEnd);
        int start = text.indexOf("\r\n\r\n", lineEnd);
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 0 || end < 0) return body;
        return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
