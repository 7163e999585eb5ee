/*
 * Singleton factory that the component runtime calls to build a HeartBeatController from the
 * container's Context and its set of HeartBeatConsumer instances, matching the dependencies
 * declared in HeartBeatController.component().
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

final class HeartBeatComponentFactory implements ComponentFactory {

    private static final HeartBeatComponentFactory instance = new HeartBeatComponentFactory();

    private HeartBeatComponentFactory() {
    }

    public static ComponentFactory getInstance() {
        return instance;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new HeartBeatController(
                container.get(Context.class),
                container.setOf(HeartBeatConsumer.class)
        );
    }
}
