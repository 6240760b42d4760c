/*
 * Checks what MainActivity does without any server: which links stay in the WebView, which
 * requests are blocked, receipt files, system bar colours, backup picking, back handling and the
 * version. Each test drives the activity's WebViewClient or Native bridge directly, then checks
 * the intents started, the WebView shadow's state or the NativeCb calls made.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowInsetsController;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** What MainActivity does on its own: links, requests, receipts, bars, backups, back and version. */
public class PageTest extends AppTest {

    @Test public void linkPolicy() {
        WebViewClient c = page.getWebViewClient();
        // false means the WebView loads it itself; bundled pages stay in place.
        assertFalse(c.shouldOverrideUrlLoading(web, request("file:///android_asset/www/help.html")));
        // A web link is handed to another app through an ACTION_VIEW intent.
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://example.com/terms")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/terms", view.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(web, request("mailto:help@example.com")));
        assertEquals("mailto:help@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // javascript: links and files outside the assets are swallowed, and no app is started for
        // them.
        assertTrue(c.shouldOverrideUrlLoading(web, request("javascript:alert(1)")));
        assertTrue(c.shouldOverrideUrlLoading(web, request("file:///sdcard/page.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void networkGuard() throws Exception {
        WebViewClient c = page.getWebViewClient();
        // null lets the request through; only the autocomplete lookup over https passes.
        assertNull(c.shouldInterceptRequest(web,
                request("https://api.geoapify.com/v1/geocode/autocomplete?text=Main")));
        // Another path, plain http or another host each get an empty 403 "Blocked" answer.
        for (String url : new String[]{ "https://api.geoapify.com/v1/geocode/search?text=Main",
                "http://api.geoapify.com/v1/geocode/autocomplete", "https://tracker.example/p" }) {
            WebResourceResponse r = c.shouldInterceptRequest(web, request(url));
            assertEquals(403, r.getStatusCode());
            assertEquals("Blocked", r.getReasonPhrase());
            assertEquals(-1, r.getData().read());
        }
    }

    @Test public void receipts() throws Exception {
        String b64 = Base64.encodeToString(new byte[]{ 1, 2, 3, (byte) 255 }, Base64.NO_WRAP);
        assertTrue((Boolean) call("fileSave", "r-1.jpg", b64));
        // A file saved from Base64 reads back as the same Base64.
        assertEquals(b64, call("fileRead", "r-1.jpg"));
        call("fileDelete", "r-1.jpg");
        // A missing file reads as an empty string.
        assertEquals("", call("fileRead", "r-1.jpg"));
        // A name with a path part or a leading dot is refused.
        assertFalse((Boolean) call("fileSave", "../r.jpg", b64));
        assertFalse((Boolean) call("fileSave", ".r.jpg", b64));
        // 6,990,506 plus 8 characters decode to about 5,242,885 bytes, just over 5 MiB, so the
        // save is refused.
        assertFalse((Boolean) call("fileSave", "big.jpg", "A".repeat(5 * 1024 * 1024 * 4 / 3 + 8)));
    }

    @Test public void setBars() throws Exception {
        call("setBars", "#ffffff");
        // Only the hex form takes effect; "red" leaves the bars white.
        call("setBars", "red");
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        WindowInsetsController ic = activity.getWindow().getDecorView().getWindowInsetsController();
        // A light bar colour asks for dark status bar icons.
        assertTrue((ic.getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
    }

    @Test public void restoreBackup() throws Exception {
        File picked = new File(activity.getCacheDir(), "backup.json");
        Files.write(picked.toPath(), "{\"invoices\":[]}".getBytes());
        call("pickBackup");
        // The picker is started for a result, and the test then delivers a chosen file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The file's text reaches the page as a quoted JavaScript string.
        assertEquals("NativeCb.backup(\"{\\\"invoices\\\":[]}\")", awaitJs("NativeCb.backup"));
        call("pickBackup");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null.
        assertEquals("NativeCb.backup(null)", awaitJs("NativeCb.backup"));
        // Over 25 MiB: refused.
        Files.write(picked.toPath(), new byte[25 * 1024 * 1024 + 1]);
        call("pickBackup");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertEquals("NativeCb.backup(null)", awaitJs("NativeCb.backup"));
    }

    @Test public void back() {
        activity.onBackPressed();
        // Back first asks the page; "true" means the page handled it, so there is no history step
        // and the activity stays open.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(true);
        activity.onBackPressed();
        // With history and the page not handling it, the WebView goes back one step.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void version() throws Exception {
        // The version string comes from the app's own build.
        assertEquals("1.0", call("version"));
    }
}
