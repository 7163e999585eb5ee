package signin;

import android.app.Activity;
import android.content.Intent;

final class StartActivityAction extends ActivityRedirect {
    private final Intent intent;
    private final Activity activity;
    private final int requestCode;

    @Override
    public final void execute() {
        Intent intent = this.intent;
        // A null intent makes execute a no-op. Otherwise the result comes back to the activity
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
