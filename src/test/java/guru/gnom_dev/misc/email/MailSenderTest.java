/*
 * Tests MailSender against KeptTransport, which JavaMail picks up from the test providers file and
 * which records connections and messages in two static lists. Each test clears both lists first.
 * The first test checks the SMTP host and port lookup, connection parameters, headers,
 * comma-separated recipients and the attachment-then-text multipart. The second test sends twice
 * with one sender and checks that the second message has only its own text.
 */
package guru.gnom_dev.misc.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The message MailSender builds and hands to SMTP (kept by the test transport named in
 * src/test/resources/META-INF/javamail.providers instead of being sent).
 */
@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {

    /**
     * Static because JavaMail creates the transport itself through its (Session, URLName)
     * constructor, so the test reaches what it kept only through these lists.
     */
    static final List<MimeMessage> sent = new ArrayList<>();
    static final List<String> connectedAs = new ArrayList<>();

    public static class KeptTransport extends Transport {
        public KeptTransport(Session session, URLName urlname) {
            super(session, urlname);
        }

        @Override
        protected boolean protocolConnect(String host, int port, String user, String password) {
            // As SMTP with mail.smtp.auth: without a password the session's authenticator is asked.
            if (password == null) return false;
            // Port and socket factory come from the session properties MailSender set, not from
            // the arguments, and are recorded as host:port:factory:user:password.
            connectedAs.add(host + ":" + session.getProperty("mail.smtp.port") + ":"
                    + session.getProperty("mail.smtp.socketFactory.class") + ":" + user + ":" + password);
            return true;
        }

        @Override
        public void sendMessage(Message msg, Address[] addresses) {
            // Keeps the message instead of sending it; the cast assumes MailSender builds a
            // MimeMessage.
            sent.add((MimeMessage) msg);
        }
    }

    @Test
    public void messageCarriesSenderRecipientsTextAndAttachment() throws Exception {
        sent.clear();
        connectedAs.clear();
        // The lookup goes by the address's domain and gives host and port as strings, or null for
        // an unknown domain as checked below.
        String[] smtp = MailSender.getSmtpByEmail("owner@gmail.com");
        assertArrayEquals(new String[]{"smtp.gmail.com", "465"}, smtp);
        assertNull(MailSender.getSmtpByEmail("owner@unknown.example"));

        File file = File.createTempFile("invoice", ".txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("invoice 42");
        }
        // Arguments are sender address, password, SMTP host and port.
        MailSender sender = new MailSender("owner@gmail.com", "secret", smtp[0], smtp[1]);
        sender.addAttachment(file.getAbsolutePath());
        // Arguments are subject, body, sender and a comma-separated recipient list.
        sender.sendMail("Invoice", "Hello", "owner@gmail.com", "a@example.com,b@example.com");

        assertEquals(1, sent.size());
        // Connecting on port 465 is recorded with the SSL socket factory and the sender's own user
        // and password.
        assertEquals("smtp.gmail.com:465:javax.net.ssl.SSLSocketFactory:owner@gmail.com:secret", connectedAs.get(0));
        MimeMessage m = sent.get(0);
        assertEquals("Invoice", m.getSubject());
        assertEquals("owner@gmail.com", ((InternetAddress) m.getFrom()[0]).getAddress());
        assertEquals("owner@gmail.com", ((InternetAddress) m.getReplyTo()[0]).getAddress());
        Address[] to = m.getRecipients(Message.RecipientType.TO);
        assertEquals(2, to.length);
        assertEquals("b@example.com", ((InternetAddress) to[1]).getAddress());
        // The attachment comes first under the fixed name "download image", not the temp file's
        // name, and the text body comes second.
        Multipart parts = (Multipart) m.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("download image", parts.getBodyPart(0).getFileName());
        assertEquals("invoice 42", new String(parts.getBodyPart(0).getInputStream().readAllBytes()));
        assertEquals("Hello", parts.getBodyPart(1).getContent());

        // One recipient without a comma.
        new MailSender("owner@gmail.com", "secret", smtp[0], smtp[1]).sendMail("Test", "Body", "owner@gmail.com", "c@example.com");
        // A recipient string without a comma still yields one TO address.
        assertEquals("c@example.com", ((InternetAddress) sent.get(1).getRecipients(Message.RecipientType.TO)[0]).getAddress());
    }

    @Test
    public void oneSenderMailingTwoClientsGivesEachOnlyItsOwnText() throws Exception {
        sent.clear();
        connectedAs.clear();
        // As the message queue sends: one sender for all queued e-mails, one client after another.
        String[] smtp = MailSender.getSmtpByEmail("owner@gmail.com");
        MailSender sender = new MailSender("owner@gmail.com", "secret", smtp[0], smtp[1]);
        sender.sendMail("Reminder", "Anna, see you at 10", "owner@gmail.com", "anna@example.com");
        sender.sendMail("Reminder", "Pavel, see you at 12", "owner@gmail.com", "pavel@example.com");

        assertEquals(2, sent.size());
        Multipart second = (Multipart) sent.get(1).getContent();
        // No attachment was added to this sender, so a second message with one part holding only
        // its own text shows nothing carried over from the first send.
        assertEquals(1, second.getCount());
        assertEquals("Pavel, see you at 12", second.getBodyPart(0).getContent());
    }
}
