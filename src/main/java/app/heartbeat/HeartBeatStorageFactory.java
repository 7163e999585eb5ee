package app.heartbeat;

import android.content.Context;

final class HeartBeatStorageFactory implements s4.b_2 {
    private final Context context;
    private HeartBeatStorageFactory(Context context) {
        this.context = context;
    }
    public static s4.b_2 create(Context c) {
        return new HeartBeatStorageFactory(c);
    }
    @Override
    public Object get() {
        return HeartBeatStorage.a(this.context);
    }
}
