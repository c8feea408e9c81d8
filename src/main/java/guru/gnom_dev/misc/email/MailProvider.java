package guru.gnom_dev.misc.email;

import java.security.Provider;

/**
 * Security provider that MailSender registers before the first mail session. It names the
 * platform's JSSE implementation for TLS, which JavaMail asks for when it opens the SMTP socket.
 * Added at the end of the provider list, it only answers where no earlier provider does.
 */
public final class MailProvider extends Provider {

    public MailProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        put("SSLContext.TLS", "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
        put("Alg.Alias.SSLContext.TLSv1", "TLS");
        put("KeyManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
        put("TrustManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
    }
}
