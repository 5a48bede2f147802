package com.sellaria.hostedipt;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
        Intent store = new Intent(Intent.ACTION_MAIN).setPackage("x%%host=shop%%version=10.1.1");
        assertEquals("https://shop.store.example:8080/?phonegap=true&scheme=cprzbezeqhostedipt&cordova=10.1.1",
                Host.webView(Host.start(store)).getUrl());
        Intent bad = new Intent(Intent.ACTION_MAIN).setPackage("x%%host=sh/op%%version=10.1.1");
        assertEquals("https://app.seldeto.com/", Host.webView(Host.start(bad)).getUrl());
    }
}
