/*
 * Runs one pending permission request. onCreate looks up the requester by the id in its intent and
 * asks the platform once. onRequestPermissionsResult turns the answer into a list of refused
 * permissions. handleResult either finishes at once or waits for the dialog's button. finishWith
 * then removes the request, closes the screen and calls the requester once, guarded by delivered.
 * onDestroy covers the ways of leaving without an answer.
 */
package permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belrazo.eztalk.R;

import java.util.ArrayList;

/**
 * Transparent helper screen of {@link PermissionRequester}: asks the platform for the permissions,
 * shows the denied message when some are refused and hands the result to the requester's callback.
 */
public class PermissionActivity extends Activity {
    /**
     * Intent extra keys shared with PermissionRequester.check, which fills them.
     */
    static final String EXTRA_REQUEST_ID = "permission.requestId";
    static final String EXTRA_PERMISSIONS = "permission.permissions";
    /**
     * Request code that tells this screen's own platform answer apart from any other result.
     */
    private static final int REQ_PERMISSIONS = 10;

    private int requestId;
    private PermissionRequester requester;
    private String[] permissions;
    /**
     * Set once the answer has been handed on, so neither onDestroy nor a second result can deliver
     * again.
     */
    private boolean delivered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts without an open animation.
        overridePendingTransition(0, 0);
        // Falls back to 0 when the extra is absent. Ids start at 1 in PermissionRequester, so 0
        // never finds a request.
        requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        requester = PermissionRequester.get(requestId);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (requester == null || permissions == null) {
            // the request is gone (process restarted): nobody waits for the answer
            delivered = true;
            finish();
            return;
        }
        // after a re-creation the pending platform request answers this new instance
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQ_PERMISSIONS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // left without an answer (e.g. Back): what is granted now decides
        if (!delivered && isFinishing()) {
            ArrayList<String> denied = PermissionRequester.getDeniedPermissions(this, permissions);
            finishWith(denied.isEmpty() ? null : denied);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        if (requestCode != REQ_PERMISSIONS) return;
        if (perms.length == 0) {
            // the request was interrupted: treated as a cancellation, what is granted now decides
            handleResult(PermissionRequester.getDeniedPermissions(this, permissions));
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < perms.length; i++) {
            // A missing grant result counts as refused. Example: perms of length two with
            // grantResults [GRANTED] puts only the second permission on the list.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(perms[i]);
            }
        }
        handleResult(denied);
    }

    private void handleResult(final ArrayList<String> denied) {
        if (denied.isEmpty()) {
            finishWith(null);
        } else if (requester.deniedMessageRes != 0) {
            new AlertDialog.Builder(this)
                    .setMessage(requester.deniedMessageRes)
                    .setCancelable(false)
                    .setNegativeButton(R.string.permission_dialog_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWith(denied);
                        }
                    })
                    .show();
        } else {
            finishWith(denied);
        }
    }

    private void finishWith(ArrayList<String> denied) {
        if (delivered) return;
        delivered = true;
        // Removed before the callback runs, so a later lookup of this id finds nothing.
        PermissionRequester.remove(requestId);
        // Coming from onDestroy the activity is already finishing, so finish is called only on the
        // other paths.
        if (!isFinishing()) {
            finish();
            overridePendingTransition(0, 0);
        }
        // A null list means everything was granted. Every path reaching here runs on the main
        // thread.
        if (denied == null) {
            requester.deliverGranted();
        } else {
            requester.deliverDenied(denied);
        }
    }
}
