/*
 * Hosts a single full-screen WebView that loads the bundled page from the app's assets and acts as
 * its native side. The page calls the public methods of Bridge under the name Native, and every
 * answer goes back by evaluating a NativeCb function in the page on the UI thread. Bridge calls
 * arrive off the UI thread, so anything touching views or starting activities is posted with
 * runOnUiThread, while network work and file copies run on new threads. Picker and permission
 * flows are split in two: a call stores state in a field and starts an activity or request, then
 * onActivityResult or onRequestPermissionsResult takes that state, clears it and reports back.
 * Files handed to other apps go into the shared folder from PdfProvider and are pruned whenever
 * the activity is created.
 */
package com.jalneno.invoices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The whole app.
 *
 * The WebView IS the UI. Everything a WebView can't do itself is done here:
 *
 *  - every http(s) request from the page is blocked, except the GET
 *    autocomplete endpoint of api.geoapify.com; links open in other apps;
 *  - the camera permission is only asked for when the photo picker or the
 *    scanner is used;
 *  - Play billing, the email password store and mail sending sit behind
 *    the bridge.
 */
public class MainActivity extends Activity {

    /**
     * Cap of 25 MiB (26,214,400 bytes) on any file written to the shared folder by writeShared and
     * on a backup read in onActivityResult.
     */
    private static final int MAX_BYTES       = 25 * 1024 * 1024;
    /**
     * Cap of 5 MiB (5,242,880 bytes) on a receipt; fileSave checks it against the base64 length,
     * fileRead against the file length on disk.
     */
    private static final int MAX_RECEIPT     = 5 * 1024 * 1024;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three flows apart only
     * by these values, so they must stay distinct.
     */
    private static final int PICK_BACKUP     = 7;
    private static final int PICK_IMAGE      = 8;   /* the photo picker, with the camera offered */
    private static final int PICK_SAVE       = 9;   /* where to save a file  */

    /**
     * The page's only view, set once in onCreate; every callback into the page runs script on it,
     * so callbacks assume onCreate has finished.
     */
    private WebView web;
    private FrameLayout root;
    private SecureStore secure;
    private Billing billing;
    private TrialAnchor anchor;
    /**
     * The shared-folder copy waiting to be saved: written by saveFile, taken and cleared by the
     * PICK_SAVE result. A second saveFile before that result replaces it.
     */
    private java.io.File pendingSave;
    /**
     * Content URI of the empty file a camera app may write into, or null when no camera option was
     * offered; read and cleared by the PICK_IMAGE result.
     */
    private Uri cameraUri;
    /**
     * The WebView's pending file-chooser callback; it is answered once, with null on cancel or
     * failure, and then set to null.
     */
    private ValueCallback<Uri[]> imageCb;
    /**
     * The one callback waiting for a camera permission answer; a newer withCamera call made before
     * the answer replaces it.
     */
    private Perm pendingPerm;

    /** A permission request that has to wait for the person to answer. */
    interface Perm { void run(boolean granted); }

    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        secure = new SecureStore(this);
        // Billing reports its results through billCallback, which reuses the page's mail callback
        // channel.
        billing = new Billing(this, this::billCallback);
        anchor = new TrialAnchor(this);
        cleanCache();
        // For "#070b09" setBarColours computes luma 0.299*7 + 0.587*11 + 0.114*9 = 9.576, below
        // 160, so the bars get light icons.
        setBarColours("#070b09");   /* painted before the page has even loaded */

        /* A dark background behind the page, so it never flashes white */
        web = new WebView(this);
        // The same colour as the bars above; the 0xFF prefix makes it fully opaque.
        web.setBackgroundColor(0xFF070B09);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        /* Local files only; file pages may not reach other origins. */
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // A page loaded over https may never pull in plain http content.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);

