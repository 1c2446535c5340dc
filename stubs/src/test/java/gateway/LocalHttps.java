// Stand-in plumbing for the servers the app reaches through SendDataTask (push gateway, registration
// server), which cannot be had here; written from the app's calls. SendDataTask casts its connection to
// HttpsURLConnection, so the stand-ins answer over HTTPS on localhost with a certificate this JVM trusts.
package gateway;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class LocalHttps implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Starts the server on port (0: a free one) of localhost and makes HttpsURLConnection trust its certificate
     * (issued for "localhost" and "*.gateway.example", which stubs/hosts points at this machine, so the default
     * host name check passes) until close.
     */
    public LocalHttps(Dispatcher dispatcher, int port) throws IOException {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("*.gateway.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("localhost"), port);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
    }

    /** "https://localhost:<port>", without a trailing slash. */
    public String baseUrl() {
        return "https://localhost:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        server.shutdown();
    }
}
