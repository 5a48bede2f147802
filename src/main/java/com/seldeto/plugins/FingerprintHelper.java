package com.seldeto.plugins;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import org.apache.cordova.CallbackContext;

/**
 * Answers the plugin's fingerprint calls through the platform's FingerprintManager; holds the
 * cancellation signal of the authentication that is running, if any.
 */
public class FingerprintHelper {
    private final FingerprintManager fingerprintManager;
    /**
     * Non-null only from authenticate until release; release cancels just the signal held here.
     */
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Activity activity) {
        this.fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public void isSensorAvailable(CallbackContext callbackContext) {
        // Hardware is checked before enrolment, so a device without a sensor always gets the
        // hardware message.
        if (!fingerprintManager.isHardwareDetected()) {
            callbackContext.error("No fingerprint hardware");
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            callbackContext.error("No fingerprint enrolled");
        } else {
            callbackContext.success();
        }
    }

    /**
     * Answers ok when a finger is recognised, or the platform's message on an authentication error,
     * a cancel by release included; an unrecognised finger leaves the sensor listening.
     */
    public void authenticate(final CallbackContext callbackContext) {
        cancellationSignal = new CancellationSignal();
        // With no crypto object, success proves only a recognised finger and unlocks no key. With
        // a null handler the callbacks arrive on the main thread.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callbackContext.success();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callbackContext.error(errString.toString());
            }
        }, null);
    }

    /** Cancels the running authentication, if any; answers ok when given a callback. */
    public void release(CallbackContext callbackContext) {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        // A null callback lets the release run without answering any call.
        if (callbackContext != null) {
            callbackContext.success();
        }
    }
}
