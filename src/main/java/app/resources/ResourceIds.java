package app.resources;

/**
 * Literal copy of a build-generated resource id; it goes stale if resource ids are regenerated.
 */
public final class ResourceIds {
    // Raw Android resource id.
    public static final int appResourceId = 2131623967;
}
