/*
 * Base for screen tests. Before each test the servers restart from their seed, a device boots with
 * its output captured, alice logs in and sets a PIN, and the app gets time to settle. Subclasses
 * then open a screen with open and find views by resource id name through text and view, while api
 * and userOnServer query the server directly over HTTP.
 */
package com.belrazo.eztalk;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import standin.ApiServer;
import standin.Device;
import standin.Servers;

/** For the tests of the other screens: alice logs in by password and sets a PIN, then a screen opens with its caller's extras. */
public abstract class OtherScreensBase {
    protected Device device;
    protected final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void logIn() throws Exception {
        Servers.startFresh();
        device = new Device(null, new PrintStream(screen, true));
        device.boot();
        device.logIn("alice", "alice123", "1234");
        // The pump lets the work after login finish before a test opens its screen.
        device.pump(3000);
    }

    protected void open(Class<?> screenClass, Intent extras) throws Exception {
        device.launch(screenClass.getName(), extras);
        // Gives the launched screen time to load its data before the test acts.
        device.pump(1500);
    }

    protected String text(String id) {
        // Looks the id up by name in the top activity's package. Returns null when the view is
        // absent, and throws ClassCastException when it is not a TextView.
        int res = device.top().getResources().getIdentifier(id, "id", device.top().getPackageName());
        View v = device.top().findViewById(res);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    protected View view(String id) {
        return device.top().findViewById(device.top().getResources().getIdentifier(id, "id", device.top().getPackageName()));
    }

    /** What the device printed since the last call. */
    protected String printed() {
        // Reads and then resets, so each call returns only new output.
        String s = screen.toString();
        screen.reset();
        return s;
    }

    /** A call to the stand-in API server, as another client would make it. */
    protected static String api(String path, JSONObject body) throws Exception {
        // Posts the JSON body as UTF-8 and returns the raw response. An HTTP error status surfaces
        // as an IOException from getInputStream.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Servers.ip() + ":" + ApiServer.PORT + "/api/" + path)
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * optString yields an empty string when the key is missing from the answer.
     */
    protected static String userOnServer(String id, String key) throws Exception {
        return new JSONObject(api("OrgUserInfo/GetDetailUserInfo",
                new JSONObject().put("userid", app.util.StringCodec.encode(id)))).optString(key);
    }
}
