/*
 * Connects to a TLS server, captures the certificate chain it presents during the handshake, and
 * writes each certificate into the JVM's cacerts keystore. instalarCertificado is the public
 * entry; it delegates to instalar and turns any Throwable into response code 1, while instalar
 * sets 2 when no chain was captured and 0 on success. SavingTrustManager sits between the SSL
 * context and the default trust manager, so the chain is kept even when the handshake rejects it.
 * An entry already stored under the same alias is replaced only when certificadoValido judges it
 * expired, and the keystore file is rewritten after each certificate added.
 */
package br.soltabex.ws;

import br.soltabex.util.DsUtils;
import br.soltabex.util.ProtocoloResposta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Instala na keystore cacerts da JVM a cadeia de certificados apresentada por um servidor SSL.
 * 
 * <br> OBS: A keystore é aberta e gravada com a senha padrão changeit
 */
public class InstalarCertificadoSSL extends DsUtils {

    /**
     * Instala na Keystore os certificados do host informado no objeto CertificadoSSL. A porta é opcional (0 usa a
     * 443). O alias informado é usado para o primeiro certificado da cadeia; os seguintes recebem o alias seguido do
     * número da posição na cadeia.
     * 
     * @return boolean
     */
    public boolean instalarCertificado(CertificadoSSL certificado) {
        try {
            return instalar(certificado);
        } catch (Throwable e) {
            // Any failure, such as I/O on cacerts, a keystore error or a failed connect, becomes
            // response code 1 with the exception message, which can be null.
            e.printStackTrace();
            System.out.println(e.getMessage());
            this.setResposta(1, e.getMessage());
        }
        return false;
    }

