/*
 * Looks up string resources by name at runtime. The search is done in the package that owns a Play
 * services library string, not in the caller's own package.
 */
package signin;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.internal.Preconditions;

public class ResourceStringLoader {
	private final String packageName;
	private final Resources resources;

	public ResourceStringLoader(Context context) {
		Preconditions.checkNotNull(context);
		this.resources = context.getResources();
		// The package name comes from a known library resource, so getString resolves names in
		// that package.
		this.packageName = this.resources.getResourcePackageName(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue);
	}

	public String getString(String name) {
		int identifier = this.resources.getIdentifier(name, "string", this.packageName);
		// getIdentifier returns 0 when no string of that name exists, and then null is returned
		// instead of an exception.
		return identifier == 0 ? null : this.resources.getString(identifier);
	}
}
