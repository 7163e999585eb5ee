package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.common.FilePathProvider;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.service.SocketIntentService;
import app.db.ChatDatabase;
import app.security.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone and its user: launches the app's activities under Robolectric, plays the
 * system (starting activities and services the app asks for, back stack, results, permission
 * answers, time passing) and reads one command a line, printing the visible screen after each.
 * It only plays the device and the user; the app's own classes do the work.
 */
public class Device {
    private final BufferedReader in;
    private final PrintStream out;
    private final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** The screen that last asked another app (a picker) for a result, and its request code. */
    private Activity pickCaller;
    private int pickCode;
    private int toastsSeen;

    public Device(BufferedReader in, PrintStream out) {
        this.in = in;
        this.out = out;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** The user grants every permission the app declares. */
    public void grantAll() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The phone's own id (Settings.Secure.ANDROID_ID), from -Dstandin.device (default phone1). */
    public void setDeviceId() {
        String name = System.getProperty("standin.device", "phone1");
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                String.format("%016x", name.hashCode() & 0xffffffffL));
    }

    /** As the system does at process start: creates the content providers of the manifest. */
    @SuppressWarnings("unchecked")
    public void startProviders() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Class<? extends android.content.ContentProvider> cls =
                    (Class<? extends android.content.ContentProvider>) Class.forName(provider.name);
            Robolectric.buildContentProvider(cls).create(provider);
        }
    }

    /** The phone is on Wi-Fi: the network has its capabilities and default-network callbacks hear of it. */
    public void connectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public void launch(String className, Intent extras) throws Exception {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setComponent(new ComponentName(app, className));
        if (intent.getAction() == null && className.equals(launcherClass())) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        startActivity(intent, null, -1);
        pump(1500);
        // the user waits while a screen with nothing to act on (a splash) is up
        for (int i = 0; i < 75 && top() != null && !hasControls(top().getWindow().getDecorView()); i++) pump(200);
    }

    private boolean hasControls(View v) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return true;
        if (v.getVisibility() != View.VISIBLE) return false;
        if (!(v instanceof ViewGroup) && idName(v) != null && !idName(v).startsWith("action_bar")
                && (v.isClickable() || v instanceof EditText)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasControls(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    private File dataDir() {
        String base = System.getProperty("standin.data");
        return base == null ? null : new File(base, System.getProperty("standin.device", "phone1"));
    }

    /** At switch-off: the app's shared preferences and SQLite databases are kept under standin.data. */
    public void saveData() throws Exception {
        File dir = dataDir();
        if (dir == null) return;
        android.app.QueuedWork.waitToFinish();
        if (ChatDatabase.getInstance() != null) ChatDatabase.getInstance().close();
        File dbs = app.getDatabasePath("x").getParentFile();
        File saved = new File(dir, "databases");
        deleteTree(saved);
        saved.mkdirs();
        File[] files = dbs.listFiles();
        for (File f : files == null ? new File[0] : files) Files.copy(f.toPath(), new File(saved, f.getName()).toPath());
        JSONObject prefs = new JSONObject();
        File[] xmls = new File(app.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File f : xmls == null ? new File[0] : xmls) {
            if (!f.getName().endsWith(".xml")) continue;
            String name = f.getName().substring(0, f.getName().length() - 4);
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> e : app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                Object v = e.getValue();
                String type = v instanceof Integer ? "i" : v instanceof Long ? "l" : v instanceof Float ? "f"
                        : v instanceof Boolean ? "b" : v instanceof java.util.Set ? "set" : "s";
                values.put(e.getKey(), new JSONObject().put("t", type)
                        .put("v", v instanceof java.util.Set ? new org.json.JSONArray((java.util.Set<?>) v) : v));
            }
            prefs.put(name, values);
        }
        Files.write(new File(dir, "prefs.json").toPath(), prefs.toString(1).getBytes("UTF-8"));
    }

    /** At switch-on, before the app reads them: the data kept by {@link #saveData()}, if any. */
    public void restoreData() throws Exception {
        File dir = dataDir();
        if (dir == null || !new File(dir, "prefs.json").exists()) return;
        if (ChatDatabase.getInstance() != null) ChatDatabase.getInstance().close();
        File dbs = app.getDatabasePath("x").getParentFile();
        dbs.mkdirs();
        File[] files = new File(dir, "databases").listFiles();
        for (File f : files == null ? new File[0] : files) {
            Files.copy(f.toPath(), new File(dbs, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject prefs = new JSONObject(new String(Files.readAllBytes(new File(dir, "prefs.json").toPath()), "UTF-8"));
        for (java.util.Iterator<String> names = prefs.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject values = prefs.getJSONObject(name);
            SharedPreferences.Editor editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject e = values.getJSONObject(key);
                switch (e.getString("t")) {
                    case "i": editor.putInt(key, e.getInt("v")); break;
                    case "l": editor.putLong(key, e.getLong("v")); break;
                    case "f": editor.putFloat(key, (float) e.getDouble("v")); break;
                    case "b": editor.putBoolean(key, e.getBoolean("v")); break;
                    case "set": {
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int i = 0; i < e.getJSONArray("v").length(); i++) set.add(e.getJSONArray("v").getString(i));
                        editor.putStringSet(key, set);
                        break;
                    }
                    default: editor.putString(key, e.getString("v"));
                }
            }
            editor.commit();
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) deleteTree(c);
        f.delete();
    }

    private String launcherClass() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return main == null || main.getComponent() == null ? "" : main.getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Activity caller, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                intent.setComponent(new ComponentName(app, info.activityInfo.name));
            }
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null || !name.startsWith(app.getPackageName()) && !name.startsWith("permission.")) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                out.println("[device] opens another app: " + intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData())
                        + (caller == null ? "" : " (answer with: pick FILE)"));
            }
            if (caller != null) {
                pickCaller = caller;
                pickCode = requestCode;
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) destroyTop(false);
        }
        Activity top = top();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || isSingleTop(name);
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(name)) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                while (stack.size() > found + 1) destroyTop(false);
                top = top();
                if (singleTop) {
                    stack.get(found).newIntent(intent);
                    resumeTop();
                    return;
                }
                destroyTop(false);
                top = top();
            }
        } else if (top != null && singleTop && top.getClass().getName().equals(name)) {
            stack.get(stack.size() - 1).newIntent(intent);
            return;
        }
        if (top != null && !top.isFinishing()) {
            ActivityController<? extends Activity> prev = stack.get(stack.size() - 1);
            prev.pause().stop();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        if (caller != null && requestCode >= 0) {
            requestCodes.put(controller.get(), requestCode);
            callers.put(controller.get(), caller);
        }
        controller.create();
        // as on the platform, a screen that finishes in its onCreate is destroyed without being started
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    private boolean isSingleTop(String name) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, name), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception e) {
            return false;
        }
    }

    private void resumeTop() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        if (!c.get().isFinishing()) {
            try {
                c.restart().resume().visible();
            } catch (Exception e) {
                c.resume();
            }
        }
    }

    private void destroyTop(boolean resumeNext) {
        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
        Activity a = c.get();
        Activity caller = callers.remove(a);
        Integer code = requestCodes.remove(a);
        try {
            // a screen that is stopped, or was never started, is only destroyed
            if (!(a instanceof androidx.lifecycle.LifecycleOwner) || ((androidx.lifecycle.LifecycleOwner) a).getLifecycle()
                    .getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) c.pause().stop();
            c.destroy();
        } catch (Exception e) {
            out.println("[device] " + a.getClass().getSimpleName() + " failed to close: " + e);
        }
        if (caller != null && code != null && stack.contains(controllerOf(caller))) {
            shadowOf(caller).callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (resumeNext && !stack.isEmpty()) resumeTop();
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    /** Lets the app run until the condition holds, or at most ms milliseconds; says whether it held. */
    public boolean await(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump(100);
        }
        return true;
    }

    /** Lets the app run until an activity of that class is on top (at most ms milliseconds). */
    public Activity awaitActivity(Class<? extends Activity> cls, long ms) throws Exception {
        await(() -> top() != null && top().getClass() == cls, ms);
        return top();
    }

    /** Lets the app run for about ms milliseconds (real and device time), playing the system meanwhile. */
    public void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            playSystem();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
        playSystem();
    }

    private void playSystem() throws Exception {
        for (int guard = 0; guard < 20; guard++) {
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity caller = null;
                int code = -1;
                // Robolectric keeps one list of for-result starts for all activities: the top one,
                // which is the one the user works in, is taken as the caller.
                for (int i = stack.size() - 1; i >= 0 && caller == null; i--) {
                    ActivityController<? extends Activity> c = stack.get(i);
                    org.robolectric.shadows.ShadowActivity.IntentForResult r =
                            shadowOf(c.get()).peekNextStartedActivityForResult();
                    if (r != null && r.intent == next) {
                        shadowOf(c.get()).getNextStartedActivityForResult();
                        caller = c.get();
                        code = r.requestCode;
                    }
                }
                startActivity(next, caller, code);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    if (wasTop) {
                        destroyTop(true);
                    } else {
                        ActivityController<? extends Activity> c = stack.remove(i);
                        c.destroy();
                    }
                    changed = true;
                }
            }
            Activity top = top();
            if (top != null) {
                Object request = shadowOf(top).getLastRequestedPermission();
                if (request != null && answered.add(request)) {
                    String[] requested = shadowOf(top).getLastRequestedPermission().requestedPermissions;
                    int code = shadowOf(top).getLastRequestedPermission().requestCode;
                    // the user taps "Allow" for each permission asked
                    shadowOf(app).grantPermissions(requested);
                    int[] results = new int[requested.length];
                    for (int i = 0; i < requested.length; i++) results[i] = top.checkSelfPermission(requested[i]);
                    top.onRequestPermissionsResult(code, requested, results);
                    changed = true;
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
                if (c != null) c.destroy();
            }
            if (!changed) return;
            ShadowLooper.idleMainLooper();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    public void printScreen() {
        Activity top = top();
        out.println("=== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()
                + (top.getTitle() == null ? "" : " \"" + top.getTitle() + "\"")));
        if (top != null) print(top.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("--- dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            out.println("--- biometric prompt: \"" + ShadowBiometricPrompt.getCurrentPrompt().getTitle() + "\" (finger ok|fail|cancel)");
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        toastsSeen = toasts;
        List<StatusBarNotification> notifications = notifications();
        for (int i = 0; i < notifications.size(); i++) {
            Notification n = notifications.get(i).getNotification();
            StringBuilder line = new StringBuilder("--- notification " + i + ":");
            String[] labels = {"title", "text", "sub"};
            String[] keys = {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT};
            for (int k = 0; k < keys.length; k++) {
                CharSequence value = n.extras.getCharSequence(keys[k]);
                if (value != null) line.append(' ').append(labels[k]).append(" \"").append(value).append('"');
            }
            if (n.number > 0) line.append(" number ").append(n.number);
            out.println(line);
        }
        out.println("===");
        out.flush();
    }

    /** The app's notifications in the shade, newest first. */
    private List<StatusBarNotification> notifications() {
        List<StatusBarNotification> list = new ArrayList<>(Arrays.asList(shadowOf(notificationManager()).getActiveNotifications()));
        list.sort((a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
        return list;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** A page of a ViewPager that is not the one shown (the pager keeps its neighbours laid out beside it). */
    private static boolean offPage(View v) {
        return v.getParent() instanceof androidx.viewpager.widget.ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX();
    }

    private static View findOnScreen(View v, int id) {
        if (offPage(v) || v.getVisibility() == View.GONE) return null;
        if (v.getId() == id) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findOnScreen(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE || offPage(v)) return;
        String id = idName(v);
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (v instanceof EditText) {
                line.append("[edit").append(text.length() == 0 && ((EditText) v).getHint() != null
                        ? " hint=\"" + ((EditText) v).getHint() + "\"" : "").append("] ");
            }
            if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
            if (text != null && text.length() > 0) line.append('"').append(text).append('"');
        } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {
            // the page as shown: loadData's %xx-encoded HTML, rendered to its text
            String html = android.net.Uri.decode(shadowOf((WebView) v).getLastLoadData().data);
            line.append('"').append(android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim()).append('"');
        } else if (v.isClickable() && id != null && !(v instanceof ViewGroup)) {
            line.append("[button]");
        }
        if (line.length() > 0 || (id != null && (v.isClickable() || v instanceof AdapterView || v instanceof RecyclerView))) {
            out.println(indent + (id == null ? "" : "#" + id + " ") + line);
        }
        if (v instanceof AdapterView || v instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                out.println(indent + "  row " + i + ": " + rowText(list.getChildAt(i)));
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + (id == null ? "" : "  "));
        }
    }

    private String rowText(View row) {
        List<String> texts = new ArrayList<>();
        collectTexts(row, texts);
        return String.join(" | ", texts);
    }

    private void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private View find(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no view id " + idName);
        View v = null;
        if (dialog != null && dialog.isShowing()) v = dialog.getWindow().getDecorView().findViewById(id);
        if (v == null && top() != null) v = findOnScreen(top().getWindow().getDecorView(), id);
        int platformId = app.getResources().getIdentifier(idName, "id", "android");
        if (v == null && platformId != 0 && dialog != null && dialog.isShowing()) v = dialog.getWindow().getDecorView().findViewById(platformId);
        if (v == null) throw new IllegalArgumentException("view #" + idName + " is not on screen");
        return v;
    }

    private View row(String listId, int index) {
        View list = find(listId);
        ViewGroup g = (ViewGroup) list;
        if (index < 0 || index >= g.getChildCount()) throw new IllegalArgumentException("no row " + index);
        return g.getChildAt(index);
    }

    private View clickable(View v) {
        if (v.isClickable() && v.isShown()) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private View longClickable(View v) {
        if (v.isLongClickable()) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = longClickable(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private View dialogButton(View v, String[] endings) {
        String id = idName(v);
        if (id != null && v.isShown() && v.isClickable()) {
            for (String end : endings) if (id.toLowerCase().endsWith("_" + end)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dialogButton(((ViewGroup) v).getChildAt(i), endings);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs one command; returns false on quit. */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String cmd = words[0];
        switch (cmd) {
            case "":
            case "show":
                break;
            case "quit":
            case "exit":
                return false;
            case "type": {
                View v = find(words[1]);
                v.requestFocus(); // the user taps the field before typing
                ((TextView) v).setText(words.length > 2 ? words[2] : "");
                break;
            }
            case "done": {
                TextView v = (TextView) find(words[1]);
                v.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            }
            case "click":
                find(words[1]).performClick();
                break;
            case "long":
                find(words[1]).performLongClick();
                break;
            case "row":
            case "longrow": {
                View list = find(words[1]);
                int index = Integer.parseInt(words[2]);
                View row = row(words[1], index);
                if (list instanceof ExpandableListView || list instanceof AdapterView) {
                    AdapterView<?> av = (AdapterView<?>) list;
                    int position = av.getFirstVisiblePosition() + index;
                    if (cmd.equals("row")) {
                        av.performItemClick(row, position, av.getItemIdAtPosition(position));
                    } else if (av.getOnItemLongClickListener() != null) {
                        av.getOnItemLongClickListener().onItemLongClick(av, row, position, av.getItemIdAtPosition(position));
                    } else {
                        row.performLongClick();
                    }
                } else if (cmd.equals("row")) {
                    (row.isClickable() || clickable(row) == null ? row : clickable(row)).performClick(); // a grid cell: its tappable part
                } else if (!row.isLongClickable() && longClickable(row) != null) {
                    longClickable(row).performLongClick();
                } else {
                    row.performLongClick();
                }
                break;
            }
            case "back": {
                Activity top = top();
                if (top != null) {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                    else top.onBackPressed();
                }
                break;
            }
            case "menu": {
                Activity top = top();
                int id = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
                shadowOf(top).clickMenuItem(id);
                break;
            }
            case "menus": {
                Menu menu = shadowOf(top()).getOptionsMenu();
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    out.println("  menu #" + app.getResources().getResourceEntryName(menu.getItem(i).getItemId()) + " \""
                            + menu.getItem(i).getTitle() + "\"");
                }
                break;
            }
            case "dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                int which = words[1].equals("positive") ? android.content.DialogInterface.BUTTON_POSITIVE
                        : words[1].equals("negative") ? android.content.DialogInterface.BUTTON_NEGATIVE
                        : android.content.DialogInterface.BUTTON_NEUTRAL;
                if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
                else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                    ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
                } else {
                    // the app's own dialogs: the button whose id ends in ok/yes or cancel/no
                    View button = dialogButton(dialog.getWindow().getDecorView(), words[1].equals("positive")
                            ? new String[] {"ok", "yes", "confirm"} : new String[] {"cancel", "no"});
                    (button != null ? button : find(words[1])).performClick();
                }
                break;
            }
            case "key":
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(words[1])));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(words[1])));
                break;
            case "finger":
                // the user touches the sensor with the enrolled finger, another finger, or cancels
                if (words[1].equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else if (words[1].equals("fail")) ShadowBiometricPrompt.failCurrentSessionOnce();
                else ShadowBiometricPrompt.cancelCurrentSession();
                break;
            case "wait":
                pump(Long.parseLong(words[1]));
                break;
            case "scroll":
                find(words[1]).scrollBy(0, Integer.parseInt(words[2]));
                break;
            case "doubletap": { // two quick taps in the middle of a view (the image viewer's pager zooms its photo)
                View v = find(words[1]);
                long t = android.os.SystemClock.uptimeMillis();
                for (long down : new long[] {t, t + 100}) {
                    v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                    v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 30, android.view.MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                }
                break;
            }
            case "swipe": { // the finger drags a pager by most of its width: left to the next page, right to the one before
                androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) find(words[1]);
                pager.beginFakeDrag();
                pager.fakeDragBy((words[2].equals("left") ? -0.7f : 0.7f) * pager.getWidth());
                pager.endFakeDrag();
                for (int i = 0; i < 15; i++) { // the page settles; nothing draws here to drive its scroller
                    pump(20);
                    pager.computeScroll();
                }
                break;
            }
            case "pick": {
                // the other app (a file picker) answers with this file
                if (pickCaller == null) throw new IllegalStateException("no picker is open");
                Intent data = new Intent().setData(android.net.Uri.fromFile(new java.io.File(words[1])));
                java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(pickCaller, pickCode, Activity.RESULT_OK, data);
                pickCaller = null;
                break;
            }
            case "push": {
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
                push.setPackage(app.getPackageName());
                JSONObject extras = new JSONObject(line.trim().substring(4).trim());
                for (java.util.Iterator<String> it = extras.keys(); it.hasNext(); ) {
                    String key = it.next();
                    push.putExtra(key, extras.getString(key));
                }
                app.sendOrderedBroadcast(push, null); // as the platform delivers c2dm RECEIVE: its receiver may set a result
                break;
            }
            case "tap-notification":
            case "swipe-notification": {
                // the system sends the content intent of a tapped notification (removing it if it auto-cancels),
                // or removes a swiped one and sends its delete intent
                StatusBarNotification sbn = notifications().get(Integer.parseInt(words[1]));
                Notification n = sbn.getNotification();
                boolean tap = cmd.equals("tap-notification");
                PendingIntent sent = tap ? n.contentIntent : n.deleteIntent;
                if (sent != null) sent.send();
                if (!tap || (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(sbn.getTag(), sbn.getId());
                break;
            }
            case "start": {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 4) {
                    launch(words[1].startsWith(".") ? app.getPackageName() + words[1] : words[1], null);
                    break;
                }
                // another app sends ACTION with the files (of MIME type TYPE) as EXTRA_STREAM; the system opens
                // the app's exported activity whose intent filter takes it
                Intent send = new Intent(parts[1]).setType(parts[2]);
                ArrayList<android.net.Uri> files = new ArrayList<>();
                for (int i = 3; i < parts.length; i++) files.add(android.net.Uri.fromFile(new File(parts[i])));
                if (Intent.ACTION_SEND_MULTIPLE.equals(parts[1])) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                else send.putExtra(Intent.EXTRA_STREAM, files.get(0));
                android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY);
                if (info == null || !info.activityInfo.exported) throw new IllegalArgumentException("no activity of the app takes " + send);
                launch(info.activityInfo.name, send);
                break;
            }
            case "datasaver": // the user turns Data Saver on or off: the restrict-background status the app reads
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setRestrictBackgroundStatus(
                        words[1].equals("on") ? ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED : ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
                break;
            default:
                if (!extraCommand(words, line)) out.println("[device] unknown command: " + cmd);
        }
        pump(cmd.equals("wait") ? 0 : 700);
        return true;
    }

    /** Commands of the Flutter shell; see FlutterCommands. */
    protected boolean extraCommand(String[] words, String line) throws Exception {
        return FlutterCommands.run(this, words, line, out);
    }

    /** The phone is switched on: permissions the user gives, its id, the app's providers, Wi-Fi. */
    public void boot() throws Exception {
        if (Boolean.getBoolean("standin.applog")) Logger.enabled = true;
        grantAll();
        setDeviceId();
        newProcess();
        startProviders();
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY); // the phone's media store
        connectNetwork();
        SocketIntentService.resetState();
        // a fingerprint is enrolled: the biometric prompt can be answered with `finger`
        org.robolectric.shadows.ShadowBiometricManager sensor = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        sensor.setCanAuthenticate(true);
    }

    /** A new app process: none of the statics in which an earlier one kept its screens and files. */
    public void newProcess() throws Exception {
        Multi_Dex.groupListFragment = null; // the main screen's tab pages and its breadcrumb
        Multi_Dex.roomListFragment = null;
        Multi_Dex.deptListFragment = null;
        Multi_Dex.settingFragment = null;
        Multi_Dex.naviItems.clear();
        Multi_Dex.roomCache.clear(); // the user cards read so far
        Multi_Dex.roomIds.clear();
        Multi_Dex.currentRoomId = ""; // no room is open in it
        Multi_Dex.selectedRoomId = "";
        // androidx FileProvider's static roots in an earlier test's data dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // and the app's own directory cache of them
        for (java.lang.reflect.Field f : FilePathProvider.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(FilePathProvider.getInstance(), f.getType() == HashMap.class ? new HashMap<>() : null);
        }
    }

    /** The user opens the app, logs in by password and sets up a PIN (the main screen then opens). */
    public void logIn(String user, String password, String pin) throws Exception {
        launch("com.belrazo.eztalk.EZTalkSplashActivity", null);
        command("type et_id " + user);
        command("type et_pass " + password);
        command("type et_compid belrazo");
        command("click btn_login");
        await(() -> top() != null && top().getClass().getSimpleName().equals("EZTalkPinLoginInputActivity"), 15000);
        command("type et_pininput_id " + pin);
        command("type et_pininput_reid " + pin);
        command("click btn_pininput_login");
    }

    public void run(String launchClass) throws Exception {
        boot();
        restoreData();
        launch(launchClass == null ? launcherClass() : launchClass, null);
        printScreen();
        String line;
        while ((line = in.readLine()) != null) {
            out.println("> " + line);
            try {
                if (!command(line)) break;
            } catch (Exception e) {
                out.println("[device] " + e);
            }
            printScreen();
        }
        saveData();
    }
}
