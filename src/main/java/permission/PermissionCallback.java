package permission;

import java.util.ArrayList;

/**
 * Result of a {@link PermissionRequester#check()}: exactly one of the two methods is called, on the
 * main thread.
 */
public interface PermissionCallback {
    /** Every requested permission is granted. */
    void onGranted();

    /** At least one requested permission was refused; the list holds the refused ones. */
    void onDenied(ArrayList<String> deniedPermissions);
}
