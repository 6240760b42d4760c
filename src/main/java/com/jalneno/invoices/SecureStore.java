package com.jalneno.invoices;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secrets such as the email password. Each value is encrypted with an AES-GCM key of its own
 * that lives in the Android Keystore; only the IV and the ciphertext are kept, in private
 * preferences. When the keystore fails, nothing is stored and nothing is read.
 */
final class SecureStore {
    private static final String PREFS = "secure_store";
    private static final String ALIAS = "secure_";
    private static final String CIPHER = "AES/GCM/NoPadding";

    private final SharedPreferences prefs;

    SecureStore(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /** @return true once the value is stored */
    boolean set(String key, String value) {
        try {
            // A new key for every value written.
            KeyGenerator kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(ALIAS + key,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, kg.generateKey());
            byte[] sealed = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return prefs.edit()
                    .putString(key, Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                            + Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .commit();
        } catch (Exception e) {
            return false;
        }
    }

    /** @return the stored value, or null when there is none or it can't be read */
    String get(String key) {
        String stored = prefs.getString(key, null);
        if (stored == null) return null;
        try {
            String[] parts = stored.split(":");
            Key k = keystore().getKey(ALIAS + key, null);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, k,
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    boolean has(String key) {
        return prefs.contains(key);
    }

    void delete(String key) {
        prefs.edit().remove(key).apply();
        try { keystore().deleteEntry(ALIAS + key); } catch (Exception ignored) {}
    }
}
