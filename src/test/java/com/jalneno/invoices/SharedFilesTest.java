/*
 * Checks the bridge calls that hand files to other apps: share, view and email a PDF, save through
 * the document picker, and add a photo through the page's file chooser. Each test makes a call,
 * takes what the activity started from Robolectric's shadow, unwraps a chooser's EXTRA_INTENT,
 * then reads the URI back through the content resolver and compares bytes. Robolectric's
 * checkActivities(true) is used to make starts fail when nothing resolves, which drives the
 * fallback paths.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Files handed to other apps through PdfProvider. */
public class SharedFilesTest extends AppTest {
    /**
     * PDF64 is the Base64 form, without line breaks, that the calls receive; reading the URIs back
     * must give PDF again.
     */
    private static final byte[] PDF = "%PDF-1.4 invoice".getBytes();
    private static final String PDF64 = Base64.encodeToString(PDF, Base64.NO_WRAP);

    /**
     * Reads through the content resolver, so the bytes come from whatever provider serves the URI,
     * as another app would see them.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** What the chooser that the app started offers. */
    private Intent chosen() {
        // Each call takes the next started intent off the shadow's queue, so a call reads one
        // start only.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void shareFile() throws Exception {
        // The name contains a space; the URI below must end in "notes_1.txt". This call passes the
        // text as is with false, the later one passes Base64 with true.
        call("shareFile", "notes 1.txt", "text/plain", "paid in full", false);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("notes_1.txt", uri.getLastPathSegment());
        assertArrayEquals("paid in full".getBytes(), read(uri));
        // The zeros decode to 25 × 1024 × 1024 + 1 = 26,214,401 bytes, one byte over 26,214,400.
        call("shareFile", "big.bin", "application/octet-stream",
                Base64.encodeToString(new byte[25 * 1024 * 1024 + 1], Base64.NO_WRAP), true);
        assertEquals("Could not share the file.", ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the failure stops the share before any chooser opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void viewPdf() throws Exception {
        call("viewPdf", PDF64, "inv-7.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(PDF, read(view.getData()));
        // No viewer: the same PDF is shared instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_CHOOSER), app("com.example.share"));
        call("viewPdf", PDF64, "inv-7.pdf");
        Intent send = chosen();
        assertEquals("application/pdf", send.getType());
        assertArrayEquals(PDF, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test public void emailViaApp() throws Exception {
        // Arguments run recipient, subject, body, Base64 PDF and file name.
        call("emailViaApp", "client@example.com", "Invoice 7", "Thank you.", PDF64, "inv-7.pdf");
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{ "client@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Invoice 7", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thank you.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(PDF, read(mail.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test public void saveFile() throws Exception {
        File dest = new File(activity.getCacheDir(), "picked.csv");
        call("saveFile", "export.csv", "text/csv", "a,b\n1,2");
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("export.csv", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(dest)));
        assertEquals("NativeCb.saved(true)", awaitJs("NativeCb.saved"));
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(dest.toPath())));
        call("saveFile", "export.csv", "text/csv", "a,b");
        create = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelled with null data: the page must hear false.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertEquals("NativeCb.saved(false)", awaitJs("NativeCb.saved"));
    }

    /**
     * A package and an activity name are enough for the shadow package manager to resolve an
     * intent registered with this.
     */
    private static ResolveInfo app(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        return ri;
    }

    /**
     * The one-element array lets the lambda store the callback's value; it starts as Uri.EMPTY so
     * a null afterwards proves the callback ran with null.
     */
    private Uri[][] chooseImage() {
        Uri[][] got = { { Uri.EMPTY } };
        page.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        return got;
    }

    @Test public void addPhoto() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.example.camera"));
        // One shot with bytes, then an empty one, as when the camera app writes nothing.
        for (byte[] shot : new byte[][]{ { 1, 2, 3 }, {} }) {
            Uri[][] got = chooseImage();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // The camera intent is the first initial intent of the chooser; its EXTRA_OUTPUT is
            // where the camera app must write.
            Intent cam = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream o = activity.getContentResolver().openOutputStream(out)) { o.write(shot); }
            // RESULT_OK with no data: the photo is taken from the output URI given to the camera.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            // The photo's file lies in PdfProvider.dir under the URI's last path segment.
            File file = new File(PdfProvider.dir(activity), out.getLastPathSegment());
            if (shot.length > 0) {
                assertArrayEquals(new Uri[]{ out }, got[0]);
                assertArrayEquals(shot, read(out));
            } else {
                // An empty photo reaches the page as null and its file is gone.
                assertNull(got[0]);
                assertFalse(file.exists());
            }
        }
        // Refused: the pickers alone.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera refused, the chooser is started with no initial intents, so it offers
        // the pickers only.
        chooseImage();
        activity.onRequestPermissionsResult(21, new String[]{ Manifest.permission.CAMERA },
                new int[]{ PackageManager.PERMISSION_DENIED });
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // No app to pick with: the page hears that nothing was picked.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Nothing resolves the chooser now, so starting it fails; the toast shows and the callback
        // must get null, not Uri.EMPTY.
        Uri[][] got = chooseImage();
        activity.onRequestPermissionsResult(21, new String[]{ Manifest.permission.CAMERA },
                new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("No photo app found.", ShadowToast.getTextOfLatestToast());
        assertNull(got[0]);
    }
}
