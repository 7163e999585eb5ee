/*
 * A ServiceClient whose service-specific hooks come from an ApiDefinition.ClientDelegate. The base
 * constructor gets null or 0 for all six arguments. getMinApkVersion is the one override that
 * keeps the base class result, and getDelegate exposes the delegate to callers.
 */
package signin;

import android.os.IBinder;
import android.os.IInterface;

import api.ApiDefinition;

/**
 * Descriptor, service creation, start action and setService all go to the delegate, which the
 * constructor takes.
 */
public class ProxyClient<T extends IInterface> extends ServiceClient<T> {
	private ApiDefinition.ClientDelegate<T> delegate;

	@Override
	protected void setService(int code, T service) {
		this.delegate.setService(code, service);
	}

	@Override
	protected String getDescriptor() {
		return this.delegate.getDescriptor();
	}

	@Override
	protected T createService(IBinder binder) {
		return this.delegate.createService(binder);
	}

	@Override
	public int getMinApkVersion() {
		return super.getMinApkVersion();
	}

	public ApiDefinition.ClientDelegate<T> getDelegate() {
		return this.delegate;
	}

	@Override
	protected String getStartServiceAction() {
		return this.delegate.getStartServiceAction();
	}

	protected ProxyClient(ApiDefinition.ClientDelegate<T> delegate) {
		super(null, null, 0, null, null, null);
		this.delegate = delegate;
	}
}
