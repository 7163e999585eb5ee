/*
 * Tracks which activities are between start and stop and turns that into foreground and background
 * callbacks for subclasses. Lifecycle callbacks fill or empty a weak map of activity states.
 * onForeground fires from create or start when the map is empty and the inBackground flag is
 * false, and then sets the flag. onBackground fires on a screen-off broadcast or on a trim level
 * at or above UI_HIDDEN, and clears the flag, so the next start with no tracked activity raises
 * onForeground again.
 */
package app.chat.common;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.WeakHashMap;

public abstract class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    private boolean inBackground = false;
    /**
     * Weak keys let an activity that is never stopped or destroyed drop out once it is garbage
     * collected, so the map does not hold it.
     */
    private WeakHashMap<android.app.Activity, String> activityStates;

    public ActivityLifecycleTracker(Application application) {
        this.activityStates = new WeakHashMap<>();
        application.registerActivityLifecycleCallbacks(this);
        // The receiver is registered on the application, so screen-off reaches the tracker
        // whichever activity is showing.
        application.registerReceiver(new ScreenOffReceiver(), new IntentFilter("android.intent.action.SCREEN_OFF"));
    }

    private void dispatchBackground() {
        this.activityStates.size();
        // The flag is cleared here and set in dispatchForeground, so it is true between an
        // onForeground and the next onBackground. onBackground itself has no guard and fires on
        // every call.
        this.inBackground = false;
        onBackground();
    }

    private void dispatchForeground() {
        int i = this.activityStates.size();
        // Example: the first activity's onActivityCreated sees an empty map and a false flag, so
        // it fires onForeground. Its onActivityStarted then sees one entry and does nothing. After
        // it stops the map is empty again, but onForeground repeats only once a background
        // dispatch has cleared the flag.
        if (i == 0 && !this.inBackground) {
            this.inBackground = true;
            onForeground();
        }
    }

    public void onTrimMemory(int i) {
        Log.d(TAG, "onTrimMemory " + i);
        if (i >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            dispatchBackground();
        }
    }

    protected abstract void onBackground();

    protected abstract void onForeground();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + activity.getLocalClassName());
        // Dispatch runs before the put, so this activity is not yet in the map when its size is
        // checked.
        this.dispatchForeground();
        this.activityStates.put(activity, "created");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed " + activity.getLocalClassName());
        // Stopped activities are already removed, so a destroyed one still in the map is logged as
        // an anomaly and then removed.
        if (this.activityStates.containsKey(activity)) {
            Log.wtf(TAG, "Destroyed activity present in activityLifecycleMap!?");
            this.activityStates.remove(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused " + activity.getLocalClassName());
        this.activityStates.put(activity, "paused");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed " + activity.getLocalClassName());
        this.activityStates.put(activity, "resumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted " + activity.getLocalClassName());
        this.dispatchForeground();
        this.activityStates.put(activity, "started");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped " + activity.getLocalClassName());
        // Removing on stop is what lets the map become empty once nothing is started.
        this.activityStates.remove(activity);
    }

    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityLifecycleTracker.this.dispatchBackground();
        }
    }
}