    /**
     * Conecta ao host, obtém a cadeia de certificados e a grava na keystore cacerts.
     * 
     * @param certificado
     * @return boolean
     * @throws Throwable
     */
    private boolean instalar(CertificadoSSL certificado) throws Throwable {
        String host = certificado.getHost();
        // A port of 0 means 443; any other value is passed through unchanged.
        int porta = (certificado.getPorta() == 0) ? 443 : certificado.getPorta();
        String alias = certificado.getAlias();
        // The same password opens the keystore, initialises the key manager factory and is used
        // again each time the keystore is stored.
        String senha = "changeit";
        char[] passphrase = senha.toCharArray();
        char SEP = File.separatorChar;
        System.out.println("InstalarCertificado: Java_Home:" + System.getProperty("java.home"));
        System.out.println("InstalarCertificado: Java_Version:" + System.getProperty("java.version"));
        System.out.println("\n");
        // The keystore is always <java.home>/lib/security/cacerts of the running JVM.
        File dir = new File(System.getProperty("java.home") + SEP + "lib" + SEP + "security");
        File cacerts = new File(dir, "cacerts");
        System.out.println("InstalarCertificado: Carregando keystore: " + cacerts);
        InputStream in = new FileInputStream(cacerts);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            ks.load(in, passphrase);
        } finally {
            in.close();
        }
        File cacertsOriginal = new File(dir, "cacerts.Original");
        // The backup is made only when no backup exists, so later runs keep the first copy, taken
        // before that run's changes.
        if (!cacertsOriginal.exists()) {
            System.out.println("InstalarCertificado: Criando uma copia de segurança do arquivo " + cacertsOriginal);
            // copia binaria: a keystore nao e texto
            InputStream origem = new FileInputStream(cacerts);
            OutputStream destino = new FileOutputStream(cacertsOriginal);
            int x;
            // Copies one byte per read call until read returns -1 at end of stream.
            while ((x = origem.read()) != -1) {
                destino.write(x);
            }
            origem.close();
            destino.close();
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(ks, passphrase);
        System.out.println("InstalarCertificado: KeyManagers: " + keyManagerFactory.getKeyManagers().toString());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        System.out.println("InstalarCertificado: getDefaultAlgorithm:" + TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // Only the first trust manager is used, and the cast requires the default factory to
        // return an X509TrustManager in that position.
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        System.out.println("InstalarCertificado: getTrustManagers: " + tmf.getTrustManagers()[0].toString());
        SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
        context.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { tm }, null);
        SSLSocketFactory factory = context.getSocketFactory();
        System.out.println("InstalarCertificado: Abrindo conexao para " + host + ":" + porta);
        // createSocket(host, port) connects at once, so the 10-second read timeout set next bounds
        // the handshake but not the connect.
        SSLSocket socket = (SSLSocket) factory.createSocket(host, porta);
        socket.setSoTimeout(10000);
        try {
            System.out.println("InstalarCertificado: Iniciando SSL handshake");
            socket.startHandshake();
            System.out.println();
            System.out.println("InstalarCertificado: Sem erros, o certificado e confiavel");
        } catch (SSLException e) {
            System.out.println();
            e.printStackTrace(System.out);
        } finally {
            socket.close();
        }
        X509Certificate[] chain = tm.chain;
        // chain stays null when the handshake ended before the server certificates were checked,
        // which yields response code 2.
        if (chain == null) {
            System.out.println("InstalarCertificado: Nao foi possivel obter cadeia de certificado do servidor");
            this.setResposta(2, "Não foi possível obter cadeia de certificado do servidor");
            return false;
        }
        System.out.println();
        System.out.println("InstalarCertificado: Servidor enviando " + chain.length + " certificado(s):");
        System.out.println();
        // digest() resets each instance, so reusing them across iterations gives a separate
        // fingerprint per certificate.
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            // For alias "srv" and a three-certificate chain the entries are "srv", "srv2" and
            // "srv3"; only the suffixed aliases are trimmed.
            alias = (i == 0) ? certificado.getAlias() : (certificado.getAlias().trim() + Integer.toString(i + 1));
            System.out.println("InstalarCertificado: Alias:   " + alias);
            System.out.println("InstalarCertificado: Assunto: " + cert.getSubjectDN());
            System.out.println("InstalarCertificado: Emissor: " + cert.getIssuerDN());
            sha1.update(cert.getEncoded());
            System.out.println("InstalarCertificado: sha1:    " + toHexString(sha1.digest()));
            md5.update(cert.getEncoded());
            System.out.println("InstalarCertificado: md5:     " + toHexString(md5.digest()));
            // iniciando verificacao se certificado já existe, para decidir se sobrescreve ou nao
            if (ks.isCertificateEntry(alias)) {
                // An existing entry whose expiry passes certificadoValido is kept even if it
                // differs from the certificate the server sent.
                if (certificadoValido(((X509Certificate) ks.getCertificate(alias)).getNotAfter())) {
                    System.out.println("InstalarCertificado: Certificado " + host + " ja existe no keystore");
                    System.out.println("");
                    continue;
                } else {
                    System.out.println("InstalarCertificado: Removendo certificado expirado da Keystore (" + cacerts + ")");
                    // The expired entry is deleted and replaced, then the whole keystore is
                    // written back over cacerts.
                    ks.deleteEntry(alias);
                    ks.setCertificateEntry(alias, cert);
                    final OutputStream out = new FileOutputStream(cacerts);
                    ks.store(out, passphrase);
                    out.close();
                    System.out.println("InstalarCertificado: " + cert);
                    System.out.println("InstalarCertificado: Certificado adicionado ao keystore '" + cacerts + "' usando o alias '" + alias + "'");
                    System.out.println();
                }
            } else {
                // If the alias exists but is not a trusted certificate entry, setCertificateEntry
                // throws KeyStoreException, ending as response code 1.
                ks.setCertificateEntry(alias, cert);
                // Storing after each addition means certificates earlier in the chain stay
                // persisted if a later one fails.
                final OutputStream out = new FileOutputStream(cacerts);
                ks.store(out, passphrase);
                out.close();
                System.out.println();
                System.out.println(cert);
                System.out.println();
                System.out.println("InstalarCertificado: Certificado adicionado ao keystore '" + cacerts + "' usando o alias '" + alias + "'");
            }
        }
        this.setResposta(0, "InstalarCertificado: Certificado(s) instalado(s) com sucesso");
        return true;
    }

    /**
     * Lowercase digits indexed by a nibble value 0 to 15.
     */
    private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

    /**
     * Renders each byte as two lowercase hex digits and a space, so bytes {0x0f, 0xab} give "0f ab
     * " with a trailing space.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte value : bytes) {
            // Masking maps a negative byte into 0..255; byte -85 becomes 171, so b >> 4 is 10
            // ("a") and b & 15 is 11 ("b").
            int b = value & 0xff;
            sb.append(HEXDIGITS[b >> 4]);
            sb.append(HEXDIGITS[b & 15]);
            sb.append(' ');
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------
    // Simples X509TrustManager que guarda cadeia de certificado para instalacao
    private static class SavingTrustManager implements X509TrustManager {
        private final X509TrustManager tm;

        /**
         * Set by checkServerTrusted and read by instalar after the socket is closed; null until a
         * server chain has been checked.
         */
        private X509Certificate[] chain;

        SavingTrustManager(X509TrustManager tm) {
            this.tm = tm;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            System.out.println("InstalarCertificado: getAcceptedIssuers");
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("InstalarCertificado: checkClientTrusted");
            // Client certificate checks are not supported; this context acts only as a client, so
            // only server checks are called.
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("InstalarCertificado: checkServerTrusted");
            // The chain is saved before delegating, so it survives when the default trust manager
            // rejects it with CertificateException.
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);
        }
    }

    // -----------------------------------------------------------------

    /**
     * private static int diferencaDias()
     * 
     * @param cInicio
     * @param cFim
     * @return int
     */
    private static int diferencaDias(Calendar cInicio, Calendar cFim) {
        long ini = cInicio.getTimeInMillis();
        long fim = cFim.getTimeInMillis();
        // Milliseconds become whole hours truncated toward zero; the int cast applies to the hours
        // before the division by 24.
        long nroHoras = (fim - ini) / 1000 / 3600;
        // Days also truncate toward zero, so +36 hours gives 1 and -36 hours gives -1.
        int nroDias = (int) nroHoras / 24;
        return nroDias;
    }

    private static boolean certificadoValido(Date expires) {
        GregorianCalendar calNow = new GregorianCalendar();
        GregorianCalendar calExp = new GregorianCalendar();
        calExp.setTime(expires);
        // The difference runs from expiry to now: positive means expired at least 24 hours ago.
        // Expiry 10 days 5 hours ahead gives -245 hours, -10 days, printed as 10; expiry 20 hours
        // ago gives 0 days and still counts as valid.
        int difDias = diferencaDias(calExp, calNow);
        if (difDias > 0)
            return false;
        System.out.println("InstalarCertificado: O certificado ira expirar em " + (difDias * -1) + " dia(s)");
        return true;
    }

    @Override
    public ProtocoloResposta ProtocoloResposta() {
        return this.getResposta();
    }
}
