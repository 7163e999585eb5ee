/*
 * Builder-style request: call with, then the setters, then check. When nothing is missing, check
 * answers at once on the main thread. Otherwise it registers itself under a fresh id in the static
 * pending map and starts PermissionActivity with that id and only the missing permissions. The
 * activity looks the requester up with get, drops it with remove and ends it through
 * deliverGranted or deliverDenied. The map and the counter share one lock, because check may run
 * off the main thread.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runtime-permission request that works from any context (the splash passes the application
 * context): permissions already granted are answered at once, the others are asked through the
 * platform's requestPermissions in the transparent {@link PermissionActivity}. A refusal shows the
 * denied message (with a way to the app's settings) before the callback gets the refused list.
 */
public class PermissionRequester {
    /**
     * Requests waiting for the activity, keyed by id. An entry lives from check until the activity
     * delivers, and it keeps the callback reachable meanwhile.
     */
    private static final HashMap<Integer, PermissionRequester> pending = new HashMap<>();
    /**
     * Incremented under the pending lock, so each request that starts the activity gets its own
     * id.
     */
    private static int nextRequestId = 1;

    final Context context;
    PermissionCallback callback;
    int deniedMessageRes;
    String[] permissions = new String[0];

    private PermissionRequester(Context context) {
        // Keeps the application context whenever one exists, so a pending request never holds a
        // screen's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PermissionRequester with(Context context) {
        return new PermissionRequester(context);
    }

    public PermissionRequester setPermissionListener(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionRequester setDeniedMessage(int resId) {
        this.deniedMessageRes = resId;
        return this;
    }

    public PermissionRequester setPermissions(String... permissions) {
        // null becomes an empty array. With no permissions, check reports granted straight away.
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    /** Checks the permissions and asks for the missing ones; the result goes to the listener. */
    public void check() {
        final ArrayList<String> missing = getDeniedPermissions(context, permissions);
        if (missing.isEmpty()) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    deliverGranted();
                }
            });
            return;
        }
        int requestId;
        synchronized (pending) {
            requestId = nextRequestId++;
            pending.put(requestId, this);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_REQUEST_ID, requestId);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        // NEW_TASK is required because the context is normally the application context rather than
        // an activity. NO_ANIMATION keeps the start invisible.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /** The requested permissions that are not granted now (those the platform cannot grant excepted). */
    static ArrayList<String> getDeniedPermissions(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // A permission that isApplicable rules out never counts as denied, so it is never
            // asked for.
            if (!isApplicable(permission)) continue;
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * WRITE_EXTERNAL_STORAGE gives nothing and can no longer be granted from Android 11 (scoped
     * storage; the manifest asks for it up to API 29 only), so it is not asked for there.
     */
    static boolean isApplicable(String permission) {
        return !(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }

    static PermissionRequester get(int requestId) {
        synchronized (pending) {
            return pending.get(requestId);
        }
    }

    static void remove(int requestId) {
        synchronized (pending) {
            pending.remove(requestId);
        }
    }

    void deliverGranted() {
        if (callback != null) callback.onGranted();
    }

    void deliverDenied(ArrayList<String> denied) {
        if (callback != null) callback.onDenied(denied);
    }

    private static void runOnMain(Runnable task) {
        // Runs the task directly on the main thread and posts it from any other thread, so
        // callbacks always arrive on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
