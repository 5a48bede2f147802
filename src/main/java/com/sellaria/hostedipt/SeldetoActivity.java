/*
 * Hosts the Cordova web app. On create it records the start time, may block window snapshots,
 * calls MigrateFromXwalk.handleMigration, and loads either a store URL built from the launching
 * intent or the configured start page. A local receiver for "messenger-action" is registered in
 * onCreate and removed in onDestroy. It turns events into window changes: keyboard resize mode,
 * status bar color, or sending the app to the home screen. The static helpers encrypt and decrypt
 * with an AES/GCM key from the Android keystore, under the alias that SeldetoApplication.getXkcd
 * also reads.
 */
package com.sellaria.hostedipt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class SeldetoActivity extends CordovaActivity {
    public static final String LOG_TAG = SeldetoActivity.class.getSimpleName();
    public static final String SELDETO_PREFERENCES = "seldeto_pref";
    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL_IN_MINUTES = 15L;
    /**
     * Set at the start of onCreate, before any Cordova setup; null until an activity is first
     * created.
     */
    public static Date appStartTime = null;
    /**
     * True between onResume and onPause; static, so it is shared by every instance of the
     * activity.
     */
    public static Boolean isVisible = false;

    private static final SecureRandom secureRandom = new SecureRandom();

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause called");
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume called");
        isVisible = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appStartTime = Calendar.getInstance().getTime();
        super.onCreate(savedInstanceState);

        // initialize crashlytics
        Fabric.with(this, new Crashlytics());

        // keep the window out of snapshots when requested or when a passcode is set
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean hideSnapshot = prefs.getBoolean("hideSnapshotPref", false);
        // The passcode flag is stored as a string; Boolean.parseBoolean gives true only for "true"
        // in any letter case, so a missing key or other text leaves snapshots allowed unless
        // hideSnapshotPref is set.
        String hasPasscode = prefs.getString("hasPasscode", "false");
        Boolean hasPasscodeBool = Boolean.parseBoolean(hasPasscode);
        if (hideSnapshot || hasPasscodeBool) {
            // FLAG_SECURE also blocks screenshots and screen recording of this window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Called before super.init and loadUrl, so the web view is set up only after this call
        // returns.
        MigrateFromXwalk.handleMigration(getApplicationContext());
        super.init();

        // use the store URL when the launching intent's package carries "%%" params, otherwise the configured start URL
        super.loadUrl(getIntent().getPackage() != null && getIntent().getPackage().contains("%%") ?
                buildLocalStoreUrl() :
                Config.getStartUrl());

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("messenger-action"));
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so no messenger broadcast reaches the receiver of a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Generates an AES key for GCM with no padding under the "xkcd" alias, then runs a fixed text
     * through encryptString.
     */
    public static void testEncryptString() {
        final String KEY_ALIAS = "xkcd";


        // KeyGenParameterSpec and the AndroidKeyStore AES generator need API 23; on older devices
        // the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                KeyGenerator keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                keyGenerator.init(
                        new KeyGenParameterSpec.Builder(KEY_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build());

                keyGenerator.generateKey();

                String cipherText = encryptString(KEY_ALIAS, "HELLO MOFO!!");
                Log.d(LOG_TAG, "LIVE DEMO!!: " + cipherText);
            }
            catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Loads the keystore key by alias and encrypts with AES/GCM. It passes the ciphertext and the
     * cipher's IV to decryptString as a round-trip check; exceptions are logged, not thrown.
     */
    public static String encryptString(String keyAlias, String initialText) {
        // encrypt the text with the keystore key and check that it decrypts back
        Log.d(LOG_TAG, "starting encryption");
        byte[] originalPlaintext;
        byte[] ciphertext;
        Cipher input;

        String cipherText = "";

        try {
            // Uses the platform default charset, while the decrypt in SeldetoApplication reads
            // UTF-8.
            originalPlaintext = initialText.getBytes();

            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before keys can
            // be read from it.
            mKeyStore.load(null);

            SecretKey key = (SecretKey) mKeyStore.getKey(keyAlias, null);

            input = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the keystore cipher creates a random one; it must be read back
            // with getIV, since decryption cannot work without it.
            input.init(Cipher.ENCRYPT_MODE, key);

            ciphertext = input.doFinal(originalPlaintext);

            decryptString(keyAlias, ciphertext, input.getIV());

        }
        catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return cipherText;
    }

    /**
     * Rebuilds the GCM parameters from the given IV, decrypts with the keystore key of that alias
     * and logs the plaintext length; a wrong key, wrong IV or altered ciphertext fails the tag
     * check and is only logged.
     */
    public static String decryptString(String keyAlias, byte[] cipherText, byte[] iv) {
        Cipher output;
        byte[] decodedCipherText;
        String decryptedText = "";

        Log.d(LOG_TAG, "trying to decrypt: " + cipherText + " iv length: " + iv.length + " iv: " + iv);
        try {
            output = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the authentication tag length in bits and must equal the one used when
            // encrypting.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);


            KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            SecretKey key = (SecretKey) mKeyStore.getKey(keyAlias, null);
            output.init(Cipher.DECRYPT_MODE, key, spec);
            decodedCipherText = output.doFinal(cipherText);
            Log.d(LOG_TAG, "decryptedText length is: " + decodedCipherText.length);

        } catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }


        return decryptedText;
    }

    private String buildLocalStoreUrl() {
        String[] params = getIntent().getPackage().split("%%");
        String host = "";
        String cordovaVersion = "";
        for (String param : params) {
            if (param.contains("host")) {
                host = param.substring(param.indexOf("=") + 1);
            }
            if (param.contains("version")) {
                cordovaVersion = param.substring(param.indexOf("=") + 1);
            }
        }
        // The host is placed before ".store.example", so one such as "a.com/x" fails on '/' and
        // the start page is used instead of a changed URL.
        if (!isHostLabel(host)) {
            Log.e(LOG_TAG, "ignoring store host that is not a valid host name");
            return Config.getStartUrl();
        }
        return "https://" + host + ".store.example:8080/?phonegap=true&scheme=cprzbezeqhostedipt&cordova=" + cordovaVersion;
    }

    /**
     * Accepts only ASCII letters, digits, '-' and '.'; the first other character returns false.
     */
    private static boolean isHostLabel(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * true selects resize so the content shrinks above the keyboard; false pans the window so the
     * focused field stays visible.
     */
    private void setKeyboardState(boolean isZappActive) {
        int keyboardLayout = isZappActive ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        getWindow().setSoftInputMode(keyboardLayout);
    }

    private void setStatusBarColor(String color) {
        // Window.setStatusBarColor exists from API 21, so earlier versions ignore the request;
        // Color.parseColor throws IllegalArgumentException for text it cannot parse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }

    /**
     * Starts the home screen in a new task, which moves this app to the background without
     * finishing the activity.
     */
    private void minimizeApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            MessengerParams messengerParams = new MessengerParams(
                    intent.getStringExtra("sender"),
                    intent.getStringExtra("event"),
                    intent.getStringExtra("data")
            );
            // Events other than the three below are ignored; for setKeyboardState only the exact
            // data "true" turns on resize mode.
            switch (messengerParams.event) {
                case "setKeyboardState":
                    setKeyboardState(messengerParams.data.equals("true"));
                    break;

                case "setStatusBarColor":
                    setStatusBarColor(messengerParams.data);
                    break;

                case "minimizeApp":
                    minimizeApp();
                    break;
            }
        }
    };
}
