/*
 * Checks the bridge's keystore-backed features on a keystore emptied before each test: the stored
 * email password, a trial count that only grows, and a start value where the earliest valid one
 * wins. Both anchors must survive the loss of their preferences file.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.KeyStore;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** The email password store and the trial anchors, on the keystore. */
public class KeystoreTest extends AppTest {
    private KeyStore keystore;

    @Before public void emptyKeystore() throws Exception {
        keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        // Collections.list copies the aliases first, so deleting entries does not disturb the
        // loop.
        for (String alias : Collections.list(keystore.aliases())) keystore.deleteEntry(alias);
    }

    private void clearPrefs(String name) {
        activity.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test public void emailPassword() throws Exception {
        assertTrue((Boolean) call("secureSet", "smtp", "hunter2-mail"));
        assertTrue((Boolean) call("secureHas", "smtp"));
        String kept = activity.getSharedPreferences("secure_store", Context.MODE_PRIVATE)
                .getAll().toString();
        // The preferences hold only ciphertext, never the password itself.
        assertFalse(kept.contains("hunter2-mail"));
        // Refused for a key other than "smtp", and for a 512-character value.
        assertFalse((Boolean) call("secureSet", "imap", "x"));
        assertFalse((Boolean) call("secureSet", "smtp", "x".repeat(512)));
        call("secureDelete", "smtp");
        assertFalse((Boolean) call("secureHas", "smtp"));
    }

    @Test public void trialCountOnlyGrows() throws Exception {
        assertEquals(5, call("anchorSet", 5));
        // A lower count is ignored and the kept value, 5, is returned.
        assertEquals(5, call("anchorSet", 3));
        // With one keystore mark deleted, reading still gives 5 and puts the mark back.
        keystore.deleteEntry("trial_mark_3");
        assertEquals(5, call("anchorGet"));
        assertTrue(keystore.containsAlias("trial_mark_3"));
        // With the preferences gone, the count is still read back from the keystore.
        clearPrefs("trial_anchor");
        assertEquals(5, call("anchorGet"));
        // 150 is capped at 100.
        assertEquals(100, call("anchorSet", 150));
    }

    @Test public void stockStartEarliestWins() throws Exception {
        call("anchorStartSet", "20240310");
        call("anchorStartSet", "20250101");
        // Malformed and later values are ignored; after the preferences are cleared, the first
        // valid value is still returned.
        call("anchorStartSet", "2023-01-01");
        clearPrefs("trial_anchor");
        assertEquals("20240310", call("anchorStartGet"));
    }
}
