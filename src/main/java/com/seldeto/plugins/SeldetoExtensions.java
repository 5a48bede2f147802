/*
 * Exposes native Android actions to the web layer of a Cordova app. execute maps each action name
 * sent from JavaScript to a private handler, and most handlers answer through the CallbackContext
 * they are given. Handlers use shared preferences, the Android keystore, managed app restrictions,
 * the WebView cookie manager, file observers, progress dialogs and activity launches, and several
 * pass events to native code as local broadcasts built by createMessengerIntent. State kept
 * between calls is the current progress dialog, the crop callback waiting for onActivityResult,
 * one FileObserver per component name, and a lazily created fingerprint helper.
 */
package com.seldeto.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sellaria.hostedipt.SeldetoActivity;
import com.sellaria.hostedipt.SeldetoApplication;
import com.sellaria.hostedipt.InAppBrowserActivity;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldetoExtensions extends CordovaPlugin {
    /**
     * Default shared-preference key under which the setHideSnapshotPref action stores a boolean.
     */
    public static final String HIDE_SNAPSHOT_PREF = "hideSnapshotPref";
    /**
     * Default shared-preference key that getReferrerString reads; nothing in this class writes it.
     */
    public static final String REFERRER_PREF_KEY = "referrerString";
    public static final String LOG_TAG = SeldetoExtensions.class.getSimpleName();
    /**
     * Intent extra holding a launch URL: addToHomescreen writes it into shortcut intents and
     * getOpenUrl reads it back from the activity's intent.
     */
    public static final String EXTRA_ZAPP_URL = "com.ex.local.store.URL";
    /**
     * The single progress dialog shown by showLoading; it is read and replaced only inside
     * UI-thread runnables.
     */
    private ProgressDialog activeDialog;
    /**
     * Set by cropImageSquare and answered in onActivityResult; a second crop request made before
     * the first returns replaces it, so only the newer caller gets a result.
     */
    private CallbackContext cropImageContext;
    /**
     * One observer per component name, so registering a name again can stop the watcher it
     * replaces; holding the observers here also keeps them referenced while they watch.
     */
    private Map<String, FileObserver> fileObservers = null;
    /**
     * Created on first use by isTouchEnrolled or fingerprintScannerAuthenticate;
     * releaseFingerprint does nothing while it is still null.
     */
    private FingerprintHelper mFingerprintHelper;
    private static final String lineEndPlaceholder = "!!!A@@@";

    /**
     * Action of every intent built by createMessengerIntent, used for all local broadcasts this
     * class sends.
     */
    public static final String MESSENGER_ACTION = "messenger-action";
    /**
     * Sender value for broadcasts the plugin sends on its own behalf, as opposed to messengerEmit,
     * which passes on the caller's sender.
     */
    public static final String SENDER = "native";

    public SeldetoExtensions() {
        this.fileObservers = new HashMap<>();
    }

    /**
     * Returns true for every known action, even when the handler later reports an error through
     * the callback, and false for unknown names, which Cordova reports as an invalid action. A
     * missing argument index makes args.getString throw JSONException, which leaves this method
     * before any handler runs.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "echo": {
                String message = args.getString(0);
                this.echo(message, callbackContext);
                return true;
            }

            case "timeSinceStartup": {
                this.timeSinceStartup(callbackContext);
                return true;
            }

            case "getCookie": {
                String partnerUrl = args.getString(0);
                String key = args.getString(1);
                String path = args.getString(2);

                this.getCookie(partnerUrl, key, path, callbackContext);
                return true;
            }

            case "showLoading": {
                String message = args.getString(0);
                String title = args.getString(1);
                this.showLoading(message, title, callbackContext);
                return true;
            }

            case "openExternalNativeApp": {
                String openUrl = args.getString(0);
                String fallbackUrl = args.getString(1);
                this.openExternalNativeApp(openUrl, fallbackUrl, callbackContext);
                return true;
            }

            case "hideLoading": {
                this.hideLoading(callbackContext);
                return true;
            }
            
            case "zappShow": {
                this.zappShow(callbackContext);
                return true;
            }
            
            case "zappHide": {
                this.zappHide(callbackContext);
                return true;
            }

            case "zappLoad": {
                String zappUrl = args.getString(0);
                this.zappLoadUrl(zappUrl, callbackContext);
                return true;
            }

            case "messengerEmit": {
                String sender = args.getString(0);
                String event = args.getString(1);
                String data = args.getString(2);
                this.messengerEmit(sender, event, data, callbackContext);
                return true;
            }

            case "getBundleId": {
                this.getPackageName(callbackContext);
                return true;
            }

            case "cropImageSquare": {
                String imagePath = args.getString(0);
                this.cropImageSquare(imagePath, callbackContext);
                return true;
            }

            // Acknowledged as a known action, but no work is done and no result is sent to the
            // callback.
            case "bgsRun": {
                return true;
            }

            case "getLogs": {
                this.getLogs(callbackContext);
                return true;
            }

            case "getOpenUrl": {
                this.getOpenUrl(callbackContext);
                return true;
            }

            // Boolean.valueOf yields true only for "true" in any letter case; every other string,
            // including "null", stores false. No callback result is sent.
            case "setHideSnapshotPref": {
                SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(this.webView.getContext());
                SharedPreferences.Editor prefsPrivateEditor = storage.edit();
                prefsPrivateEditor.putBoolean(HIDE_SNAPSHOT_PREF, Boolean.valueOf(args.getString(0)));
                prefsPrivateEditor.apply();
                return true;
            }

            case "addToHomescreen": {
                String zappName = args.getString(0);
                String zappIconUrl = args.getString(1);
                String zappLaunchUrl = args.getString(2);
                this.addToHomescreen(zappName, zappIconUrl, zappLaunchUrl, callbackContext);
                return true;
            }

            case "setIsZappActive": {
                String isZappActive = args.getString(0);
                this.setIsZappActive(isZappActive);
                return true;
            }

            case "setStatusBarColor": {
                String bgColor = args.getString(0);
                this.setStatusBarColor(bgColor);
                return true;
            }

            case "inAppBrowser": {
                String url = args.getString(0);
                this.inAppBrowser(url);
                return true;
            }

            case "minimizeApp": {
                this.minimizeApp();
                return true;
            }
            // Returns String.hashCode, so equal strings always give the same int; for example "a"
            // gives 97.
            case "getImageHash": {
                String imgRep = args.getString(0);
                int imageHash = this.generateHash(imgRep);
                callbackContext.success(imageHash);
                return true;
            }
            case "isTouchEnrolled": {
                this.isTouchEnrolled(callbackContext);
                return true;
            }
            case "fingerprintScannerAuthenticate": {
                this.fingerprintScannerAuthenticate(callbackContext);
                return true;
            }
            case "releaseFingeprint": {
                this.releaseFingerprint(callbackContext);
                return true;
            }

            case "getOrgToken": {
                this.getOrgToken(callbackContext);
                return true;
            }

            case "getXkcd": {
                this.getXkcd(callbackContext);
                return true;
            }
            case "getReferrerString": {
                this.getReferrerString(callbackContext);
                return true;
            }
            case "getManagedAppData": {
                this.getManagedAppData(callbackContext);
                return true;
            }
            // Expects one JSON object with string fields "key" and "value"; a missing field throws
            // JSONException before anything is written.
            case "setUserDefault": {
                JSONObject param = args.getJSONObject(0);
                this.setUserDefault(callbackContext, param.getString("key"), param.getString("value"));
                return true;
            }
            // Any observer already registered under the same component name is stopped and removed
            // first, so each name has at most one active watcher at a time.
            case "registerForFileChange": {
                String zappDbFolderName = args.getString(0);
                String componentName = args.getString(1);

                Log.d(LOG_TAG, "registerForFileChange on " + zappDbFolderName);
                FileObserver previousObserver = this.fileObservers.remove(componentName);
                if (previousObserver != null){
                    previousObserver.stopWatching();
                }
                this.fileObservers.put(componentName, this.registerForFileChange(zappDbFolderName, callbackContext));
                return true;
            }

            // An unknown name is ignored, and no callback result is sent in either case.
            case "unregisterForFilesChange": {
                Log.d(LOG_TAG, "unregisterForFilesChange called");
                FileObserver fileObserver;
                String componentNameToRemove = args.getString(0);
                if (componentNameToRemove != null){
                    fileObserver = this.fileObservers.remove(componentNameToRemove);
                    if (fileObserver != null){
                        fileObserver.stopWatching();
                    }
                }
                return true;
            }

            // Exceptions from reading the arguments are only printed here; encryptAndSave reports
            // its own failures through the callback.
            case "encryptAndSave": {
                Log.d(LOG_TAG, "storeXkcd started");
                try {
                    String alias = args.getString(0);
                    String dataToStore = args.getString(1);
                    this.encryptAndSave(alias, dataToStore, callbackContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        return false;
    }

    private void releaseFingerprint(CallbackContext callbackContext) {
        if (mFingerprintHelper != null) {
            mFingerprintHelper.release(callbackContext);
        }
    }

    /**
     * Releases any earlier session with a null callback, so the old caller gets no result, then
     * starts authentication answered on the new callback.
     */
    private void fingerprintScannerAuthenticate(CallbackContext callbackContext) {
        if (mFingerprintHelper == null){
            mFingerprintHelper = new FingerprintHelper(this.cordova.getActivity());
        }
        mFingerprintHelper.release(null);
        mFingerprintHelper.authenticate(callbackContext);
    }

    /**
     * Reuses the shared helper, so a later fingerprintScannerAuthenticate call works with the same
     * instance.
     */
    private void isTouchEnrolled(CallbackContext callbackContext) {
        if (mFingerprintHelper == null){
            mFingerprintHelper = new FingerprintHelper(this.cordova.getActivity());
        }
        mFingerprintHelper.isSensorAvailable(callbackContext);
    }


    private void getXkcd(CallbackContext callbackContext) {
        String storedXkcd = SeldetoApplication.getXkcd(webView.getContext());
        // A null or empty stored value is reported as an error rather than as an empty success.
        if (!TextUtils.isEmpty(storedXkcd)) {
            callbackContext.success(storedXkcd);
        } else {
            callbackContext.error("Unable to get xkcd from device");
        }
    }


    @SuppressLint("NewApi")
    private void encryptAndSave(String alias, String dataToStore, CallbackContext callbackContext) {
        generateKeyForAlias(alias);
        byte[] originalPlaintext = dataToStore.getBytes();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey secretKey = (SecretKey) ks.getKey(alias, null);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // In encrypt mode the cipher picks its own IV, which is why it is read back with getIV
            // after doFinal.
            c.init(Cipher.ENCRYPT_MODE, secretKey);
            // The IV generated by the cipher is stored separately from the ciphertext
            byte[] encrypted = c.doFinal(originalPlaintext);
            byte[] iv = c.getIV();
            // Base64.DEFAULT inserts line breaks into long output, so code reading these values
            // must decode with a flag that accepts them.
            String encryptedStr = Base64.encodeToString(encrypted,Base64.DEFAULT);
            String ivStr = Base64.encodeToString(iv,Base64.DEFAULT);
            Log.d(LOG_TAG, "saving iv with length: " + iv.length + " string: " + ivStr);

            SharedPreferences pref = webView.getContext().getSharedPreferences(SeldetoActivity.SELDETO_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Both entries go in one editor and one apply, so the ciphertext and its IV are
            // committed together.
            editor.putString(alias, encryptedStr);
            editor.putString(alias + "_iv", ivStr);
            editor.apply();
            callbackContext.success("xkcd stored successfully");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error!", e);
            callbackContext.error("Unable to store xkcd in device");
        }
    }

    @SuppressLint("NewApi")
    private void generateKeyForAlias(String alias){
        Log.d(LOG_TAG, "generateKeyForAlias started");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());

                keyGenerator.generateKey();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error!", e);
        }
    }

    /**
     * Watches the given folder under the app's files directory. Each MODIFY event for a file in it
     * sends the same OK result with keepCallback set, so one JavaScript callback fires again and
     * again. onEvent runs on the observer's own thread, not the UI thread.
     */
    private FileObserver registerForFileChange(String zappDbFolderName, final CallbackContext callbackContext) {
        final String fullFolderPath = this.webView.getContext().getFilesDir() + "/" + zappDbFolderName;
        Log.d(LOG_TAG, "registerForCardsChange called with: " + fullFolderPath);
        final PluginResult fileChangeResultSuccess = new PluginResult(PluginResult.Status.OK);
        fileChangeResultSuccess.setKeepCallback(true);
        FileObserver fileObserver = new FileObserver(fullFolderPath) {
            @Override
            public void onEvent(int event, String file) {
                // Compares with equality, so only an event value that is exactly MODIFY sends a
                // result; other event kinds are ignored.
                if (event==FileObserver.MODIFY) { //file modified
                    Log.v(LOG_TAG, "onEvent called with event FileObserver.MODIFY with file: " + fullFolderPath);
                    callbackContext.sendPluginResult(fileChangeResultSuccess);
                }
            }
        };
        fileObserver.startWatching();
        return fileObserver;
    }

    /**
     * Reads the managed configuration that a device administrator set for this app;
     * RestrictionsManager needs API 21 or later.
     */
    private Bundle getAppRestrictions(){
        RestrictionsManager myRestrictionsMgr =
                (RestrictionsManager)this.cordova.getActivity().
                        getSystemService(Context.RESTRICTIONS_SERVICE);

        return myRestrictionsMgr.getApplicationRestrictions();
    }

    /**
     * Copies each top-level restriction key and value into a JSON object. Any exception, including
     * one from reading restrictions, becomes an error carrying its message.
     */
    private void getManagedAppData(CallbackContext callbackContext) {
        try {
            Bundle appRestrictions = this.getAppRestrictions();

            JSONObject restrictionsJson = new JSONObject();
            for (String key : appRestrictions.keySet()) {
                restrictionsJson.put(key, appRestrictions.get(key));
            }
            callbackContext.success(restrictionsJson);
        } catch (Exception e){
            Log.e("MDM Error", e.getMessage() + e.toString());
            callbackContext.error(e.getMessage());
        }
    }

    private void getOrgToken(CallbackContext callbackContext) {
        Bundle appRestrictions = this.getAppRestrictions();
        // A missing key is answered with an empty string, so JavaScript cannot tell an unset token
        // from an empty one.
        if (appRestrictions.containsKey("seldetoOrgToken")) {
            String seldetoOrgToken = appRestrictions.getString("seldetoOrgToken");
            callbackContext.success(seldetoOrgToken);
        }
        else
        {
            callbackContext.success("");
        }
    }

    private void getReferrerString(CallbackContext callbackContext) {
        Log.d(LOG_TAG, "getReferrerString started");
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(this.webView.getContext());
        String result = storage.getString(REFERRER_PREF_KEY, null);
        Log.d(LOG_TAG, "getReferrerString got " + result);
        // A missing value is also answered as a success with an empty string, not as an error.
        if (result != null) {
            callbackContext.success(result);
        } else {
            callbackContext.success("");
        }
    }

    /**
     * These three actions only forward their event to native code as local broadcasts from the
     * "native" sender and send no callback result.
     */
    private void minimizeApp() {
        this.sendBroadcast(SENDER, "minimizeApp", "");
    }

    private void setStatusBarColor(String bgColor) {
        this.sendBroadcast(SENDER, "setStatusBarColor", bgColor);
    }

    private void setIsZappActive(String isZappActive) {
        // The event is named "setKeyboardState" and carries the caller's flag string unchanged.
        this.sendBroadcast(SENDER, "setKeyboardState", isZappActive);
    }

    private void getOpenUrl(CallbackContext callbackContext) {
        // Reads the extra from the intent the activity currently holds, such as a shortcut launch
        // made by addToHomescreen.
        Intent intent = this.cordova.getActivity().getIntent();
        String zappUrl = intent.getStringExtra(EXTRA_ZAPP_URL);
        if (zappUrl == null) {
            callbackContext.error("no zapp url found on intent");
        } else {
            callbackContext.success(zappUrl);    
        }
        
    }

    /**
     * Sends the launcher's legacy install-shortcut broadcast. The inner intent reopens the main
     * activity with the launch URL as both data and extra, using NEW_TASK and CLEAR_TOP. Success
     * is reported right after the broadcast, not after any launcher accepts it.
     */
    private void addToHomescreen(String zappName, String zappIconUrl, String zappLaunchUrl, final CallbackContext context){
        Intent shortcutIntent = new Intent();

        shortcutIntent.setComponent(new ComponentName(this.cordova.getActivity(), SeldetoActivity.class));

        shortcutIntent.setData(Uri.parse(zappLaunchUrl));
        shortcutIntent.putExtra(EXTRA_ZAPP_URL, zappLaunchUrl);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent putShortCutIntent = new Intent();
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, zappName);

        int iconSize = (int) this.cordova.getActivity().getResources().getDimension(android.R.dimen.app_icon_size);

        String normalizedIconUrl = Uri.parse(zappIconUrl).getEncodedPath();
        Bitmap bitmapImage = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(normalizedIconUrl), iconSize, iconSize, true);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapImage);

        putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        this.cordova.getActivity().sendBroadcast(putShortCutIntent);
        context.success();
    }

    /**
     * Runs logcat with -d, which dumps the current buffer and exits, on Cordova's thread pool so
     * the caller's thread is not blocked. Each output line becomes one element of the JSON array
     * sent back.
     */
    private void getLogs(CallbackContext callbackContext) {
        String packageName = this.cordova.getActivity().getApplicationContext().getPackageName();
        final JSONArray logsJson = new JSONArray();

        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec(String.format("logcat -d -v time %s", packageName));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        logsJson.put(line);
                    }
                    bufferedReader.close();
                    process.destroy();

                    callbackContext.success(logsJson);
                } catch (Exception e) {
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    /**
     * Returns the text after the last dot, e.g. "/a/pic.jpg" gives "jpg"; with no dot, lastIndexOf
     * returns -1 and the whole path is returned.
     */
    private static String getFileExtension(String path) {
        return path.substring(path.lastIndexOf(".") + 1, path.length()); 
    }

    /**
     * Saves the callback for onActivityResult and asks the crop activity for a 1:1 crop. The
     * output goes next to the input with a timestamp added before the extension, e.g. "/a/pic.jpg"
     * becomes "/a/pic_yyyyMMdd_HHmmss.jpg" with the current time filled in.
     */
    private void cropImageSquare(String imagePath, CallbackContext cb) {
        this.cropImageContext = cb;

        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String extension = getFileExtension(imagePath);

        final String outputImage = imagePath.replace("." + extension, "_" + timeStamp + "." + extension);

        Intent intent = new Intent();
        intent.setClass(this.cordova.getActivity().getApplicationContext(), CropImageActivity.class);
        intent.setData(Uri.parse(imagePath));
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.putExtra("output", Uri.parse(outputImage));

        // Passing this plugin and Crop.REQUEST_CROP routes the result back to onActivityResult
        // here.
        this.cordova.startActivityForResult(this, intent, Crop.REQUEST_CROP);
    }

    private void inAppBrowser(String url) {
        Intent intent = new Intent();
        intent.setClass(this.cordova.getActivity().getApplicationContext(), InAppBrowserActivity.class);
        intent.setData(Uri.parse(url));
        // Request code 13 is not handled in onActivityResult, so closing the browser produces no
        // callback result.
        this.cordova.startActivityForResult(this, intent, 13);
    }

    private void getPackageName(CallbackContext callbackContext) {
        String packageName = this.cordova.getActivity().getApplicationContext().getPackageName();
        callbackContext.success(packageName);
    }

    /**
     * Public and static so native code elsewhere can build intents with the same action and the
     * "sender", "event" and "data" extras.
     */
    public static Intent createMessengerIntent(String sender, String event, String data) {
        Intent messengerIntent = new Intent(MESSENGER_ACTION);
        messengerIntent.putExtra("sender", sender);
        messengerIntent.putExtra("event", event);
        messengerIntent.putExtra("data", data);

        return messengerIntent;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            Uri croppedImageUri = intent.getParcelableExtra("output");
            this.cropImageContext.success(croppedImageUri.toString());
        } else if (requestCode == Crop.REQUEST_CROP) {
            this.cropImageContext.error("Image not cropped");
        }
    }



    /**
     * Broadcasts first, then runs the local interceptor, and reports success whether or not any
     * receiver is listening.
     */
    private void messengerEmit(String sender, String event, String data, final CallbackContext callbackContext) {
        this.sendBroadcast(sender, event, data);
        this.messageInterceptor(sender, event, data);
        callbackContext.success();
    }

    private void sendBroadcast(String sender, String event, String data) {
        Intent messengerIntent = createMessengerIntent(sender, event, data);
        LocalBroadcastManager.getInstance(this.cordova.getActivity()).sendBroadcast(messengerIntent);
    }

    /**
     * Only acknowledges the call; unlike zappHide, nothing is broadcast.
     */
    private void zappShow(final CallbackContext callbackContext) {
        callbackContext.success();
    }

    private void zappHide(final CallbackContext callbackContext) {
        this.messengerEmit("native", "zapp/hide", null, callbackContext);
    }

    private void zappLoadUrl(String zappUrl, final CallbackContext callbackContext) {
        this.messengerEmit("native", "zapp/load", zappUrl, callbackContext);
    }

    private void messageInterceptor(String sender, String event, String data) {
        // Only the pair of sender "capp" and event "flushCache" triggers a flush, which writes the
        // WebView's cookies to persistent storage.
        if (event.equals("flushCache") && sender.equals("capp")) {
            ICordovaCookieManager cookieManager = this.webView.getCookieManager();
            cookieManager.flush();
        }
    }

    private void getCookie(final String partnerUrl, final String key, final String path, final CallbackContext callbackContext) {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String url = webView.getUrl();
                int lastIndex = url.lastIndexOf("/");
                String sub = url.substring(0, lastIndex);

                URI uri = URI.create(sub);
                // URLs without a host, such as file URLs, give a null host and are rejected.
                boolean isSecureCall = uri.getHost() != null && uri.getHost().endsWith(".seldeto.com");

                if (!isSecureCall) {
                    callbackContext.error("Unauthorized cookie access");
                    return;
                }

                // The literal "null" counts as missing because args.getString turns a JSON null
                // into that string.
                if (isNullOrEmpty(partnerUrl) || isNullOrEmpty(key)) {
                    callbackContext.error("One or more arguments not provided");
                    return;
                }

                url = "https://" + partnerUrl + path;
                ICordovaCookieManager cookieManager = webView.getCookieManager();
                String cookiesString = cookieManager.getCookie(url);

                if (cookiesString != null) {
                    String [] cookies = cookiesString.split(";");

                    for (String cookie:cookies) {
                        cookie = cookie.trim();

                        // Split only at the first '=' so values may contain '='
                        String[] pairs = cookie.split("=", 2);

                        String cookieName = pairs[0];

                        // Getting the requested cookie value
                        if (cookieName.equals(key)) {
                            // A cookie with a name but no "=" gives an empty value; for example,
                            // in "a=1; sid" the key "sid" returns "".
                            String cookieValue = pairs.length > 1 ? pairs[1] : "";
                            callbackContext.success(cookieValue);
                            return;
                        }
                    }
                }

                callbackContext.error("Cookie not found");
            }
        });
    }

    /**
     * Dismisses any dialog already shown, so at most one exists; the new dialog is indeterminate
     * and cannot be cancelled by the user.
     */
    private void showLoading(final String message, final String title, final CallbackContext callbackContext){
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (activeDialog != null){
                    activeDialog.dismiss();
                }
                activeDialog = ProgressDialog.show(cordova.getActivity(), title, message, true, false);
                callbackContext.success("shown");
            }
        });
    }

    /**
     * Opens openUrl with ACTION_VIEW, and if no app can handle it, tries fallbackUrl the same way.
     * EXTRA_APPLICATION_ID tells a browser which app sent the link. A null or empty fallback and a
     * fallback no app can open each give their own error.
     */
    private void openExternalNativeApp(String openUrl, String fallbackUrl, CallbackContext callbackContext){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri parsedUrl = Uri.parse(openUrl);
            intent.setData(parsedUrl);

            intent.putExtra(Browser.EXTRA_APPLICATION_ID, this.cordova.getActivity().getPackageName());

            this.cordova.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e){
            if (fallbackUrl == null || fallbackUrl.equals("")){
                callbackContext.error("no fallback link");
                return;
            }
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);

                Uri parsedUrl = Uri.parse(fallbackUrl);
                intent.setData(parsedUrl);

                intent.putExtra(Browser.EXTRA_APPLICATION_ID, this.cordova.getActivity().getPackageName());

                this.cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                callbackContext.error("invalid fallback link");
                return;
            }
        }
        callbackContext.success("opened external native app");
    }

    /**
     * With no dialog showing, the call still answers "hidden", so it can be called any number of
     * times.
     */
    private void hideLoading(final CallbackContext callbackContext){
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (activeDialog != null){
                    activeDialog.dismiss();
                    activeDialog = null;
                }
                callbackContext.success("hidden");
            }
        });
    }

    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Works only once: the first call returns milliseconds since the main activity's static start
     * time and clears it, and later calls return "-1". Example: start 5000 ms, now 6500 ms, result
     * "1500".
     */
    private void timeSinceStartup(CallbackContext callbackContext) {
        if (SeldetoActivity.appStartTime != null) {
            Date currentTime = Calendar.getInstance().getTime();
            long elapsedTime = currentTime.getTime() - SeldetoActivity.appStartTime.getTime();
            SeldetoActivity.appStartTime = null;
            callbackContext.success(Long.toString(elapsedTime));
        } else {
            callbackContext.success("-1");
        }
    }

    /**
     * Treats "null" as empty for the same reason as in getCookie: JSON nulls arrive as that
     * string.
     */
    private boolean isNullOrEmpty(String str) {
        if (str == null || str.isEmpty() || str.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    private int generateHash(String imgRep){
        return  imgRep.hashCode();
    }

    /**
     * Public, so native code can also store a string in the default preferences. apply writes to
     * disk in the background, so success is sent before the write has finished.
     */
    public void setUserDefault(CallbackContext callbackContext, String key, String value) {
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(this.webView.getContext());
        SharedPreferences.Editor prefsPrivateEditor = storage.edit();
        prefsPrivateEditor.putString(key, value);
        prefsPrivateEditor.apply();
        callbackContext.success("success");
    }
}
