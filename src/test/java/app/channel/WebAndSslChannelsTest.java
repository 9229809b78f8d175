/*
 * Tests the webView channel, which opens WebViewActivity, and the ssl-pinning channel, which
 * connects to a URL and compares the server certificate's fingerprint. For the SSL checks the test
 * makes a self-signed localhost certificate with keytool, serves it from a loopback TLS socket,
 * and swaps the default HttpsURLConnection socket factory so the app trusts it. A check that is
 * answered from another thread is polled through the main looper.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.neu.apps.feature.MainActivity;
import com.neu.apps.feature.webview.WebViewActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class WebAndSslChannelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    @Test
    public void webViewOpensTheUrlUnderItsNameOrTheAppsLabel() {
        // The started Intent is replayed into a real WebViewActivity so its loaded URL and action
        // bar title can be read.
        assertEquals("[null]", dart.call("com.neu.apps/webView", "webView", Map.of("url", "https://neu.example/terms", "name", "Terms")).toString());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("https://neu.example/terms", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("Terms", web.getSupportActionBar().getTitle().toString());
        dart.call("com.neu.apps/webView", "webView", Map.of("url", "https://neu.example/faq"));
        web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Without a name, the title falls back to the app's label.
        assertEquals("Neu", web.getSupportActionBar().getTitle().toString());
        // A missing url is rejected with a FAILED error.
        assertEquals("[error FAILED: URL_KEY must be exist]", dart.call("com.neu.apps/webView", "webView", Map.of("name", "Terms")).toString());
    }

    /** The check connects off the main thread, so its answer waits for the main looper. */
    private DartExecutor.Replies checkSsl(Map<String, Object> args) throws InterruptedException {
        DartExecutor.Replies replies = dart.call("com.neu.apps/ssl-pinning", "check-ssl", args);
        // The reply is never synchronous, because the connection runs off the main thread.
        assertTrue(replies.isEmpty());
        // The helper waits up to 500 times 10 ms, roughly five seconds, idling the looper each
        // time.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies;
    }

    @Test
    public void checkSslComparesTheServerCertificateFingerprint() throws Exception {
        File keystore = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers are built from the same keystore, so the self-signed certificate is
        // trusted.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 picks a free port, the backlog is 5, and the socket listens only on loopback.
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // A minimal 204 response lets the client finish its request after the
                    // handshake.
                    socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                } catch (IOException e) {
                    // the client hung up, or the server closed
                }
            }
        });
        // The serving thread is a daemon so it cannot keep the JVM alive after the test.
        serving.setDaemon(true);
        serving.start();
        // The device trusts the test server's certificate, as it would trust a real server's.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The app's connection uses the JVM default factory, so it trusts the test certificate.
        // The previous factory is restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getEncoded())) {
                // Each digest byte becomes two lowercase hex digits and a space, for example bytes
                // 0xAB 0x01 become "ab 01 ".
                fingerprint.append(String.format("%02x ", b));
            }
            String url = "https://localhost:" + server.getLocalPort() + "/";
            Map<String, Object> args = Map.of("url", url, "fingerprints", List.of(fingerprint.toString()),
                    "headers", Map.of("Accept", "*/*"), "timeout", 5000, "type", "SHA-256");
            assertEquals("[CONNECTION_SECURE]", checkSsl(args).toString());

            args = Map.of("url", url, "fingerprints", List.of("AB CD"), "headers", Map.of("Accept", "*/*"), "timeout", 5000, "type", "SHA-256");
            // A fingerprint list that does not contain the server's fingerprint is rejected after
            // connecting.
            assertEquals("[error CONNECTION_NOT_SECURE: Fingerprint doesn't match]", checkSsl(args).toString());

            args = Map.of("url", url, "fingerprints", List.of("AB CD"), "headers", Map.of(), "timeout", 5000, "type", "SHA-256");
            // Empty headers are rejected before any connection is made, so the error arrives
            // synchronously and no polling is needed.
            assertEquals("[error CONNECTION_NOT_SECURE: Data is not full filled]", dart.call("com.neu.apps/ssl-pinning", "check-ssl", args).toString());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            server.close();
        }
    }
}