        // Makes the @JavascriptInterface methods of Bridge callable from script as window.Native;
        // methods without that annotation stay out of reach.
        web.addJavascriptInterface(new Bridge(), "Native");
        Extras.install(this, web);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // A missing scheme becomes "" so the equals calls below cannot throw.
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                /* Our own file, in our own folder, is the only thing that loads
                   in place. */
                if ("file".equals(scheme) && u.getPath() != null
                        && u.getPath().startsWith("/android_asset/www/"))
                    return false;
                /* Anything else opens in whatever app is meant to handle it,
                   never inside ours. */
                if (scheme.equals("http") || scheme.equals("https")
                        || scheme.equals("mailto") || scheme.equals("tel")) {
                    // If no app can take the link, the tap does nothing; schemes outside these
                    // four are cancelled without opening anything.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                    catch (ActivityNotFoundException ignored) {}
                }
                return true;
            }

            // Called for every resource the page loads, scripts, images and fetches included, on a
            // thread other than the UI thread.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String scheme = u.getScheme();
                // Scheme, host and path must all match exactly; the query string is not checked,
                // so any parameters to that endpoint pass. Returning null lets the WebView fetch
                // it normally.
                if ("https".equals(scheme) && "api.geoapify.com".equals(u.getHost())
                        && "/v1/geocode/autocomplete".equals(u.getPath())) {
                    return null;
                }
                // Any other web request gets an immediate 403 with an empty body, so the page sees
                // a failed response instead of waiting.
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    /* Tell the web app it tried. Never fetch on its behalf. */
                    return new WebResourceResponse(
                        "text/plain", "utf-8", 403, "Blocked",
                        new HashMap<String,String>(),
                        new ByteArrayInputStream(new byte[0]));
                }
                // Non-web schemes, such as file: for the bundled assets, go through untouched.
                return null;
            }
        });

        /* The system picker also offers the camera, when the permission
           is granted. */
        web.setWebChromeClient(new WebChromeClient() {
            // An earlier callback that is still unanswered gets null first, so that request ends
            // before this one takes its place. The chooser parameters are ignored: only images are
            // offered.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                if (imageCb != null) imageCb.onReceiveValue(null);
                imageCb = cb;
                // The chooser opens either way; the permission answer only decides whether a
                // camera option is added.
                withCamera(granted -> launchChooser(granted));
                return true;
            }
        });

        /* Same dark background on the container */
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF070B09);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        /* Keep the page clear of the system bars, the cutout and the keyboard */
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30 and up the bar, cutout and keyboard insets are merged into one padding;
            // returning CONSUMED stops the same insets from reaching the WebView as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets i = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                return WindowInsets.CONSUMED;
            } else {
                // Older releases use the system-window insets and pass them on unchanged.
                v.setPadding(insets.getSystemWindowInsetLeft(),
                             insets.getSystemWindowInsetTop(),
                             insets.getSystemWindowInsetRight(),
                             insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        setContentView(root);

        // A saved state restores the WebView's own page and history instead of reloading the start
        // page.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl("file:///android_asset/www/index.html");
    }

    /** Ask for the camera permission only when the picker or the scanner is used. */
    private void withCamera(Perm then) {
        // With the permission already held, then runs at once with true; otherwise it waits in
        // pendingPerm until onRequestPermissionsResult answers.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            then.run(true);
            return;
        }
        pendingPerm = then;
        // The request code 21 is the one onRequestPermissionsResult checks for.
        requestPermissions(new String[]{ Manifest.permission.CAMERA }, 21);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms,
            int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Answers for other request codes, or with nothing waiting, are left alone.
        if (code != 21 || pendingPerm == null) return;
        // The field is cleared before the callback runs, so the callback may itself call
        // withCamera again.
        Perm p = pendingPerm;
        pendingPerm = null;
        // An empty results array, as when the request is interrupted, counts as refused.
        p.run(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds a chooser for any image and, when the camera is allowed, adds a capture option as an
     * extra initial intent; the outcome arrives in onActivityResult under PICK_IMAGE.
     */
    private void launchChooser(boolean withCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, "Add a photo");
        /* A camera app writes its shot into the shared cache folder */
        cameraUri = null;
        if (withCamera) try {
            // The name carries the current time in milliseconds so each capture gets a new file;
            // if that file already exists createNewFile returns false and no camera is offered.
            java.io.File out = new java.io.File(PdfProvider.dir(this),
                "capture-" + System.currentTimeMillis() + ".jpg");
            if (out.createNewFile()) {
                cameraUri = PdfProvider.uriFor(out);
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // The clip data carries the URI grant along with the capture intent.
                cam.setClipData(ClipData.newRawUri("", cameraUri));
                cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                           | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                java.util.List<ResolveInfo> apps = getPackageManager()
                    .queryIntentActivities(cam, 0);
                // Which camera app the person picks is not known in advance, so every app that can
                // handle the capture intent gets read and write access to the URI.
                for (ResolveInfo ri : apps)
                    grantUriPermission(ri.activityInfo.packageName, cameraUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The camera option is added only when at least one app can capture.
                if (!apps.isEmpty())
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[]{ cam });
            }
        } catch (Exception e) { cameraUri = null; }
        try { startActivityForResult(chooser, PICK_IMAGE); }
        catch (ActivityNotFoundException e) {
            // When the chooser cannot start, the WebView callback is answered with null so the
            // page's file input is released.
            toast("No photo app found.");
            if (imageCb != null) imageCb.onReceiveValue(null);
            imageCb = null;
        }
    }

    /** Scanning runs through Play services, after the camera permission. */
    private void scan(String cbId) {
        // Every outcome answers through mailCallback under the caller's id; a refused permission
        // answers at once without starting the scanner.
        withCamera(granted -> {
            if (!granted) {
                mailCallback(cbId, false, "Camera permission was not allowed, "
                    + "so scanning is off. You can still type the barcode in.");
                return;
            }
            // The code scanner task ends in exactly one of success, cancel or failure; on success
            // the raw barcode text is the value sent.
            GmsBarcodeScanning.getClient(this).startScan()
                .addOnSuccessListener(b -> mailCallback(cbId, true, b.getRawValue()))
                .addOnCanceledListener(() -> mailCallback(cbId, false, "Scan cancelled."))
                .addOnFailureListener(e -> mailCallback(cbId, false,
                    "The scanner is not available on this phone."));
        });
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The WebView's history goes into the bundle so onCreate can restore it.
        web.saveState(out);
    }

    @Override public void onBackPressed() {
        /* Give the page first refusal, so dialogs close before the app does */
        web.evaluateJavascript(
            "(function(){return !!(window.UI&&UI.back&&UI.back());})()",
            v -> { if (!"true".equals(v)) {
                // Only when the page did not handle back: step back in WebView history first, and
                // close the activity when there is none.
                if (web.canGoBack()) web.goBack(); else finish();
            }});
    }

    /** Shared files must exist for the other app to read, but not forever.
     *  Clear out anything over a day old — plenty of time to use them. */
    private void cleanCache() {
        // Files are aged by last-modified time; a null listing, for a missing or unreadable
        // folder, skips cleanup.
        java.io.File dir = PdfProvider.dir(this);
        java.io.File[] kids = dir.listFiles();
        if (kids == null) return;
        // 24L * 60 * 60 * 1000 is 86,400,000 ms; anything modified more recently than that is
        // kept.
        for (java.io.File k : kids)
            if (System.currentTimeMillis() - k.lastModified() > 24L * 60 * 60 * 1000)
                k.delete();
    }

    /**
     * Writes into the shared folder under a cleaned name and returns the file for
     * PdfProvider.uriFor; an existing file of that name is overwritten. Data over MAX_BYTES throws
     * before anything is written.
     */
    private java.io.File writeShared(String name, byte[] data) throws Exception {
        if (data.length > MAX_BYTES) throw new Exception("File too large");
        /* The name comes from the page, so it is cleaned before it is used */
        String clean = (name == null || name.isEmpty()) ? "file"
            : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // "Invoice #7.pdf" becomes "Invoice__7.pdf", since the space and the # are each replaced;
        // a null or empty name becomes "file", and no cleaned name can hold a slash.
        java.io.File f = new java.io.File(PdfProvider.dir(this), clean);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /* ---- Local receipt files ----
       Only ever under one private folder, and every name is checked
       before it is believed. */
    private java.io.File receiptDir() {
        // Created on demand under the app's internal files folder, checked on every call.
        java.io.File d = new java.io.File(getFilesDir(), "receipts");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Accepts 1 to 64 letters, digits, dots, underscores or hyphens, not starting with a dot:
     * "scan_1.jpg" passes, while "../a", "a/b", ".x" and "" fail, so no path separator reaches a
     * File.
     */
    private static boolean safeName(String name) {
        return name != null && name.matches("[A-Za-z0-9._-]{1,64}")
            && !name.startsWith(".");
    }

    /** Paint the status bar and the gesture bar to match the page, and set
     *  the icon colour for whether that page is dark or light. */
    private void setBarColours(String hex) {
        // A bad colour string makes parseColor throw, and the catch below leaves bars and
        // backgrounds as they were.
        try {
            int c = android.graphics.Color.parseColor(hex);
            getWindow().setStatusBarColor(c);
            getWindow().setNavigationBarColor(c);
            /* Dark icons on a light bar, light icons on a dark one */
            double luma = 0.299 * android.graphics.Color.red(c)
                        + 0.587 * android.graphics.Color.green(c)
                        + 0.114 * android.graphics.Color.blue(c);
            // Weighted brightness runs 0 to 255; "#ffffff" gives 255, above 160, so the bars get
            // dark icons.
            boolean light = luma > 160;
            View dv = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                /* API 30+ sets the icon appearance through the insets controller */
                WindowInsetsController ic = dv.getWindowInsetsController();
                if (ic != null) ic.setSystemBarsAppearance(light
                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            } else {
                // Before API 30 the light-icon choice lives in system UI flags; the light
                // navigation bar flag exists only from API 26 (O).
                int f = dv.getSystemUiVisibility();
                f = light ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                          : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    f = light ? (f | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                              : (f & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                dv.setSystemUiVisibility(f);
            }
            // The null checks cover the call from onCreate, which runs before web and root exist.
            if (web != null) web.setBackgroundColor(c);
            if (root != null) root.setBackgroundColor(c);
        } catch (Exception ignored) {}
    }

    /* ================= The bridge ================= */

    /** Everything the page is allowed to ask for. Anything not here does
     *  not exist as far as Javascript is concerned. */
    private class Bridge {

        /**
         * Reads versionName from the package manager, or "?" if the lookup fails; sendFeedback
         * adds the same value to reports.
         */
        @JavascriptInterface public String version() {
            try {
                PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
                return p.versionName;
            } catch (Exception e) { return "?"; }
        }

        @JavascriptInterface public int anchorGet() { return anchor.get(); }

        /**
         * Returns whatever the trial anchor's set returns, unchanged.
         */
        @JavascriptInterface public int anchorSet(int dayNumber) {
            return anchor.set(dayNumber);
        }

        /**
         * Bridge calls run off the UI thread, so the permission request and scanner are started
         * from the UI thread instead.
         */
        @JavascriptInterface public void scanBarcode(String cbId) {
            runOnUiThread(() -> scan(cbId));
        }

        @JavascriptInterface public void billingStatus(String cbId) {
            // The answer comes back later through billCallback under the same cbId.
            billing.status(cbId);
        }

        @JavascriptInterface public void billingBuy(String cbId, String type) {
            billing.buy(cbId, type);
        }

        @JavascriptInterface public String anchorStartGet() { return anchor.getStart(); }

        @JavascriptInterface public void anchorStartSet(String ms) { anchor.setStart(ms); }

        /** Only the one email password is accepted into the secure store. */
        @JavascriptInterface public boolean secureSet(String key, String value) {
            // The store is written only for the key "smtp" with a non-null value under 512
            // characters; anything else returns false and stores nothing.
            return "smtp".equals(key) && value != null && value.length() < 512
                && secure.set(key, value);
        }
        @JavascriptInterface public boolean secureHas(String key) {
            // Any other key reports false without asking the store.
            return "smtp".equals(key) && secure.has(key);
        }
        @JavascriptInterface public void secureDelete(String key) {
            if ("smtp".equals(key)) secure.delete(key);
        }

        /** A receipt, in this app's private receipt folder. */
        @JavascriptInterface public boolean fileSave(String name, String b64) {
            // Base64 of 5,242,880 bytes is 6,990,508 characters; the bound 5,242,880 * 4 / 3 + 4
            // in integer math is 6,990,510, so an unwrapped full-size receipt fits.
            if (!safeName(name) || b64 == null || b64.length() > MAX_RECEIPT * 4 / 3 + 4)
                return false;
            try {
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                // An existing receipt of the same name is overwritten.
                try (FileOutputStream out = new FileOutputStream(new java.io.File(receiptDir(), name))) {
                    out.write(data);
                }
                return true;
            } catch (Exception e) { return false; }
        }

        /** @return the file as base64, or "" if it is not there */
        @JavascriptInterface public String fileRead(String name) {
            // The same "" answers a bad name, a missing file, a file over MAX_RECEIPT and a read
            // error, so the page cannot tell these apart.
            if (!safeName(name)) return "";
            java.io.File f = new java.io.File(receiptDir(), name);
            if (!f.isFile() || f.length() > MAX_RECEIPT) return "";
            try (FileInputStream in = new FileInputStream(f);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Read in 64 KiB chunks; NO_WRAP keeps line breaks out of the base64.
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface public void fileDelete(String name) {
            // Bad names do nothing, and the result of delete is not reported.
            if (safeName(name)) new java.io.File(receiptDir(), name).delete();
        }

        /** The page recolours the status bar to match what is on screen */
        @JavascriptInterface public void setBars(String hex) {
            // Only "#" plus six hex digits passes, so "#FFF" or "red" is dropped before parseColor
            // sees it.
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return;
            runOnUiThread(() -> setBarColours(hex));
        }

        /** Try the connection and say whether it worked. Nothing is sent. */
        @JavascriptInterface public void verifyMail(String cbId, String configJson) {
            // Parsing happens on the calling thread and the connection on a new one; every outcome
            // reaches the page through mailCallback.
            MailSender.Config cfg;
            try { cfg = parseConfig(configJson); }
            catch (Exception e) { mailCallback(cbId, false, "The email settings are not valid."); return; }
            // pass is null when no password is in the secure store, because parseConfig reads it
            // only from there.
            if (cfg.pass == null) {
                mailCallback(cbId, false, "Your email password is not saved on this phone. Please enter it again.");
                return;
            }
            new Thread(() -> {
                // A MailException's own message is shown as it is; any other failure gets the
                // "Could not connect" prefix.
                try { MailSender.verify(cfg); mailCallback(cbId, true, ""); }
                catch (MailSender.MailException e) { mailCallback(cbId, false, e.getMessage()); }
                catch (Throwable t) { mailCallback(cbId, false, "Could not connect: " + t.getMessage()); }
            }).start();
        }

        /** Send the email on a background thread. */
        @JavascriptInterface public void sendMail(String cbId, String configJson,
                String msgJson, String pdfB64, String pdfName) {
            // "to" is required, since getString throws without it; subject and body default to
            // empty, and the PDF is attached only when base64 is given, with the page's name as it
            // is.
            MailSender.Config cfg;
            MailSender.Mail msg = new MailSender.Mail();
            try {
                cfg = parseConfig(configJson);
                JSONObject m = new JSONObject(msgJson);
                msg.to = m.getString("to");
                msg.subject = m.optString("subject", "");
                msg.body = m.optString("body", "");
                if (pdfB64 != null && !pdfB64.isEmpty()) {
                    msg.pdf = Base64.decode(pdfB64, Base64.DEFAULT);
                    msg.filename = pdfName;
                }
            } catch (Exception e) { mailCallback(cbId, false, "The email could not be prepared."); return; }
            // Checked after parsing, so a bad message reports "could not be prepared" before a
            // missing password.
            if (cfg.pass == null) {
                mailCallback(cbId, false, "Your email password is not saved on this phone. Link your email again.");
                return;
            }
            new Thread(() -> {
                try { MailSender.send(cfg, msg); mailCallback(cbId, true, ""); }
                catch (MailSender.MailException e) { mailCallback(cbId, false, e.getMessage()); }
                catch (Throwable t) { mailCallback(cbId, false, "Could not send: " + t.getMessage()); }
            }).start();
        }

        /** Report a problem to the feedback service, with app and device
         *  facts added. */
        @JavascriptInterface public void sendFeedback(String cbId, String payloadJson) {
            // Rejected before parsing when null or over 1,500,000 characters.
            if (payloadJson == null || payloadJson.length() > 1_500_000) {
                mailCallback(cbId, false, "That is too large to send. Try a smaller screenshot.");
                return;
            }
            new Thread(() -> {
                java.net.HttpURLConnection conn = null;
                try {
                    /* Device facts are merged in here rather than trusted to
                       the page. */
                    JSONObject p = new JSONObject(payloadJson);
                    // put replaces any key of the same name the page sent, so these four fields
                    // always come from the device.
                    p.put("app", getPackageName());
                    p.put("version", version());
                    p.put("android", Build.VERSION.RELEASE);
                    p.put("device", Build.MODEL);
                    byte[] data = p.toString().getBytes(StandardCharsets.UTF_8);
                    java.net.URL url = new java.net.URL(FEEDBACK_URL);
                    conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // A fixed length sends Content-Length and streams the body without buffering
                    // it again.
                    conn.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = conn.getOutputStream()) { out.write(data); }
                    int code = conn.getResponseCode();
                    // Only a 2xx status counts as sent; a 500, for example, reports "The feedback
                    // service answered 500".
                    boolean ok = code >= 200 && code < 300;
                    mailCallback(cbId, ok, ok ? "" : "The feedback service answered " + code + ". Please try again later.");
                } catch (Throwable t) {
                    // Bad JSON, timeouts and network errors all give this one message.
                    mailCallback(cbId, false, "Could not send. Check your internet connection and try again.");
                } finally {
                    // The connection is released on every path, success or failure.
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }

        /** Fallback: open the default mail app with everything filled in */
        @JavascriptInterface public void emailViaApp(String to, String subject,
                String body, String pdfB64, String pdfName) {
            try {
                // The message/rfc822 type narrows the chooser to mail apps; EXTRA_EMAIL takes an
                // array, so the one address is wrapped.
                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.setType("message/rfc822");
                mail.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
                mail.putExtra(Intent.EXTRA_SUBJECT, subject);
                mail.putExtra(Intent.EXTRA_TEXT, body);
                if (pdfB64 != null && !pdfB64.isEmpty()) {
                    // The attachment goes through writeShared, so it is size-checked and saved
                    // under the cleaned name.
                    java.io.File f = writeShared(pdfName, Base64.decode(pdfB64, Base64.DEFAULT));
                    Uri uri = PdfProvider.uriFor(f);
                    mail.putExtra(Intent.EXTRA_STREAM, uri);
                    /* The clip data carries the read grant to the email app */
                    mail.setClipData(ClipData.newRawUri(f.getName(), uri));
                    mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // startChooser posts to the UI thread and shows a toast when no app can handle it.
                startChooser(Intent.createChooser(mail, "Send invoice with"));
            } catch (Exception e) { toast("Could not open your email app."); }
        }

        /** Open a PDF in a viewer app, or share it if there is none */
        @JavascriptInterface public void viewPdf(String pdfB64, String pdfName) {
            try {
                // A null pdfB64 makes the decode throw, which the outer catch turns into a toast.
                java.io.File f = writeShared(pdfName, Base64.decode(pdfB64, Base64.DEFAULT));
                Uri uri = PdfProvider.uriFor(f);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "application/pdf");
                // NO_HISTORY keeps the viewer out of the task history once the person leaves it.
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The start is posted to the UI thread; a missing viewer there falls back to
                // shareFile, which decodes the same base64 again and rewrites the same-named file.
                try { runOnUiThread(() -> { try { startActivity(view); }
                        catch (ActivityNotFoundException e) {
                            shareFile(pdfName, "application/pdf", pdfB64, true); }}); }
                catch (Exception e) { toast("No PDF viewer found."); }
            } catch (Exception e) { toast("Could not open the PDF."); }
        }

        /** Share any file out */
        @JavascriptInterface public void shareFile(String name, String mime,
                String content, boolean isBase64) {
            try {
                // Base64 content is decoded; plain text is stored as UTF-8 bytes.
                byte[] data = isBase64 ? Base64.decode(content, Base64.DEFAULT)
                                       : content.getBytes(StandardCharsets.UTF_8);
                java.io.File f = writeShared(name, data);
                Uri uri = PdfProvider.uriFor(f);
                Intent send = new Intent(Intent.ACTION_SEND);
                // The MIME type is taken from the page as given.
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.setClipData(ClipData.newRawUri(f.getName(), uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser title shows the cleaned name, not the one the page sent.
                startChooser(Intent.createChooser(send, "Share " + f.getName()));
            } catch (Exception e) { toast("Could not share the file."); }
        }

        /** Save in place: write the file, then hand it to the system's file
         *  picker so the person chooses where it goes. We never pick a folder. */
        @JavascriptInterface public void saveFile(String name, String mime, String content) {
            try {
                // The text is stored as UTF-8 in the shared folder; the PICK_SAVE result copies it
                // to wherever the person chooses.
                pendingSave = writeShared(name, content.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { savedCallback(false); return; }
            runOnUiThread(() -> {
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType(mime);
                // The picker suggests the page's name as given, not the cleaned one.
                create.putExtra(Intent.EXTRA_TITLE, name);
                try { startActivityForResult(create, PICK_SAVE); }
                catch (ActivityNotFoundException e) {
                    toast("No file picker found."); savedCallback(false);
                }
            });
        }

        /** Let the person pick a backup file to restore. */
        @JavascriptInterface public void pickBackup() {
            runOnUiThread(() -> {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // Any file type is offered; the content is read as text in the PICK_BACKUP result.
                pick.setType("*/*");
                try { startActivityForResult(pick, PICK_BACKUP); }
                catch (ActivityNotFoundException e) {
                    toast("No file picker found."); backupCallback(null);
                }
            });
        }
    }

    /* ================= Back into the page ================= */

    private void startChooser(Intent chooser) {
        // Runs on the UI thread because bridge calls arrive on another thread.
        runOnUiThread(() -> { try { startActivity(chooser); }
            catch (ActivityNotFoundException e) { toast("No app available to do that."); }});
    }

    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    private void mailCallback(String id, boolean ok, String err) {
        // JSONObject.quote turns id and text into escaped, quoted strings, so a message holding a
        // quote stays one string literal; mailCallback("7", false, "Scan cancelled.") runs
        // NativeCb.mail("7",false,"Scan cancelled."). A null err becomes "".
        String js = "NativeCb.mail(" + JSONObject.quote(id) + "," + ok + ","
            + JSONObject.quote(err == null ? "" : err) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }
    private void billCallback(String id, boolean ok, String value) {
        // Billing results share the page's mail callback, with the same id, flag and text.
        mailCallback(id, ok, value);
    }

    private void savedCallback(boolean ok) {
        // The page learns only true or false, not where the file went.
        runOnUiThread(() -> web.evaluateJavascript("NativeCb.saved(" + ok + ")", null));
    }

    private void backupCallback(String json) {
        // A null becomes the script literal null; any text becomes a quoted, escaped string.
        String js = "NativeCb.backup(" + (json == null ? "null" : JSONObject.quote(json)) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    private MailSender.Config parseConfig(String json) throws Exception {
        // A missing host, port or user makes getString or getInt throw, which callers report as
        // invalid settings.
        JSONObject o = new JSONObject(json);
        MailSender.Config c = new MailSender.Config();
        c.host = o.getString("host").trim();
        c.port = o.getInt("port");
        // Only the exact value "ssl" selects ssl; any other value, or none, gives starttls.
        c.security = "ssl".equals(o.optString("security", "starttls")) ? "ssl" : "starttls";
        c.user = o.getString("user").trim();
        // The sender address defaults to the user name when "from" is absent.
        c.from = o.optString("from", c.user).trim();
        c.fromName = o.optString("fromName", "");
        c.replyTo = o.optString("replyTo", "");
        // The password never comes from the page's JSON; it is null when none is stored.
        c.pass = secure.get("smtp");
        return c;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == PICK_IMAGE) {
            /* Hand back the picked or captured image; an empty or unused
               capture file is deleted. */
            Uri got = (data != null && data.getData() != null) ? data.getData()
                    : (res == RESULT_OK ? cameraUri : null);
            // Picked image: data carries its URI. Camera shot: data is usually null, so with
            // RESULT_OK the prepared cameraUri is used. The camera file is found by treating the
            // URI's last path segment as its name in the shared folder.
            if (got != null && got.equals(cameraUri)) {
                java.io.File pic = new java.io.File(
                    PdfProvider.dir(this), got.getLastPathSegment());
                // A capture file still at zero bytes means nothing was taken, so it is deleted and
                // treated as no image.
                if (pic.length() == 0) { pic.delete(); got = null; }
            }
            // When a gallery image was picked, or nothing at all, the unused capture file is
            // deleted.
            if (cameraUri != null && (got == null || !got.equals(cameraUri)))
                new java.io.File(PdfProvider.dir(this),
                    cameraUri.getLastPathSegment()).delete();
            // The WebView callback is answered once, then both fields are cleared for the next
            // chooser.
            if (imageCb != null)
                imageCb.onReceiveValue(got == null ? null : new Uri[]{ got });
            imageCb = null; cameraUri = null;
            return;
        }
        if (req == PICK_SAVE) {
            java.io.File src = pendingSave; pendingSave = null;
            // pendingSave is cleared first; on cancel or failure its copy stays in the shared
            // folder until cleanCache removes it.
            if (res != RESULT_OK || data == null || data.getData() == null || src == null) {
                savedCallback(false); return;
            }
            Uri dest = data.getData();
            // The copy runs on a new thread; mode "wt" writes and truncates, so a longer old file
            // at the destination keeps none of its tail.
            new Thread(() -> {
                boolean ok = true;
                try (FileInputStream in = new FileInputStream(src);
                     OutputStream out = getContentResolver().openOutputStream(dest, "wt")) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                } catch (Exception e) { ok = false; }
                // The result is reported from the copy thread; savedCallback posts the script to
                // the UI thread itself.
                savedCallback(ok);
            }).start();
            return;
        }
        if (req == PICK_BACKUP) {
            if (res != RESULT_OK || data == null || data.getData() == null) {
                backupCallback(null); return;
            }
            Uri source = data.getData();
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(source);
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // openInputStream can return null, which is treated like any other read
                    // failure.
                    if (in == null) throw new Exception("missing");
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Checked after each chunk, so reading stops once the total passes
                        // 26,214,400 bytes.
                        if (out.size() > MAX_BYTES) throw new Exception("too large");
                    }
                    // The bytes are decoded as UTF-8 text before they reach the page.
                    backupCallback(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    toast("Could not read that file."); backupCallback(null);
                }
            }).start();
            return;
        }
        // Results for any other request code go to the default handling.
        super.onActivityResult(req, res, data);
    }
    /* Where reports are sent. HTTPS only. */
    private static final String FEEDBACK_URL = "https://invoice-feedback.example/";
}
