package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the EmoticBox emoticon service on the TLS gateway: api.emoticbox.com exchanges the
 * talk API's emoticon auth token (with the service id) for an access token, a JWT signed here, and
 * lists the seed's packs ("emoticbox" in stubs/seed.json) and their items to its bearer;
 * emoticon.emoticbox.com serves the packs' tab and item images, solid PNGs in each pack's colour.
 */
final class EmoticBox {
    private static final int IMAGE_SIZE = 320;
    private static final long TOKEN_SECONDS = 3600;

    private final Store store;
    private final byte[] secret = new byte[32];

    EmoticBox(Store store) {
        this.store = store;
        new SecureRandom().nextBytes(secret);
    }

    void serve(HttpsServer server) {
        server.createContext("/api-auth/v0/token", this::handle);
        server.createContext("/emoticon-api/v0/emoticon", this::handle);
        server.createContext("/dist/png/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int code = 200;
        JSONObject answer = null;
        byte[] reply = null;
        try {
            JSONObject box = store.emoticbox;
            JSONArray packs = box.getJSONArray("packs");
            if (path.startsWith("/dist/png/")) {
                JSONObject pack = packOf(packs, path.substring(path.lastIndexOf('/') + 1));
                type = "image/png";
                if (pack != null) reply = png(Integer.parseInt(pack.getString("color"), 16));
            } else if (path.equals("/api-auth/v0/token")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (box.getString("serviceId").equals(ex.getRequestHeaders().getFirst("serviceId"))
                        && box.getString("authToken").equals(new JSONObject(body).optString("authToken"))) {
                    answer = new JSONObject().put("accessToken", accessToken(box.getString("serviceId")))
                            .put("isGuest", false);
                } else {
                    code = 401;
                }
            } else if (!bearerValid(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else if (path.equals("/emoticon-api/v0/emoticon")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < packs.length(); i++) {
                    JSONObject pack = packs.getJSONObject(i);
                    String id = pack.getString("id");
                    list.put(new JSONObject().put("id", id).put("name", pack.getString("name"))
                            .put("isAnimated", pack.getBoolean("isAnimated"))
                            .put("tabImage", new JSONObject().put("color", id + ".png")
                                    .put("grayscale", id + "_gray.png")));
                }
                answer = new JSONObject().put("emoticonPacks", list);
            } else {
                for (int i = 0; i < packs.length(); i++) {
                    JSONObject pack = packs.getJSONObject(i);
                    if (!path.equals("/emoticon-api/v0/emoticon/" + pack.getString("id"))) continue;
                    JSONArray ids = pack.getJSONArray("emoticons");
                    JSONArray items = new JSONArray();
                    for (int k = 0; k < ids.length(); k++) {
                        items.put(new JSONObject().put("id", ids.getString(k)).put("order", k + 1));
                    }
                    answer = new JSONObject().put("id", pack.getString("id")).put("emoticons", items);
                }
            }
            if (answer != null) reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            if (reply == null && code == 200) code = 404;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        if (Boolean.getBoolean("standin.trace")) System.err.println("[emoticbox stand-in] " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, reply == null ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (reply != null) out.write(reply);
        }
    }

    /** The pack of a tab image ("id.png", "id_gray.png") or of an item image (named by the item's id). */
    private static JSONObject packOf(JSONArray packs, String image) throws Exception {
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            String id = pack.getString("id");
            if (image.equals(id + ".png") || image.equals(id + "_gray.png")) return pack;
            JSONArray items = pack.getJSONArray("emoticons");
            for (int k = 0; k < items.length(); k++) if (image.equals(items.getString(k))) return pack;
        }
        return null;
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, IMAGE_SIZE, IMAGE_SIZE);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String accessToken(String serviceId) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String content = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString()) + "."
                + base64(new JSONObject().put("sub", serviceId).put("iat", now).put("exp", now + TOKEN_SECONDS).toString());
        return content + "." + signature(content);
    }

    /** "Bearer <JWT>" with this service's signature and not expired. */
    private boolean bearerValid(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) return false;
        String[] parts = authorization.substring("Bearer ".length()).split("\\.");
        if (parts.length != 3 || !parts[2].equals(signature(parts[0] + "." + parts[1]))) return false;
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return claims.getLong("exp") > System.currentTimeMillis() / 1000;
    }

    private String signature(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] signed = mac.doFinal(content.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signed);
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
