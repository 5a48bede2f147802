// Stand-in for Fabric's Crashlytics crash-reporting kit, which no registry serves: it only lets
// SeldetoActivity hand a kit to Fabric.with; it records and sends nothing.
package com.crashlytics.android;

public class Crashlytics {
}
