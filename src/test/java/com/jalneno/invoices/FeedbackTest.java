/*
 * Checks the bridge's sendFeedback against a local server on port 443 that writes each report it
 * receives as one JSON line in a temp file. A normal report succeeds, one that is too large is
 * refused, and after the server stops a send fails with the connection sentence. The app's id,
 * version, Android release and model are filled in by the app, replacing the device field the page
 * sent.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import standin.FeedbackServer;

/** Feedback, to the stand-in service at invoice-feedback.example on this machine. */
public class FeedbackTest extends AppTest {

    @Test public void sendFeedback() throws Exception {
        File reports = File.createTempFile("reports", ".jsonl");
        FeedbackServer server = FeedbackServer.start(443, reports.toPath());
        try {
            call("sendFeedback", "f1", "{\"message\":\"Totals look wrong\",\"device\":\"page says\"}");
            assertEquals("NativeCb.mail(\"f1\",true,\"\")", awaitJs("NativeCb.mail"));
            // About 1.5 million characters are refused before sending, so the file holds only the
            // first report.
            call("sendFeedback", "f2", "\"" + "x".repeat(1_500_000) + "\"");
            assertEquals("NativeCb.mail(\"f2\",false,\"That is too large to send. Try a smaller screenshot.\")",
                    awaitJs("NativeCb.mail"));
        } finally {
            server.stop();
        }
        JSONObject got = new JSONObject(Files.readAllLines(reports.toPath()).get(0));
        assertEquals(1, Files.readAllLines(reports.toPath()).size());
        assertEquals("Totals look wrong", got.getString("message"));
        assertEquals("com.jalneno.invoices", got.getString("app"));
        assertEquals("1.0", got.getString("version"));
        assertEquals(Build.VERSION.RELEASE, got.getString("android"));
        assertEquals(Build.MODEL, got.getString("device"));
        // Makes sure the device check can't pass on the page's own value.
        assertFalse(Build.MODEL.equals("page says"));
        // The server was stopped in finally, so this send can't connect.
        call("sendFeedback", "f3", "{\"message\":\"Down?\"}");
        assertEquals("NativeCb.mail(\"f3\",false,\"Could not send. Check your internet connection and try again.\")",
                awaitJs("NativeCb.mail"));
    }
}
