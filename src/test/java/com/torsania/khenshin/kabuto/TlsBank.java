/*
 * Runs an HTTPS MockWebServer on loopback with a leaf certificate signed by a throwaway root CA,
 * and can point the JVM trust-store properties at a PKCS12 file holding that root. ROOT and LEAF
 * are static, so every started server shows the same chain. JSSE reads these properties when it
 * builds its default trust managers, so trust(true) must come before the client's default SSL
 * context is created.
 */
package com.torsania.khenshin.kabuto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** A bank page on loopback over HTTPS; its CA goes into the JVM's default trust store while a test class runs. */
final class TlsBank {
    /**
     * certificateAuthority(0) allows signing end certificates such as LEAF but no intermediate
     * CAs.
     */
    static final HeldCertificate ROOT = new HeldCertificate.Builder().certificateAuthority(0).build();
    /**
     * Both loopback names are listed so hostname checks pass for URLs naming either one.
     */
    static final HeldCertificate LEAF = new HeldCertificate.Builder().signedBy(ROOT).addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName(InetAddress.getLoopbackAddress().getCanonicalHostName()).build();

    static MockWebServer start(Dispatcher dispatcher) throws Exception {
        MockWebServer bank = new MockWebServer();
        bank.useHttps(new HandshakeCertificates.Builder().heldCertificate(LEAF, ROOT.certificate()).build().sslSocketFactory(), false);
        bank.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        if (dispatcher != null) bank.setDispatcher(dispatcher);
        // Port 0 lets the OS pick a free port, so callers read it back from the returned server.
        bank.start(InetAddress.getLoopbackAddress(), 0);
        return bank;
    }

    static void trust(boolean on) throws Exception {
        if (!on) {
            for (String p : new String[]{"", "Password", "Type"}) System.clearProperty("javax.net.ssl.trustStore" + p);
            return;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("bank", ROOT.certificate());
        File file = File.createTempFile("bank", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "bank".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "bank");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
