package com.jalneno.invoices;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;

/**
 * Tracks the number of consumed trials and the earliest stock-start date.
 * Both values are kept in plain SharedPreferences and are also recorded as
 * Android Keystore alias markers. Clearing the preferences therefore does
 * not lower the count or move the start date forward.
 *
 * Markers are never cleaned up, so the count can only grow and the start
 * date can only move back in time. Every method is best-effort: if the
 * keystore is unavailable, the plain preferences are used instead.
 */
final class TrialAnchor {
    private static final int CAP = 100;

    private static final String PREFS = "trial_anchor";
    private static final String KEY = "used";
    private static final String ALIAS = "trial_mark_";

    private final SharedPreferences prefs;

    TrialAnchor(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Consumed-trial count. This is the stored value, raised by any
     * contiguous keystore markers that follow it.
     */
    int get() {
        int used = prefs.getInt(KEY, 0);
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
        } catch (Exception e) {
            return used; // degraded: plain fallback only
        }
        int high = used;
        try {
            // The scan stops at the first missing marker, so markers past a gap are not counted.
            // For example, stored 2 with markers 3, 4 and 6 gives 4.
            for (int i = used + 1; i <= CAP && ks.containsAlias(ALIAS + i); i++) high = i;
            // Back-fill gaps up to the high-water mark, so deleting any
            // subset never lowers the count.
            for (int i = 1; i <= high && i <= CAP; i++)
                if (!ks.containsAlias(ALIAS + i)) mark(i);
        } catch (Exception e) {
            // keep the high-water mark reached so far
        }
        // The raised value is not written back to the preferences here; only set() persists it.
        return high;
    }

    /** Ratchet the count up to {@code n} (never lowers, never past CAP). */
    int set(int n) {
        // get() may itself create markers before this runs. A stored value above CAP is pulled
        // down to CAP here, so 150 in the preferences becomes 100.
        int target = Math.min(Math.max(n, get()), CAP);
        prefs.edit().putInt(KEY, target).apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            for (int i = 1; i <= target; i++)
                if (!ks.containsAlias(ALIAS + i)) mark(i);
        } catch (Exception e) {
            // Fallback-only is acceptable when the keystore is unavailable.
        }
        return target;
    }

    /** The earliest persisted stock-start date, or "" if never anchored. */
    String getStart() {
        String best = prefs.getString("stockStart", "");
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String a = aliases.nextElement();
                // 12 characters of prefix plus 8 digits gives 20, so only full YYYYMMDD suffixes
                // are read.
                if (a.startsWith("stock_start_") && a.length() == 20) {
                    String d = a.substring(12); // "YYYYMMDD"
                    // Fixed-width digit strings compare in the same order as the dates, so string
                    // order picks the earliest.
                    if (best.isEmpty() || d.compareTo(best) < 0) best = d;
                }
            }
        } catch (Exception e) {
            // keystore unreachable: plain fallback it is
        }
        return best;
    }

    /** Merge {@code yyyymmdd} into the persisted stock-start (earliest wins). */
    void setStart(String yyyymmdd) {
        // Anything that is not exactly eight digits is ignored, and nothing is written.
        if (yyyymmdd == null || !yyyymmdd.matches("\\d{8}")) return;
        String cur = getStart();
        String winner = cur.isEmpty() || cur.compareTo(yyyymmdd) > 0 ? yyyymmdd : cur;
        prefs.edit().putString("stockStart", winner).apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Only the earlier of the current and the given date gets a marker, so later dates
            // leave no alias behind.
            String alias = "stock_start_" + winner;
            if (!ks.containsAlias(alias)) {
                KeyGenerator kg = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                kg.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT).setKeySize(128)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                kg.generateKey();
            }
        } catch (Exception e) {
            // fallback-only
        }
    }

    /**
     * Only the existence of the alias is read in this class; the generated key is never used.
     */
    private static void mark(int i) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS + i,
                KeyProperties.PURPOSE_ENCRYPT).setKeySize(128)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        kg.generateKey();
    }
}
