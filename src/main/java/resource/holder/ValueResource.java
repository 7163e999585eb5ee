/*
 * Wraps one non-null value as a Glide Resource. It returns the same object from every get, reports
 * a size of 1, and leaves the value untouched on recycle.
 */
package resource.holder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ValueResource<T> implements Resource<T> {
    protected final T value;

    public ValueResource(T res) {
        value = Preconditions.checkNotNull(res);
    }
    @Override
    public final T get() {
        return value;
    }

    @Override
    public Class<T> getResourceClass() {
        // Returns the runtime class of the value, which may be a subclass of T, so the cast is
        // unchecked.
        return (Class<T>) value.getClass();
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {

    }
}
