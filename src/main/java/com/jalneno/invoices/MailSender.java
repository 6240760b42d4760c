/*
 * Signs in to, and sends email through, an SMTP server with JavaMail. verify and send each build a
 * new Session from Config through session, then connect with the host, port, user and password.
 * Every MessagingException passes through explain, which turns it into a MailException carrying a
 * sentence for the person. Config and Mail are plain holders filled by the caller.
 */
package com.jalneno.invoices;

import java.io.IOException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLException;

/** Sends email through the person's own SMTP server. */
final class MailSender {
    private MailSender() {}

    /** The server and the account. security is "ssl" or "starttls". */
    static final class Config {
        /**
         * fromName and replyTo must not be null, because send calls isEmpty on them; empty means
         * left out. Any security other than "ssl" is treated as STARTTLS.
         */
        String host, security, user, from, fromName, replyTo, pass;
        int port;
    }

    /** One email, with an optional PDF. */
    static final class Mail {
        String to, subject, body, filename;
        /**
         * With pdf null the email is plain text; otherwise filename names the attachment.
         */
        byte[] pdf;
    }

    /** A failure, with a sentence that can be shown to the person as it is. */
    static final class MailException extends Exception {
        MailException(String message, Throwable cause) { super(message, cause); }
    }

    /** Signs in to the server and sends nothing. */
    static void verify(Config c) throws MailException {
        // The transport is closed when the try ends, whether or not the sign-in worked.
        try (Transport t = session(c).getTransport()) {
            t.connect(c.host, c.port, c.user, c.pass);
        } catch (MessagingException e) {
            throw explain(e);
        }
    }

    static void send(Config c, Mail m) throws MailException {
        Session s = session(c);
        try {
            MimeMessage msg = new MimeMessage(s);
            // This constructor can throw UnsupportedEncodingException, an IOException, which is
            // reported as a preparation failure. A null personal name gives a bare address.
            msg.setFrom(new InternetAddress(c.from,
                    c.fromName.isEmpty() ? null : c.fromName, "UTF-8"));
            if (!c.replyTo.isEmpty()) msg.setReplyTo(InternetAddress.parse(c.replyTo));
            // parse takes a comma-separated list, so to may name several people.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m.to));
            msg.setSubject(m.subject, "UTF-8");
            if (m.pdf == null) {
                msg.setText(m.body, "UTF-8");
            } else {
                // Text first and PDF second, so a mail client shows the body and offers the PDF as
                // an attachment.
                MimeBodyPart text = new MimeBodyPart();
                text.setText(m.body, "UTF-8");
                MimeBodyPart pdf = new MimeBodyPart();
                pdf.setDataHandler(new javax.activation.DataHandler(
                        new ByteArrayDataSource(m.pdf, "application/pdf")));
                pdf.setFileName(m.filename);
                msg.setContent(new MimeMultipart(text, pdf));
            }
            try (Transport t = s.getTransport()) {
                t.connect(c.host, c.port, c.user, c.pass);
                // Sends to the TO recipients, the only ones set.
                t.sendMessage(msg, msg.getAllRecipients());
            }
        } catch (MessagingException e) {
            throw explain(e);
        } catch (IOException e) {
            throw new MailException("The email could not be prepared.", e);
        }
    }

    /**
     * Built fresh on each call with getInstance, so no settings are shared between accounts.
     */
    private static Session session(Config c) {
        Properties p = new Properties();
        p.put("mail.transport.protocol", "smtp");
        p.put("mail.smtp.auth", "true");
        // "ssl" speaks TLS from the first byte. Otherwise starttls.required makes the connection
        // fail when the server can't switch to TLS, before any password is sent.
        if ("ssl".equals(c.security)) {
            p.put("mail.smtp.ssl.enable", "true");
        } else {
            // TLS before the sign-in, or no sign-in at all.
            p.put("mail.smtp.starttls.enable", "true");
            p.put("mail.smtp.starttls.required", "true");
        }
        // In milliseconds: 15 seconds to connect, 30 to read or write.
        p.put("mail.smtp.connectiontimeout", "15000");
        p.put("mail.smtp.timeout", "30000");
        p.put("mail.smtp.writetimeout", "30000");
        return Session.getInstance(p);
    }

    private static MailException explain(MessagingException e) {
        // Checked first, so a refused password gets its own sentence.
        if (e instanceof AuthenticationFailedException)
            return new MailException("The email server refused the sign-in. "
                    + "Check the user name and password.", e);
        // Walks the cause chain, and the TLS test comes before the IOException test because
        // SSLException is itself an IOException; the other order would report a bad handshake as
        // an unreachable server. String.valueOf turns a null message into text.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLException || String.valueOf(t.getMessage()).contains("STARTTLS"))
                return new MailException("A secure connection to the email server could not "
                        + "be made. Check the security setting and port.", e);
            if (t instanceof IOException)
                return new MailException("The email server could not be reached. "
                        + "Check the server name, the port and your internet connection.", e);
        }
        // The fallback passes on the server's own message.
        return new MailException("The email server did not accept the email: "
                + e.getMessage(), e);
    }
}
