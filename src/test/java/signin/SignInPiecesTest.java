package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.IAccountAccessor;

/** The Play-services sign-in copies: parcels, adapters, helpers and the dialog redirect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInPiecesTest {

    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void signInDataSurvivesAParcel() {
        Account account = new Account("alice@belrazo.example", "com.google");
        AccountSignInData copy = AccountSignInData.CREATOR.createFromParcel(written(new AccountSignInData(account, 3, null)));
        assertEquals(account, copy.getAccount());
        assertEquals(3, copy.getMode());
        assertNull(copy.getSignInAccount());
    }

    @Test
    public void accessResultSurvivesAParcel() {
        IAccountAccessor accessor = new IAccountAccessor.Stub() {
            @Override
            public Account zzb() {
                return null;
            }
        };
        AccountAccessResult result = new AccountAccessResult(2, accessor.asBinder(), new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), true, false);
        AccountAccessResult copy = AccountAccessResult.CREATOR.createFromParcel(written(result));
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, copy.getConnectionResult().getErrorCode());
        assertTrue(copy.isAccessGranted());
        assertFalse(copy.isFromCache());
        assertSame(accessor, copy.getResolvedAccount());
        assertEquals(result, copy);
    }

    @Test
    public void connectionCallbacksAreForwarded() {
        List<Object> calls = new ArrayList<>();
        Bundle hint = new Bundle();
        ConnectionCallbacksAdapter adapter = new ConnectionCallbacksAdapter(new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                calls.add(connectionHint);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                calls.add(cause);
            }
        });
        adapter.onConnected(hint);
        adapter.onConnectionSuspended(2);
        assertEquals(List.of(hint, 2), calls);
    }

    @Test
    public void connectionFailureIsForwarded() {
        List<ConnectionResult> calls = new ArrayList<>();
        ConnectionResult failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        new ConnectionFailedAdapter((OnConnectionFailedListener) calls::add).onConnectionFailed(failure);
        assertEquals(List.of(failure), calls);
    }

    @Test
    public void objectHelperComparesHashesAndDescribes() {
        assertTrue(ObjectHelper.equal(null, null));
        assertFalse(ObjectHelper.equal(null, "a"));
        assertTrue(ObjectHelper.equal("a", "a"));
        assertEquals(ObjectHelper.hash("a", 1), ObjectHelper.hash("a", 1));
        assertEquals("Object{a=1, b=null}", ObjectHelper.toStringHelper(new Object()).add("a", 1).add("b", null).toString());
    }

    @Test
    public void resourceStringLoaderFindsStringsByName() {
        ResourceStringLoader loader = new ResourceStringLoader(RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue),
                loader.getString("common_google_play_services_unknown_issue"));
        assertNull(loader.getString("no_such_string_here"));
    }

    @Test
    public void startActivityActionStartsForResultOnClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent("signin.TEST");
        new StartActivityAction(intent, activity, 7).onClick(new AlertDialog.Builder(activity).create(), 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("signin.TEST", started.intent.getAction());
        assertEquals(7, started.requestCode);
    }
}
