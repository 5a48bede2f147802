/*
 * Checks what SeldetoActivity does when it starts. That covers the URL its web view loads, the
 * static visibility flag, the secure-window flag taken from saved preferences, the one-time move
 * of old web data and a keystore round trip. It also checks two helpers: the AppManager instance
 * and the messenger intent builder. Preferences saved through a call on one activity take effect
 * only in activities started afterwards.
 */
package com.sellaria.hostedipt;

import android.content.Intent;
import android.view.WindowManager;

import com.seldeto.plugins.SeldetoExtensions;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheStartPageAndAnswersThePage() throws Exception {
        SeldetoActivity activity = Host.start();
        assertEquals("https://app.seldeto.com/", Host.webView(activity).getUrl());
        assertEquals("hi", Host.call(activity, "echo", "[\"hi\"]").ok());
    }

    @Test
    public void storePackageLoadsTheStoreUnlessItsHostIsBad() {
        // The package name holds "%%"-separated host= and version= parts. Host "shop" with version
        // 10.1.1 loads the store URL on that host, with the version as the cordova parameter.
        Intent store = new Intent(Intent.ACTION_MAIN).setPackage("x%%host=shop%%version=10.1.1");
        assertEquals("https://shop.store.example:8080/?phonegap=true&scheme=cprzbezeqhostedipt&cordova=10.1.1",
                Host.webView(Host.start(store)).getUrl());
        // A host containing "/" is refused, and the default start page is loaded instead.
        Intent bad = new Intent(Intent.ACTION_MAIN).setPackage("x%%host=sh/op%%version=10.1.1");
        assertEquals("https://app.seldeto.com/", Host.webView(Host.start(bad)).getUrl());
    }

    @Test
    public void visibleBetweenResumeAndPause() {
        ActivityController<SeldetoActivity> controller = Robolectric.buildActivity(SeldetoActivity.class).setup();
        // isVisible is static, so it follows the last activity to resume or pause: setup resumes
        // and sets it, and pause clears it.
        assertTrue(SeldetoActivity.isVisible);
        controller.pause();
        assertFalse(SeldetoActivity.isVisible);
    }

    @Test
    public void snapshotGuardFollowsThePrefsAtTheNextStart() throws Exception {
        SeldetoActivity activity = Host.start();
        // The first start reads no saved pref, so its window is not secure.
        assertFalse(isSecure(activity));
        Host.call(activity, "setHideSnapshotPref", "[\"true\"]");
        // The pref is read only when an activity starts, so each check uses a fresh Host.start
        // rather than the first activity.
        assertTrue(isSecure(Host.start()));
        Host.call(activity, "setHideSnapshotPref", "[\"false\"]");
        assertFalse(isSecure(Host.start()));
        // A hasPasscode user default turns FLAG_SECURE back on even though hideSnapshot was just
        // set to false.
        Host.call(activity, "setUserDefault", "[{\"key\":\"hasPasscode\",\"value\":\"true\"}]");
        assertTrue(isSecure(Host.start()));
    }

    private static boolean isSecure(SeldetoActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void startMovesCrosswalkDataToTheWebViewOnce() throws Exception {
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        // This Local Storage file under app_xwalkcore/Default is expected at the same relative
        // path under app_webview after start.
        File stored = new File(data, "app_xwalkcore/Default/Local Storage/https_app.seldeto.com_0.localstorage");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "kept".getBytes());
        Host.start();
        File moved = new File(data, "app_webview/Default/Local Storage/https_app.seldeto.com_0.localstorage");
        assertEquals("kept", new String(Files.readAllBytes(moved.toPath())));
        assertFalse(new File(data, "app_xwalkcore").exists());
        // The second start finds no app_xwalkcore, so it moves nothing and the moved file keeps
        // its content.
        Host.start();
        assertEquals("kept", new String(Files.readAllBytes(moved.toPath())));
    }

    @Test
    public void keystoreRoundTripDecryptsWhatItEncrypts() {
        Host.start();
        // Host.start registered the keystore provider before this call, so the key can be made and
        // found by alias. The round trip is judged by the log line giving the decrypted length of
        // 12.
        SeldetoActivity.testEncryptString();
        assertTrue(ShadowLog.getLogsForTag(SeldetoActivity.LOG_TAG).stream()
                .anyMatch(item -> item.msg.equals("decryptedText length is: 12")));
    }

    @Test
    public void appManagerIsOneAndMessengerIntentCarriesItsParams() {
        assertSame(AppManager.getInstance(), AppManager.getInstance());
        // The built intent uses the action "messenger-action", the same one MessengerTest's
        // receiver filters on, and carries the three arguments as the extras sender, event and
        // data.
        Intent intent = SeldetoExtensions.createMessengerIntent("capp", "flushCache", "d");
        assertEquals("messenger-action", intent.getAction());
        assertEquals("capp", intent.getStringExtra("sender"));
        assertEquals("flushCache", intent.getStringExtra("event"));
        assertEquals("d", intent.getStringExtra("data"));
    }
}
