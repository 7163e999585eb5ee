package app.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import k4.q_2;
import k4.w_2;

public class HeartBeatController implements HeartBeatInfo {

    private static final ThreadFactory threadFactory = HeartBeatThreadFactory.getInstance();

    private s4.b_2<HeartBeatStorage> storageProvider;
    private final Executor executor;
    private final Set<HeartBeatConsumer> heartBeatInfos;

    HeartBeatController(Context context, Set<HeartBeatConsumer> set) {
        this(
                new w_2(HeartBeatStorageFactory.create(context)),
                set,
                new ThreadPoolExecutor(
                        0,
                        1,
                        30L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        threadFactory
                ));
    }

    public static k4.d_2<HeartBeatInfo> component() {
        return k4.d_2.a(HeartBeatInfo.class)
                .b(q_2.i(Context.class))
                .b(q_2.j(HeartBeatConsumer.class))
                .f(HeartBeatComponentFactory.getInstance())
                .d();
    }

    @Override
    public HeartBeatResult getHeartBeatResult(String heartBeatInfoString) {
        long currentTime = System.currentTimeMillis();
        boolean sdkHeartBeat = this.storageProvider.get().d(heartBeatInfoString, currentTime);
        boolean globalHeartBeat = this.storageProvider.get().c(currentTime);

        if (sdkHeartBeat && globalHeartBeat)
            return HeartBeatInfo.HeartBeatResult.COMBINED;
        if (globalHeartBeat)
            return HeartBeatInfo.HeartBeatResult.GLOBAL;
        if (sdkHeartBeat)
            return HeartBeatInfo.HeartBeatResult.SDK;

        return HeartBeatInfo.HeartBeatResult.NONE;
    }

    HeartBeatController(s4.b_2<HeartBeatStorage> storageProvider, Set<HeartBeatConsumer> heartBeatInfos, Executor executor) {
        this.storageProvider = storageProvider;
        this.heartBeatInfos = heartBeatInfos;
        this.executor = executor;
    }
}
