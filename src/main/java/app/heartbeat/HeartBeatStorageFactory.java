/*
 * Provider that looks up HeartBeatInfoStorage for the captured Context only when get() is called;
 * HeartBeatController wraps it in a Lazy so the lookup runs once.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;
import com.google.firebase.inject.Provider;

final class HeartBeatStorageFactory implements Provider {
    private final Context context;
    private HeartBeatStorageFactory(Context context) {
        this.context = context;
    }
    public static Provider create(Context c) {
        return new HeartBeatStorageFactory(c);
    }
    @Override
    public Object get() {
        return HeartBeatInfoStorage.getInstance(this.context);
    }
}
