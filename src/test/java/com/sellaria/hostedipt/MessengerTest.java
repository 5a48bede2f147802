/*
 * Checks how SeldetoActivity reacts to the plugin's window actions and to messenger events. Those
 * events travel as local broadcasts with action "messenger-action" and the extras sender, event
 * and data. Host.call returns only after the main looper has idled, so window changes made on the
 * main thread can be asserted straight after each call.
 */
package com.sellaria.hostedipt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.webkit.RoboCookieManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    @Test
    public void receiverSetsKeyboardStatusBarAndMinimizes() throws Exception {
        SeldetoActivity activity = Host.start();
        Host.call(activity, "setIsZappActive", "[\"true\"]");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust(activity));
        Host.call(activity, "setIsZappActive", "[\"false\"]");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, adjust(activity));
        Host.call(activity, "setStatusBarColor", "[\"#112233\"]");
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
        // minimizeApp must start a home intent. assertEquals on the whole flags value means that
        // any flag besides FLAG_ACTIVITY_NEW_TASK fails the test.
        Host.call(activity, "minimizeApp", "[]");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void destroyedActivityNoLongerReceives() throws Exception {
        // The first activity is set up and destroyed before a second one starts. The call goes to
        // the second one, and the destroyed activity's window keeping its old mode shows that it
        // no longer acts on the change.
        SeldetoActivity destroyed = Robolectric.buildActivity(SeldetoActivity.class).setup().destroy().get();
        Host.call(Host.start(), "setIsZappActive", "[\"true\"]");
        assertNotEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust(destroyed));
    }

    private static int adjust(SeldetoActivity activity) {
        // Masks out every soft-input bit except the adjust mode, so the state bits set elsewhere
        // don't break the comparison with RESIZE or PAN.
        return activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    }

    @Test
    public void pageEventsReachTheReceiverAndFlushCacheFlushesCookies() throws Exception {
        final List<String> flushes = new ArrayList<>();
        // ShadowCookieManager hands out the instance held in its static field "cookieManager".
        // Replacing it before the activity starts means every CookieManager.getInstance in this
        // test returns this subclass, which records each flush.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                flushes.add("flush");
            }
        });
        SeldetoActivity activity = Host.start();
        final List<String> events = new ArrayList<>();
        // This receiver sits on the same LocalBroadcastManager as the app, so it sees every
        // messenger event as "sender event data". A missing data extra shows as "null".
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("sender") + " " + intent.getStringExtra("event") + " " + intent.getStringExtra("data"));
            }
        }, new IntentFilter("messenger-action"));

        // The status bar colour being set right after the emit shows that the event reached the
        // activity as well as this receiver.
        Host.call(activity, "messengerEmit", "[\"capp\",\"setStatusBarColor\",\"#445566\"]").ok();
        assertEquals(Color.parseColor("#445566"), activity.getWindow().getStatusBarColor());
        Host.call(activity, "zappShow", "[]").ok();
        Host.call(activity, "zappHide", "[]").ok();
        Host.call(activity, "zappLoad", "[\"https://zapp.example/\"]").ok();
        // zappShow adds no line. zappHide and zappLoad arrive as events from sender "native", the
        // hide without data and the load with its URL, in call order.
        assertEquals(List.of("capp setStatusBarColor #445566", "native zapp/hide null", "native zapp/load https://zapp.example/"), events);

        // The same flushCache event flushes cookies only when its sender is "capp". From "zapp" it
        // leaves the list empty.
        Host.call(activity, "messengerEmit", "[\"zapp\",\"flushCache\",\"\"]").ok();
        assertTrue(flushes.isEmpty());
        Host.call(activity, "messengerEmit", "[\"capp\",\"flushCache\",\"\"]").ok();
        assertEquals(List.of("flush"), flushes);
    }
}
