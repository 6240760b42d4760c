/*
 * Checks verifyMail and sendMail against an in-process GreenMail server that listens for SMTPS on
 * one port and plain SMTP on another, both chosen at run time. Before each test the password is
 * saved under "smtp" through the bridge, and config builds the JSON the page would pass. Each
 * answer is read back as a NativeCb.mail call through awaitJs. Received messages are read with
 * GreenMail's jakarta.mail types.
 */
package com.jalneno.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/** Email through an SMTP server on this machine. GreenMail's TLS setup needs the JDK's own. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest extends AppTest {
    /**
     * Any bytes serve, since the attachment is only compared byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 invoice 7".getBytes();
    private GreenMail server;

    @Before public void startServer() throws Exception {
        server = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[]{
                ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.SMTP.dynamicPort() });
        server.setUser("shop@example.com", "shop", "right-pass");
        server.start();
        // The config JSON carries no password; the app reads it from the secure store.
        call("secureSet", "smtp", "right-pass");
    }

    @After public void stopServer() { server.stop(); }

    private String config(String security) throws Exception {
        // "ssl" goes to the SMTPS port and anything else to the plain SMTP port.
        return config(security, "ssl".equals(security) ? server.getSmtps().getPort() : server.getSmtp().getPort());
    }

    private String config(String security, int port) throws Exception {
        return new JSONObject().put("host", "127.0.0.1").put("port", port).put("security", security)
                .put("user", "shop").put("from", "shop@example.com").put("fromName", "Corner Shop")
                .put("replyTo", "billing@example.com").toString();
    }

    @Test public void verifyMail() throws Exception {
        call("verifyMail", "v1", config("ssl"));
        assertEquals("NativeCb.mail(\"v1\",true,\"\")", awaitJs("NativeCb.mail"));
        // Replacing the stored password makes the next sign-in fail.
        call("secureSet", "smtp", "wrong-pass");
        call("verifyMail", "v2", config("ssl"));
        assertTrue(awaitJs("NativeCb.mail").startsWith("NativeCb.mail(\"v2\",false,\"The email server refused the sign-in."));
        // A server that can't switch to TLS never sees the password.
        call("verifyMail", "v3", config("starttls"));
        assertTrue(awaitJs("NativeCb.mail").startsWith("NativeCb.mail(\"v3\",false,\"A secure connection"));
        // TLS against the plain port fails the handshake, which explain reports as a
        // secure-connection failure.
        call("verifyMail", "v4", config("ssl", server.getSmtp().getPort()));
        assertTrue(awaitJs("NativeCb.mail").startsWith("NativeCb.mail(\"v4\",false,\"A secure connection"));
        int port = server.getSmtps().getPort();
        // With the server stopped the connection is refused, an IOException that reads as
        // unreachable.
        server.stop();
        call("verifyMail", "v5", config("ssl", port));
        assertTrue(awaitJs("NativeCb.mail").startsWith("NativeCb.mail(\"v5\",false,\"The email server could not be reached."));
    }

    @Test public void sendMail() throws Exception {
        String msg = "{\"to\":\"client@example.com\",\"subject\":\"Invoice 7\",\"body\":\"Thank you.\"}";
        // The PDF travels as unwrapped Base64, with its file name.
        call("sendMail", "s1", config("ssl"), msg, Base64.encodeToString(PDF, Base64.NO_WRAP), "inv-7.pdf");
        assertEquals("NativeCb.mail(\"s1\",true,\"\")", awaitJs("NativeCb.mail"));
        MimeMessage got = server.getReceivedMessages()[0];
        assertEquals("Invoice 7", got.getSubject());
        // fromName and from are joined into one From header.
        assertEquals("Corner Shop <shop@example.com>", got.getHeader("From")[0]);
        assertEquals("billing@example.com", got.getHeader("Reply-To")[0]);
        // The body is the first part and the PDF the second.
        Multipart parts = (Multipart) got.getContent();
        assertEquals("Thank you.", parts.getBodyPart(0).getContent());
        Part pdf = parts.getBodyPart(1);
        assertEquals("inv-7.pdf", pdf.getFileName());
        assertTrue(pdf.isMimeType("application/pdf"));
        assertArrayEquals(PDF, pdf.getInputStream().readAllBytes());
    }

    @Test public void sendMailRefusals() throws Exception {
        // A message with no recipient is answered as one that could not be prepared.
        call("sendMail", "s2", config("ssl"), "{\"subject\":\"No one\"}", "", "");
        assertEquals("NativeCb.mail(\"s2\",false,\"The email could not be prepared.\")", awaitJs("NativeCb.mail"));
        // With the password deleted, sending is refused before any connection, with a sentence
        // saying it is not saved.
        call("secureDelete", "smtp");
        call("sendMail", "s3", config("ssl"), "{\"to\":\"client@example.com\"}", "", "");
        assertTrue(awaitJs("NativeCb.mail").contains("not saved on this phone"));
    }
}
