package com.sellaria.hostedipt;

import android.content.Intent;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: starts SeldetoActivity as the launcher does (with the
 * device's keystore registered, as the platform does) and makes the page's calls through the app's
 * own PluginManager on a thread of their own, as Cordova's bridge does.
 */
class Host {

    static SeldetoActivity start(Intent intent) {
        // Security is JVM-wide, so the provider is added only when none of that name is registered
        // yet.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // setup() takes the activity through create, start and resume, so the start page is
        // loading on return.
        return Robolectric.buildActivity(SeldetoActivity.class, intent).setup().get();
    }

    static SeldetoActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static CordovaWebView webView(SeldetoActivity activity) {
        try {
            // appView is not public on CordovaActivity, so reflection reads it.
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes one call of the page: an action and its arguments as a JSON array. */
    static Call call(SeldetoActivity activity, String action, String args) throws InterruptedException {
        CordovaWebView webView = webView(activity);
        Call call = new Call(webView);
        // execute runs off the main thread, as under Cordova's bridge, so a plugin that posts to
        // the UI thread behaves as on a device.
        Thread bridge = new Thread(() -> {
            try {
                if (!webView.getPluginManager().getPlugin("SeldetoExtensions").execute(action, args, call)) {
                    // A false from execute becomes the INVALID_ACTION result Cordova gives the
                    // page.
                    call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
            } catch (Exception e) {
                // A thrown exception reaches the test as an error result carrying its message.
                call.error(e.getMessage());
            }
        });
        bridge.start();
        // join only waits for execute to return; a result sent later from another thread is still
        // caught by await.
        bridge.join();
        // Runs what the plugin posted to the main thread, such as runOnUiThread work.
        shadowOf(activity.getMainLooper()).idle();
        return call;
    }

    /** A result's message: the string given, or the JSON text of an array or object. */
    static String text(PluginResult result) {
        // getStrMessage is null for array and object results, so their JSON text is used.
        return result.getStrMessage() != null ? result.getStrMessage() : result.getMessage();
    }

    /** The CallbackContext of one call; keeps the results that Cordova would pass on to the page. */
    static class Call extends CallbackContext {
        final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());

        Call(CordovaWebView webView) {
            super("call", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            // After a result without keepCallback the call is finished and Cordova drops later
            // results, so only what would reach the page is kept.
            if (!isFinished()) {
                results.add(result);
            }
            super.sendPluginResult(result);
        }

        /** The latest result, waiting up to the given time for one from another thread; null if none. */
        PluginResult await(long millis) throws InterruptedException {
            // Polls every 20 ms and returns once any result is there; it doesn't wait for more
            // results on a kept callback.
            for (long end = System.currentTimeMillis() + millis; results.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        String ok() throws InterruptedException {
            return expect(PluginResult.Status.OK);
        }

        String error() throws InterruptedException {
            return expect(PluginResult.Status.ERROR);
        }

        private String expect(PluginResult.Status status) throws InterruptedException {
            PluginResult result = await(5000);
            // getStatus gives an int matching the Status ordinal, so the enum is compared by
            // ordinal.
            if (result == null || result.getStatus() != status.ordinal()) {
                throw new AssertionError("not " + status + ": " + (result == null ? "no result" : text(result)));
            }
            return text(result);
        }
    }
}
