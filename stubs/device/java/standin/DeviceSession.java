package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The device stand-in's session: Robolectric boots the app (its Application from the manifest),
 * then {@link Device} plays the phone and its user on the commands read from standard input.
 * Run by {@link DeviceMain}, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class DeviceSession {
    @Test
    public void run() throws Exception {
        Device device = new Device(new BufferedReader(new InputStreamReader(System.in)), System.out);
        String start = System.getProperty("standin.activity");
        device.run(start == null || start.isEmpty() ? null
                : start.startsWith(".") ? "com.belrazo.eztalk" + start : start);
    }
}
