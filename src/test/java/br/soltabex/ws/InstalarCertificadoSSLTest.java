package br.soltabex.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cada chamada aponta java.home para uma pasta temporaria com lib/security/cacerts vazio; os servidores escutam em
 * localhost.
 *
 * <pre>
 * Material de chaves em src/test/resources, gerado uma vez com:
 * P="-storetype PKCS12 -storepass changeit"
 * keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname CN=Teste-CA -ext bc:c -validity 36500 -keystore ca.p12 $P
 * keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -dname CN=localhost -validity 36500 -keystore servidor.p12 $P
 * keytool -exportcert -alias ca -keystore ca.p12 $P -file ca.cer
 * keytool -certreq -alias servidor -keystore servidor.p12 $P | keytool -gencert -alias ca -keystore ca.p12 $P -validity 36500 -outfile servidor.cer
 * keytool -importcert -noprompt -alias ca -file ca.cer -keystore servidor.p12 $P
 * keytool -importcert -alias servidor -file servidor.cer -keystore servidor.p12 $P
 * keytool -delete -alias ca -keystore servidor.p12 $P
 * keytool -genkeypair -alias expirado -keyalg RSA -keysize 2048 -dname CN=expirado -startdate 2020/01/01 -validity 30 -keystore expirado.p12 $P
 * keytool -exportcert -alias expirado -keystore expirado.p12 $P -file expirado.cer
 * </pre>
 */
public class InstalarCertificadoSSLTest {

    private static final char[] SENHA = "changeit".toCharArray();

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private File cacerts;

    private KeyStore chaves;

    private final InstalarCertificadoSSL instalador = new InstalarCertificadoSSL();

    /** Erro do handshake no servidor: o cliente recusa uma cadeia em que o cacerts nao confia. */
    private volatile IOException recusa;

    @Before
    public void preparar() throws Exception {
        // Same layout as under java.home, because instalar points java.home at the folder root.
        cacerts = new File(pasta.newFolder("lib", "security"), "cacerts");
        // An empty store means nothing is trusted yet. It is saved with SENHA, because lerCacerts
        // opens it with that password.
        KeyStore vazio = KeyStore.getInstance("PKCS12");
        vazio.load(null, null);
        gravar(vazio);
        chaves = KeyStore.getInstance("PKCS12");
        // Holds the server key and its chain signed by the CA. The CA entry itself was deleted.
        try (InputStream in = getClass().getResourceAsStream("/servidor.p12")) {
            chaves.load(in, SENHA);
        }
    }

    @Test
    public void instalaCadeiaDoServidor() throws Exception {
        assertTrue(instalar(servidorTls(), "teste"));
        assertEquals(0, instalador.ProtocoloResposta().getCodigo());
        // The handshake failed because the empty cacerts did not trust the chain.
        assertNotNull(recusa);
        Certificate[] cadeia = chaves.getCertificateChain("servidor");
        // The leaf is stored under the alias and the CA under the alias plus "2".
        assertEquals(cadeia[0], lerCacerts().getCertificate("teste"));
        assertEquals(cadeia[1], lerCacerts().getCertificate("teste2"));
        assertTrue(new File(cacerts.getParentFile(), "cacerts.Original").exists());
    }

    @Test
    public void substituiSoCertificadoExpirado() throws Exception {
        Certificate[] cadeia = chaves.getCertificateChain("servidor");
        Certificate expirado;
        try (InputStream in = getClass().getResourceAsStream("/expirado.cer")) {
            expirado = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore ks = lerCacerts();
        // The CA is already trusted, so the first handshake succeeds and recusa stays null.
        ks.setCertificateEntry("valido", cadeia[1]);
        ks.setCertificateEntry("expirado", expirado);
        gravar(ks);
        assertTrue(instalar(servidorTls(), "valido"));
        assertEquals(0, instalador.ProtocoloResposta().getCodigo());
        assertNull(recusa);
        // The expired entry is replaced by the leaf, while "valido" keeps the CA.
        assertTrue(instalar(servidorTls(), "expirado"));
        assertEquals(cadeia[1], lerCacerts().getCertificate("valido"));
        assertEquals(cadeia[0], lerCacerts().getCertificate("expirado"));
    }

    @Test
    public void servidorSemTlsResponde2() throws Exception {
        // Port 0 picks a free port. A plain socket makes the call answer code 2.
        assertFalse(instalar(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), "teste"));
        assertEquals(2, instalador.ProtocoloResposta().getCodigo());
    }

    private boolean instalar(ServerSocket servidor, String alias) throws Exception {
        // Reset so an error from an earlier call cannot be read here.
        recusa = null;
        Thread t = new Thread(() -> {
            try (Socket s = servidor.accept()) {
                if (s instanceof SSLSocket) {
                    ((SSLSocket) s).startHandshake();
                } else {
                    // Reads the client's first bytes so the connection stays open until the client
                    // gives up.
                    s.getInputStream().read(new byte[16384]);
                }
            } catch (IOException e) {
                recusa = e;
            }
        });
        t.start();
        String javaHome = System.getProperty("java.home");
        // This is a process-wide property. It is restored in finally, so these tests cannot run in
        // parallel.
        System.setProperty("java.home", pasta.getRoot().getPath());
        try {
            return instalador.instalarCertificado(new CertificadoSSL("localhost", servidor.getLocalPort(), alias));
        } finally {
            System.setProperty("java.home", javaHome);
            // The wait is bounded so a stuck server cannot hang the test. Closing afterwards also
            // ends a pending accept.
            t.join(10000);
            servidor.close();
        }
    }

    private ServerSocket servidorTls() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(chaves, SENHA);
        SSLContext contexto = SSLContext.getInstance("TLS");
        // Null trust managers take the default. The server does not ask for a client certificate.
        contexto.init(kmf.getKeyManagers(), null, null);
        return contexto.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private KeyStore lerCacerts() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(cacerts)) {
            ks.load(in, SENHA);
        }
        return ks;
    }

    private void gravar(KeyStore ks) throws Exception {
        try (OutputStream out = new FileOutputStream(cacerts)) {
            ks.store(out, SENHA);
        }
    }
}
