package app.resources;

import com.belrazo.eztalk.R;

/**
 * The resource id of the app's name.
 */
public final class ResourceIds {
    public static final int appResourceId = R.string.app_name;
}
