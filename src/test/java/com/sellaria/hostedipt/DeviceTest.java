/*
 * Drives the plugin named "SeldetoExtensions" through Host.call on a SeldetoActivity started by
 * Robolectric. It covers the fingerprint checks against a shadowed FingerprintManager, a
 * save-then-read round trip of an encrypted value, the log dump and the values taken from app
 * restrictions. Each test starts its own activity. Call.ok and Call.error wait for the latest
 * result and fail unless its status matches.
 */
package com.sellaria.hostedipt;

import android.content.RestrictionsManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import com.sellaria.hostedipt.Host.Call;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void fingerprintEnrolmentAuthenticationAndRelease() throws Exception {
        SeldetoActivity activity = Host.start();
        // The first answer is expected to be the hardware error, so the shadow starts with no
        // hardware and no fingers. Each setter then moves the check past one more of the two error
        // branches that FingerprintHelper.isSensorAvailable answers with.
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        assertEquals("No fingerprint hardware", Host.call(activity, "isTouchEnrolled", "[]").error());
        sensor.setIsHardwareDetected(true);
        assertEquals("No fingerprint enrolled", Host.call(activity, "isTouchEnrolled", "[]").error());
        sensor.setDefaultFingerprints(1);
        Host.call(activity, "isTouchEnrolled", "[]").ok();

        // The call returns while the authentication is still pending. The Call keeps the success
        // that authenticationSucceeds delivers later, and ok() reads it.
        Call authentication = Host.call(activity, "fingerprintScannerAuthenticate", "[]");
        sensor.authenticationSucceeds();
        authentication.ok();

        // This second authentication is left pending on purpose, so that the release call below
        // has one to cancel through its CancellationSignal.
        Host.call(activity, "fingerprintScannerAuthenticate", "[]");
        Host.call(activity, "releaseFingeprint", "[]").ok();
        // The test expects the shadow to throw once release has run, which shows that no
        // authentication is left to succeed.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void encryptAndSaveThenGetXkcd() throws Exception {
        SeldetoActivity activity = Host.start();
        // Reading before anything is saved answers an error and not an empty value.
        assertEquals("Unable to get xkcd from device", Host.call(activity, "getXkcd", "[]").error());
        Host.call(activity, "encryptAndSave", "[\"xkcd\",\"s3cret\"]").ok();
        assertEquals("s3cret", Host.call(activity, "getXkcd", "[]").ok());
        // Saving again under the same key "xkcd" replaces the first value, so the next read gives
        // "n3w".
        Host.call(activity, "encryptAndSave", "[\"xkcd\",\"n3w\"]").ok();
        assertEquals("n3w", Host.call(activity, "getXkcd", "[]").ok());
    }

    @Test
    public void getLogsGivesTheAppsLogLines() throws Exception {
        SeldetoActivity activity = Host.start();
        // The answer is JSON text in which the slash of each log line is escaped as \/, so the
        // test looks for the line the activity logs on resume in that form.
        assertTrue(Host.call(activity, "getLogs", "[]").ok().contains("D\\/SeldetoActivity: onResume called"));
    }

    @Test
    public void managedRestrictionsGiveOrgTokenAndAppData() throws Exception {
        SeldetoActivity activity = Host.start();
        RestrictionsManager restrictionsManager = activity.getSystemService(RestrictionsManager.class);
        // An empty restrictions bundle still answers ok, with an empty org token.
        shadowOf(restrictionsManager).setApplicationRestrictions(new Bundle());
        assertEquals("", Host.call(activity, "getOrgToken", "[]").ok());
        Bundle restrictions = new Bundle();
        restrictions.putString("seldetoOrgToken", "org-1");
        restrictions.putBoolean("kiosk", true);
        shadowOf(restrictionsManager).setApplicationRestrictions(restrictions);
        assertEquals("org-1", Host.call(activity, "getOrgToken", "[]").ok());
        // The managed data comes back as one JSON object with each restriction under its own key,
        // and each keeps its type: "kiosk" stays a boolean.
        JSONObject data = new JSONObject(Host.call(activity, "getManagedAppData", "[]").ok());
        assertEquals("org-1", data.getString("seldetoOrgToken"));
        assertTrue(data.getBoolean("kiosk"));
    }
}
