/*
 * Shared ThreadFactory for the heartbeat executor; every thread it makes carries the fixed name
 * heartbeat-information-executor, which identifies it in thread dumps.
 */
package app.heartbeat;

import java.util.concurrent.ThreadFactory;

final class HeartBeatThreadFactory implements ThreadFactory {

    private static final HeartBeatThreadFactory instance = new HeartBeatThreadFactory();

    private HeartBeatThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return instance;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }
}
