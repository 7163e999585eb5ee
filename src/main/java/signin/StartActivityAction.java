package signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.internal.zag;

final class StartActivityAction extends zag {
    private final Intent intent;
    private final Activity activity;
    private final int requestCode;

    @Override
    public final void zaa() {
        Intent intent = this.intent;
        // A null intent makes zaa a no-op. Otherwise the result comes back to the activity
        // under requestCode.
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }

    StartActivityAction(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }
}
