/*
 * Exercises MainActivity's Flutter channels through the device's text commands and reads back what
 * the device printed. run clears the captured output before each command, so each assertion sees
 * only that command's lines, such as "-> success 42" or "-> error UNAVAILABLE". The tests cover
 * the method channel's answers, the stream of charging events from listen to cancel, and the
 * lifecycle messages sent while the activity is created and then closed by a back press. Every
 * test boots a fresh server and device, and MainActivity is started only where a test needs it;
 * the share test reaches it through a SEND intent instead.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** The Flutter shell: the Dart side calls MainActivity's method channel, listens to its events, hears its lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class MainActivityChannelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds all device output; the PrintStream's autoflush makes each printed line appear here at
     * once.
     */
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private Device device;

    @Before
    public void setUp() throws Exception {
        Servers.startFresh();
        device = new Device(null, new PrintStream(screen, true));
        device.boot();
    }

    private void start() throws Exception {
        device.launch(MainActivity.class.getName(), null);
        assertEquals(MainActivity.class, device.top().getClass());
    }

    /** Runs a device command and returns what it printed. */
    private String run(String command) throws Exception {
        // Resets before the command, so the returned text holds nothing from earlier commands.
        screen.reset();
        device.command(command);
        return screen.toString();
    }

    @Test
    public void batteryLevelIsTheCapacityOrUnavailable() throws Exception {
        start();
        // With no battery state set, the level call reports UNAVAILABLE. After a discharging level
        // of 42, it returns 42.
        assertTrue(run("flutter methodCall getBatteryLevel").contains("-> error UNAVAILABLE"));
        run("battery discharging 42");
        assertTrue(run("flutter methodCall getBatteryLevel").contains("-> success 42"));
    }

    @Test
    public void batteryOptimizationsAndDataSaver() throws Exception {
        start();
        // The exemption check takes the app's own package id in its JSON arguments. It turns true
        // only after the device exempts that package.
        String exempt = "flutter methodCall isIgnoringBatteryOptimizations {\"applicationId\":\"" + device.top().getPackageName() + "\"}";
        assertTrue(run(exempt).contains("-> success false"));
        run("battery-exempt " + device.top().getPackageName() + " on");
        assertTrue(run(exempt).contains("-> success true"));

        assertTrue(run("flutter methodCall checkDataSaver").contains("-> success false"));
        run("datasaver on");
        assertTrue(run("flutter methodCall checkDataSaver").contains("-> success true"));
    }

    @Test
    public void anImageSharedFromAnotherAppAndMediaSizes() throws Exception {
        File photo = folder.newFile("photo.png");
        // The 40 by 30 PNG gives known dimensions. The clip's size and rotation come from the
        // later video command.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Launching through a SEND intent with the image makes hasShareExtension true, unlike the
        // plain start in the settings test.
        run("start android.intent.action.SEND image/png " + photo);
        assertEquals(MainActivity.class, device.top().getClass());

        assertTrue(run("flutter methodCall hasShareExtension").contains("-> success true"));
        String image = run("flutter methodCall getMediaWidthAndHeight {\"path\":\"" + photo + "\"}");
        assertTrue(image, image.contains("\"width\":40") && image.contains("\"height\":30"));
        // The video is registered as 1920 by 1080 with rotation 90, so width and height come back
        // swapped: width 1080, height 1920.
        run("video " + clip + " 1920 1080 90");
        String video = run("flutter methodCall getMediaWidthAndHeight {\"path\":\"" + clip + "\"}");
        assertTrue(video, video.contains("\"width\":1080") && video.contains("\"height\":1920"));
    }

    @Test
    public void copyToDownloadsCopiesTheFile() throws Exception {
        File report = folder.newFile("report.pdf");
        Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
        start();
        String copy = "flutter methodCall copyFileToExternal {\"filePath\":\"" + report + "\",\"fileName\":\"report.pdf\"}";
        assertTrue(run(copy).contains("-> success \"report.pdf\""));
        // The copy lands in a folder named after the app inside Downloads, and its bytes must
        // equal the source's.
        File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                device.top().getString(R.string.app_name) + "/report.pdf");
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(copied.toPath()));

        // Without fileName the call fails with FileNotFoundException rather than choosing a name.
        assertTrue(run("flutter methodCall copyFileToExternal {\"filePath\":\"" + report + "\"}")
                .contains("-> error FileNotFoundException"));
    }

    @Test
    public void settingsShareAndUnknownMethodsAnswer() throws Exception {
        start();
        assertTrue(run("flutter methodCall hasShareExtension").contains("-> success false"));
        String uri = "{\"uriString\":\"package:" + device.top().getPackageName() + "\"}";
        // Each settings call answers null and starts an outside settings screen for the given
        // package URI. Without uriString, the battery request fails with IllegalArgumentException.
        String dataSaver = run("flutter methodCall navigateToDataSaverSettings " + uri);
        assertTrue(dataSaver, dataSaver.contains("-> success null")
                && dataSaver.contains("opens another app: android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS package:"));
        String battery = run("flutter methodCall requestIgnoreBatteryOptimizations " + uri);
        assertTrue(battery, battery.contains("-> success null")
                && battery.contains("opens another app: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:"));
        assertTrue(run("flutter methodCall requestIgnoreBatteryOptimizations").contains("-> error IllegalArgumentException"));

        // the chooser is read before the device plays it
        ((MainActivity) device.top()).getFlutterEngine().getDartExecutor().invokeMethod("com.belrazo.eztalk3/methodCall",
                "share.invoke", java.util.Collections.singletonMap("text", "hello"), new io.flutter.plugin.common.MethodChannel.Result() {
                    public void success(Object result) {
                    }

                    public void error(String code, String message, Object details) {
                        throw new AssertionError(code);
                    }

                    public void notImplemented() {
                        throw new AssertionError("not implemented");
                    }
                });
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the real SEND intent in EXTRA_INTENT, carrying the text passed under
        // "text".
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A method name the channel does not know answers not implemented.
        assertTrue(run("flutter methodCall getBatteryLevels").contains("-> not implemented"));
    }

    @Test
    public void chargingEventsFlowFromListenToCancel() throws Exception {
        start();
        // Events flow only between listen and cancel. Charging and not-charging map to two
        // strings, an unknown state sends an UNAVAILABLE error, and after cancel a full battery
        // sends nothing.
        assertTrue(run("flutter-listen event").contains("listening to com.belrazo.eztalk3/event"));
        assertTrue(run("battery charging 50").contains("event \"charging\""));
        assertTrue(run("battery not-charging 50").contains("event \"discharging\""));
        assertTrue(run("battery unknown").contains("error UNAVAILABLE"));
        assertTrue(run("flutter-cancel event").contains("cancelled"));
        assertFalse(run("battery full 100").contains("event"));
    }

    @Test
    public void lifecycleIsSentToDart() throws Exception {
        start();
        // The first flutter-sent drains earlier messages. After back, the next call must begin
        // with all six lifecycle events in order, each sent with the platform name and the event
        // as arguments.
        run("flutter-sent");
        run("back");
        String sent = run("flutter-sent");
        String[] events = {"onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"};
        StringBuilder expected = new StringBuilder();
        for (String event : events) expected.append("[flutter] sent com.belrazo.eztalk3/lifeCycle ").append(event)
                .append(" [android, ").append(event).append("]").append(System.lineSeparator());
        assertTrue(sent, sent.startsWith(expected.toString()));
    }
}
