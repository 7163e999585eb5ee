package app.heartbeat;

import android.content.Context;

import k4.h_2;

final class HeartBeatComponentFactory implements h_2 {

    private static final HeartBeatComponentFactory instance = new HeartBeatComponentFactory();

    private HeartBeatComponentFactory() {
    }

    public static h_2 getInstance() {
        return instance;
    }

    @Override
    public Object a(k4.e_2 container) {
        return new HeartBeatController(
                container.a(Context.class),
                container.b(HeartBeatConsumer.class)
        );
    }
}
