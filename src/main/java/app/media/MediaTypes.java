/*
 * Shared constant for JSON bodies, parsed once when the class loads.
 */
package app.media;

import okhttp3.MediaType;

/** Media types of the request bodies the app sends. */
public class MediaTypes {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
