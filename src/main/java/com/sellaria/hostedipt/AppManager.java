/*
 * Lazily creates one shared AppManager; synchronized getInstance stops concurrent first calls from
 * creating two.
 */
package com.sellaria.hostedipt;

public class AppManager {

    private AppManager() {
    }

    private static AppManager _instance;

    public static synchronized AppManager getInstance() {
        if (_instance == null) {
            _instance = new AppManager();
        }
        return _instance;
    }

}
