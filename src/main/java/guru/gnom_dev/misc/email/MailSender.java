/*
 * Sends plain-text email, with optional file attachments, over SSL-wrapped SMTP and keeps the SMTP
 * account settings. The constructor builds a mail session that authenticates through this object's
 * own `getPasswordAuthentication`. `addAttachment` queues parts into a pending multipart that the
 * next `sendMail` completes with the body text, sends and then resets. `EmailSettings` loads a
 * compact JSON blob from `SettingsServices` and fills missing host and port from `getSmtpByEmail`,
 * while the password lives separately in `ExtendedPreferences`.
 */
package guru.gnom_dev.misc.email;

import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

public class MailSender extends Authenticator {
    private String user;
    private String password;
    /**
     * Built once in the constructor with this instance as authenticator, so every send logs in
     * with the constructor's user and password.
     */
    private Session session;
    /**
     * Parts for the next sendMail on this instance. Each call appends its text part and then
     * starts a new multipart, so attachments go with the next message only.
     */
    private Multipart _multipart = new MimeMultipart();

    static {
        // Runs once when the class loads, so the provider is registered before any session exists.
        Security.addProvider(new MailProvider());
    }

    public MailSender(String user, String password, String smtpHost, String smtpPort) {
        this.user = user;
        this.password = password;

        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        // The same port is used for the SSL socket factory and the SMTP port, so the connection is
        // TLS from the first byte; this matches the 465 entries returned by `getSmtpByEmail`.
        props.put("mail.smtp.socketFactory.port", smtpPort);
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.ssl.checkserveridentity", "true");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", smtpPort);

        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain"));
        message.setSender(new InternetAddress(sender));
        message.setSubject(subject);
        message.setDataHandler(handler);
        message.setFrom(new InternetAddress(sender));
        message.setReplyTo(new Address[]{new InternetAddress(sender)});

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(body);
        // The text part is appended after any queued attachments. For example,
        // `addAttachment("a.jpg")` followed by `sendMail` gives parts [a.jpg, text].
        _multipart.addBodyPart(messageBodyPart);
        message.setContent(_multipart);
        // Starts an empty multipart so this message's attachments are not sent again with the next
        // one.
        _multipart = new MimeMultipart();

        if (recipients.indexOf(',') > 0)
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        else
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

        // Connects, authenticates and sends in one call; any transport or auth error propagates to
        // the caller.
        Transport.send(message);
    }

    public void addAttachment(String filename) throws Exception {
        BodyPart messageBodyPart = new MimeBodyPart();
        DataSource source = new FileDataSource(filename);
        messageBodyPart.setDataHandler(new DataHandler(source));
        // Every attachment gets this same display file name, whatever the source file is called.
        messageBodyPart.setFileName("download image");

        _multipart.addBodyPart(messageBodyPart);
    }

    public static boolean isEmailSettingsValid(boolean ignorePassword) {
        return new EmailSettings().isValid(ignorePassword);
    }

    public static String[] getSmtpByEmail(String email) {
        if (email.contains("@gmail.com"))
            return new String[]{"smtp.gmail.com", "465"};
        else if (email.contains("@ya.ru") || email.contains("@yandex.ru"))
            return new String[]{"smtp.yandex.ru", "465"};
        else if (email.contains("@hotmail."))
            return new String[]{"smtp.live.com", "465"};
        else if (email.contains("@mail.ru") || email.contains("@bk.ru"))
            return new String[]{"smtp.mail.ru", "465"};
        else if (email.contains("@rambler.ru"))
            return new String[]{"smtp.rambler.ru", "465"};
        else if (email.contains("@bk.ru"))
            return new String[]{"smtp.live.com", "465"};
        else if (email.contains("@aol.com"))
            return new String[]{"smtp.aol.com", "465"};
        else if (email.contains("@yahoo."))
            return new String[]{"smtp.mail.yahoo.com", "465"};
        else if (email.contains("@outlook.com"))
            return new String[]{"smtp-mail.outlook.com", "465"};

        return null;
    }

    /**
     * Serves a byte array as a read-only mail data source. Only the one-argument constructor
     * leaves `type` null, which then reports `application/octet-stream`.
     */
    public class ByteArrayDataSource implements DataSource {
        private byte[] data;
        private String type;

        public ByteArrayDataSource(byte[] data, String type) {
            super();
            this.data = data;
            this.type = type;
        }
        public ByteArrayDataSource(byte[] data) {
            super();
            this.data = data;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getContentType() {
            if (type == null)
                return "application/octet-stream";
            else
                return type;
        }

        public InputStream getInputStream() throws IOException {
            // Each call wraps the same array in a new stream, so the data can be read more than
            // once.
            return new ByteArrayInputStream(data);
        }

        public String getName() {
            return "ByteArrayDataSource";
        }

        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Not Supported");
        }
    }

    public static class EmailSettings {
        public String email;
        public String smtp;
        public String port;
        public String signature;

        public EmailSettings() {
            try {
                // Stored JSON keys: `e` email, `s` SMTP host, `p` port, `g` signature.
                String json = SettingsServices.get("msg_email_settings", null);
                JSONObject obj = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
                email = obj.optString("e", "");

                if (TextUtils.isEmpty(email)) {
                    // With no saved email, the user name is used instead and a default signature
                    // is built from the template and display name. That signature lives only in
                    // the in-memory settings until `save` is called.
                    email = FileStoredSettings.get("__USER_NAME__", "");

                    obj.put("g", String.format(
                            DBTools.getContext().getString(R.string.signature_template),
                            SettingsServices.get("display_name", "")));
                }

                String[] smtpSettings = getSmtpByEmail(email);

                smtp = obj.optString("s", "");
                // A stored host wins; the domain default only fills an empty value, and it stays
                // empty when the domain is unknown.
                if (TextUtils.isEmpty(smtp)) {
                    if (smtpSettings != null)
                        smtp = smtpSettings[0];
                }

                port = obj.optString("p", "");
                if (TextUtils.isEmpty(port)) {
                    if (smtpSettings != null)
                        port = smtpSettings[1];
                }

                signature = obj.optString("g", "");
            } catch (Exception ignored) {}
        }

        public void save() {
            try {
                // Rebuilds the JSON from the four fields alone. `JSONObject.put` with a null value
                // drops that key.
                JSONObject obj = new JSONObject();
                obj.put("e", email);
                obj.put("s", smtp);
                obj.put("p", port);
                obj.put("g", signature);

                SettingsServices.set("msg_email_settings", obj.toString());
            } catch (Exception ignored) {
            }
        }

        public boolean isValid(boolean ignorePassword) {
            // All three connection fields must be non-empty. The stored password is checked only
            // when `ignorePassword` is false.
            return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(smtp) && !TextUtils.isEmpty(port)
                    && (ignorePassword || !TextUtils.isEmpty(ExtendedPreferences.get("msg_email_pass", "")));
        }

        public String getPassword() {
            // The password is kept outside the JSON settings, so `save` never writes it.
            return ExtendedPreferences.get("msg_email_pass", "");
        }
    }

}
