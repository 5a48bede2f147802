/*
 * Reads back a secret kept in the "seldeto_pref" preferences. The Base64 ciphertext under "xkcd"
 * and its Base64 IV under "xkcd_iv" are decrypted with the AES/GCM keystore key of the same alias.
 */
package com.sellaria.hostedipt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SeldetoApplication extends Application {
    public static final String LOG_TAG = SeldetoApplication.class.getSimpleName();

    /**
     * Returns the decrypted UTF-8 text, or null when either preference is missing or when key
     * lookup, Base64 decoding or decryption throws; failures are logged, not rethrown.
     */
    public static String getXkcd(Context context) {
        Log.d(LOG_TAG, "getXkcd started");

        final String KEY_ALIAS = "xkcd";
        String xkcdStr = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SeldetoActivity.SELDETO_PREFERENCES, Context.MODE_PRIVATE);
        String xkcdEncryptedStr = sharedPreferences.getString(KEY_ALIAS, null);
        String xkcdIvStr = sharedPreferences.getString(KEY_ALIAS + "_iv", null);

        if (xkcdEncryptedStr == null) {
            Log.e(LOG_TAG, "trying to get xkcd but non is stored on device");
        } else if (xkcdIvStr == null) {
            Log.e(LOG_TAG, "trying to decrypt xkcd but no iv stored on device");
        } else {
            byte[] decodedCipherText;
            try {
                Cipher output = Cipher.getInstance("AES/GCM/NoPadding");

                KeyStore mKeyStore = KeyStore.getInstance("AndroidKeyStore");
                mKeyStore.load(null);
                SecretKey key = (SecretKey) mKeyStore.getKey(KEY_ALIAS, null);

                byte[] iv = Base64.decode(xkcdIvStr, Base64.DEFAULT);
                Log.d(LOG_TAG, "trying to decrypt with iv length: " + iv.length + " string: " + xkcdIvStr);

                // The 128-bit tag length and the stored IV must match what encryption used;
                // otherwise doFinal fails its tag check and the method returns null.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                output.init(Cipher.DECRYPT_MODE, key, spec);

                byte[] cipherText = Base64.decode(xkcdEncryptedStr, Base64.DEFAULT);

                decodedCipherText = output.doFinal(cipherText);
                xkcdStr = new String(decodedCipherText, 0, decodedCipherText.length, "UTF-8");


            } catch (Exception e) {
                Log.e(LOG_TAG, "Error!", e);
            }
        }

        return xkcdStr;
    }
}
