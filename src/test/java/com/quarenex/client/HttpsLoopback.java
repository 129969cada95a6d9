/*
 * Serves loopback HTTPS for one host so tests can answer the app's fixed https URLs without a
 * network. The constructor generates a key pair and certificate with keytool, builds a server TLS
 * context from the key and a client TLS context that trusts it, and starts one thread that handles
 * one connection at a time. Each accepted connection goes CONNECT head, tunnel reply, TLS
 * handshake, request head, answer. Both heads are appended to seen, so for each answered
 * connection the CONNECT line comes before the request it carried.
 */
package com.quarenex.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers one host of the app's fixed https URLs on loopback: the JVM's default proxy selector and
 * TLS socket factory (restored by close) lead the URL, unchanged, through a local CONNECT tunnel to
 * a local TLS server whose certificate keytool makes for the host. Other hosts' requests (other
 * SDKs' background traffic) are dropped. The JDK's own TLS needs Robolectric's Conscrypt provider off.
 */
final class HttpsLoopback implements AutoCloseable {
    /** The raw response to a request head; null leaves the request unanswered. */
    interface Server { byte[] answer(String requestHead) throws Exception; }

    /**
     * Must equal the -storepass given to keytool, since the same password opens the store and its
     * key.
     */
    private static final char[] PASS = "changeit".toCharArray();
    /**
     * Written by the server thread and read by the test thread, hence a copy-on-write list.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    /**
     * Both defaults are captured before the constructor replaces them, so close can put them back.
     */
    private final ProxySelector oldProxy = ProxySelector.getDefault();
    private final SSLSocketFactory oldTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    HttpsLoopback(String host, Server answers) throws Exception {
        // Only the unique name is kept; the empty file is removed so keytool creates the store at
        // that path itself.
        File keys = File.createTempFile("vgna-tls", ".p12");
        keys.delete();
        keys.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "u", "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps keytool from blocking on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASS); }
        // The one store gives the server its key and the client its trust anchor, so the
        // self-signed certificate is accepted for this host.
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        km.init(store, PASS);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tm.init(store);
        final SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(km.getKeyManagers(), null, null);
        SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        clientTls.init(null, tm.getTrustManagers(), null);
        // Port 0 picks a free port, bound to loopback with a backlog of 5.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    String connect = head(s.getInputStream());
                    // Any other host gets no reply; leaving the try closes its socket, and nothing
                    // is added to seen.
                    if (!connect.startsWith("CONNECT " + host + ":443 ")) continue;
                    seen.add(connect);
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // TLS is layered over the tunnelled socket; autoClose false leaves the plain
                    // socket for the try block to close.
                    SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(s, null, s.getPort(), false);
                    tls.setUseClientMode(false);
                    // This first read drives the server handshake before the decrypted request
                    // head is read.
                    String request = head(tls.getInputStream());
                    seen.add(request);
                    byte[] response = answers.answer(request);
                    if (response != null) tls.getOutputStream().write(response);
                    tls.close();
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        // ProxySelector.of sends every URL to this socket, so HttpsURLConnection opens each https
        // host with a CONNECT request here.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort())));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
    }

    @Override
    public void close() throws Exception {
        // Closing the server last makes the pending accept throw, and the loop then ends on
        // isClosed.
        ProxySelector.setDefault(oldProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldTls);
        server.close();
    }

    /**
     * Reads one byte at a time up to and including the blank line, so nothing past the head is
     * taken from the stream; at end of stream it returns what was read.
     */
    private static String head(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
            if (out.toString().endsWith("\r\n\r\n")) break;
        }
        return out.toString("UTF-8");
    }
}
