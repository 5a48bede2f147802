/*
 * Exercises several plugin actions through Host.call on a SeldetoActivity started by Robolectric.
 * It checks both the answers the page would get and the side effects left in Robolectric's
 * shadows: started activities and their intents, dialogs, broadcasts, cookies and files. Actions
 * that answer later, the crop and the file watch, are checked by keeping the Call and reading its
 * results after the event that triggers them.
 */
package com.sellaria.hostedipt;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sellaria.hostedipt.Host.Call;
import com.soundcloud.android.crop.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void echoTimeSinceStartupBundleIdImageHashAndBgsRun() throws Exception {
        SeldetoActivity activity = Host.start();
        assertEquals("Expected one non-empty string argument.", Host.call(activity, "echo", "[\"\"]").error());
        // The first call answers a non-negative count, and the next answers "-1", so the value is
        // given only once per start.
        assertTrue(Long.parseLong(Host.call(activity, "timeSinceStartup", "[]").ok()) >= 0);
        assertEquals("-1", Host.call(activity, "timeSinceStartup", "[]").ok());
        assertEquals("com.sellaria.hostedipt", Host.call(activity, "getBundleId", "[]").ok());
        // The answer is Java's String.hashCode of the argument as decimal text. For "abc" that is
        // 97·31² + 98·31 + 99 = 96354.
        assertEquals(String.valueOf("abc".hashCode()), Host.call(activity, "getImageHash", "[\"abc\"]").ok());
        // bgsRun sends no result, so the results list is read directly. ok() or error() would wait
        // the full five seconds and then fail.
        assertTrue(Host.call(activity, "bgsRun", "[]").results.isEmpty());
    }

    @Test
    public void getCookieServesOnlySeldetoPages() throws Exception {
        SeldetoActivity activity = Host.start();
        // The cookie's value itself holds an "=". The expected answer "a=b" shows that the value
        // is everything after the name "token" and its first "=".
        CookieManager.getInstance().setCookie("https://partner.example/shop", "token=a=b");
        assertEquals("a=b", Host.call(activity, "getCookie", "[\"partner.example\",\"token\",\"/shop\"]").ok());
        assertEquals("Cookie not found", Host.call(activity, "getCookie", "[\"partner.example\",\"other\",\"/shop\"]").error());
        // An empty cookie name counts as a missing argument.
        assertEquals("One or more arguments not provided", Host.call(activity, "getCookie", "[\"partner.example\",\"\",\"/shop\"]").error());
        // The three calls above ran while the start page was loaded. After navigating to another
        // host here, and below to a local file page, the same request is refused.
        activity.loadUrl("https://evil.example/page");
        assertEquals("Unauthorized cookie access", Host.call(activity, "getCookie", "[\"partner.example\",\"token\",\"/shop\"]").error());
        activity.loadUrl("file:///android_asset/www/index.html");
        assertEquals("Unauthorized cookie access", Host.call(activity, "getCookie", "[\"partner.example\",\"token\",\"/shop\"]").error());
    }

    @Test
    public void showLoadingThenHideLoading() throws Exception {
        SeldetoActivity activity = Host.start();
        assertEquals("shown", Host.call(activity, "showLoading", "[\"Please wait\",\"Loading\"]").ok());
        // The dialog is taken from the shadow right after showLoading, so that the same instance
        // can be checked after hideLoading.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hidden", Host.call(activity, "hideLoading", "[]").ok());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openExternalNativeAppFallsBackThenErrs() throws Exception {
        SeldetoActivity activity = Host.start();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/")), browser);

        assertEquals("opened external native app", Host.call(activity, "openExternalNativeApp", "[\"https://shop.example/\",\"\"]").ok());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened view intent carries the app's package as EXTRA_APPLICATION_ID.
        assertEquals("com.sellaria.hostedipt", opened.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        Host.call(activity, "openExternalNativeApp", "[\"shopapp://item\",\"https://shop.example/\"]").ok();
        assertEquals("https://shop.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("no fallback link", Host.call(activity, "openExternalNativeApp", "[\"shopapp://item\",\"\"]").error());
        assertEquals("invalid fallback link", Host.call(activity, "openExternalNativeApp", "[\"shopapp://item\",\"other://x\"]").error());
    }

    @Test
    public void cropImageSquareStartsCropAndAnswersItsOutputOrItsCancel() throws Exception {
        SeldetoActivity activity = Host.start();
        Call crop = Host.call(activity, "cropImageSquare", "[\"file:///data/pic.jpg\"]");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The crop is started for result with this request code. receiveResult below answers that
        // same intent, which completes the Call kept above.
        assertEquals(6709, started.requestCode);
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("file:///data/pic.jpg", started.intent.getDataString());
        assertEquals(1, started.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, started.intent.getIntExtra("aspect_y", 0));
        Uri output = started.intent.getParcelableExtra("output");
        // The output goes beside the source, named after it with an 8-digit and a 6-digit stamp:
        // pic.jpg becomes pic_<8 digits>_<6 digits>.jpg.
        assertTrue(output.toString().matches("file:///data/pic_\\d{8}_\\d{6}\\.jpg"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("output", output));
        assertEquals(output.toString(), crop.ok());
        Call canceled = Host.call(activity, "cropImageSquare", "[\"file:///data/pic.jpg\"]");
        // A cancelled crop with no data intent answers the error "Image not cropped".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Image not cropped", canceled.error());
    }

    @Test
    public void userDefaultsGiveTheReferrer() throws Exception {
        SeldetoActivity activity = Host.start();
        assertEquals("", Host.call(activity, "getReferrerString", "[]").ok());
        // The argument is one JSON object with key and value. Saving "referrerString" this way is
        // what getReferrerString reads back.
        assertEquals("success", Host.call(activity, "setUserDefault", "[{\"key\":\"referrerString\",\"value\":\"ad-7\"}]").ok());
        assertEquals("ad-7", Host.call(activity, "getReferrerString", "[]").ok());
    }

    @Test
    public void fileChangesReachTheCallbackUntilUnregistered() throws Exception {
        SeldetoActivity activity = Host.start();
        File cards = new File(activity.getFilesDir(), "db/cards.json");
        cards.getParentFile().mkdirs();
        Files.write(cards.toPath(), "[]".getBytes());
        // Registering with folder "db" and name "cards" makes the write to db/cards.json below
        // produce a result on the still-open Call.
        Call changes = Host.call(activity, "registerForFileChange", "[\"db\",\"cards\"]");
        Files.write(cards.toPath(), "[1]".getBytes());
        changes.ok();
        // keepCallback is set on the result, so the page's callback stays open for later changes.
        assertTrue(changes.results.get(0).getKeepCallback());
        // Unregistering takes only the name. After it, a further write adds no result within the
        // one-second sleep.
        Host.call(activity, "unregisterForFilesChange", "[\"cards\"]");
        int seen = changes.results.size();
        Files.write(cards.toPath(), "[2]".getBytes());
        Thread.sleep(1000);
        assertEquals(seen, changes.results.size());
    }

    @Test
    public void inAppBrowserShowsTheUrl() throws Exception {
        SeldetoActivity activity = Host.start();
        Host.call(activity, "inAppBrowser", "[\"https://example.org/a\"]");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InAppBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        // The browser activity is built with the very intent the plugin started. The WebView it
        // set as content must have loaded the URL from that intent's data.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void homescreenShortcutOpensWithItsLaunchUrl() throws Exception {
        SeldetoActivity activity = Host.start();
        // A launcher start carries no launch URL, so getOpenUrl answers an error.
        assertEquals("no zapp url found on intent", Host.call(activity, "getOpenUrl", "[]").error());
        File icon = new File(activity.getFilesDir(), "icon.png");
        // The icon is an 8×8 PNG passed as a file URL.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
        Host.call(activity, "addToHomescreen", "[\"Shop\",\"file://" + icon + "\",\"https://app.seldeto.com/shop\"]").ok();

        // The shortcut is installed by a broadcast, the first one the application recorded.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Shop", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        int iconSize = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
        // The icon bitmap is scaled to the launcher icon size, so its width is app_icon_size and
        // not 8.
        assertEquals(iconSize, ((Bitmap) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName(activity, SeldetoActivity.class), shortcut.getComponent());
        // Starting a new activity with the shortcut's intent makes getOpenUrl answer the
        // shortcut's URL.
        assertEquals("https://app.seldeto.com/shop", Host.call(Host.start(shortcut), "getOpenUrl", "[]").ok());
    }
}
