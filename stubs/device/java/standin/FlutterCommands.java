package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The device stand-in's commands for the Flutter shell activity (MainActivity): the user of the
 * Dart side calls its method channel, listens to its event channel and so on. A channel is named
 * in full (com.belrazo.eztalk3/methodCall) or by its last part (methodCall).
 * <pre>
 * flutter CHANNEL METHOD [{json args}]  calls a method, prints the answer (success, error, not implemented)
 * flutter-listen CHANNEL                 listens to an event channel; its events are printed as they come
 * flutter-cancel CHANNEL                 cancels listening
 * flutter-sent                           what the app has sent to Dart (e.g. on the lifecycle channel); after
 *                                        the activity has closed, what the last one sent
 * battery STATUS [LEVEL]                 the phone's battery: charging|discharging|not-charging|full|unknown,
 *                                        LEVEL in percent (a sticky ACTION_BATTERY_CHANGED broadcast)
 * battery-exempt PACKAGE on|off          the user exempts PACKAGE from battery optimisation, or takes it back
 * video PATH WIDTH HEIGHT [ROTATION]     the phone's media framework reads the video file at PATH so
 *                                        (Robolectric decodes no video: MediaMetadataRetriever's metadata)
 * </pre>
 */
final class FlutterCommands {
    private FlutterCommands() {
    }

    /** Runs a Flutter command; false when the words are not one. */
    static boolean run(Device device, String[] words, String line, PrintStream out) throws Exception {
        switch (words[0]) {
            case "flutter": {
                DartExecutor dart = dart(device, out);
                String[] parts = line.trim().split("\\s+", 4);
                if (dart == null || parts.length < 3) return true;
                String channel = channel(parts[1]);
                String method = parts[2];
                Object args = parts.length > 3 ? fromJson(new JSONObject(parts[3])) : null;
                boolean[] answered = new boolean[1];
                dart.invokeMethod(channel, method, args, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answered[0] = true;
                        out.println("[flutter] " + method + " -> success " + show(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answered[0] = true;
                        out.println("[flutter] " + method + " -> error " + errorCode + " \"" + errorMessage + "\" " + show(errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        answered[0] = true;
                        out.println("[flutter] " + method + " -> not implemented");
                    }
                });
                if (!answered[0]) out.println("[flutter] " + method + " -> no answer yet");
                return true;
            }
            case "flutter-listen": {
                DartExecutor dart = dart(device, out);
                if (dart == null || words.length < 2) return true;
                String channel = channel(words[1]);
                boolean listening = dart.listen(channel, null, new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        out.println("[flutter] " + channel + " event " + show(event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        out.println("[flutter] " + channel + " error " + errorCode + " \"" + errorMessage + "\" " + show(errorDetails));
                    }

                    @Override
                    public void endOfStream() {
                        out.println("[flutter] " + channel + " end of stream");
                    }
                });
                out.println("[flutter] " + (listening ? "listening to " : "no stream handler on ") + channel);
                return true;
            }
            case "flutter-cancel": {
                DartExecutor dart = dart(device, out);
                if (dart == null || words.length < 2) return true;
                String channel = channel(words[1]);
                out.println("[flutter] " + (dart.cancel(channel, null) ? "cancelled " : "no active stream to cancel on ") + channel);
                return true;
            }
            case "flutter-sent": {
                DartExecutor dart = device.top() instanceof FlutterActivity || last.get() == null ? dart(device, out) : last.get();
                if (dart == null) return true;
                for (String call : dart.getSentCalls()) out.println("[flutter] sent " + call);
                return true;
            }
            // On a phone only the system may send ACTION_BATTERY_CHANGED, and an app that sends it
            // gets a SecurityException. Here the application context sends it as a sticky
            // broadcast, so a later registerReceiver call with a null receiver and that action
            // returns it. BatteryManager's charging flag, and its capacity when LEVEL is given,
            // are set on Robolectric's shadow to match. Without LEVEL, the capacity keeps its
            // earlier value and the intent carries no level or scale.
            case "battery": {
                Context app = org.robolectric.RuntimeEnvironment.getApplication();
                int status = batteryStatus(words.length > 1 ? words[1] : "");
                Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status);
                if (words.length > 2) {
                    int level = Integer.parseInt(words[2]);
                    shadowOf(manager(app)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
                    changed.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
                }
                shadowOf(manager(app)).setIsCharging(status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL);
                app.sendStickyBroadcast(changed);
                return true;
            }
            // On a phone the user grants this exemption in the system settings, and PowerManager
            // reports it. Here it is only set on PowerManager's Robolectric shadow for PACKAGE,
            // and nothing is shown to a user.
            case "battery-exempt": {
                Context app = org.robolectric.RuntimeEnvironment.getApplication();
                PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                shadowOf(power).setIgnoringBatteryOptimizations(words[1], words[2].equals("on"));
                return true;
            }
            case "video": {
                String[] parts = line.trim().split("\\s+");
                // As on a phone, the image decoder reads no video as an image (Robolectric's own
                // decoder would size any file it cannot read 100x100).
                ShadowBitmapFactory.setAllowInvalidImageData(false);
                ShadowMediaMetadataRetriever.addMetadata(parts[1], MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, parts[2]);
                ShadowMediaMetadataRetriever.addMetadata(parts[1], MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, parts[3]);
                ShadowMediaMetadataRetriever.addMetadata(parts[1], MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                        parts.length > 4 ? parts[4] : "0");
                return true;
            }
            default:
                return false;
        }
    }

    private static BatteryManager manager(Context app) {
        return (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
    }

    private static int batteryStatus(String word) {
        switch (word) {
            case "charging":
                return BatteryManager.BATTERY_STATUS_CHARGING;
            case "discharging":
                return BatteryManager.BATTERY_STATUS_DISCHARGING;
            case "not-charging":
                return BatteryManager.BATTERY_STATUS_NOT_CHARGING;
            case "full":
                return BatteryManager.BATTERY_STATUS_FULL;
            case "unknown":
                return BatteryManager.BATTERY_STATUS_UNKNOWN;
            default:
                throw new IllegalArgumentException("battery charging|discharging|not-charging|full|unknown [LEVEL]");
        }
    }

    /** The Dart side of the last Flutter activity seen, so that what it sent when it closed can be read. */
    private static WeakReference<DartExecutor> last = new WeakReference<>(null);

    /** The engine's Dart side of the activity on top, or null (and says so) when it is no Flutter activity. */
    private static DartExecutor dart(Device device, PrintStream out) {
        Activity top = device.top();
        if (!(top instanceof FlutterActivity) || ((FlutterActivity) top).getFlutterEngine() == null) {
            out.println("[flutter] no Flutter activity on top (start .MainActivity)");
            return null;
        }
        last = new WeakReference<>(((FlutterActivity) top).getFlutterEngine().getDartExecutor());
        return last.get();
    }

    private static String channel(String name) {
        return name.contains("/") ? name : "com.belrazo.eztalk3/" + name;
    }

    /** JSON as the Flutter codec hands it to Java: maps, lists, strings, numbers, booleans and nulls. */
    private static Object fromJson(Object json) {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).opt(i)));
            return list;
        }
        return json;
    }

    private static String show(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
        if (value instanceof Collection) return new JSONArray((Collection<?>) value).toString();
        return value.toString();
    }
}
