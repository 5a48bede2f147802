// Stand-in for Fabric's SDK entry point, which no registry serves: with() takes the kits that
// SeldetoActivity starts and does nothing with them; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
