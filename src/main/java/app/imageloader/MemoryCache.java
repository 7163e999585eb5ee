/*
 * Maps urls to bitmaps through soft references in a synchronized map, so the garbage collector may
 * clear any bitmap under memory pressure and get then returns null; entries are never removed.
 */
package app.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
    private Map<String, SoftReference<Bitmap>> cache;

    public MemoryCache() {
        cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    }

    public Bitmap get(String id) {
        if (!cache.containsKey(id)) {
            return null;
        }
        return cache.get(id).get();
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }
}
