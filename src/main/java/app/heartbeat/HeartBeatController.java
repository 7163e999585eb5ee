/*
 * Reports, for a given tag, whether a per-SDK heartbeat, the global heartbeat, both or neither are
 * due, by asking HeartBeatInfoStorage about the current time. component() declares the Context and
 * HeartBeatConsumer-set dependencies and hands construction to HeartBeatComponentFactory. That
 * factory calls the Context constructor, which wraps storage in a Lazy and builds a one-thread
 * executor before delegating to the three-argument constructor.
 */
package app.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;
import com.google.firebase.inject.Provider;

public class HeartBeatController implements HeartBeatInfo {

    private static final ThreadFactory threadFactory = HeartBeatThreadFactory.getInstance();

    private Provider<HeartBeatInfoStorage> storageProvider;
    private final Executor executor;
    private final Set<HeartBeatConsumer> heartBeatInfos;

    HeartBeatController(Context context, Set<HeartBeatConsumer> set) {
        // Lazy delays the HeartBeatInfoStorage lookup until first use. The pool has no core
        // threads and at most one worker, which exits after 30 idle seconds, and the unbounded
        // queue holds any further tasks.
        this(
                new Lazy(HeartBeatStorageFactory.create(context)),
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

    public static Component<HeartBeatInfo> component() {
        return Component.builder(HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .factory(HeartBeatComponentFactory.getInstance())
                .build();
    }

    @Override
    public HeartBeatResult getHeartBeatResult(String heartBeatInfoString) {
        // Both storage queries always run and share this one timestamp, so they judge the same
        // instant; for example, SDK due and global not due gives SDK.
        long currentTime = System.currentTimeMillis();
        boolean sdkHeartBeat = this.storageProvider.get().shouldSendSdkHeartBeat(heartBeatInfoString, currentTime);
        boolean globalHeartBeat = this.storageProvider.get().shouldSendGlobalHeartBeat(currentTime);

        if (sdkHeartBeat && globalHeartBeat)
            return HeartBeatInfo.HeartBeatResult.COMBINED;
        if (globalHeartBeat)
            return HeartBeatInfo.HeartBeatResult.GLOBAL;
        if (sdkHeartBeat)
            return HeartBeatInfo.HeartBeatResult.SDK;

        return HeartBeatInfo.HeartBeatResult.NONE;
    }

    HeartBeatController(Provider<HeartBeatInfoStorage> storageProvider, Set<HeartBeatConsumer> heartBeatInfos, Executor executor) {
        this.storageProvider = storageProvider;
        this.heartBeatInfos = heartBeatInfos;
        this.executor = executor;
    }
}
