/*
 * Checks what MainActivity does when it starts: it loads the bundled index page, registers the
 * "Native" bridge, paints the bars and web view one dark color, and deletes old shared files. A
 * start with saved state loads no URL. The first test prints a line, so running it alone shows the
 * start worked.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start. Run alone, it is the README's start command. */
public class StartTest extends AppTest {

    @Test public void starts() throws Exception {
        assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("Native"));
        // read returns -1 at end of stream, so a value above zero shows the asset exists and is
        // not empty.
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            assertTrue(in.read() > 0);
        }
        System.out.println("MainActivity started: loaded " + page.getLastLoadedUrl()
                + ", bridge \"Native\" registered");
    }

    @Test public void paintsDarkAndCleansOldSharedFiles() throws Exception {
        assertEquals(0xFF070B09, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF070B09, activity.getWindow().getNavigationBarColor());
        assertEquals(0xFF070B09, page.getBackgroundColor());
        File old = new File(PdfProvider.dir(activity), "old.pdf");
        File fresh = new File(PdfProvider.dir(activity), "fresh.pdf");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // 25 × 60 × 60 × 1000 = 90,000,000 ms old; the file made just now keeps the current time
        // and must survive.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        // The files are made after AppTest's activity started, so a second activity's setup is
        // what must clear the old one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test public void restoresSavedState() {
        // setup with a non-null Bundle is a restore; the page must then load no URL at all.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class)
                .setup(new Bundle());
        assertNull(shadowOf(webOf(again.get())).getLastLoadedUrl());
    }
}
