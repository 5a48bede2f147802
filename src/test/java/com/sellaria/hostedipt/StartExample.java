package com.sellaria.hostedipt;

import org.apache.cordova.PluginResult;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the host (left out of the plain test run): starts SeldetoActivity
 * as the launcher does, prints the URL its web view loaded, then makes the page's calls given in
 * the system property "calls" (an action and its JSON array of arguments each, e.g.
 * {@code echo ["hi"] getBundleId []}) and prints each one's result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SeldetoActivity activity = Host.start();
        System.out.println("loaded " + Host.webView(activity).getUrl());
        // With no property there are no calls, and only the loaded URL is printed.
        JSONTokener calls = new JSONTokener(System.getProperty("calls", ""));
        // nextClean gives 0 at the end of the text; back() returns the character it took, as that
        // starts the action.
        while (calls.nextClean() != 0) {
            calls.back();
            // nextTo trims, so spaces between calls don't end up in the action.
            String action = calls.nextTo('[');
            // The array is printed again from its parsed value, in compact JSON.
            String args = calls.nextValue().toString();
            // Only two seconds are waited; a call answering later prints "no result".
            PluginResult result = Host.call(activity, action, args).await(2000);
            System.out.println(action + " " + args + " -> " + (result == null ? "no result"
                    : PluginResult.Status.values()[result.getStatus()] + " " + Host.text(result)));
        }
    }
}
