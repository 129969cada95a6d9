package com.quarenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralrovan.nuogameentry.NuoActivityGame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The upgrade gate. The update server is answered on loopback: the JVM's default proxy selector and
 * TLS socket factory (restored after each test) lead the fixed https URL, unchanged, through a local
 * CONNECT tunnel to a local TLS server whose certificate keytool makes for the URL's host. The
 * JDK's own TLS needs Robolectric's Conscrypt provider off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VGNAUpgradeGateTest {
    private static final char[] PASS = "changeit".toCharArray();
    private static File keys;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private volatile String answer;
    private ServerSocket server;
    private ProxySelector oldProxy;
    private SSLSocketFactory oldTls;

    @BeforeClass
    public static void makeKey() throws Exception {
        keys = new File(System.getProperty("java.io.tmpdir"), "vgna-gate-" + System.nanoTime() + ".p12");
        keys.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "u", "-keyalg", "EC", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASS); }
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        km.init(store, PASS);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tm.init(store);
        final SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(km.getKeyManagers(), null, null);
        SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        clientTls.init(null, tm.getTrustManagers(), null);
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // Only the update server is answered; other SDKs' background requests are dropped.
                    String connect = head(s.getInputStream());
                    if (!connect.startsWith("CONNECT updates.example:443 ")) continue;
                    seen.add(connect);
                    if (answer == null) continue;
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(s, null, s.getPort(), false);
                    tls.setUseClientMode(false);
                    seen.add(head(tls.getInputStream()));
                    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                    tls.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                    tls.getOutputStream().write(body);
                    tls.close();
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        oldProxy = ProxySelector.getDefault();
        oldTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort())));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        // A check that an earlier test left unfinished would make attach skip this test's check.
        inFlight().setBoolean(null, false);
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(oldProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldTls);
        server.close();
    }

    @Test
    public void gateStaysHiddenWithoutAnAnswer() throws Exception {
        View gate = gate(start());
        assertTrue(seen.toString(), seen.get(0).startsWith("CONNECT updates.example:443 "));
        assertEquals(View.GONE, gate.getVisibility());
    }

    @Test
    public void compareVersionsComparesNumericParts() {
        assertEquals(0, VGNAOverlay.compareVersions("1.0", "1"));
        assertEquals(1, VGNAOverlay.compareVersions("1.10", "1.9"));
        assertEquals(-1, VGNAOverlay.compareVersions("1.0", "1.0.1"));
        assertEquals(1, VGNAOverlay.compareVersions("2", "1.99.99"));
        assertEquals(0, VGNAOverlay.compareVersions("2beta", "2"));
        assertEquals(0, VGNAOverlay.compareVersions("rc1.0", "0"));
    }

    @Test
    public void forcedNewerVersionShowsGateWithHttpsOnlyLink() throws Exception {
        answer = "{\"version\":\"1.0.1\",\"force\":true,\"message\":\"Get the new build.\",\"upgrade_url\":\"http://plain.example/x\"}";
        NuoActivityGame game = start();
        View gate = gate(game);
        assertTrue(seen.toString(), seen.get(1).startsWith("GET /client/version?version=1.0&platform=android&t="));
        assertEquals(View.VISIBLE, gate.getVisibility());
        assertEquals("VGNA Client v1.0.1", text(gate, "vgna_upgrade_version"));
        assertEquals("Get the new build.", text(gate, "vgna_upgrade_message"));
        gate.findViewWithTag("vgna_upgrade_button").performClick();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/", view.getDataString());

        answer = "{\"version\":\"1.9\",\"force\":true,\"upgrade_url\":\"https://get.example/vgna\"}";
        game = start();
        gate(game).findViewWithTag("vgna_upgrade_button").performClick();
        assertEquals("https://get.example/vgna", shadowOf(game).getNextStartedActivity().getDataString());

        answer = "{\"version\":\"1.0\",\"force\":true}";
        assertEquals(View.GONE, gate(start()).getVisibility());
    }

    /** A game activity whose attach has run and whose version check has come back. */
    private static NuoActivityGame start() throws Exception {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 400 && inFlight().getBoolean(null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(inFlight().getBoolean(null));
        return game;
    }

    private static View gate(NuoActivityGame game) {
        return (View) game.mFrameLayout.findViewWithTag("vgna_upgrade_card").getParent();
    }

    private static String text(View gate, String tag) {
        return ((android.widget.TextView) gate.findViewWithTag(tag)).getText().toString();
    }

    private static Field inFlight() throws Exception {
        Field f = VGNAOverlay.class.getDeclaredField("checkInFlight");
        f.setAccessible(true);
        return f;
    }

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
