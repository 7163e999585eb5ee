/*
 * Wraps the AndroidX biometric API for one activity: isBiometricAvailable reports whether the
 * device can run a weak biometric check and the fingerprint permission is granted, and
 * authenticate then shows a titled prompt with a cancel button. Results reach the caller only
 * through the supplied callback.
 */
package app.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.eztalk.R;

import java.util.concurrent.Executor;

import androidx.arch.core.executor.ArchTaskExecutor;

/**
 * Biometric helper class
 */

public class BiometricHelper {

    private Activity activity;

    public BiometricHelper(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("RestrictedApi")
    public void authenticate(BiometricPrompt.AuthenticationCallback callback) {
        // The main-thread executor makes the callback run on the UI thread, so the caller can
        // touch views directly.
        Executor executor = ArchTaskExecutor.getMainThreadExecutor();

        // The cast requires the helper to be built with a FragmentActivity; any other Activity
        // throws ClassCastException here.
        BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, executor, callback);

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(activity.getResources().getString(R.string.setting_biometirc))
                .setNegativeButtonText(activity.getResources().getString(R.string.common_cancel))
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    public boolean isBiometricAvailable() {
        boolean result = false;

        // Any exception during the check leaves the result false, so callers treat errors as
        // unsupported.
        try {
            BiometricManager biometricManager = BiometricManager.from(activity);

            boolean hasPermission = ContextCompat.checkSelfPermission(activity, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED;
            boolean hasBiometric = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
            result = hasPermission && hasBiometric;

        } catch (Exception e) {
            Logger.debug("checkBiometricSupport error : " + e.toString());
        }
        Logger.debug("checkBiometricSupport result : " + result);

        return result;

    }
}
